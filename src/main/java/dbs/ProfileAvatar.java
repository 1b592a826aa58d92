/*
 * Swing panel that shows the signed-in account's photo. `session` hides the panel, then fetches
 * the image on a virtual thread. The image is decoded, cropped to a centered square and scaled to
 * 112 px. The result is handed back on the event thread only if the session has not changed since.
 * `trusted` restricts avatar URLs to the site host or two image hosts' avatar paths.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Photo HTTPS renvoyée par Azuriom ou récupérée avec une protection anti-redirection. */
final class ProfileAvatar extends JPanel {
    /**
     * Compared by reference to drop results of a fetch started for an earlier session.
     */
    private AzAuth.Session session;
    /**
     * A 112 px square, or null when the panel is hidden; it is only assigned on the event thread.
     */
    private BufferedImage image;

    ProfileAvatar() {
        setOpaque(false);
        // The 112 px image is twice this size and is scaled down to the component when painted.
        setPreferredSize(new Dimension(56, 56));
        setVisible(false);
        getAccessibleContext().setAccessibleName("Photo du compte du site");
    }

    /** Accepte une URL absolue du site/Discord ou un chemin relatif au domaine du site. */
    static URI trusted(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            URI base = URI.create("https://launcher-site.example/");
            URI avatar = base.resolve(value);
            if (!"https".equalsIgnoreCase(avatar.getScheme()) || avatar.getRawUserInfo() != null
                    || avatar.getRawFragment() != null || (avatar.getPort() != -1 && avatar.getPort() != 443)
                    || avatar.toASCIIString().length() > 2048) {
                return null;
            }
            String host = avatar.getHost();
            if ("launcher-site.example".equalsIgnoreCase(host) || "www.launcher-site.example".equalsIgnoreCase(host)) {
                return avatar;
            }
            if (("cdn.discordapp.com".equalsIgnoreCase(host) || "media.discordapp.net".equalsIgnoreCase(host))
                    && avatar.getPath().startsWith("/avatars/")) {
                return avatar;
            }
        } catch (IllegalArgumentException ignored) {
            // URL malformée : aucun avatar.
        }
        return null;
    }

    void session(AzAuth.Session next) {
        // Passing the same session again does nothing, so repeated calls don't refetch.
        if (next == this.session) {
            return;
        }
        this.session = next;
        // Clearing before the fetch hides the previous account's photo at once.
        image = null;
        setVisible(false);
        revalidate();
        repaint();
        if (next == null || next.avatar() == null) {
            return;
        }
        // Network and decoding stay off the event thread.
        Thread.ofVirtual().name("dbs-site-avatar").start(() -> {
            BufferedImage decoded = null;
            try {
                HttpsURLConnection connection = (HttpsURLConnection) next.avatar().toURL().openConnection();
                connection.setConnectTimeout(1500);
                connection.setReadTimeout(2500);
                // Only a 200 is read, so a redirect leaves the avatar hidden.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                try {
                    if (connection.getResponseCode() == 200) {
                        byte[] data;
                        try (InputStream input = connection.getInputStream()) {
                            // Bodies over 1 MiB make `read` throw, which the outer catch turns
                            // into no image.
                            data = Protocol.read(input, 1024 * 1024);
                        }
                        try (ImageInputStream imageInput = ImageIO.createImageInputStream(
                                new ByteArrayInputStream(data))) {
                            var readers = ImageIO.getImageReaders(imageInput);
                            if (readers.hasNext()) {
                                ImageReader reader = readers.next();
                                try {
                                    reader.setInput(imageInput, true, true);
                                    // Dimensions come from the header, so images over 2048 px are
                                    // skipped without being decoded.
                                    int width = reader.getWidth(0);
                                    int height = reader.getHeight(0);
                                    if (width > 0 && height > 0 && width <= 2048 && height <= 2048) {
                                        BufferedImage source = reader.read(0);
                                        decoded = new BufferedImage(112, 112, BufferedImage.TYPE_INT_ARGB);
                                        Graphics2D g2 = decoded.createGraphics();
                                        try {
                                            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                                            // Example: 300×200 gives square 200, sx 50 and sy 0,
                                            // so the source rectangle is x 50 to 250 and y 0 to
                                            // 200.
                                            int square = Math.min(width, height);
                                            int sx = (width - square) / 2;
                                            int sy = (height - square) / 2;
                                            g2.drawImage(source, 0, 0, 112, 112,
                                                    sx, sy, sx + square, sy + square, null);
                                        } finally {
                                            g2.dispose();
                                        }
                                    }
                                } finally {
                                    reader.dispose();
                                }
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                // Sans image, l'avatar reste masqué.
            }
            BufferedImage result = decoded;
            SwingUtilities.invokeLater(() -> {
                // Discards the result if another session was set while this one loaded.
                if (this.session != next) {
                    return;
                }
                image = result;
                setVisible(result != null);
                revalidate();
                repaint();
            });
        });
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        if (image == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            LauncherTheme.smooth(g2);
            // Draws a square of the shorter side, left-aligned and centered vertically, with the
            // border inset to stay within the clip.
            int size = Math.min(getWidth(), getHeight());
            int x = 0;
            int y = (getHeight() - size) / 2;
            g2.drawImage(image, x, y, size, size, null);
            g2.setColor(MangaUI.INK);
            g2.setStroke(new BasicStroke(1.7f));
            g2.drawRect(x + 1, y + 1, size - 3, size - 3);
        } finally {
            g2.dispose();
        }
    }
}
