/*
 * Publishes a launcher build signed with a fresh RSA pair, then checks that LauncherUpdates
 * fetches it, verifies it and installs it into a cache once, and serves it from there afterwards.
 * The host transport maps each request to a file in the published folder and records its path. It
 * answers with ETags, so a second check gets 304 and never downloads the archive again. A tampered
 * installed jar and a different public key are each refused with their own message.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.net.URI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherUpdatesTest {
    @TempDir Path temporary;

    /**
     * Each call makes an unrelated 2048-bit pair, so calling it a second time yields a public key
     * that cannot verify anything the first pair signed.
     */
    static KeyPair keys() throws Exception {
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** Serves a published folder as the update host does, with ETags and 304. */
    static Updater.Transport host(Path out, List<String> requests) {
        return (uri, etag) -> {
            requests.add(uri.getPath());
            // Only the last path segment is kept, so .../dbs/catalog.dbs is read from
            // out/catalog.dbs whatever directories the origin URI has.
            Path file = out.resolve(Path.of(uri.getPath()).getFileName().toString());
            if (Files.notExists(file)) return new Updater.Reply(404, null, null, InputStream.nullInputStream());
            // The ETag is the first 16 characters of the file's SHA-256 digest in quotes; when the
            // client sends it back unchanged the reply is 304 with an empty body, otherwise 200
            // with the full bytes.
            String tag = '"' + Protocol.fileHash(file, Long.MAX_VALUE, "SHA-256").substring(0, 16) + '"';
            return tag.equals(etag) ? new Updater.Reply(304, tag, null, InputStream.nullInputStream())
                    : new Updater.Reply(200, tag, null, new ByteArrayInputStream(Files.readAllBytes(file)));
        };
    }

    @Test
    void newerSignedLauncherIsInstalledOnceThenReused() throws Exception {
        var keys = keys();
        Path build = Files.createDirectories(temporary.resolve("build/lib")).getParent(), out = temporary.resolve("web/launcher");
        Files.writeString(build.resolve("DragonBlockSuper.jar"), "launcher");
        Files.writeString(build.resolve("lib/gson-2.11.0.jar"), "library");
        // Published as version 2 while the checks below run as version 1, so check sees a newer
        // release and returns true.
        LauncherUpdates.publish(build, out, 2, keys.getPrivate(), keys.getPublic());
        Path cache = temporary.resolve("launcher-updates");
        var requests = new ArrayList<String>();
        var origin = URI.create("https://launcher.example/dbs/catalog.dbs");
        assertTrue(LauncherUpdates.check(cache, origin, keys.getPublic(), 1, host(out, requests), Clock.systemUTC()));
        var installed = LauncherUpdates.installed(cache, keys.getPublic(), 1);
        assertArrayEquals(Files.readAllBytes(build.resolve("DragonBlockSuper.jar")), Files.readAllBytes(Path.of(installed[0].toURI())));
        // Running as version 2 leaves nothing newer in the cache, so the array is empty.
        assertEquals(0, LauncherUpdates.installed(cache, keys.getPublic(), 2).length);

        // The second check installs nothing and returns false; across both checks the .zip was
        // requested only once.
        assertFalse(LauncherUpdates.check(cache, origin, keys.getPublic(), 1, host(out, requests), Clock.systemUTC()));
        assertEquals(1, requests.stream().filter(path -> path.endsWith(".zip")).count());

        // Overwriting the installed jar makes installed refuse the cache. A new cache folder
        // checked with another key fails on the signature.
        Files.writeString(Path.of(installed[0].toURI()), "altéré");
        assertEquals("Mise à jour locale altérée.", assertThrows(Exception.class, () -> LauncherUpdates.installed(cache, keys.getPublic(), 1)).getMessage());
        assertEquals("Signature du launcher invalide.", assertThrows(Exception.class,
                () -> LauncherUpdates.check(temporary.resolve("other"), origin, keys().getPublic(), 1, host(out, requests), Clock.systemUTC())).getMessage());
    }
}
