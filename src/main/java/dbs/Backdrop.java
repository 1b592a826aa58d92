/*
 * An animated Swing background panel. It paints a source picture scaled to cover the panel,
 * overlays a wobbling copy of the picture's bright warm areas, and draws flames, sparks and arcs
 * clipped to stay outside a fixed character silhouette. The holiday scene, the crystal ball and a
 * border go on top. The constructor precomputes everything per pixel once in prepareFlow. A 33 ms
 * Swing timer then advances time and eases the camera toward the pointer, running only while the
 * panel is showing and visibleWindow is true. paintComponent rescales on size changes and calls
 * distortAura, which rebuilds the overlay at most once per time value.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Random;

import javax.swing.JPanel;
import javax.swing.Timer;

final class Backdrop extends JPanel {
    // Rectangle source analysé, en fractions de l'image.
    private static final double LEFT = 0 / 1397.0, TOP = 0 / 764.0, WIDTH = 1397 / 1397.0, HEIGHT = 764 / 764.0;
    /**
     * Grid size of the analysis; distortAura visits all 81,000 cells each frame.
     */
    private static final int COLUMNS = 360, ROWS = 225;
    /**
     * Shared by flames and sparks. position is a signed side offset, phase is the start point in
     * the 0–1 cycle, speed is cycles per second, and length and drift scale size and motion.
     */
    private record Wisp(double position, double phase, double speed, double length, double drift) { }

    private final BufferedImage source;
    private final Shape character = characterSilhouette();
    // Joueur et zone mouvante sont séparés : les flammes passent derrière le corps naturellement.
    private final Area energyClip = new Area(new Rectangle2D.Double(0, 0, 1, 1));
    private final BufferedImage flow = new BufferedImage(COLUMNS, ROWS, BufferedImage.TYPE_INT_ARGB);
    /**
     * original holds the low-resolution RGB copy; alpha holds each cell's overlay opacity from 0
     * to 128.
     */
    private final int[] original = new int[COLUMNS * ROWS], alpha = new int[original.length];
    /**
     * True inside the silhouette; such cells keep alpha 0, and distortAura never samples them.
     */
    private final boolean[] protectedPixels = new boolean[original.length];
    private final float[] verticalFlow = new float[COLUMNS];
    /**
     * Aliases the raster of flow, so writes appear in the image without a copy.
     */
    private final int[] flowPixels = ((DataBufferInt) flow.getRaster().getDataBuffer()).getData();
    private final Wisp[] wisps = new Wisp[23];
    private final Wisp[] sparks = new Wisp[52];
    private final Timer timer = new Timer(33, event -> tick());
    private final HolidayScene holiday = new HolidayScene();
    private BufferedImage scaled;
    private int lastWidth, lastHeight;
    private long lastTick;
    /**
     * renderedAt starts at -1 so the first paint always builds the overlay. The pointer fields
     * range from -0.5 to 0.5 around the centre.
     */
    private double time, renderedAt = -1, pointerX, pointerY, cameraX, cameraY;
    private boolean visibleWindow = true;

    Backdrop(BufferedImage source) {
        this.source = source;
        setBackground(new Color(8, 13, 23));
        // energyClip becomes the unit square minus the silhouette.
        energyClip.subtract(new Area(character));
        prepareFlow();
        // A fixed seed gives the same flame and spark layout on every run.
        var random = new Random(417);
        populate(wisps, random, 0.19, 0.23);
        populate(sparks, random, 0.18, 0.41);
        var pointer = new MouseAdapter() {
            @Override public void mouseMoved(MouseEvent event) {
                pointerX = event.getX() / (double) getWidth() - .5;
                pointerY = event.getY() / (double) getHeight() - .5;
            }
            @Override public void mouseExited(MouseEvent event) { pointerX = pointerY = 0; }
        };
        addMouseMotionListener(pointer);
        addMouseListener(pointer);
        addHierarchyListener(event -> updateTimer());
    }

    private static void populate(Wisp[] array, Random random, double base, double spread) {
        for (int i = 0; i < array.length; i++) {
            double side = i % 2 == 0 ? -1 : 1;
            // Even indices go left, odd ones right, at 0.092 to 0.201 from the centre line.
            array[i] = new Wisp(side * (.092 + random.nextDouble() * .109), random.nextDouble(),
                    base + random.nextDouble() * spread, .03 + random.nextDouble() * .16, random.nextDouble());
        }
    }

    void visibleWindow(boolean visible) { visibleWindow = visible; updateTimer(); }
    private void updateTimer() {
        // lastTick is reset on start, so time paused while hidden is not counted.
        if (visibleWindow && isShowing()) { if (!timer.isRunning()) { lastTick = System.nanoTime(); timer.start(); } }
        else timer.stop();
    }
    private void tick() {
        long now = System.nanoTime();
        // One tick adds at most 0.09 s, so after a 2 s stall the animation moves 0.09 s rather
        // than jumping.
        time += Math.min(0.09, (now - lastTick) / 1_000_000_000.0);
        lastTick = now;
        // The camera closes 10% of the gap each tick: with the pointer at 0.5 it goes 0 → 0.05 →
        // 0.095.
        cameraX += (pointerX - cameraX) * 0.10;
        cameraY += (pointerY - cameraY) * 0.10;
        repaint();
    }

    private void prepareFlow() {
        // Réduction de la zone source en basse résolution pour l'analyse des pixels lumineux.
        var area = new BufferedImage(COLUMNS, ROWS, BufferedImage.TYPE_INT_RGB); var graphics = area.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            int width = source.getWidth(), height = source.getHeight();
            graphics.drawImage(source, 0, 0, COLUMNS, ROWS, (int) (LEFT * width), (int) (TOP * height),
                    (int) ((LEFT + WIDTH) * width), (int) ((TOP + HEIGHT) * height), null);
        } finally { graphics.dispose(); }
        area.getRGB(0, 0, COLUMNS, ROWS, original, 0, COLUMNS);
        var glow = new int[original.length];
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLUMNS; x++) {
            double u = x / (double) COLUMNS, v = y / (double) ROWS;
            int index = y * COLUMNS + x;
            // The silhouette is tested in fractions of the whole image, matching its unit-square
            // path.
            protectedPixels[index] = character.contains(LEFT + u * WIDTH, TOP + v * HEIGHT);
            if (protectedPixels[index]) continue;
            int rgb = original[index], r = rgb >>> 16 & 255, g = rgb >>> 8 & 255, b = rgb & 255;
            // Positive only when red > 175, green > 145 and green exceeds blue by more than 55.
            // For example, 230/200/100 gives min(55, 55, 45) = 45, times 3 is 135, clamped to 128.
            int energy = Math.min(r - 175, Math.min(g - 145, g - b - 55));
            glow[index] = Math.clamp(energy * 3, 0, 128);
        }
        var horizontal = new int[original.length];
        for (int y = 0; y < ROWS; y++) {
            int row = y * COLUMNS;
            for (int x = 0; x < COLUMNS; x++) {
                int max = 0;
                // Horizontal half of a separable dilation with a fall-off of 24 per cell: a 128
                // cell still gives 8 at distance 5 and nothing beyond.
                for (int dx = -8; dx <= 8; dx++) max = Math.max(max, glow[row + Math.clamp(x + dx, 0, COLUMNS - 1)] - Math.abs(dx) * 24);
                horizontal[row + x] = max;
            }
        }
        for (int y = 0; y < ROWS; y++) for (int x = 0; x < COLUMNS; x++) {
            int max = 0, index = y * COLUMNS + x;
            if (protectedPixels[index]) continue;
            for (int dy = -8; dy <= 8; dy++) max = Math.max(max, horizontal[Math.clamp(y + dy, 0, ROWS - 1) * COLUMNS + x] - Math.abs(dy) * 24);
            // Le calque lumineux s'estompe à l'approche des bords.
            double inset = Math.min(Math.min(x, COLUMNS - 1 - x), Math.min(y, ROWS - 1 - y));
            // Opacity ramps in over the 20 cells nearest each edge: a cell 5 from the border keeps
            // 25%.
            alpha[index] = (int) (max * Math.min(1, inset / 20.0));
        }
    }

    /**
     * A closed polygon of 17 points in unit coordinates of the picture.
     */
    private static Shape characterSilhouette() {
        var path = new Path2D.Double();
        path.moveTo(.150, .260);
        for (var xy : new double[][] { {.180, .100}, {.450, .020}, {.580, .080}, {.670, .220},
                {.680, .320}, {.650, .420}, {.680, .650}, {.730, .830}, {.670, 1},
                {.410, 1}, {.360, .790}, {.340, .620}, {.160, .760}, {.200, .480},
                {.150, .460}, {.220, .310} }) path.lineTo(xy[0], xy[1]);
        path.closePath();
        return path;
    }

    private void distortAura() {
        // Repaints with no new tick reuse the last overlay.
        if (renderedAt == time) return;
        renderedAt = time;
        for (int x = 0; x < COLUMNS; x++) verticalFlow[x] =
                (float) (5.5 * Math.sin(time * 5.5 + x * .061) + 3.0 * Math.sin(time * 3.2 - x * .037));
        for (int y = 0; y < ROWS; y++) {
            float horizontalFlow = (float) (6.8 * Math.sin(time * 5.3 + y * .075)
                    + 3.3 * Math.sin(time * 7.8 + y * .114));
            float verticalDrift = (float) (3.2 * Math.sin(time * 4.8 + y * .055));
            for (int x = 0; x < COLUMNS; x++) {
                int index = y * COLUMNS + x, amount = alpha[index];
                if (amount == 0) continue;
                // The sideways shift is zero at the middle column and full at the edges, with
                // opposite signs on each side. The clamp to 1.001 short of the last cell keeps
                // left + 1 in range.
                float sourceX = Math.clamp(x + horizontalFlow * ((x - COLUMNS / 2f) / (COLUMNS / 2f)),
                        0, COLUMNS - 1.001f);
                float sourceY = Math.clamp(y + verticalFlow[x] + verticalDrift, 0, ROWS - 1.001f);
                int left = (int) sourceX, top = (int) sourceY, sample = top * COLUMNS + left;
                int rgb = original[index];
                // Blends only when all four neighbours lie outside the silhouette; otherwise the
                // cell keeps its own colour, so body colours never bleed into the aura.
                if (!protectedPixels[sample] && !protectedPixels[sample + 1]
                        && !protectedPixels[sample + COLUMNS] && !protectedPixels[sample + COLUMNS + 1]) {
                    // Fractions scaled to 0–255 for mix.
                    int fx = (int) ((sourceX - left) * 256f), fy = (int) ((sourceY - top) * 256f);
                    rgb = mix(mix(original[sample], original[sample + 1], fx), mix(original[sample + COLUMNS],
                            original[sample + COLUMNS + 1], fx), fy);
                }
                // The precomputed opacity goes in the top byte; mix leaves that byte zero.
                flowPixels[index] = amount << 24 | (rgb & 0xFFFFFF);
            }
        }
    }
    /**
     * Weights b by amount/256. Red and blue are blended in one multiply because each 8-bit product
     * fits below the next channel. mix(0x000000, 0xFF0000, 128) gives red 255·128 >> 8 = 127.
     */
    private static int mix(int a, int b, int amount) {
        int inverse = 256 - amount;
        int rb = ((a & 0xFF00FF) * inverse + (b & 0xFF00FF) * amount) >>> 8 & 0xFF00FF;
        int green = ((a & 0x00FF00) * inverse + (b & 0x00FF00) * amount) >>> 8 & 0x00FF00;
        return rb | green;
    }

    @Override protected void paintComponent(Graphics context) {
        super.paintComponent(context);
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        // Rescaling runs only on the first paint and after a size change.
        if (scaled == null || lastWidth != width || lastHeight != height) scale(width, height);
        var canvas = (Graphics2D) context.create();
        try {
            int imageWidth = scaled.getWidth(), imageHeight = scaled.getHeight();
            // Léger balancement et parallaxe suivant le pointeur, sans sortir de l'image.
            int x = Math.clamp((int) Math.round((width - imageWidth) * .640 + Math.sin(time * .36) * 3 - cameraX * 18),
                    width - imageWidth, 0);
            int y = Math.clamp((int) Math.round((height - imageHeight) * .500 - cameraY * 12),
                    height - imageHeight, 0);
            canvas.drawImage(scaled, x, y, null);
            distortAura();
            canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // Stretched over the same picture rectangle that was analysed, so the overlay lines up
            // with the source pixels.
            canvas.drawImage(flow, x + (int) (LEFT * imageWidth), y + (int) (TOP * imageHeight),
                    (int) (WIDTH * imageWidth), (int) (HEIGHT * imageHeight), null);
            var local = (Graphics2D) canvas.create();
            try {
                // From here on, drawing is in picture fractions, and the clip leaves out the
                // silhouette so the energy stays behind the figure.
                local.translate(x, y); local.scale(imageWidth, imageHeight); local.clip(energyClip);
                paintEnergy(local);
            } finally { local.dispose(); }
            // The holiday scene lies over the picture, and the crystal ball hangs from its ribbon
            // at the same centre and size, so both sway together.
            holiday.paint(canvas, width, height, time);
            HolidayScene.crystalRibbon(canvas, width * .86, 150, 34, time);
            CrystalBall.paint(canvas, width * .86, 150, 34, time);
            MangaUI.border(canvas, new Rectangle2D.Double(1.5, 1.5, width - 3.0, height - 3.0), false);
        } finally { canvas.dispose(); }
    }

    private void scale(int width, int height) {
        // Cover scaling: the larger ratio fills both axes, plus 2.5% slack for sway and parallax.
        // A 1397×764 panel with a same-size source gives 1432×784.
        double zoom = Math.max(width / (double) source.getWidth(), height / (double) source.getHeight()) * 1.025;
        scaled = new BufferedImage((int) Math.ceil(source.getWidth() * zoom),
                (int) Math.ceil(source.getHeight() * zoom), BufferedImage.TYPE_INT_RGB);
        var graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.drawImage(source, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        } finally { graphics.dispose(); }
        lastWidth = width; lastHeight = height;
    }

    private void paintEnergy(Graphics2D graphics) {
        LauncherTheme.smooth(graphics);
        for (var wisp : wisps) {
            // life loops from 0 to 1, and alpha follows sin(π·life), so each flame fades in and
            // out and is invisible at the wrap.
            double life = (wisp.phase() + time * wisp.speed()) % 1;
            double sweep = Math.sin(time * 3.4 + wisp.drift() * 13) * .011;
            // Each flame rises from y 0.755 to 0.145 while its side offset shrinks from 1.09 to
            // 0.53 times position, drawing it toward x 0.52.
            double x = .520 + wisp.position() * (1.09 - life * .56) + sweep;
            double y = .755 - life * .610;
            double height = wisp.length() * (.60 + life * .65);
            double lean = sweep * 2.2 - wisp.position() * .12;
            float width = (float) (.003 + wisp.drift() * .007);
            int alpha = (int) (133 * Math.sin(Math.PI * life));
            var flame = new Path2D.Double();
            flame.moveTo(x - width, y);
            flame.curveTo(x - width * 2, y - height * .35, x + lean - width, y - height * .64, x + lean, y - height);
            flame.curveTo(x + lean + width * .7, y - height * .57, x + width, y - height * .28, x + width, y);
            flame.closePath();
            graphics.setPaint(new GradientPaint((float) (x + lean), (float) (y - height), new Color(255, 237, 127, alpha),
                    (float) x, (float) y, new Color(255, 151, 14, 0)));
            graphics.fill(flame);
            // Stroke widths are in picture fractions, so they scale with the image.
            graphics.setStroke(new BasicStroke(.0011f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            graphics.setColor(new Color(255, 242, 171, alpha));
            var core = new Path2D.Double();
            core.moveTo(x, y - height * .30); core.quadTo(x + sweep, y - height * .57, x + lean, y - height);
            graphics.draw(core);
        }
        for (int i = 0; i < sparks.length; i++) {
            var spark = sparks[i];
            double life = (spark.phase() + time * spark.speed()) % 1;
            double x = .520 + spark.position() * (1.42 - life * .70) + Math.sin(time * 3 + i) * .012;
            double y = .810 - life * (.37 + spark.length() * 1.45);
            double size = .0010 + spark.drift() * .0019;
            int alpha = (int) (193 * Math.sin(Math.PI * life));
            // Sparks 0, 9, 18 and so on are blue; the rest are gold.
            graphics.setColor(i % 9 == 0 ? new Color(148, 229, 255, alpha) : new Color(255, 225, 126, alpha));
            graphics.fill(new Ellipse2D.Double(x, y, size, size * 1.7));
        }
        graphics.setStroke(new BasicStroke(.0015f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        graphics.setColor(new Color(255, 222, 108, 119));
        // The two open arcs turn at −103 and 82 degrees per second, spanning 56 and 34 degrees.
        graphics.draw(new Arc2D.Double(.322, .632, .385, .176, time * -103, 56, Arc2D.OPEN));
        graphics.setColor(new Color(255, 193, 53, 83));
        graphics.draw(new Arc2D.Double(.277, .626, .477, .221, time * 82 + 196, 34, Arc2D.OPEN));
    }
}
