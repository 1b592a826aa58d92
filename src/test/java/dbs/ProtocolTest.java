package dbs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProtocolTest {
    static final String HASH = "a".repeat(64), OTHER = "b".repeat(64);

    static String refusal(org.junit.jupiter.api.function.Executable call) {
        return assertThrows(IOException.class, call).getMessage();
    }

    @Test
    void catalogueVerifiesOnlyWithItsKeyAndWithinItsLimits() throws Exception {
        var keys = LauncherUpdatesTest.keys();
        var catalog = new Protocol.Catalog(7, "play.example:25565", HASH, List.of(List.of(new Protocol.Block(10, OTHER))));
        byte[] envelope = Protocol.sign(catalog, keys.getPrivate());
        assertEquals(catalog, Protocol.verify(envelope, keys.getPublic()).catalog());
        assertEquals("La signature du catalogue est invalide.", refusal(() -> Protocol.verify(envelope, LauncherUpdatesTest.keys().getPublic())));
        String[] lines = Protocol.string(envelope).split("\n");
        String forged = lines[0] + "\n" + Protocol.base64(Protocol.utf8(Protocol.string(Protocol.unbase64(lines[1])).replace("7\n", "8\n")))
                + "\n" + lines[2] + "\n";
        assertEquals("La signature du catalogue est invalide.", refusal(() -> Protocol.verify(Protocol.utf8(forged), keys.getPublic())));
        assertEquals("Catalogue illisible.", refusal(() -> Protocol.verify(Protocol.utf8(Protocol.string(envelope) + "\n"), keys.getPublic())));
        assertEquals("Catalogue trop grand.", refusal(() -> Protocol.verify(new byte[Protocol.CATALOG_LIMIT + 1], keys.getPublic())));
        assertEquals("Catalogue incomplet.", refusal(() -> Protocol.sign(new Protocol.Catalog(7, "", HASH,
                Collections.nCopies(33, List.of(new Protocol.Block(1, OTHER)))), keys.getPrivate())));
        assertEquals("Limites du catalogue dépassées.", refusal(() -> Protocol.sign(new Protocol.Catalog(7, "", HASH,
                List.of(List.of(new Protocol.Block(Protocol.BLOCK + 1, OTHER)))), keys.getPrivate())));
        assertEquals("Deux tailles déclarées pour le même bloc.", refusal(() -> Protocol.sign(new Protocol.Catalog(7, "", HASH,
                List.of(List.of(new Protocol.Block(1, OTHER)), List.of(new Protocol.Block(2, OTHER)))), keys.getPrivate())));
    }

    @Test
    void packNamesStayInTheirFoldersAndAvoidReservedOrForbiddenNames() throws Exception {
        Protocol.validateName("mods/a.jar");
        Protocol.validateName("config/sous/dossier.cfg");
        for (String name : List.of("saves/a.dat", "mods", "Mods/a.jar", "../mods/a.jar"))
            assertEquals("Dossier interdit dans le pack.", refusal(() -> Protocol.validateName(name)), name);
        for (String name : List.of("mods/con.txt", "mods/CON .txt", "mods/lpt¹.jar", "mods/a:b.jar", "mods/a.", "mods//a.jar", "mods/a\u0001.jar"))
            assertEquals("Nom interdit dans le pack : " + name, refusal(() -> Protocol.validateName(name)), name);
    }

    @Test
    void serverAddressIsAHostWithAnOptionalPort() throws Exception {
        for (String server : List.of("", "play.example", "play.example:25565", "a"))
            Protocol.validateServer(server);
        for (String server : List.of("-play.example", "play_example", "play..example", "a:b:c"))
            assertEquals("Adresse Minecraft invalide.", refusal(() -> Protocol.validateServer(server)), server);
        for (String server : List.of("play.example:0", "play.example:65536", "play.example:"))
            assertEquals("Port Minecraft invalide.", refusal(() -> Protocol.validateServer(server)), server);
    }

    @Test
    void indexIsCanonicalWhateverTheOrder() throws Exception {
        var a = new Protocol.Entry("mods/a.jar", 1, HASH);
        var b = new Protocol.Entry("config/b é.txt", 2, OTHER);
        byte[] index = Protocol.index(List.of(a, b));
        assertArrayEquals(index, Protocol.index(List.of(b, a)));
        assertEquals(List.of(b, a), Protocol.readIndex(index));
        assertEquals("Entrée du pack invalide ou en double.", refusal(() -> Protocol.index(List.of(a, new Protocol.Entry("mods/A.JAR", 1, HASH)))));
        assertEquals("Nombre de fichiers du pack invalide.", refusal(() -> Protocol.index(List.of())));
    }
}
