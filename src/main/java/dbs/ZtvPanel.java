/*
 * Shows a compact ZTV news card with a "Lire" button, and an HTML reader for a Markdown article.
 * The article starts as the bundled /ztv.md text and is replaced by the disk cache ztv.cache (an
 * ETag line, then the body) when that cache holds a non-blank body. Opening the article renders
 * it, runs the showArticle callback, then starts a background refresh. The refresh requests the
 * endpoint with the current ETag at most once per hour, tracked in ztv.next, and rewrites the
 * cache. Its done() step then swaps article, etag and headline, and re-renders if the reader is on
 * screen.
 */
package dbs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Carte ZTV compacte et lecteur de l'article. L'article distant est mis en
 * cache avec son ETag, et une nouvelle tentative n'a lieu qu'une fois par heure.
 */
final class ZtvPanel extends LauncherTheme.Card {
    /**
     * Byte cap for the bundled article and the response body; readCache allows 256 more bytes for
     * the ETag line and its newline.
     */
    private static final int LIMIT = 48_000;
    /**
     * Removes a level-3 heading ending exactly in "ÉDITION I" (trailing spaces allowed), plus
     * everything up to the next level 1-3 heading, a "---" line or the end. "ÉDITION II" does not
     * match, because a line break must follow the I.
     */
    private static final Pattern PAST_TOURNAMENT = Pattern.compile(
            "(?ms)^### [^\\r\\n]*BUDOKAI TENKAICHI [^\\r\\n]*\u00c9DITION I\\h*\\R.*?(?=^#{1,3} |^---\\h*$|\\z)");

    private final Path root;
    private final URI endpoint;
    private final Runnable showArticle;
    private final JLabel headline = new JLabel();
    private String article;
    /**
     * An empty string means no ETag is known; this value is passed to the next request.
     */
    private String etag = "";
    /**
     * Keeps more than one worker from being started; done() clears it.
     */
    private boolean refreshing;
    private final JEditorPane reader = new JEditorPane("text/html", "");
    private final JScrollPane articleView = new JScrollPane(reader);

    ZtvPanel(Path root, URI endpoint, Runnable showArticle) throws IOException {
        super(LauncherTheme.SURFACE, LauncherTheme.LINE);
        this.root = root;
        this.endpoint = endpoint;
        this.showArticle = showArticle;

        // The bundled text is loaded first as the fallback, so readCache only has to override it
        // when the cache is usable.
        try (InputStream bundled = ZtvPanel.class.getResourceAsStream("/ztv.md")) {
            Protocol.require(bundled != null, "L\u2019annonce ZTV int\u00e9gr\u00e9e est manquante.");
            article = Protocol.string(Protocol.read(bundled, LIMIT));
        }
        readCache();

        reader.setEditable(false);
        reader.setBackground(LauncherTheme.SURFACE);
        reader.setBorder(new EmptyBorder(18, 24, 20, 24));
        articleView.setBorder(BorderFactory.createLineBorder(LauncherTheme.LINE));
        JScrollBar articleBar = articleView.getVerticalScrollBar();
        articleBar.setPreferredSize(new Dimension(11, 0));
        articleBar.setUnitIncrement(18);
        articleBar.setUI(new NewsScrollbar());

        setPreferredSize(new Dimension(394, 76));
        setBorder(new EmptyBorder(12, 15, 12, 14));
        setLayout(new BorderLayout(12, 0));
        JPanel text = new JPanel(new GridLayout(2, 1, 0, 3));
        text.setOpaque(false);
        JLabel eyebrow = new JLabel("ZTV");
        eyebrow.setForeground(LauncherTheme.GOLD);
        eyebrow.setFont(LauncherTheme.font(13, true));
        text.add(eyebrow);
        headline.setForeground(LauncherTheme.TEXT);
        headline.setFont(LauncherTheme.font(12, true));
        // Must run after article is set, since the headline comes from the article's first line.
        updateHeadline();
        text.add(headline);
        add(text, BorderLayout.CENTER);
        LauncherTheme.SecondaryButton open = new LauncherTheme.SecondaryButton("Lire");
        open.setToolTipText("Lire les actualit\u00e9s ZTV");
        open.addActionListener(event -> openArticle());
        add(open, BorderLayout.EAST);
    }

