/*
 * Checks the home page. Clicking the promo must open the event poster dialog with an image. The
 * tournament banner must appear only inside its window, with a countdown before the start and a
 * started notice until the end.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The home page's event posters and tournament banner. */
class HomeTest {
    @Test
    void promoOpensItsEventPoster() throws Exception {
        var launcher = SiteAccountTest.onEdt(() -> { var window = new Launcher(null, null); window.setVisible(true); return window; });
        var promo = SiteAccountTest.onEdt(() -> LauncherTest.find(launcher, MangaUI.Promo.class).getFirst());
        // invokeLater rather than onEdt, so the test thread does not wait on the click and can go
        // on to look for the dialog.
        SwingUtilities.invokeLater(promo::doClick);
        var dialog = SiteAccountTest.window(JDialog.class, poster -> true);
        assertEquals("Broly Event", dialog.getTitle());
        assertTrue(SiteAccountTest.onEdt(() -> LauncherTest.find(dialog, JLabel.class).getFirst().getIcon() instanceof ImageIcon));
        SiteAccountTest.onEdt(() -> { dialog.dispose(); launcher.dispose(); return null; });
    }

    static TournamentBanner banner(Instant now) throws Exception {
        // A fixed clock makes the banner's visibility and countdown depend only on the instant
        // given.
        return SiteAccountTest.onEdt(() -> new TournamentBanner(Clock.fixed(now, ZoneOffset.UTC)));
    }

    @Test
    void tournamentBannerShowsOnlyInsideItsParisWindowWithTheCountdown() throws Exception {
        assertFalse(banner(TournamentBanner.AVAILABLE.minusSeconds(1)).isVisible());
        var before = banner(TournamentBanner.START.minusSeconds(100_000));
        assertTrue(before.isVisible());
        // 100 000 seconds is 27 hours, 46 minutes and 40 seconds, hence 27:46:40.
        assertEquals("Samedi 5 décembre à 20 h, heure de Paris. Début dans 27:46:40", before.getAccessibleContext().getAccessibleDescription());
        var started = banner(TournamentBanner.END.minusSeconds(1));
        assertTrue(started.isVisible());
        assertTrue(started.getAccessibleContext().getAccessibleDescription().endsWith("Le tournoi est lancé."));
        // Visible one second before END but hidden at END itself, so the window's end is
        // exclusive.
        assertFalse(banner(TournamentBanner.END).isVisible());
        // Pins AVAILABLE to one exact instant, so any change to it fails here.
        assertEquals(Instant.parse("2026-12-03T23:00:00Z"), TournamentBanner.AVAILABLE);
    }
}
