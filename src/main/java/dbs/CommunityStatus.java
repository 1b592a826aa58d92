/*
 * Label showing how many users are registered and online, fetched as JSON from an endpoint. While
 * active and showing it refreshes every 60 seconds; requests run on a virtual thread and their
 * results are applied on the event thread, where the refreshing flag and counts live. At most one
 * request is in flight, and requests are spaced at least 60 seconds apart. The online count is
 * blanked once the server reading is over three minutes old.
 */
package dbs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.net.URI;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class CommunityStatus extends JLabel {
    private final URI endpoint;

    /**
     * checkedAt is the server reading time in epoch seconds; a null count means the value was
     * missing or invalid.
     */
    private record Counts(Integer registered, Integer online, long checkedAt) {
    }

    private final Timer timer = new Timer(60_000, event -> refresh());
    private boolean active;
    private boolean refreshing;
    /**
     * Starting 60 seconds in the past lets the first refresh send a request immediately.
     */
    private long lastRequest = System.nanoTime() - 60_000_000_000L;
    private Counts counts;

    CommunityStatus(URI endpoint) {
        super("— inscrits sur le site  ·  — en ligne", SwingConstants.CENTER);
        this.endpoint = endpoint;
        setFont(LauncherTheme.font(11, true));
        setForeground(LauncherTheme.MUTED);
        // Being shown or hidden in the component tree starts or stops the timer.
        addHierarchyListener(event -> updateTimer());
    }

    void active(boolean value) {
        active = value;
        updateTimer();
    }

    private void updateTimer() {
        // Starting the timer also refreshes at once; losing any of the three conditions stops it.
        if (active && isShowing() && endpoint != null) {
            if (!timer.isRunning()) {
                timer.start();
                refresh();
            }
        } else
            timer.stop();
    }

    private void refresh() {
        // Redrawing first re-evaluates staleness even when the request is skipped.
        showCounts();
        // Hiding and reshowing within a minute only redraws, without a new request.
        if (refreshing || System.nanoTime() - lastRequest < 60_000_000_000L)
            return;

        refreshing = true;
        lastRequest = System.nanoTime();
        Thread.ofVirtual().name("dbs-community-status").start(() -> {
            Counts next = null;
            try (var reply = Updater.request(endpoint, "")) {
                if (reply.status() == 200) {
                    JsonObject status = JsonParser.parseString(
                            Protocol.string(Protocol.read(reply.body(), 2048))).getAsJsonObject();
                    // A missing checkedAt throws and is caught, keeping the previous counts.
                    long checkedAt = status.get("checkedAt").getAsLong();
                    // A reading more than 300 seconds ahead of the local clock is rejected.
                    if (checkedAt > 0 && checkedAt < Instant.now().getEpochSecond() + 300)
                        next = new Counts(
                                count(status, "registered"), count(status, "online"), checkedAt);
                }
            } catch (Exception networkError) {
                // Statut indisponible : les derniers comptes connus restent affichés.
            }
            Counts result = next;
            SwingUtilities.invokeLater(() -> {
                refreshing = false;
                if (result != null)
                    counts = result;
                showCounts();
            });
        });
    }

    private void showCounts() {
        // French grouping, so 12345 is shown with a space between 12 and 345.
        NumberFormat format = NumberFormat.getIntegerInstance(Locale.FRANCE);
        Integer registered = counts == null ? null : counts.registered();
        // Le nombre en ligne n'est plus affiché si le relevé date de plus de trois minutes.
        Integer online = counts == null
                || counts.checkedAt() < Instant.now().getEpochSecond() - 180
                        ? null : counts.online();
        // The dbs.dark client property forces a fixed light color; otherwise text is muted while
        // the online count is unknown.
        boolean dark = Boolean.TRUE.equals(getClientProperty("dbs.dark"));
        setForeground(dark
                ? new Color(225, 214, 196)
                : online == null ? LauncherTheme.MUTED : LauncherTheme.TEXT);
        setText((registered == null ? "—" : format.format(registered))
                + " inscrits sur le site  ·  "
                + (online == null ? "—" : format.format(online))
                + " en ligne");
    }

    /**
     * Only non-negative JSON numbers that are exact ints count: 12.0 gives 12, while 12.5 or 3e10
     * throw in intValueExact and -4 is refused, each giving null.
     */
    private static Integer count(JsonObject status, String property) {
        JsonElement value = status.get(property);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber())
            return null;
        try {
            int result = value.getAsBigDecimal().intValueExact();
            return result < 0 ? null : result;
        } catch (ArithmeticException invalid) {
            return null;
        }
    }
}