    JScrollPane articleView() { return articleView; }

    /**
     * Renders before showing so the view never displays stale HTML; the refresh runs last and may
     * replace the text once it completes.
     */
    void openArticle() {
        render();
        showArticle.run();
        refresh();
    }

    /**
     * toHtml embeds the theme colours, so a theme change needs a fresh render. The caret is
     * clamped because the new document may be shorter.
     */
    void themeChanged() {
        int caret = reader.getCaretPosition();
        reader.setBackground(LauncherTheme.SURFACE);
        articleView.getViewport().setBackground(LauncherTheme.SURFACE);
        render();
        reader.setCaretPosition(Math.min(caret, reader.getDocument().getLength()));
    }

    private void updateHeadline() {
        // Takes the first non-blank line, strips leading # marks and whitespace, and drops every
        // asterisk. For example, "## **Patch 2**" becomes "Patch 2".
        String title = article.lines().filter(line -> !line.isBlank()).findFirst()
                .orElse("Actualit\u00e9s du serveur").replaceFirst("^#+\\s*", "").replace("*", "");
        // One known launch title gets a fixed short label; any other title is escaped and wrapped
        // in html, while the tooltip always holds the full title.
        headline.setText(title.equals("\uD83D\uDD25 DRAGONBLOCKSUPER \u2014 UNE NOUVELLE \u00c8RE COMMENCE !")
                ? "Une nouvelle \u00e8re commence !" : "<html>" + escape(title) + "</html>");
        headline.setToolTipText("<html>" + escape(title) + "</html>");
    }

    private void render() {
        String displayed = PAST_TOURNAMENT.matcher(article).replaceAll("");
        reader.setText(toHtml(displayed));
        reader.setCaretPosition(0);
    }

    private void refresh() {
        // Without a cache folder or an endpoint the panel keeps the bundled or cached text.
        if (root == null || endpoint == null || refreshing) return;
        refreshing = true;
        String previous = etag;
        new SwingWorker<Cached, Void>() {
            @Override protected Cached doInBackground() throws Exception {
                long now = Instant.now().getEpochSecond();
                Path next = root.resolve("ztv.next");
                // ztv.next stores the epoch second of the next allowed attempt. The request is
                // skipped only when that moment falls within the coming hour. With now=1000, a
                // stored 3000 skips, while a stored 9000 or 500 lets the request go.
                if (Files.isRegularFile(next, LinkOption.NOFOLLOW_LINKS)) {
                    // A non-numeric file makes parseLong throw, and done() then keeps the current
                    // article.
                    long scheduled = Long.parseLong(Protocol.string(Protocol.read(next, 32)));
                    if (scheduled > now && scheduled <= now + 3600L) return null;
                }
                // The next slot is written before the request, so a failed or unchanged fetch also
                // waits an hour.
                Protocol.write(next, Protocol.utf8(Long.toString(now + 3600L)));
                try (Updater.Reply reply = Updater.request(endpoint, previous)) {
                    // Any status other than 200 keeps the article already shown.
                    if (reply.status() != 200) return null;
                    String body = Protocol.string(Protocol.read(reply.body(), LIMIT));
                    if (body.isBlank()) return null;
                    Cached cached = new Cached(usableEtag(reply.etag()), body);
                    // Same layout that readCache splits: the ETag, a newline, then the body.
                    Protocol.write(root.resolve("ztv.cache"), Protocol.utf8(cached.etag() + "\n" + cached.article()));
                    return cached;
                }
            }

            @Override protected void done() {
                // Cleared before reading the result, so a failure still allows a later refresh.
                refreshing = false;
                try {
                    Cached cached = get();
                    if (cached == null) return;
                    article = cached.article();
                    etag = cached.etag();
                    updateHeadline();
                    // A hidden reader is not re-rendered here, because openArticle renders before
                    // showing it.
                    if (reader.isShowing()) render();
                } catch (Exception ignored) {
                    // L'article actuel reste affiché.
                }
            }
        }.execute();
    }

