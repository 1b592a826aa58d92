/*
 * Holds the launcher's light and dark palettes and switches a Swing tree between them, along with
 * shared fonts and painting helpers. apply reassigns the static colour fields and the dark flag,
 * then walks the component tree. In that walk, tone maps any colour from either palette to the
 * same slot in the active one. Card and SecondaryButton read tone or the fields while painting, so
 * they follow a switch without being rebuilt.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.JTextComponent;

final class LauncherTheme {
    /**
     * Both arrays share slot order TEXT, MUTED, GOLD, AMBER, LINE, SURFACE, ALERT, LIVE, FIELD,
     * and tone and apply pair them by index, so a new colour must go into both at the same
     * position.
     */
    private static final Color[] LIGHT = {
            new Color(23, 22, 21), new Color(101, 94, 84), new Color(195, 21, 21),
            new Color(228, 42, 26), new Color(47, 42, 35), new Color(255, 244, 224),
            new Color(162, 25, 28), new Color(39, 121, 51), new Color(255, 247, 232)};
    private static final Color[] DARK = {
            new Color(246, 238, 224), new Color(185, 178, 166), new Color(255, 111, 92),
            new Color(255, 151, 92), new Color(99, 96, 93), new Color(30, 30, 34),
            new Color(255, 128, 128), new Color(123, 211, 142), new Color(23, 23, 27)};
    /**
     * These start on the light palette and are reassigned by apply, so code that caches one keeps
     * the old theme's colour.
     */
    static Color TEXT = LIGHT[0];
    static Color MUTED = LIGHT[1];
    static Color GOLD = LIGHT[2];
    static Color AMBER = LIGHT[3];
    static Color LINE = LIGHT[4];
    static Color SURFACE = LIGHT[5];
    static Color ALERT = LIGHT[6];
    static Color LIVE = LIGHT[7];
    static Color FIELD = LIGHT[8];
    private static boolean dark;
    /**
     * Loaded once at class initialization, so a missing or unreadable font file falls back instead
     * of failing later.
     */
    private static final Font REGULAR = load("/Inter-Regular.otf", Font.PLAIN);
    private static final Font BOLD = load("/Inter-SemiBold.otf", Font.BOLD);
    /**
     * Derives a sized copy on each call, since a font from Font.createFont has a point size of 1.
     */
    static Font font(float size, boolean bold) {
        return (bold ? BOLD : REGULAR).deriveFont(size);
    }
    static boolean dark() { return dark; }
    /**
     * A colour from either palette resolves to its slot in the active one, so toning twice is
     * harmless: in dark mode LIGHT[2] and DARK[2] both return DARK[2]. Two extra pairs are handled
     * after the loop, and anything else, null included, comes back unchanged.
     */
    static Color tone(Color source) {
        if (source == null) return null;
        Color[] target = dark ? DARK : LIGHT;
        for (int i = 0; i < LIGHT.length; i++) {
            if (source.equals(LIGHT[i]) || source.equals(DARK[i])) return target[i];
        }
        if (source.equals(new Color(255, 251, 241))) return FIELD;
        if (source.equals(MangaUI.CREAM) || source.equals(new Color(22, 22, 26))) {
            return dark ? new Color(22, 22, 26) : MangaUI.CREAM;
        }
        return source;
    }
    /**
     * The fields and flag are set before recolor because tone, toneBorder and the tooltip defaults
     * all read them.
     */
    static void apply(Component root, boolean value) {
        dark = value;
        Color[] c = dark ? DARK : LIGHT;
        TEXT = c[0]; MUTED = c[1]; GOLD = c[2]; AMBER = c[3]; LINE = c[4];
        SURFACE = c[5]; ALERT = c[6]; LIVE = c[7]; FIELD = c[8];
        recolor(root);
        UIManager.put("ToolTip.background", SURFACE);
        UIManager.put("ToolTip.foreground", TEXT);
        root.repaint();
    }
    /**
     * Recurses through every container child and forces caret and selection colours on text
     * components so they stay readable on the new background.
     */
    private static void recolor(Component component) {
        component.setForeground(tone(component.getForeground()));
        component.setBackground(tone(component.getBackground()));
        if (component instanceof JComponent swing) swing.setBorder(toneBorder(swing.getBorder()));
        if (component instanceof JTextComponent text) {
            text.setCaretColor(TEXT);
            text.setSelectionColor(MangaUI.RED);
            text.setSelectedTextColor(Color.WHITE);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) recolor(child);
        }
    }
    /**
     * Only LineBorder and CompoundBorder are rebuilt, the latter recursively on both halves; other
     * borders are returned untouched.
     */
    private static Border toneBorder(Border border) {
        if (border instanceof LineBorder line) {
            return new LineBorder(tone(line.getLineColor()), line.getThickness(), line.getRoundedCorners());
        }
        if (border instanceof CompoundBorder compound) {
            return new CompoundBorder(toneBorder(compound.getOutsideBorder()), toneBorder(compound.getInsideBorder()));
        }
        return border;
    }
    /**
     * Read and format errors both end at the 14-point fallback in the requested style.
     */
    static Font load(String resource, int fallbackStyle) {
        try (InputStream input = LauncherTheme.class.getResourceAsStream(resource)) {
            if (input != null) return Font.createFont(Font.TRUETYPE_FONT, input);
        } catch (IOException | FontFormatException ignored) {}
        return new Font(Font.SANS_SERIF, fallbackStyle, 14);
    }
    static void smooth(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    /**
     * Fills a right-pointing triangle whose tip is at mid-height: at x=0, y=0 and size 10 the
     * corners are (0,0), (8.4,5) and (0,10).
     */
    static void playIcon(Graphics2D g, float x, float y, float size) {
        Path2D triangle = new Path2D.Float();
        triangle.moveTo(x, y);
        triangle.lineTo(x + size * 0.84f, y + size * 0.5f);
        triangle.lineTo(x, y + size);
        triangle.closePath();
        g.fill(triangle);
    }
    static class Card extends JPanel {
        private final Color fill;
        private final Color border;
        Card(Color fill, Color border) {
            this.fill = fill;
            this.border = border;
            setOpaque(false);
        }
        @Override protected void paintComponent(Graphics graphics) {
            // Painting on a copy keeps hints and colours out of the caller's Graphics; the 0.5
            // offset and one-pixel shrink keep the outline inside the bounds.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                smooth(g);
                RoundRectangle2D.Float shape = new RoundRectangle2D.Float(
                        0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 20, 20);
                g.setColor(tone(fill));
                g.fill(shape);
                g.setColor(tone(border));
                g.draw(shape);
            } finally { g.dispose(); }
        }
    }
    static class SecondaryButton extends JButton {
        SecondaryButton(String text) {
            super(text);
            setForeground(TEXT);
            setFont(font(12, true));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setRolloverEnabled(true);
            setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                smooth(g);
                RoundRectangle2D.Float shape = new RoundRectangle2D.Float(
                        0.5f, 0.5f, getWidth() - 1, getHeight() - 1, 12, 12);
                // Pressed wins over rollover, which wins over the plain SURFACE fill; the pressed
                // and hover shades are picked by the dark flag rather than taken from the
                // palettes.
                g.setColor(getModel().isPressed()
                        ? (dark ? new Color(67, 45, 43) : new Color(228, 208, 182))
                        : getModel().isRollover()
                        ? (dark ? new Color(53, 42, 40) : new Color(255, 231, 195))
                        : SURFACE);
                g.fill(shape);
                g.setStroke(new BasicStroke(1.5f));
                g.setColor(hasFocus() ? GOLD : (getModel().isRollover() ? MUTED : LINE));
                g.draw(shape);
            } finally { g.dispose(); }
            // Runs on the original Graphics after the copy is disposed, so the label is drawn over
            // the custom face.
            super.paintComponent(graphics);
        }
    }
}
