/*
 * Checks ZtvPanel's headline, taken from the text of the panel's second JLabel, against two hosts.
 * One is the shared server started by StandIns, and the other is a LocalHost that answers
 * according to If-None-Match. Opening an article fetches the remote markdown, saves it in
 * ztv.cache, and the panel then shows that article's first heading. A second open right away makes
 * no request; deleting ztv.next from the root is what lets the next open fetch again.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZtvPanelTest {
    @TempDir Path root;

    static String headline(ZtvPanel panel) throws Exception {
        return SiteAccountTest.onEdt(() -> LauncherTest.find(panel, JLabel.class).get(1).getText());
    }

    /**
     * Waits up to 5 s (100 waits of 50 ms) for the condition, then 100 ms more so that work
     * finishing just after it, such as the label update, is done before the assertions.
     */
    static void open(ZtvPanel panel, java.util.function.BooleanSupplier until) throws Exception {
        SiteAccountTest.onEdt(() -> { panel.openArticle(); return null; });
        for (int wait = 0; wait < 100 && !until.getAsBoolean(); wait++) Thread.sleep(50);
        Thread.sleep(100);
    }

    @Test
    void bundledArticleGivesWayToTheOneOnTheUpdateHost() throws Exception {
        Path web = StandIns.web();
        Files.createDirectories(web.resolve("ztv"));
        Files.writeString(web.resolve("ztv/actualites.md"), "# Nouvelles du serveur\n\n- **Tournoi** samedi\n");
        // A one-element array lets the callback lambda record that it ran.
        boolean[] shown = {false};
        var panel = SiteAccountTest.onEdt(() -> new ZtvPanel(root, URI.create("https://launcher.example/ztv/actualites.md"), () -> shown[0] = true));
        // Before any fetch, the headline is the bundled article's.
        assertEquals("Une nouvelle ère commence !", headline(panel));
        // Waits for the cache file, which is written once the remote article has been fetched.
        open(panel, () -> Files.exists(root.resolve("ztv.cache")));
        assertTrue(shown[0]);
        assertEquals("<html>Nouvelles du serveur</html>", headline(panel));
        assertTrue(Files.readString(root.resolve("ztv.cache")).endsWith("# Nouvelles du serveur\n\n- **Tournoi** samedi\n"));
    }

    @Test
    void refreshWaitsAnHourThenRevalidatesWithItsETag() throws Exception {
        // Answers 304 when the request carries the ETag "v1", and otherwise the article with that
        // ETag; host.validators grows by one for each request, so its size counts fetches.
        try (var host = new LocalHost(exchange -> "\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))
                ? new LocalHost.Answer(304, "\"v1\"", null) : new LocalHost.Answer(200, "\"v1\"", "# Première\n"))) {
            var panel = SiteAccountTest.onEdt(() -> new ZtvPanel(root, host.uri("/ztv/actualites.md"), () -> {}));
            open(panel, () -> Files.exists(root.resolve("ztv.cache")));
            // A second open right away sends no request, so the count stays at one.
            open(panel, () -> true);
            assertEquals(1, host.validators.size());
            // Removing ztv.next lets the restarted panel fetch again at once.
            Files.delete(root.resolve("ztv.next"));
            var restarted = SiteAccountTest.onEdt(() -> new ZtvPanel(root, host.uri("/ztv/actualites.md"), () -> {}));
            // The restarted panel shows the cached article before it fetches anything.
            assertEquals("<html>Première</html>", headline(restarted));
            open(restarted, () -> host.validators.size() == 2);
            // That fetch sends the saved ETag and gets 304, so the cached headline stays.
            assertEquals("\"v1\"", host.validators.getLast());
            assertEquals("<html>Première</html>", headline(restarted));
        }
    }
}
