/*
 * Two-segment toggle button that switches the launcher between light and dark themes and saves the
 * choice in a launcher-theme file under the given home directory. A click flips LauncherTheme.dark
 * and writes dark or light; if the write fails, the new theme stays applied and a tooltip says it
 * was not saved. restore reads the file through readChoice and applies it. apply sets the owner's
 * theme, the tooltip and the accessible name, then runs the changed callback.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import javax.swing.JButton;

final class ThemeSwitch extends JButton {
    private final Path file;
    private final Component owner;
    private final Runnable changed;

    ThemeSwitch(Path home, Component owner, Runnable changed) {
        // A null home turns off saving: clicks still switch the theme, nothing is written, and
        // restore applies light.
        this.file = home == null ? null : home.resolve("launcher-theme");
        this.owner = owner;
        this.changed = changed;
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setRolloverEnabled(true);
        setPreferredSize(new Dimension(130, 27));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addActionListener(event -> {
            apply(!LauncherTheme.dark());
            if (file != null) {
                try {
                    Protocol.write(file, Protocol.utf8(LauncherTheme.dark() ? "dark" : "light"));
                } catch (IOException e) {
                    setToolTipText("Thème appliqué ; le choix n’a pas pu être enregistré sur ce PC.");
                }
            }
        });
    }

    /**
     * True only when the path is a regular file reached without following links and its contents,
     * read through Protocol.read with a limit of 16, strip to dark. A missing file, a link, a read
     * error or any other text gives light.
     */
    static boolean readChoice(Path file) {
        if (file == null || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try {
            return Protocol.string(Protocol.read(file, 16)).strip().equals("dark");
        } catch (IOException e) {
            return false;
        }
    }

    void restore() { apply(readChoice(file)); }

    private void apply(boolean dark) {
        LauncherTheme.apply(owner, dark);
        setToolTipText(dark ? "Passer au thème clair" : "Passer au thème sombre");
        getAccessibleContext().setAccessibleName("Thème du launcher : " + (dark ? "sombre" : "clair") + ". Cliquer pour changer.");
        changed.run();
    }

    @Override protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            LauncherTheme.smooth(g);
            int width = getWidth();
            int height = getHeight();
            int half = width / 2;
            g.setColor(LauncherTheme.SURFACE);
            g.fillRoundRect(1, 1, width - 2, height - 2, 8, 8);
            // The thumb covers the right half in dark mode. With width 130, half is 65 and the
            // thumb spans x 65 to 128, or x 2 to 65 in light mode.
            int thumbX = LauncherTheme.dark() ? half : 2;
            g.setColor(MangaUI.RED);
            g.fillRoundRect(thumbX, 2, half - 2, height - 4, 6, 6);
            g.setColor(hasFocus() ? LauncherTheme.GOLD : LauncherTheme.LINE);
            g.setStroke(new BasicStroke(1.2f));
            g.draw(new RoundRectangle2D.Double(1, 1, width - 2, height - 2, 8, 8));
            g.setFont(LauncherTheme.font(11, true));
            g.setColor(LauncherTheme.dark() ? LauncherTheme.MUTED : Color.WHITE);
            // Each label is centred in its own half, and the active one is white on the red thumb.
            // height / 2 + 4 sets the baseline, for example y 17 at height 27.
            g.drawString("Clair", (half - g.getFontMetrics().stringWidth("Clair")) / 2, height / 2 + 4);
            g.setColor(LauncherTheme.dark() ? Color.WHITE : LauncherTheme.MUTED);
            g.drawString("Sombre", half + (half - g.getFontMetrics().stringWidth("Sombre")) / 2, height / 2 + 4);
        } finally {
            g.dispose();
        }
    }
}
