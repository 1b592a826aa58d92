/*
 * Paints the hero backdrop in both the light and the dark theme and samples two pixels, checking
 * that the crystal ball and the garland are drawn in each.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class BackdropTest {
    @Test
    void heroFrameShowsTheHolidaySceneAndTheCrystalBall() throws Exception {
        for (boolean dark : new boolean[] {false, true}) {
            LauncherTheme.apply(new java.awt.Panel(), dark);
            var hero = new Backdrop(MangaUI.image("manga-hero.png"));
            hero.setSize(800, 500);
            var frame = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
            var graphics = frame.createGraphics();
            hero.paint(graphics);
            graphics.dispose();
            var ball = new Color(frame.getRGB(688, 150));
            // The crystal ball's pixel must be red by more than 60 over blue, and the garland's
            // pixel must be greener than it is red.
            assertTrue(ball.getRed() > ball.getBlue() + 60, "the crystal ball is missing: " + ball);
            var garland = new Color(frame.getRGB(400, 12));
            assertTrue(garland.getGreen() > garland.getRed(), "the garland is missing: " + garland);
        }
        // Restores the light theme so later tests do not inherit the dark one.
        LauncherTheme.apply(new java.awt.Panel(), false);
    }
}
