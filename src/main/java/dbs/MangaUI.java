/*
 * Draws the launcher's manga-style look: paper textures, slanted brush strokes, line icons, and
 * three custom-painted components built on them. The two paper tiles are generated once when the
 * class loads, from fixed random seeds, so the grain is the same on every run. paper() picks the
 * light or dark tile from the current theme. Header lays out its children by hand and switches
 * every Nav tab to compact form below 1120 pixels of width. Nav and Promo draw all their own
 * content on top of brush, icon and border.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

final class MangaUI {
    private static final BufferedImage PAPER = paperTile();
    private static final BufferedImage DARK_PAPER = darkPaperTile();
    static final Color CREAM = new Color(255, 243, 221);
    static final Color INK = new Color(22, 21, 20);
    static final Color RED = new Color(206, 21, 22);

    static BufferedImage image(String name) throws IOException {
        try (InputStream input = MangaUI.class.getResourceAsStream("/" + name)) {
            if (input == null) throw new IOException("Illustration manquante : " + name);
            BufferedImage image = ImageIO.read(input);
            if (image == null) throw new IOException("Illustration illisible : " + name);
            return image;
        }
    }

    static Font display(float size) {
        // The transform scales glyphs to 88% width and shears them with -0.13. Points above the
        // baseline have negative y, so x' = 0.88x - 0.13y moves them right and gives a forward
        // lean. For example, a point at (10, -20) maps to (11.4, -20).
        return LauncherTheme.font(size, true).deriveFont(new AffineTransform(0.88d, 0d, -0.13d, 1d, 0d, 0d));
    }

    static void paper(Graphics2D g, int width, int height) {
        // The texture is anchored at the origin, so the 192-pixel tile repeats from the
        // component's top-left corner.
        g.setPaint(new TexturePaint(LauncherTheme.dark() ? DARK_PAPER : PAPER, new Rectangle(0, 0, 192, 192)));
        g.fillRect(0, 0, width, height);
    }

    private static BufferedImage paperTile() {
        BufferedImage image = new BufferedImage(192, 192, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(3104);
        for (int y = 0; y < 192; y++) for (int x = 0; x < 192; x++) {
            // The noise ranges from -6 to 5. Red is clamped at 255, so positive noise does not
            // change it. Green spans 236 to 247 and blue spans 214 to 225, which gives a faint
            // warm grain.
            int noise = random.nextInt(12) - 6;
            image.setRGB(x, y, new Color(Math.clamp(255 + noise, 0, 255), 242 + noise, 220 + noise).getRGB());
        }
        return image;
    }

    private static BufferedImage darkPaperTile() {
        BufferedImage image = new BufferedImage(192, 192, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(3304);
        for (int y = 0; y < 192; y++) for (int x = 0; x < 192; x++) {
            // The narrower noise, from -2 to 2, keeps the dark tile nearly flat: red and green
            // span 20 to 24 and blue spans 24 to 28.
            int noise = random.nextInt(5) - 2;
            image.setRGB(x, y, new Color(22 + noise, 22 + noise, 26 + noise).getRGB());
        }
        return image;
    }

    static void brush(Graphics2D g, float x, float y, float width, float height, Color color) {
        Path2D.Float path = new Path2D.Float();
        // The fill is a skewed quadrilateral whose top-left and bottom-right corners are pulled
        // inward in proportion to the height. With width 100 and height 20, the corners are
        // (x+3.6, y+2), (x+98, y), (x+97, y+18) and (x, y+20).
        path.moveTo(x + height * 0.18f, y + 2);
        path.lineTo(x + width - 2, y);
        path.lineTo(x + width - height * 0.15f, y + height - 2);
        path.lineTo(x, y + height);
        path.closePath();
        g.setColor(color);
        g.fill(path);
        g.setStroke(new BasicStroke(1.2f));
        for (int i = 0; i < 10; i++) {
            // Ten short bristle strokes are spaced width/10 apart along the bottom edge, with
            // their ends capped at x+width-4. The i % 3 offset staggers their start heights by up
            // to two pixels.
            float lineX = x + 7 + i * width / 10f;
            g.draw(new Line2D.Float(lineX, y + height - 1 + (i % 3), Math.min(x + width - 4, lineX + width * 0.09f), y + height - 4));
        }
        g.setColor(new Color(255, 242, 219, 80));
        g.setStroke(new BasicStroke(0.8f));
        for (int i = 0; i < 9; i++) {
            // These nine translucent cream hatches use a fixed 7-pixel step rather than the width,
            // so they always cover about the first 70 pixels.
            float lineX = x + 5 + i * 7;
            g.draw(new Line2D.Float(lineX, y + height * 0.7f, lineX + 9, y + height * 0.3f));
        }
    }

    static void border(Graphics2D g, Shape shape, boolean highlight) {
        // A highlighted border is drawn red and slightly thicker (3 instead of 2.5), which is how
        // Promo shows focus or rollover.
        LauncherTheme.smooth(g);
        g.setColor(highlight ? RED : LauncherTheme.LINE);
        g.setStroke(new BasicStroke(highlight ? 3f : 2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(shape);
    }

    static void icon(Graphics2D parent, String name, float x, float y, float size) {
        // All drawing happens on a copy, so the translate, scale and stroke do not leak to the
        // caller. The caller's current colour still applies to the icon.
        Graphics2D g = (Graphics2D) parent.create();
        try {
            g.translate(x, y);
            // The shapes are laid out on a 24-unit grid and scaled to the requested size. The 1.9
            // stroke is scaled too, so a 20-pixel icon draws lines about 1.6 pixels wide.
            g.scale(size / 24f, size / 24f);
            g.setStroke(new BasicStroke(1.9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            switch (name) {
                case "Accueil" -> {
                    Path2D.Float roof = new Path2D.Float();
                    roof.moveTo(2, 11);
                    roof.lineTo(12, 3);
                    roof.lineTo(22, 11);
                    g.draw(roof);
                    g.drawRect(5, 10, 14, 11);
                    g.drawRect(10, 15, 4, 6);
                }
                case "ZTV" -> {
                    g.drawRoundRect(2, 6, 20, 15, 3, 3);
                    g.drawLine(8, 2, 12, 6);
                    g.drawLine(16, 2, 12, 6);
                    LauncherTheme.playIcon(g, 9, 10, 8);
                }
                case "Compte" -> {
                    g.drawOval(8, 2, 8, 8);
                    g.draw(new Arc2D.Float(3, 12, 18, 14, 0, 180, Arc2D.OPEN));
                    g.drawLine(3, 19, 21, 19);
                }
                case "Captures" -> {
                    g.drawRoundRect(2, 3, 20, 18, 2, 2);
                    g.drawOval(6, 6, 3, 3);
                    Path2D.Float mountain = new Path2D.Float();
                    mountain.moveTo(3, 19);
                    mountain.lineTo(11, 11);
                    mountain.lineTo(15, 15);
                    mountain.lineTo(18, 12);
                    mountain.lineTo(22, 17);
                    g.draw(mountain);
                }
                case "VOTE" -> {
                    g.drawRoundRect(3, 3, 18, 18, 2, 2);
                    g.drawLine(7, 11, 11, 15);
                    g.drawLine(11, 15, 20, 5);
                }
                case "download" -> {
                    g.drawLine(12, 3, 12, 16);
                    g.drawLine(7, 11, 12, 16);
                    g.drawLine(12, 16, 17, 11);
                    g.drawLine(4, 16, 4, 21);
                    g.drawLine(4, 21, 20, 21);
                    g.drawLine(20, 21, 20, 16);
                }
                case "check" -> {
                    g.drawLine(4, 12, 10, 18);
                    g.drawLine(10, 18, 21, 5);
                }
                case "play" -> LauncherTheme.playIcon(g, 6, 3, 18);
                // Any name that is not listed is drawn as a plain circle.
                default -> g.drawOval(3, 3, 18, 18);
            }
        } finally {
            g.dispose();
        }
    }

    static class Paper extends JPanel {
        Paper() {
            setOpaque(true);
            // The cream background only shows until paintComponent covers the whole panel with the
            // paper tile.
            setBackground(CREAM);
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                paper(g, getWidth(), getHeight());
            } finally {
                g.dispose();
            }
        }
    }

    static final class Nav extends JButton {
        private final String kind;
        private final Dimension fullSize;
        private boolean compact;

        Nav(String kind, Runnable action) {
            super(kind);
            this.kind = kind;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setRolloverEnabled(true);
            setFont(LauncherTheme.font(17, true));
            setForeground(Color.WHITE);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The full widths depend on the tab label, and any label not named here gets 99
            // pixels. The height of 43 matches the bounds that Header gives the navigation bar.
            int width = kind.equals("Captures") ? 134 : kind.equals("Accueil") ? 124 : kind.equals("Compte") ? 110 : 99;
            fullSize = new Dimension(width, 43);
            setPreferredSize(fullSize);
            setToolTipText(kind);
            addActionListener(event -> action.run());
        }

        void compact(boolean value) {
            // Calls with an unchanged value return early, so repeated layouts do not reset the
            // size or trigger extra invalidation.
            if (value == compact) return;
            compact = value;
            setPreferredSize(compact ? new Dimension(43, 43) : fullSize);
            // The navigation panel caches its preferred width until it is invalidated.
            invalidate();
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                LauncherTheme.smooth(g);
                if (isSelected() || getModel().isRollover())
                    brush(g, 0, 1, getWidth(), getHeight() - 3, isSelected() ? RED : new Color(78, 35, 31));
                g.setColor(isEnabled() ? Color.WHITE : new Color(151, 145, 137));
                // The icon is 20 pixels tall and centred vertically. In compact mode x moves from
                // 9 to 11, so the 43-pixel square has about 11 pixels of margin on each side.
                icon(g, kind, compact ? 11 : 9, (getHeight() - 20) / 2f, 20);
                g.setFont(getFont());
                if (!compact)
                    g.drawString(kind, 36, (getHeight() - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent());
                if (hasFocus()) {
                    g.setColor(Color.WHITE);
                    g.drawRect(3, 3, getWidth() - 7, getHeight() - 7);
                }
            } finally {
                g.dispose();
            }
        }
    }

    static final class Header extends JPanel {
        private final BufferedImage logo;
        private final JComponent navigation;
        private final JComponent community;
        /**
         * The window buttons sit right-aligned in their own panel. doLayout places that panel in
         * the top-right corner.
         */
        private final JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        Header(JFrame owner, BufferedImage logo, JComponent navigation, JComponent community) {
            this.logo = logo;
            this.navigation = navigation;
            this.community = community;
            // With a null layout, doLayout below is the only thing that positions navigation,
            // community and controls.
            setLayout(null);
            setPreferredSize(new Dimension(1000, 132));
            setOpaque(false);
            add(navigation);
            add(community);
            add(controls);
            controls.setOpaque(false);
            chrome("\u2212", () -> owner.setExtendedState(Frame.ICONIFIED));
            // Any maximized bit, horizontal or vertical, counts as maximized. In that case the
            // window returns to NORMAL; otherwise it maximizes both ways.
            chrome("\u25a1", () -> owner.setExtendedState((owner.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0 ? Frame.NORMAL : Frame.MAXIMIZED_BOTH));
            // Sending a closing event, rather than disposing directly, runs the frame's own close
            // handling as if the system close button had been used.
            chrome("\u00d7", () -> owner.dispatchEvent(new WindowEvent(owner, WindowEvent.WINDOW_CLOSING)));
            MouseAdapter drag = new MouseAdapter() {
                Point point;
                @Override public void mousePressed(MouseEvent event) { point = event.getPoint(); }
                // The press offset recorded in mousePressed is subtracted from the cursor's screen
                // position, so the window moves with the grab point. Dragging is ignored while the
                // window is maximized.
                @Override public void mouseDragged(MouseEvent event) { if ((owner.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {
                    Point screen = event.getLocationOnScreen();
                    owner.setLocation(screen.x - point.x, screen.y - point.y);
                }}
            };
            addMouseListener(drag);
            addMouseMotionListener(drag);
        }

        private void chrome(String label, Runnable action) {
            JButton button = new JButton(label);
            button.setFont(LauncherTheme.font(22, false));
            button.setForeground(Color.WHITE);
            button.setOpaque(false);
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            button.setFocusPainted(false);
            button.setBorder(BorderFactory.createEmptyBorder());
            button.setMargin(new Insets(0, 0, 0, 0));
            button.setPreferredSize(new Dimension(32, 27));
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.getAccessibleContext().setAccessibleName(label.equals("\u00d7") ? "Fermer" : label.equals("\u2212") ? "Réduire" : "Agrandir ou restaurer");
            button.addActionListener(event -> action.run());
            controls.add(button);
        }

        @Override public void doLayout() {
            // Compact mode has to be set before the preferred width is read on the next line,
            // because compact() changes each tab's preferred size. The cast needs navigation to be
            // a JPanel.
            for (Component component : ((JPanel) navigation).getComponents())
                if (component instanceof Nav tab) tab.compact(getWidth() < 1120);
            int width = navigation.getPreferredSize().width;
            // Navigation is right-aligned with a 12-pixel margin but never starts left of x 340,
            // which leaves room for the logo. For example, a 900-pixel-wide bar in a 1000-pixel
            // header would start at x 340 rather than 88.
            navigation.setBounds(Math.max(340, getWidth() - width - 12), 58, width, 43);
            controls.setBounds(getWidth() - 119, 5, 116, 28);
            // The community strip sits under the tabs, inset 8 pixels and 22 pixels narrower than
            // the navigation bar.
            community.setBounds(navigation.getX() + 8, 107, width - 22, 18);
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                LauncherTheme.smooth(g);
                g.setColor(INK);
                g.fillRect(0, 0, getWidth(), getHeight());
                brush(g, 0, 0, Math.min(getWidth() * 0.57f, 690), 49, new Color(147, 18, 20));
                brush(g, 0, 101, Math.min(getWidth() * 0.46f, 570), 23, new Color(156, 20, 20));
                // The logo fills the space left of the navigation, minus 24 pixels, limited to
                // between 300 and 600. Navigation at x 700 gives 600, and navigation at x 340
                // gives 316.
                int logoWidth = Math.min(Math.max(300, navigation.getX() - 24), 600);
                int logoHeight = 118;
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(logo, 12, 3, logoWidth, logoHeight, null);
            } finally {
                g.dispose();
            }
        }
    }

    static final class Promo extends JButton {
        private final BufferedImage art;
        private final boolean broly;

        Promo(BufferedImage art, boolean broly, Runnable action) {
            this.art = art;
            this.broly = broly;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            getAccessibleContext().setAccessibleName(broly ? "Broly Event : ouvrir l’affiche" : "Les palais sont ouverts : ouvrir l’affiche");
            addActionListener(event -> action.run());
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                LauncherTheme.smooth(g);
                int width = getWidth(), height = getHeight();
                Path2D.Double shape = new Path2D.Double();
                // The outline starts at x 14 on the top edge and x 2 on the bottom edge, which
                // cuts a slanted top-left corner. The same shape is used for the clip and the
                // border.
                shape.moveTo(14, 2); shape.lineTo(width - 2, 2); shape.lineTo(width - 2, height - 2); shape.lineTo(2, height - 2); shape.closePath();
                Shape clip = g.getClip();
                g.clip(shape);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.drawImage(art, 0, 0, width, height, null);
                if (LauncherTheme.dark()) {
                    // In the dark theme, the gradient fades from transparent at 36% of the width
                    // to opaque dark at 57%. This darkens the right side of the art behind the
                    // title text.
                    g.setPaint(new GradientPaint(width * 0.36f, 0, new Color(22, 22, 26, 0),
                            width * 0.57f, 0, new Color(22, 22, 26)));
                    g.fillRect((int) (width * 0.36d), 0, width, height);
                }
                // The clip is restored before the text and border are drawn, so the border stroke
                // is not cut in half along the shape's edge.
                g.setClip(clip);
                // The title size follows the width within 27 to 55. A 400-pixel-wide poster gives
                // 38.
                float large = Math.clamp(width * 0.095f, 27f, 55f);
                g.setFont(display(large));
                int textX = (int) (width * (broly ? 0.56d : 0.59d));
                if (broly) {
                    g.setColor(LauncherTheme.TEXT); g.drawString("Broly", textX, (int) (height * 0.46d));
                    g.setColor(LauncherTheme.GOLD); g.drawString("Event", textX + 2, (int) (height * 0.72d));
                } else {
                    g.setFont(display(large * 0.77f));
                    g.setColor(LauncherTheme.TEXT);
                    g.drawString("Les palais", textX, (int) (height * 0.36d));
                    g.drawString("sont ouverts", textX - 8, (int) (height * 0.61d));
                    // The red underline starts 7 pixels right of the text and is 32% of the width,
                    // capped at 160 pixels.
                    brush(g, textX + 7, height * 0.71f, Math.min(160, width * 0.32f), 5, RED);
                }
                border(g, shape, isFocusOwner() || getModel().isRollover());
            } finally {
                g.dispose();
            }
        }
    }
}
