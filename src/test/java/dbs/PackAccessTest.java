/*
 * Signs in to the site for a session token and opens a pack block through PackAccess. The block is
 * written under its hash in dbs/packs. The first open gets 200 with the exact bytes, and resending
 * the returned ETag gets 304. A URI outside the catalogue's packs raises IOException, and a token
 * the site does not know raises PackAccess.Denied.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The short pack token against the stand-in update host. */
class PackAccessTest {
    static final URI CATALOG = URI.create("https://launcher.example/dbs/catalog.dbs");

    @Test
    void siteSessionOpensPackFilesAndNothingElse() throws Exception {
        var web = StandIns.web();
        byte[] block = Protocol.utf8("un bloc du pack");
        var packs = Files.createDirectories(web.resolve("dbs/packs"));
        Files.write(packs.resolve(Protocol.hash(block) + ".bin"), block);
        var blockUri = CATALOG.resolve("packs/" + Protocol.hash(block) + ".bin");
        String site = AzAuth.login("Goku", "kamehameha-2026".toCharArray(), "").token();
        var access = new PackAccess(CATALOG, site);
        var opened = access.open(blockUri, "");
        assertEquals(200, opened.getResponseCode());
        assertArrayEquals(block, opened.getInputStream().readAllBytes());
        assertEquals(304, access.open(blockUri, opened.getHeaderField("ETag")).getResponseCode());
        assertThrows(IOException.class, () -> access.open(URI.create("https://launcher.example/launcher/manifest.dbs"), ""));
        assertThrows(PackAccess.Denied.class, () -> new PackAccess(CATALOG, "inconnu-du-site-0000").open(CATALOG, ""));
    }
}