    private void readCache() {
        if (root == null) return;
        Path cache = root.resolve("ztv.cache");
        if (!Files.isRegularFile(cache, LinkOption.NOFOLLOW_LINKS)) return;
        try {
            // A split limit of 2 keeps every newline inside the article body.
            String[] parts = Protocol.string(Protocol.read(cache, LIMIT + 256)).split("\n", 2);
            if (parts.length == 2 && !parts[1].isBlank()) {
                etag = usableEtag(parts[0]);
                article = parts[1];
            }
        } catch (IOException ignored) {
            // L'article intégré est conservé.
        }
    }

    private static String usableEtag(String value) {
        // Accepts a quoted strong or W/ weak tag of 1 to 250 visible ASCII characters other than
        // the double quote. For example, W/"abc" is kept, while abc without quotes or any value
        // with a newline becomes "". This keeps the one-line cache header intact.
        return value != null && value.matches("(W/)?\"[!#-~]{1,250}\"") ? value : "";
    }

    /**
     * Converts line by line, skipping blank lines. Only "# " and "### " become headings, so a "##
     * " line stays a paragraph with its marks visible.
     */
    static String toHtml(String markdown) {
        StringBuilder html = new StringBuilder();
        html.append("<html><body style=\"font-family:SansSerif;color:").append(css(LauncherTheme.TEXT))
                .append(";background:").append(css(LauncherTheme.SURFACE)).append(";font-size:13px\">\n");
        for (String line : markdown.lines().toList()) {
            if (line.isBlank()) continue;
            if (line.equals("---")) html.append("<hr>");
            else if (line.startsWith("# ")) html.append("<h1 style='color:").append(css(LauncherTheme.GOLD)).append("'>")
                    .append(inline(line.substring(2))).append("</h1>");
            else if (line.startsWith("### ")) html.append("<h2 style='color:").append(css(LauncherTheme.GOLD)).append("'>")
                    .append(inline(line.substring(4))).append("</h2>");
            else if (line.startsWith("- ")) html.append("<p style='margin-left:13px'>\u2022 ")
                    .append(inline(line.substring(2))).append("</p>");
            else html.append("<p>").append(inline(line)).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String css(Color color) {
        // Masking drops the alpha byte, so 0xFF112233 prints as #112233.
        return String.format(Locale.ROOT, "#%06x", color.getRGB() & 0xffffff);
    }

    private static String inline(String text) {
        // Escaping comes first so the inserted tags survive. Bold is matched before italic, so
        // "**a** *b*" gives <b>a</b> <i>b</i>.
        return escape(text).replaceAll("\\*\\*([^*]+)\\*\\*", "<b>$1</b>")
                .replaceAll("\\*([^*]+)\\*", "<i>$1</i>");
    }

    private static String escape(String text) {
        // & is replaced first so the entities produced by the later replacements are not escaped
        // twice.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Barre de défilement sans flèches, peinte aux couleurs du thème. */
    private static final class NewsScrollbar extends BasicScrollBarUI {
        /**
         * Zero-sized end buttons leave the bar without arrows.
         */
        @Override protected JButton createDecreaseButton(int orientation) { return endButton(); }
        @Override protected JButton createIncreaseButton(int orientation) { return endButton(); }
        @Override protected void paintTrack(Graphics graphics, JComponent component, Rectangle bounds) {
            graphics.setColor(LauncherTheme.SURFACE);
            graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        @Override protected void paintThumb(Graphics graphics, JComponent component, Rectangle bounds) {
            if (bounds.isEmpty()) return;
            // Works on a copy so the hints and colour set here do not leak into the caller's
            // graphics; the copy is disposed in finally.
            Graphics2D paint = (Graphics2D) graphics.create();
            try {
                LauncherTheme.smooth(paint);
                paint.setColor(isThumbRollover() ? LauncherTheme.MUTED : LauncherTheme.LINE);
                // Insets the thumb by 2 pixels on each side, so an 11-pixel bar draws a 7-pixel
                // thumb.
                paint.fillRoundRect(bounds.x + 2, bounds.y + 2, bounds.width - 4, bounds.height - 4, 6, 6);
            } finally {
                paint.dispose();
            }
        }
        private static JButton endButton() {
            JButton button = new JButton();
            button.setPreferredSize(new Dimension(0, 0));
            return button;
        }
    }

    /**
     * Carries the fetched ETag and body from the background thread to done().
     */
    private record Cached(String etag, String article) {}
}
