/*
 * A compact status panel with a title and a right-aligned percentage on top, a thin rounded
 * progress track, and a remaining-time line below. message shows plain or alert text and hides the
 * track, transfer renders one download progress update, and updateAvailable builds on message and
 * then overrides its color and hint. Every mode sets or clears each label it uses, so no text from
 * the previous mode stays visible.
 */
package dbs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

final class LauncherStatus extends JPanel {
    private final JLabel title = new JLabel();
    private final JLabel percentage = new JLabel();
    private final JLabel remaining = new JLabel();
    private final Track track = new Track();

    LauncherStatus() {
        setOpaque(false);
        setLayout(new BorderLayout(0, 3));
        setPreferredSize(new Dimension(260, 77));

        var titleRow = new JPanel(new BorderLayout(8, 0));
        titleRow.setOpaque(false);
        title.setFont(LauncherTheme.font(12, true));
        percentage.setFont(LauncherTheme.font(13, true));
        percentage.setForeground(LauncherTheme.GOLD);
        titleRow.add(title, BorderLayout.CENTER);
        titleRow.add(percentage, BorderLayout.EAST);
        add(titleRow, BorderLayout.NORTH);

        remaining.setFont(LauncherTheme.font(11, false));
        remaining.setForeground(LauncherTheme.MUTED);
        var bottomRow = new JPanel(new BorderLayout(0, 3));
        bottomRow.setOpaque(false);
        bottomRow.add(track, BorderLayout.NORTH);
        bottomRow.add(remaining, BorderLayout.CENTER);
        add(bottomRow, BorderLayout.CENTER);
    }

    void message(String text, boolean alert) {
        title.setForeground(alert ? LauncherTheme.ALERT : LauncherTheme.MUTED);
        // The title is shown as HTML, so markup characters are escaped. & is replaced first so the
        // entities added next are not escaped again. The fixed 238 px div makes long text wrap.
        var escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        title.setText("<html><div style='width:238px'>" + escaped + "</div></html>");
        percentage.setText("");
        track.setVisible(false);
        remaining.setText("");
    }

    void transfer(DownloadProgress.Update update) {
        title.setForeground(LauncherTheme.TEXT);
        title.setText(update.label());
        int percent = update.percent();
        // A negative percent means the size is unknown, so the percentage is cleared and the track
        // hidden. Math.max keeps the bar value at 0 or above.
        percentage.setText(percent < 0 ? "" : percent + " %");
        track.setVisible(percent >= 0);
        track.setValue(Math.max(0, percent));
        // A negative estimate shows an "estimating" text, zero a "finished" text, and any other
        // value a formatted duration.
        remaining.setText(update.secondsRemaining() < 0 ? "Estimation du temps restant…"
                : update.secondsRemaining() == 0 ? "Téléchargement terminé"
                : "Temps restant estimé · " + duration(update.secondsRemaining()));
    }

    void updateAvailable() {
        // message must run first, because it sets the title to the muted color and clears the
        // remaining line; the two overrides after it replace those values.
        message("Une mise à jour est disponible", false);
        title.setForeground(LauncherTheme.GOLD);
        remaining.setText("Clique sur Jouer pour l’installer.");
    }

    /**
     * Shows at most two units. 3725 gives "1 h 2 min" (the seconds are dropped), 125 gives "2 min
     * 5 s", and 42 gives "42 s".
     */
    private static String duration(long seconds) {
        if (seconds >= 3600) return (seconds / 3600) + " h " + ((seconds % 3600) / 60) + " min";
        if (seconds >= 60) return (seconds / 60) + " min " + (seconds % 60) + " s";
        return seconds + " s";
    }

    private static final class Track extends JProgressBar {
        Track() {
            super(0, 100);
            setOpaque(false);
            setBorderPainted(false);
            setPreferredSize(new Dimension(260, 9));
            getAccessibleContext().setAccessibleName("Progression du téléchargement");
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            try {
                LauncherTheme.smooth(graphics2D);
                int width = getWidth();
                int height = getHeight();
                // Making the arc equal to the height fully rounds both ends. The clip then keeps
                // the gold fill inside that rounded shape.
                var track = new RoundRectangle2D.Float(0, 0, width, height, height, height);
                graphics2D.setColor(LauncherTheme.dark() ? new Color(61, 61, 67) : new Color(205, 190, 166));
                graphics2D.fill(track);
                graphics2D.clip(track);
                // Multiplying before dividing keeps integer precision: width 260 at value 37 gives
                // 96 px. A value of 0 paints only the empty track.
                int fill = width * getValue() / 100;
                if (fill > 0) {
                    graphics2D.setPaint(LauncherTheme.GOLD);
                    graphics2D.fill(new RoundRectangle2D.Float(0, 0, fill, height, height, height));
                    graphics2D.setColor(new Color(255, 246, 211, 105));
                    // A pale highlight line runs 1 px below the top edge of the filled part.
                    graphics2D.drawLine(2, 1, fill - 2, 1);
                }
            } finally {
                graphics2D.dispose();
            }
        }
    }
}
