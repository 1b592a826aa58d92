/*
 * Paints an animated holiday backdrop in two stages. First, gradients, foliage sprigs, a light
 * cord, ornaments, a decorated tree and a frame are rendered once into a cached ARGB image. Each
 * paint call then draws that image and animates glowing lights, a greeting block and drifting snow
 * over it. Building the image also refills the shared light list, so lights and texture are always
 * made for the same size, and both are rebuilt whenever the requested size changes. crystalRibbon
 * is a separate static painter that uses none of this state.
 */
package dbs;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.font.TextAttribute;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class HolidayScene {
    /**
     * Coordinates are scene pixels. The phase shifts each light's pulse so the lights do not all
     * brighten together.
     */
    private record Light(double x, double y, double radius, double phase, Color color) {
    }

    /**
     * Null until the first paint. Together with width and height it records the size the cached
     * layer was built for.
     */
    private BufferedImage foliage;
    /**
     * Filled only while prepare runs, including inside tree. It is cleared at the start of prepare
     * so that a resize does not pile up lights from older layouts.
     */
    private final List<Light> lights = new ArrayList<>();
    private int width;
    private int height;

    void paint(Graphics2D graphics, int availableWidth, int availableHeight, double time) {
        // A BufferedImage cannot be created with a zero or negative size, so nothing is painted in
        // that case.
        if (availableWidth <= 0 || availableHeight <= 0) return;
        // The cache is rebuilt on first use or on any size change. Between rebuilds only the
        // animated overlay is drawn.
        if (foliage == null || width != availableWidth || height != availableHeight) prepare(availableWidth, availableHeight);

        // Drawing on a copy keeps the paints, colors and composites set below out of the caller's
        // Graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            LauncherTheme.smooth(g);
            g.drawImage(foliage, 0, 0, null);

            // Animated lights are drawn over the cached texture.
            for (var light : lights) {
                // The pulse swings between 0.40 and 1.00 with a period of about 3.81 time units.
                // For example, the halo's center alpha 95 * pulse ranges from 38 to 95.
                double pulse = 0.70 + 0.30 * Math.sin(time * 1.65 + light.phase());
                double r = light.radius();
                // The halo radius is six times the bulb radius and fades to fully transparent at
                // its edge. A 2.0 bulb gets a 12 px halo.
                g.setPaint(new RadialGradientPaint(
                        (float) light.x(), (float) light.y(), (float) (r * 6.0),
                        new float[]{0f, 0.22f, 1f},
                        new Color[]{
                                alpha(light.color(), (int) (95 * pulse)),
                                alpha(light.color(), (int) (45 * pulse)),
                                alpha(light.color(), 0)
                        }));
                // The ellipse bounds match the gradient radius, so the fill stops exactly where
                // the alpha reaches zero.
                g.fill(new Ellipse2D.Double(light.x() - r * 6, light.y() - r * 6, r * 12, r * 12));
                // The core alpha 180 + 75 * pulse ranges from 210 to 255, which stays inside
                // Color's 0–255 limit.
                g.setColor(alpha(light.color(), (int) (180 + pulse * 75)));
                g.fill(new Ellipse2D.Double(light.x() - r, light.y() - r, r * 2, r * 2));
                g.setColor(new Color(255, 255, 231, 235));
                // A small pale highlight sits up and to the left of the bulb's center.
                g.fill(new Ellipse2D.Double(light.x() - r * 0.4, light.y() - r * 0.65, r * 0.75, r * 0.75));
            }

            // The greeting is drawn after the lights and before the snow, so the flakes pass over
            // the text.
            greeting(g, availableWidth, time);

            // Drifting snow particles.
            for (int i = 0; i < 22; i++) {
                // Each flake starts 197.3 px further along than the last and sways by up to ±17
                // px. The double modulo wraps negative values back into [0, width); for example,
                // -10 with width 400 gives 390.
                double x = ((i * 197.3 + Math.sin(time * 0.35 + i) * 17.0) % availableWidth + availableWidth) % availableWidth;
                // Fall speed is 8, 11, 14 or 17 px per time unit depending on i % 4. The modulo
                // sends a flake back to the top once it passes the bottom.
                double y = (i * 113.1 + time * (8 + i % 4 * 3)) % availableHeight;
                // Every fifth flake is drawn larger, 3.6 px across instead of 1.8 px.
                double size = i % 5 == 0 ? 1.8 : 0.9;
                g.setColor(new Color(241, 252, 255, i % 3 == 0 ? 132 : 64));
                g.fill(new Ellipse2D.Double(x, y, size * 2, size * 2));
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Resets the size, the light list and the cached image, then draws every static element into
     * it. The light positions depend on the new width and height, which is why the list is rebuilt
     * here.
     */
    private void prepare(int availableWidth, int availableHeight) {
        width = availableWidth;
        height = availableHeight;
        lights.clear();
        foliage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = foliage.createGraphics();
        try {
            LauncherTheme.smooth(g);
            g.setPaint(new GradientPaint(0, 0, new Color(5, 28, 27, 105), 0, 190, new Color(5, 28, 27, 0)));
            g.fillRect(0, 0, width, 190);
            g.setPaint(new GradientPaint(0, height, new Color(6, 40, 35, 155), 0, height - 220, new Color(6, 40, 35, 0)));
            // When the height is under 220, Math.max keeps the band starting at y = 0 instead of a
            // negative offset.
            g.fillRect(0, Math.max(0, height - 220), width, 220);

            // With a fixed seed, every rebuild draws the same sequence in the same order, so
            // colors and light phases repeat at a given size. Adding or reordering random calls
            // shifts every later value.
            Random random = new Random(2412);
            // Sprigs are placed every 15 px, starting 30 px before the left edge and ending 30 px
            // past the right, so the rotated branches reach the corners. The sin² term makes the
            // garland dip at the quarter points (top 22) and rise at the edges and the middle (top
            // 8).
            for (int x = -30; x <= width + 30; x += 15) {
                double top = 8.0 + 14.0 * Math.pow(Math.sin(Math.PI * x / width * 2.0), 2.0);
                // Each step draws two sprigs: a larger one rotated 0.45–0.97 rad, and a smaller
                // one rotated 2.2–2.7 rad so it points back the other way, 8 px higher.
                sprig(g, x, top, 0.45 + random.nextDouble() * 0.52, 0.90, random);
                sprig(g, x, top - 8.0, 2.2 + random.nextDouble() * 0.5, 0.76, random);
            }

            g.setColor(new Color(107, 89, 49));
            g.setStroke(new BasicStroke(1.1f));
            Path2D.Double cord = new Path2D.Double();
            for (int x = 0; x <= width; x += 2) {
                // The cord follows the same sin² curve as the garland, lowered to run from 17 to
                // 34 and sampled every 2 px.
                double y = 17.0 + 17.0 * Math.pow(Math.sin(Math.PI * x / width * 2.0), 2.0);
                if (x == 0) cord.moveTo(x, y);
                else cord.lineTo(x, y);
            }
            g.draw(cord);

            for (int x = 14; x < width; x += 27) {
                // Lights sit 2 px below the cord, every 27 px. For example, with width 540 and x =
                // 135, sin(π/2) = 1, so y = 36.
                double y = 19.0 + 17.0 * Math.pow(Math.sin(Math.PI * x / width * 2.0), 2.0);
                lights.add(new Light(x, y, 2.0, random.nextDouble() * Math.PI * 2.0, new Color(255, 215, 136)));
            }
            ornament(g, 33, 75, 12, new Color(144, 32, 49), true);
            ornament(g, 80, 57, 8, new Color(185, 140, 62), false);
            // The tree scale follows the height, with 660 px giving 1.0, clamped to 0.78–1.18. The
            // tree's base sits 30 px above the bottom edge.
            tree(g, 69, height - 30, Math.clamp(height / 660.0, 0.78, 1.18), random);

            g.setColor(new Color(203, 229, 220, 100));
            g.setStroke(new BasicStroke(1.0f));
            // The 9.5 px inset puts the 1 px stroke on pixel centers so it renders crisply.
            g.draw(new RoundRectangle2D.Double(9.5, 9.5, width - 20, height - 20, 12, 12));
            g.setColor(new Color(231, 243, 231, 95));
            // The short underline ends at x = 130 at most, or earlier on narrow widths.
            g.draw(new Line2D.Double(17, height - 10, Math.min(130, width - 17), height - 10));
        } finally {
            g.dispose();
        }
    }

    /**
     * Draws one branch in local units: a 60-unit stem along x with mirrored leaf pairs every 3
     * units. Each step uses three random ints, so these calls advance the shared sequence that
     * later lights depend on.
     */
    private static void sprig(Graphics2D parent, double x, double y, double rotation, double scale, Random random) {
        Graphics2D g = (Graphics2D) parent.create();
        try {
            g.translate(x, y);
            g.rotate(rotation);
            g.scale(scale, scale);
            g.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(25, 55, 39));
            g.drawLine(-30, 0, 30, 0);
            for (int i = -26; i <= 25; i += 3) {
                // Leaf length peaks at the middle of the stem. At i = -26 it is 5 + 4 * 0.42 =
                // 6.68, and at i = -2 it is 16.76.
                double leaf = 5 + (30 - Math.abs(i)) * 0.42;
                g.setColor(new Color(24 + random.nextInt(20), 65 + random.nextInt(33), 49 + random.nextInt(20)));
                for (int side : new int[]{-1, 1}) {
                    Path2D.Double shape = new Path2D.Double();
                    shape.moveTo(i + 1, 0);
                    shape.quadTo(i - 6, side * leaf * 0.35, i - 11, side * leaf);
                    shape.quadTo(i - 2, side * leaf * 0.40, i - 1, 0);
                    g.fill(shape);
                }
                // i runs over -26, -23, …, 25, so this adds a pale vein on the upper leaf at every
                // other step.
                if (i % 2 == 0) {
                    g.setColor(new Color(199, 222, 201, 95));
                    g.draw(new Line2D.Double(i - 8, -leaf + 2, i - 11, -leaf));
                }
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Draws straight onto the given Graphics and leaves its paint and stroke changed. The string
     * hangs from y = 20 down to the top of the ball.
     */
    private static void ornament(Graphics2D g, double x, double y, double r, Color color, boolean bands) {
        g.setColor(new Color(210, 178, 113, 190));
        g.setStroke(new BasicStroke(0.9f));
        g.draw(new Line2D.Double(x, 20, x, y - r));
        g.setColor(new Color(205, 166, 87));
        g.fill(new RoundRectangle2D.Double(x - r * 0.25, y - r - 3, r * 0.5, 5, 2, 2));
        // The gradient's center is offset up and to the left, which shades the ball as if lit from
        // that side.
        g.setPaint(new RadialGradientPaint((float) (x - r * 0.35), (float) (y - r * 0.45), (float) (r * 1.65),
                new float[]{0f, 0.45f, 1f}, new Color[]{color.brighter(), color, color.darker().darker()}));
        Ellipse2D.Double ball = new Ellipse2D.Double(x - r, y - r, r * 2, r * 2);
        g.fill(ball);
        g.setColor(new Color(255, 226, 164, 170));
        g.setStroke(new BasicStroke(0.7f));
        g.draw(ball);
        if (bands) {
            // The bands are drawn through a copy so the clip to the ball does not stay on the
            // shared Graphics.
            Graphics2D clipped = (Graphics2D) g.create();
            try {
                clipped.clip(ball);
                clipped.setColor(new Color(229, 185, 100, 145));
                for (int i = -1; i <= 1; i++) clipped.draw(new Arc2D.Double(x - r * 1.5, y - r + i * 7, r * 3.0, r * 1.4, 195, 160, Arc2D.OPEN));
            } finally {
                clipped.dispose();
            }
        }
        g.setColor(new Color(255, 249, 218, 180));
        g.fill(new Ellipse2D.Double(x - r * 0.52, y - r * 0.65, r * 0.28, r * 0.45));
    }

    /**
     * Draws in local coordinates with the origin at the trunk base. Lights are stored in scene
     * pixels, so each local point is mapped by hand as center + local * scale to match the
     * translate and scale here; changing one means changing the other.
     */
    private void tree(Graphics2D parent, double centerX, double bottom, double scale, Random random) {
        Graphics2D g = (Graphics2D) parent.create();
        try {
            g.translate(centerX, bottom);
            g.scale(scale, scale);
            g.setPaint(new GradientPaint(0, -235, new Color(7, 37, 28), 0, 0, new Color(11, 57, 40)));
            g.fillRoundRect(-6, -45, 12, 42, 3, 3);
            // Layers run from the widest (4: top -110, halfWidth 58) to the narrowest (0: top
            // -234, halfWidth 22), so each higher cone overlaps the one below it.
            for (int layer = 4; layer >= 0; layer--) {
                double top = -234 + layer * 31;
                double halfWidth = 22 + layer * 9;
                double layerBottom = top + 70;
                Path2D.Double cone = new Path2D.Double();
                cone.moveTo(0, top);
                cone.curveTo(-halfWidth * 0.30, top + 25, -halfWidth * 0.45, layerBottom - 15, -halfWidth, layerBottom);
                cone.quadTo(-halfWidth * 0.45, layerBottom + 7, 0, layerBottom - 2);
                cone.quadTo(halfWidth * 0.50, layerBottom + 6, halfWidth, layerBottom);
                cone.curveTo(halfWidth * 0.50, layerBottom - 17, halfWidth * 0.35, top + 23, 0, top);
                g.setPaint(new GradientPaint((float) -halfWidth, (float) top, new Color(43, 107, 72),
                        (float) halfWidth, (float) layerBottom, new Color(8, 47, 34)));
                g.fill(cone);
                g.setColor(new Color(135, 174, 138, 106));
                g.setStroke(new BasicStroke(0.8f));
                g.draw(cone);
                g.setColor(new Color(224, 214, 159, 190));
                g.draw(new QuadCurve2D.Double(-halfWidth * 0.56, layerBottom - 19, 0, layerBottom + 6, halfWidth * 0.70, layerBottom - 13));
                for (int i = 0; i < 5; i++) {
                    // Five lights per layer, spread from -0.53 to +0.63 of the half width.
                    // sin(iπ/4) makes the string sag by up to 8 units at the middle light.
                    double lightX = -halfWidth * 0.53 + i * halfWidth * 0.29;
                    double lightY = layerBottom - 16 + Math.sin(i / 4.0 * Math.PI) * 8.0;
                    lights.add(new Light(centerX + lightX * scale, bottom + lightY * scale, 1.6 * scale,
                            random.nextDouble() * Math.PI * 2.0, new Color(255, 212, 125)));
                }
                g.setColor(layer % 2 == 0 ? new Color(185, 52, 65) : new Color(218, 181, 100));
                g.fill(new Ellipse2D.Double(-halfWidth * 0.35, layerBottom - 25, 6, 7));
                g.fill(new Ellipse2D.Double(halfWidth * 0.37, layerBottom - 28, 5, 6));
            }
            star(g, 0, -240, 13);
            // The star's light uses the star's own local point (0, -240) converted to scene
            // pixels, with a fixed phase of 0.5.
            lights.add(new Light(centerX, bottom - 240 * scale, 3.2 * scale, 0.5, new Color(255, 234, 162)));

            // The gifts are drawn last so they cover the trunk foot and the lowest layer.
            gift(g, -49, -30, 37, 29, new Color(114, 35, 50));
            gift(g, 7, -25, 41, 28, new Color(175, 56, 59));
            gift(g, -12, -43, 25, 35, new Color(29, 88, 63));
        } finally {
            g.dispose();
        }
    }

    /**
     * The vertical ribbon is centered with integer division, so an odd width such as 37 gives 18,
     * and the band spans x+16 to x+20. Leaves the paint and stroke changed on g.
     */
    private static void gift(Graphics2D g, int x, int y, int width, int height, Color color) {
        g.setPaint(new GradientPaint(x, y, color.brighter(), x + width, y + height, color.darker()));
        g.fillRoundRect(x, y, width, height, 3, 3);
        g.setColor(new Color(221, 186, 120));
        g.fillRect(x + width / 2 - 2, y, 4, height);
        g.fillRect(x, y + 6, width, 3);
        g.setStroke(new BasicStroke(1.3f));
        g.draw(new Ellipse2D.Double(x + width / 2.0 - 10, y - 6, 10, 7));
        g.draw(new Ellipse2D.Double(x + width / 2.0, y - 6, 10, 7));
    }

    private static void star(Graphics2D g, double cx, double cy, double radius) {
        Path2D.Double shape = new Path2D.Double();
        // Ten vertices step 36° apart starting straight up, alternating between the full radius
        // and 0.43 of it, which forms a five-pointed star.
        for (int i = 0; i < 10; i++) {
            double angle = -Math.PI / 2.0 + i * Math.PI / 5.0;
            double distance = i % 2 == 0 ? radius : radius * 0.43;
            if (i == 0) shape.moveTo(cx + Math.cos(angle) * distance, cy + Math.sin(angle) * distance);
            else shape.lineTo(cx + Math.cos(angle) * distance, cy + Math.sin(angle) * distance);
        }
        shape.closePath();
        g.setPaint(new GradientPaint((float) cx, (float) (cy - radius), new Color(255, 242, 183),
                (float) cx, (float) (cy + radius), new Color(194, 136, 49)));
        g.fill(shape);
    }

    private static void greeting(Graphics2D parent, int availableWidth, double time) {
        // The panel scales with width, with 790 px giving 1.0, clamped to 0.64–1.18. For example,
        // 400 px gives 0.506, which is clamped to 0.64.
        double scale = Math.clamp(availableWidth / 790.0, 0.64, 1.18);
        Graphics2D g = (Graphics2D) parent.create();
        try {
            g.translate(32, 104);
            g.scale(scale, scale);
            g.setPaint(new GradientPaint(0, -17, new Color(5, 23, 23, 155), 350, 50, new Color(5, 23, 23, 0)));
            g.fillRoundRect(-13, -25, 390, 142, 18, 18);
            g.setFont(LauncherTheme.font(21, true));
            g.setColor(LauncherTheme.GOLD);
            g.drawString("DragonBlockSuper", 0, 0);
            g.setFont(LauncherTheme.font(14, false));
            g.setColor(new Color(244, 238, 219));
            g.drawString("vous souhaite de", 1, 25);
            g.setFont(LauncherTheme.font(44, true).deriveFont(Map.of(TextAttribute.TRACKING, -0.015f)));
            // A dark copy of the text is drawn 1 px right and 2 px down as a shadow before the
            // gradient text.
            g.setColor(new Color(4, 21, 21, 130));
            g.drawString("bonnes f\u00eates !", 1, 78);
            g.setPaint(new GradientPaint(0, 10, new Color(255, 250, 231), 0, 72, new Color(226, 206, 163)));
            g.drawString("bonnes f\u00eates !", 0, 76);
            g.setColor(new Color(219, 181, 105, 150));
            g.drawLine(1, 103, 55, 103);
            // Twinkle stays within 0.40–0.90, inside the 0–1 range AlphaComposite.derive accepts.
            double twinkle = 0.65 + Math.sin(time * 1.2) * 0.25;
            g.setComposite(AlphaComposite.SrcOver.derive((float) twinkle));
            star(g, 67, 103, 4);
        } finally {
            g.dispose();
        }
    }

    /**
     * Sways at the same rate (1.65) as the light pulse, with an amplitude of 6.5% of radius.
     */
    static void crystalRibbon(Graphics2D parent, double centerX, double centerY, double radius, double time) {
        // Only the vertical position moves: the string is anchored at y = 56 and stretches or
        // shrinks to reach the bow.
        Graphics2D g = (Graphics2D) parent.create();
        try {
            LauncherTheme.smooth(g);
            double sway = Math.sin(time * 1.65) * radius * 0.065;
            // Top is the upper edge of a circle of the given radius around centerY, shifted by the
            // sway. With radius 100 it moves by ±6.5 px.
            double top = centerY + sway - radius;
            g.setColor(new Color(225, 193, 122, 200));
            g.setStroke(new BasicStroke(1.0f));
            g.draw(new Line2D.Double(centerX, 56, centerX, top - 8));
            g.setPaint(new GradientPaint((float) (centerX - 9), (float) top, new Color(242, 206, 130),
                    (float) (centerX + 9), (float) top, new Color(137, 92, 40)));
            g.fill(new RoundRectangle2D.Double(centerX - radius * 0.16, top - 7, radius * 0.32, 10, 4, 4));
            Path2D.Double bow = new Path2D.Double();
            bow.moveTo(centerX, top - 5);
            bow.curveTo(centerX - 31, top - 28, centerX - 27, top + 4, centerX, top - 5);
            bow.curveTo(centerX + 27, top + 4, centerX + 31, top - 28, centerX, top - 5);
            g.setPaint(new GradientPaint((float) centerX, (float) (top - 22), new Color(209, 70, 80),
                    (float) centerX, (float) (top + 2), new Color(105, 21, 39)));
            g.fill(bow);
            g.setColor(new Color(242, 170, 143, 190));
            g.setStroke(new BasicStroke(0.7f));
            g.draw(bow);
            g.setColor(new Color(177, 42, 57));
            g.fill(new Ellipse2D.Double(centerX - 4, top - 10, 8, 9));
        } finally {
            g.dispose();
        }
    }

    /**
     * Keeps the RGB and replaces the alpha. Color rejects values outside 0–255, and the values
     * used here (0–95 for halos, 210–255 for cores) stay inside that range.
     */
    private static Color alpha(Color color, int value) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), value);
    }
}
