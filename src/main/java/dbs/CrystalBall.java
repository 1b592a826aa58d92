/*
 * Paints an animated amber orb holding four ruby stars, with a glow, moving highlights and a small
 * orbiting comet. Drawing happens in unit space: the graphics are translated to the center and
 * scaled by radius, so the ball is the circle of radius 1 and every size below is a fraction of
 * radius. phase drives the bobbing, the highlight drift, the star deformation and the orbit
 * position. Each layer draws on a copy of the graphics that is disposed afterwards, so transforms,
 * clips and paints never reach the caller.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

final class CrystalBall {
    /**
     * Unit circle centered on the origin; it is filled, used as the clip and stroked as the rim.
     */
    private static final Shape GLASS = new Ellipse2D.Double(-1, -1, 2, 2);
    private static final Shape STAR = star();
    /**
     * Gradient centered up and left of the middle, reaching 1.51 units, so the bright side of the
     * ball is its upper left.
     */
    private static final Paint AMBER = new RadialGradientPaint(
            -0.32f, -0.43f, 1.51f,
            new float[] { 0, 0.28f, 0.54f, 0.79f, 0.94f, 1 },
            new Color[] {
                    new Color(255, 244, 191), new Color(255, 210, 99),
                    new Color(244, 145, 32), new Color(173, 62, 11),
                    new Color(94, 31, 9), new Color(255, 159, 56)
            });
    private static final Paint RUBY = new GradientPaint(
            0, -0.75f, new Color(255, 122, 64), 0, 0.78f, new Color(125, 18, 12));

    static void paint(Graphics2D base, double cx, double cy, double radius, double phase) {
        Graphics2D g = (Graphics2D) base.create();
        try {
            // The ball bobs by 0.065 radius: with radius 100 it moves 6.5 pixels up and down.
            g.translate(cx, cy + Math.sin(phase * 1.65) * radius * 0.065);
            g.scale(radius, radius);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // The glow extends to 1.47 radii and fades to fully transparent at its edge, matching
            // the ellipse filled next.
            g.setPaint(new RadialGradientPaint(0, 0, 1.47f,
                    new float[] { 0, 0.67f, 1 },
                    new Color[] {
                            new Color(255, 156, 32, 160),
                            new Color(255, 141, 29, 65),
                            new Color(255, 136, 16, 0)
                    }));
            g.fill(new Ellipse2D.Double(-1.47, -1.47, 2.94, 2.94));

            g.setPaint(AMBER);
            g.fill(GLASS);

            Graphics2D glass = (Graphics2D) g.create();
            try {
                // Clipping to the ball keeps the highlight, stars and reflections inside the
                // glass.
                glass.clip(GLASS);
                // drift lies in [-1, 1], moving the highlight center x between -0.70 and -0.06.
                float drift = (float) Math.sin(phase * 0.92);
                glass.setPaint(new RadialGradientPaint(
                        new Point2D.Float(-0.38f + drift * 0.32f, -0.57f), 0.86f,
                        new float[] { 0, 0.42f, 1 },
                        new Color[] {
                                new Color(255, 255, 225, 160),
                                new Color(255, 232, 154, 66),
                                new Color(255, 227, 154, 0)
                        }));
                glass.fill(GLASS);

                glass.setStroke(new BasicStroke(0.026f,
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                glass.setColor(new Color(255, 212, 99, 133));
                glass.draw(new Arc2D.Double(-0.84, -0.82, 1.68, 1.64,
                        211 + 15 * drift, 93, Arc2D.OPEN));

                // Stars sit at x ±0.29 and y -0.195 or 0.305. deform shifts the upper row by 1.16
                // times deform and the lower row by 0.84 times, and sizes swing 0.198 ± 0.16 ×
                // deform with opposite signs on left and right, at most about ±0.03.
                double deform = 0.19 * Math.sin(phase * 0.94);
                for (int y : new int[] { -1, 1 })
                    for (int x : new int[] { -1, 1})
                        paintStar(glass, x * 0.29 + deform * (1 - y * 0.16),
                                y * 0.25 + 0.055, 0.198 + deform * x * 0.16);

                glass.setStroke(new BasicStroke(0.044f,
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                glass.setColor(new Color(255, 249, 216, 218));
                glass.draw(new Arc2D.Double(-0.84, -0.84, 1.68, 1.68,
                        108 - 20 * drift, 32, Arc2D.OPEN));
                glass.setColor(new Color(255, 253, 225, 210));
                glass.fill(new Ellipse2D.Double(-0.68 + 0.17 * drift, -0.58, 0.085, 0.085));
            } finally {
                glass.dispose();
            }

            // The rim is drawn after the clipped copy is disposed, so it is not clipped.
            g.setStroke(new BasicStroke(0.019f));
            g.setColor(new Color(255, 203, 105, 204));
            g.draw(GLASS);

            g.setStroke(new BasicStroke(0.014f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(255, 216, 139, 151));
            Graphics2D orbit = (Graphics2D) g.create();
            try {
                // The orbit is an ellipse with half-axes 1.26 and 0.39, tilted by -0.27 radians.
                orbit.rotate(-0.27);
                // The 48 degree trail advances 71 degrees per unit of phase.
                double begin = phase * 71 % 360;
                orbit.draw(new Arc2D.Double(-1.26, -0.39, 2.52, 0.78,
                        begin, 48, Arc2D.OPEN));
                double angle = Math.toRadians(begin + 48);
                double head = 1.26 * Math.cos(angle);
                // Arc2D measures angles upward on screen, so y uses minus sine and the dot lands
                // on the end of the trail.
                double top = -0.39 * Math.sin(angle);
                orbit.setColor(new Color(255, 245, 199, 232));
                orbit.fill(new Ellipse2D.Double(head - 0.026, top - 0.026, 0.052, 0.052));
            } finally {
                orbit.dispose();
            }
        } finally {
            g.dispose();
        }
    }

    private static void paintStar(Graphics2D g, double cx, double cy, double size) {
        Graphics2D star = (Graphics2D) g.create();
        try {
            star.translate(cx, cy);
            // After scaling, the star's unit radius becomes size and the 0.089 stroke width is
            // relative to it.
            star.scale(size, size);
            star.setPaint(RUBY);
            star.fill(STAR);
            star.setColor(new Color(108, 29, 13, 202));
            star.setStroke(new BasicStroke(0.089f,
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            star.draw(STAR);
        } finally {
            star.dispose();
        }
    }

    private static Shape star() {
        // Ten vertices 36 degrees apart starting at the top, alternating outer radius 1 and inner
        // radius 0.44, form a five-pointed star.
        Path2D.Double shape = new Path2D.Double();
        shape.moveTo(0, -1);
        for (int i = 1; i < 10; i++) {
            double angle = -Math.PI / 2 + i * Math.PI / 5;
            double radius = i % 2 == 0 ? 1 : 0.44;
            shape.lineTo(radius * Math.cos(angle), radius * Math.sin(angle));
        }
        shape.closePath();
        return shape;
    }
}
