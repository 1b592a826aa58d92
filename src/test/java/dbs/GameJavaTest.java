/*
 * Checks GameJava.resolve for the runtime pinned on linux. A wrong download is refused and leaves
 * nothing behind. An engine.path that leaves the engine folder is not trusted. An installed engine
 * with a correct marker is reused without any download.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameJavaTest {
    /** The tag GameJava pins for linux, where the tests run. */
    static final String TAG = "jdk8u512-b09";
    @TempDir Path root;

    /** An engine already in place, as a finished download leaves it: bin/java named by engine.path. */
    static Path engine(Path root, String marker) throws IOException {
        // Writes a shell script named java that runs the test's own JVM with all its arguments. It
        // is made executable for its owner only, which needs a POSIX file system.
        Path java = Files.createDirectories(root.resolve("engine").resolve(TAG).resolve("bin")).resolve("java");
        Files.writeString(java, "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java") + "' \"$@\"\n");
        Files.setPosixFilePermissions(java, PosixFilePermissions.fromString("rwx------"));
        Files.writeString(root.resolve("engine").resolve(TAG).resolve("engine.path"), marker);
        return java;
    }

    @Test
    void pinnedRuntimeIsRefusedWhenItDiffersAndReusedOnceInstalled() throws Exception {
        var rejected = assertThrows(GameJava.DownloadRejected.class, () -> GameJava.resolve(root, status -> {}, update -> {},
                uri -> new ByteArrayInputStream(Protocol.utf8("pas le moteur"))));
        assertEquals("Le téléchargement de Java est incomplet ou incorrect. Réessaie dans quelques instants.", rejected.userMessage());
        try (var left = Files.list(root.resolve("engine"))) {
            assertEquals(0, left.count());
        }
        // A marker that climbs out of the engine folder is not accepted. resolve downloads again,
        // and the empty body is rejected.
        Path java = engine(root, "../../bin/java");
        assertThrows(GameJava.DownloadRejected.class, () -> GameJava.resolve(root, status -> {}, update -> {},
                uri -> new ByteArrayInputStream(new byte[0])));
        engine(root, "bin/java");
        // The transport throws if it is called, so a passing result proves the installed engine
        // was reused.
        assertEquals(java, GameJava.resolve(root, status -> {}, update -> {}, uri -> { throw new AssertionError("no download"); }));
    }
}
