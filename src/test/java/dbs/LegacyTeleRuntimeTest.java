package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyTeleRuntimeTest {
    @TempDir Path data;

    @Test
    void untrackedRuntimeFilesMatchingTheHistoryMoveToTheArchives() throws Exception {
        Path game = Files.createDirectories(data.resolve("versions/dbs-1/game/DBSTele-runtime")).getParent();
        Files.writeString(game.resolve("DBSTele-runtime/tele.exe"), "runtime");
        Files.writeString(game.resolve("DBSTele-runtime/tele.dll"), "modifié");
        var history = List.of(new Protocol.Entry("DBSTele-runtime/tele.exe", 7, Protocol.hash(Protocol.utf8("runtime"))),
                new Protocol.Entry("DBSTele-runtime/tele.dll", 8, Protocol.hash(Protocol.utf8("original"))));
        var tracked = List.of(new Protocol.Entry("DBSTele-runtime/tele.exe", 7, Protocol.hash(Protocol.utf8("runtime"))));

        LegacyTeleRuntime.migrate(data, game, tracked, history);
        assertTrue(Files.exists(game.resolve("DBSTele-runtime/tele.exe")));

        LegacyTeleRuntime.migrate(data, game, List.of(), history);
        assertEquals("runtime", Files.readString(data.resolve("player-archives/legacy-tele-runtime")
                .resolve(Protocol.hash(Protocol.utf8("runtime"))).resolve("tele.exe")));
        assertTrue(Files.notExists(game.resolve("DBSTele-runtime/tele.exe")));
        assertEquals("modifié", Files.readString(game.resolve("DBSTele-runtime/tele.dll")));
    }
}
