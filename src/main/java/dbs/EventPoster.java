/*
 * A button that shows a poster as a framed thumbnail with a caption footer, and opens a
 * document-modal dialog with the poster scaled to fit the owner's screen when clicked. The
 * constructor computes the thumbnail once. paintComponent draws the frame, thumbnail and footer
 * itself, since Swing's own fill and border are turned off. While the dialog is open it is kept in
 * detail, so removeNotify can dispose it if the button leaves its window.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

final class EventPoster extends JButton {
    private static final String ACTION = "Agrandir l’affiche";
    private static final int WIDTH = 155;
    private static final int INSET = 6;
    private static final int FOOTER = 35;
    private static final Color FRAME = new Color(168, 119, 57);
    private final Window owner;
    private final String title;
    private final BufferedImage poster;
    private final BufferedImage thumbnail;
    private JDialog detail;

    EventPoster(Window owner, BufferedImage poster, String title, String description) {
        super(ACTION);
        this.owner = owner;
        this.title = title;
        this.poster = poster;
        // The thumbnail is 155 - 2*6 = 143 pixels wide. A 286x400 poster gives a 143x200 thumbnail
        // and a preferred size of 155x241 once the inset and footer are added.
        thumbnail = scaled(poster, WIDTH - INSET * 2);
        setPreferredSize(new Dimension(WIDTH, thumbnail.getHeight() + INSET + FOOTER));
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setRolloverEnabled(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText(title);
        getAccessibleContext().setAccessibleName(ACTION + " « " + title + " »");
        // This description is also copied onto the enlarged image's label in showPoster.
        getAccessibleContext().setAccessibleDescription(description);
        addActionListener(event -> showPoster());
    }

    @Override
    public void removeNotify() {
        // detail is non-null only while showPoster's dialog is open. Disposing it here closes the
        // dialog along with its owner hierarchy.
        if (detail != null) {
            detail.dispose();
        }
        super.removeNotify();
    }

    private void showPoster() {
        GraphicsConfiguration graphicsConfiguration = owner.getGraphicsConfiguration();
        Rectangle bounds = graphicsConfiguration.getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);
        // The usable screen area, minus the taskbar insets and fixed amounts, bounds the dialog.
        // Math.max keeps both limits at 1 or more on very small screens.
        int maxHeight = Math.max(1, bounds.height - screenInsets.top - screenInsets.bottom - 94);
        int maxWidth = Math.max(1, bounds.width - screenInsets.left - screenInsets.right - 72);
        // The target width is the smallest of the poster's own width, the usable width, and the
        // width whose height fits maxHeight at the poster's aspect ratio. For a 600x900 poster
        // with maxHeight 986: 986*600/900 = 657 by integer division, so it stays at 600 and is
        // never upscaled.
        int size = Math.min(poster.getWidth(), Math.min(maxWidth, maxHeight * poster.getWidth() / poster.getHeight()));
        JLabel label = new JLabel(new ImageIcon(scaled(poster, Math.max(1, size))));
        label.getAccessibleContext().setAccessibleDescription(getAccessibleContext().getAccessibleDescription());
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(new Color(10, 13, 21));
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.add(label);
        detail = new JDialog(owner, title, Dialog.ModalityType.DOCUMENT_MODAL);
        detail.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        detail.setContentPane(panel);
        detail.getRootPane().registerKeyboardAction(event -> detail.dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        detail.setResizable(false);
        detail.pack();
        detail.setLocationRelativeTo(owner);
        // A modal dialog's setVisible blocks until the dialog is closed, so detail is cleared only
        // after dismissal.
        detail.setVisible(true);
        detail = null;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            LauncherTheme.smooth(g);
            // Focus or hover both count as active, which switches the fill, border and text
            // colours.
            boolean active = isFocusOwner() || getModel().isRollover();
            RoundRectangle2D.Float frame = new RoundRectangle2D.Float(.5f, .5f, getWidth() - 1, getHeight() - 1, 17, 17);
            g.setColor(active ? new Color(30, 31, 43) : new Color(14, 19, 29));
            g.fill(frame);
            g.setColor(active ? LauncherTheme.GOLD : FRAME);
            g.draw(frame);
            Shape clip = g.getClip();
            int thumbWidth = Math.max(1, getWidth() - INSET * 2);
            // The thumbnail is stretched to the current size, which can differ from the preferred
            // size.
            int thumbHeight = Math.max(1, getHeight() - INSET - FOOTER);
            // The clip rounds the thumbnail's corners. The previous clip is restored afterwards so
            // the footer is not cut off.
            g.clip(new RoundRectangle2D.Float(INSET, INSET, thumbWidth, thumbHeight, 10, 10));
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(thumbnail, INSET, INSET, thumbWidth, thumbHeight, null);
            g.setClip(clip);
            int footerTop = INSET + thumbHeight;
            g.setColor(new Color(114, 86, 51));
            g.drawLine(13, footerTop + 1, getWidth() - 14, footerTop + 1);
            g.setColor(active ? LauncherTheme.TEXT : LauncherTheme.GOLD);
            g.setFont(LauncherTheme.font(11f, true));
            // Below 130 pixels wide, the shorter caption is drawn so it leaves room for the arrow.
            g.drawString(getWidth() < 130 ? "Agrandir" : ACTION, 14, footerTop + 23);
            // Arrow pointing up and to the right
            int right = getWidth() - 15;
            int arrowTop = footerTop + 13;
            g.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(right - 7, arrowTop + 7, right, arrowTop);
            g.drawLine(right - 5, arrowTop, right, arrowTop);
            g.drawLine(right, arrowTop, right, arrowTop + 5);
        } finally {
            g.dispose();
        }
    }

    private static BufferedImage scaled(BufferedImage image, int size) {
        // When the width already matches, the source instance itself is returned, not a copy.
        if (image.getWidth() == size) {
            return image;
        }
        // Height keeps the aspect ratio, rounded: scaling 286x400 to 143 gives 143*400/286 = 200.
        int height = Math.max(1, Math.round((float) (size * image.getHeight()) / image.getWidth()));
        // TYPE_INT_RGB has no alpha, so transparent source pixels are drawn over the image's
        // initial black.
        BufferedImage result = new BufferedImage(size, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.drawImage(image, 0, 0, size, height, null);
        } finally {
            g.dispose();
        }
        return result;
    }
}
