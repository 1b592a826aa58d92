/*
 * Builds a small client folder with two mods and a config file, then publishes it with
 * Publisher.build into a web folder signed by a test key pair. That folder is served to Updater
 * through an in-memory Transport that records each file name requested. Each test publishes
 * numbered versions, installs them into the root folder with PlaySession.prepare, and checks what
 * was downloaded, repaired or cleaned up. Publishing again and calling refresh is how a test makes
 * a newer catalogue visible to the same Updater.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pack install, update, repair and cleanup through the Updater, on an in-process update host. */
class UpdaterTest {
    /**
     * The transport below uses only the last path segment of a request, so this host is never
     * contacted.
     */
    static final URI ENDPOINT = URI.create("https://launcher.example/dbs/catalog.dbs");
    @TempDir Path temporary;
    KeyPair keys;
    Path client, web, root;
    /**
     * Filled by the transport in request order; tests clear it so they count only the downloads of
     * one step.
     */
    final List<String> requests = new ArrayList<>();

    @BeforeEach
    void pack() throws Exception {
        keys = LauncherUpdatesTest.keys();
        client = temporary.resolve("client");
        web = temporary.resolve("web/dbs");
        root = temporary.resolve("root");
        write("mods/a.jar", "A");
        write("mods/b.jar", "B1");
        write("config/c.txt", "C");
    }

    void write(String name, String content) throws Exception {
        Files.createDirectories(client.resolve(name).getParent());
        Files.writeString(client.resolve(name), content);
    }

    void publish(long version) throws Exception {
        Publisher.build(client, web, version, "play.launcher.example", keys.getPrivate(), keys.getPublic());
    }

    /** The update host: the web folder as the Publisher leaves it. */
    Updater updater() throws Exception {
        // catalog.dbs is read from the web folder itself and any other name from its packs folder;
        // a missing file becomes a 404 with an empty body. The etag argument is ignored, so no
        // reply is ever a 304.
        Updater.Transport host = (uri, etag) -> {
            String name = Path.of(uri.getPath()).getFileName().toString();
            requests.add(name);
            Path file = name.equals("catalog.dbs") ? web.resolve(name) : web.resolve("packs").resolve(name);
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : null;
            return body == null ? new Updater.Reply(404, null, null, InputStream.nullInputStream())
                    : new Updater.Reply(200, null, null, new ByteArrayInputStream(body));
        };
        return new Updater(root, ENDPOINT, keys.getPublic(), host, Clock.systemUTC());
    }

    @Test
    void newerCatalogueDownloadsOnlyTheIndexAndChangedFiles() throws Exception {
        publish(1);
        var updater = updater();
        var progress = new ArrayList<DownloadProgress.Update>();
        // The first install reports progress, and its last update must show received equal to
        // total.
        var first = PlaySession.prepare(updater, status -> {}, progress::add);
        assertEquals("B1", Files.readString(first.game().resolve("mods/b.jar")));
        assertEquals(progress.getLast().total(), progress.getLast().received());

        write("mods/b.jar", "B2");
        publish(2);
        // refresh has to run before prepare for the Updater to see version 2, and updateAvailable
        // is then true.
        updater.refresh();
        assertTrue(updater.updateAvailable());
        requests.clear();
        var second = PlaySession.prepare(updater, status -> {});
        assertEquals(2, second.signed().catalog().version());
        assertEquals("B2", Files.readString(second.game().resolve("mods/b.jar")));
        assertEquals("A", Files.readString(second.game().resolve("mods/a.jar")));
        // Only the new index (named by indexHash) and the one changed file (named by the hash of
        // "B2") are fetched, in that order; a.jar and c.txt are not downloaded again.
        assertEquals(List.of(second.signed().catalog().indexHash() + ".bin", Protocol.hash(Protocol.utf8("B2")) + ".bin"), requests);
    }

    @Test
    void alteredModIsFoundAndThePackReinstalled() throws Exception {
        publish(1);
        var updater = updater();
        var installed = PlaySession.prepare(updater, status -> {});
        // Editing an installed file makes the next prepare report the repair status and install
        // under a new version id.
        Files.writeString(installed.game().resolve("mods/a.jar"), "A modifié");
        var status = new ArrayList<String>();
        var repaired = PlaySession.prepare(updater, status::add);
        assertTrue(status.contains("Réparation des fichiers du jeu…"), status.toString());
        assertEquals("A", Files.readString(repaired.game().resolve("mods/a.jar")));
        assertFalse(repaired.id().equals(installed.id()));
    }

    @Test
    void retiredVersionsAreRemovedOrArchivedWhenTheyHoldUnknownFiles() throws Exception {
        publish(1);
        var updater = updater();
        var first = PlaySession.prepare(updater, status -> {});
        Files.createDirectories(first.game().resolve("saves"));
        // A save file the catalogue does not list, written into version 1.
        Files.writeString(first.game().resolve("saves/monde.dat"), "partie");
        write("mods/b.jar", "B2");
        publish(2);
        updater.refresh();
        var second = PlaySession.prepare(updater, status -> {});
        // An unknown mod, written into version 2.
        Files.writeString(second.game().resolve("mods/ajout.jar"), "inconnu");
        write("mods/b.jar", "B3");
        publish(3);
        updater.refresh();
        var third = PlaySession.prepare(updater, status -> {});

        // The supplier passed always returns true. Afterwards only version 3 remains under
        // versions, and version 1's save appears in version 3 with no archive kept for version 1.
        // Version 2's unknown mod is kept under player-archives.
        updater.cleanRetired(() -> true);
        try (var versions = Files.list(root.resolve("versions"))) {
            assertEquals(List.of(third.id()), versions.map(path -> path.getFileName().toString()).toList());
        }
        assertEquals("partie", Files.readString(third.game().resolve("saves/monde.dat")));
        assertFalse(Files.exists(root.resolve("player-archives").resolve(first.id())));
        assertEquals("inconnu", Files.readString(root.resolve("player-archives").resolve(second.id()).resolve("game/mods/ajout.jar")));
    }
}
