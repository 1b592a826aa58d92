/*
 * Checks the community counter in the header. shown displays a CommunityStatus label in a window
 * and polls its text. The tests then check the site's counts, a reading that has gone stale, and a
 * reading dated in the future.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.Locale;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class CommunityStatusTest {
    /** Shows the counts in a window, as the header does, and returns the text once it has been read. */
    static String shown(URI endpoint, java.util.function.Predicate<String> until) throws Exception {
        var frame = SiteAccountTest.onEdt(JFrame::new);
        var status = SiteAccountTest.onEdt(() -> { var label = new CommunityStatus(endpoint); frame.add(label); frame.setSize(400, 60);
            frame.setVisible(true); label.active(true); return label; });
        try {
            // Polls every 50 ms for at most 100 rounds, about five seconds, until the predicate
            // accepts the text.
            for (int wait = 0; wait < 100 && !until.test(SiteAccountTest.onEdt(status::getText)); wait++) Thread.sleep(50);
            // The extra pause lets a later update land before the text is read, so a text that
            // would still change is caught.
            Thread.sleep(100);
            return SiteAccountTest.onEdt(status::getText);
        } finally {
            SiteAccountTest.onEdt(() -> { frame.dispose(); return null; });
        }
    }

    @Test
    void headerShowsTheRegisteredAndOnlineCountsOfTheSite() throws Exception {
        StandIns.web();
        String text = shown(URI.create("https://launcher.example/community/status.json"), shownText -> shownText.startsWith("3 "));
        assertTrue(text.matches("3 inscrits sur le site  ·  [0-9]+ en ligne"), text);
    }

    @Test
    void oldReadingHidesTheOnlineCountAndAFutureOneIsIgnored() throws Exception {
        // Held in an array so the server lambda reads the value the test changes later. It starts
        // ten minutes in the past.
        long[] checkedAt = {Instant.now().getEpochSecond() - 600};
        try (var host = new LocalHost(exchange -> new LocalHost.Answer(200, null,
                "{\"checkedAt\":" + checkedAt[0] + ",\"registered\":12345,\"online\":7}"))) {
            String registered = NumberFormat.getIntegerInstance(Locale.FRANCE).format(12345);
            // The registered count is formatted the French way for comparison. Because the reading
            // is old, the online count is shown as a dash.
            assertEquals(registered + " inscrits sur le site  ·  — en ligne", shown(host.uri("/community/status.json"), text -> text.startsWith(registered)));
            checkedAt[0] = Instant.now().getEpochSecond() + 3600;
            // A reading an hour in the future is ignored entirely, so both counts become dashes.
            // The wait ends once the server has seen its second request.
            assertEquals("— inscrits sur le site  ·  — en ligne", shown(host.uri("/community/status.json"), text -> host.validators.size() == 2));
            assertEquals(2, host.validators.size());
        }
    }
}
