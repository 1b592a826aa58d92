/*
 * Runs LegacyTeleRuntime.migrate on a game folder holding a byte-identical copy of
 * stubs/legacy-tele's libcef.dll and a modified DBSTele.exe. While the pack index lists the dll,
 * migrate leaves it in place. Once the tracked list is empty, the dll moves to
 * player-archives/legacy-tele-runtime/<hash>/libcef.dll, and the exe, whose bytes differ, stays
 * where it is.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled /legacy-tele-runtime.dbs against the files of the earlier pack in stubs/legacy-tele. */
class LegacyTeleRuntimeTest {
    @TempDir Path data;

    @Test
    void untrackedRuntimeFilesMatchingTheBundledHistoryMoveToTheArchives() throws Exception {
        Path game = Files.createDirectories(data.resolve("versions/dbs-1/game/DBSTele-runtime")).getParent();
        byte[] cef = Files.readAllBytes(Path.of("stubs/legacy-tele/DBSTele-runtime/libcef.dll"));
        Files.write(game.resolve("DBSTele-runtime/libcef.dll"), cef);
        Files.writeString(game.resolve("DBSTele-runtime/DBSTele.exe"), "modifié");
        // The entry carries the dll's path, size and hash, so the first migrate sees the file as
        // owned by the pack.
        var tracked = List.of(new Protocol.Entry("DBSTele-runtime/libcef.dll", cef.length, Protocol.hash(cef)));

        LegacyTeleRuntime.migrate(data, game, tracked);
        assertTrue(Files.exists(game.resolve("DBSTele-runtime/libcef.dll")));

        LegacyTeleRuntime.migrate(data, game, List.of());
        assertArrayEquals(cef, Files.readAllBytes(data.resolve("player-archives/legacy-tele-runtime")
                .resolve(Protocol.hash(cef)).resolve("libcef.dll")));
        assertTrue(Files.notExists(game.resolve("DBSTele-runtime/libcef.dll")));
        assertEquals("modifié", Files.readString(game.resolve("DBSTele-runtime/DBSTele.exe")));
    }
}
