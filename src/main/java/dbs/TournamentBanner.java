/*
 * Shows a Swing banner that counts down to a fixed event in the Paris time zone, and is visible
 * only from AVAILABLE until END. Two timers drive it: schedule calls refresh once a second to
 * switch visibility, update the accessible description and decide whether to animate, while
 * animation repaints every 50 ms. addNotify and removeNotify start and stop the timers as the
 * panel joins or leaves a hierarchy, and the hierarchy listener re-checks the animation whenever
 * showing changes. Painting reads the injected clock for the banner's state and System.nanoTime
 * for the motion phase.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.Timer;

final class TournamentBanner extends JPanel {
   static final ZoneId PARIS = ZoneId.of("Europe/Paris");
   static final Instant AVAILABLE = LocalDate.of(2026, 12, 4).atStartOfDay(PARIS).toInstant();
   static final Instant START = LocalDateTime.of(2026, 12, 5, 20, 0).atZone(PARIS).toInstant();
   static final Instant END = LocalDateTime.of(2026, 12, 6, 1, 0).atZone(PARIS).toInstant();
   private static final Color GOLD = new Color(255, 197, 66);

   private final Clock clock;
   /**
    * Calls refresh every second; refresh stops it once the clock reaches END, because active can
    * never turn true again after that.
    */
   private final Timer schedule = new Timer(1000, _ -> refresh());
   /**
    * Only repaints; positions come from System.nanoTime in paintComponent, so a late tick skips
    * ahead instead of slowing the motion.
    */
   private final Timer animation = new Timer(50, _ -> repaint());
   /**
    * When false, animate keeps the animation timer stopped even while the panel is showing.
    */
   private boolean visibleWindow = true;

   TournamentBanner() {
      this(Clock.systemUTC());
   }

   TournamentBanner(Clock clock) {
      this.clock = clock;
      setOpaque(false);
      setPreferredSize(new Dimension(1000, 124));
      setToolTipText("Budokai Tenkaichi · samedi 5 décembre 2026 à 20 h, heure de Paris");
      getAccessibleContext().setAccessibleName("Grand événement : Budokai Tenkaichi");
      addHierarchyListener(_ -> animate());
      // Sets the initial visibility before the panel is attached; no timer starts here, since
      // isShowing is still false and schedule only starts in addNotify.
      refresh();
   }

   /**
    * Half-open range: true at exactly AVAILABLE, false at exactly END.
    */
   static boolean active(Instant now) {
      return !now.isBefore(AVAILABLE) && now.isBefore(END);
   }

   static String countdown(Instant now) {
      // After START the negative duration clamps to zero, giving "00:00:00". Example: 3723 seconds
      // left gives 3723 / 3600 = 1, 3723 / 60 % 60 = 2 and 3723 % 60 = 3, so "01:02:03"; hours are
      // not wrapped, so 100 hours prints "100:00:00".
      long seconds = Math.max(0L, Duration.between(now, START).getSeconds());
      return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3_600L, seconds / 60L % 60L, seconds % 60L);
   }

   void visibleWindow(boolean visibleWindow) {
      this.visibleWindow = visibleWindow;
      animate();
   }

   void refresh() {
      Instant now = clock.instant();
      boolean active = active(now);
      // Visibility changes only on a transition, so the parent is laid out again then and not
      // every second; revalidating the parent lets its layout give or take back the banner's
      // space.
      if (isVisible() != active) {
         setVisible(active);
         if (getParent() != null) {
            getParent().revalidate();
            getParent().repaint();
         }
      }
      // Rewritten each tick so assistive tools get the live countdown; from START on it becomes a
      // fixed message.
      getAccessibleContext()
              .setAccessibleDescription("Samedi 5 décembre à 20 h, heure de Paris. "
                      + (now.isBefore(START) ? "Début dans " + countdown(now) : "Le tournoi est lancé."));
      if (!now.isBefore(END)) {
         schedule.stop();
      }
      // Runs after the visibility change, because isShowing depends on it.
      animate();
      // Redraws the countdown each second even while the animation timer is stopped, for example
      // when visibleWindow is false.
      if (active && isShowing()) {
         repaint();
      }
   }

   @Override
   public void addNotify() {
      super.addNotify();
      // refresh runs first so the first frame already has the right visibility; after END the
      // schedule is not started at all.
      refresh();
      if (clock.instant().isBefore(END)) {
         schedule.start();
      }
   }

   @Override
   public void removeNotify() {
      // Stops both timers for a panel that has left its hierarchy; addNotify restarts schedule
      // and, through refresh, the animation.
      schedule.stop();
      animation.stop();
      super.removeNotify();
   }

   private void animate() {
      if (visibleWindow && isShowing() && active(clock.instant())) {
         animation.start();
      } else {
         animation.stop();
      }
   }

   @Override
   protected void paintComponent(Graphics graphics) {
      int width = getWidth();
      int height = getHeight();
      // A zero size would make a scale factor zero, so nothing is drawn.
      if (width < 1 || height < 1) {
         return;
      }
      // Works on a copy so the scale, clips and strokes below stay out of the caller's Graphics;
      // the copy is disposed in finally.
      Graphics2D g = (Graphics2D) graphics.create();
      try {
         LauncherTheme.smooth(g);
         // Everything below uses a fixed 1308 by 124 space, with each axis scaled on its own: at
         // the preferred 1000 by 124 size, widths shrink by 1000 / 1308, about 0.76, while heights
         // stay unchanged.
         g.scale(width / 1308.0D, height / 124.0D);
         double time = System.nanoTime() / 1_000_000_000.0D;
         Instant now = clock.instant();
         boolean started = !now.isBefore(START);
         MangaUI.paper(g, 1308, 124);

         Path2D.Double left = new Path2D.Double();
         left.moveTo(2.0D, 2.0D);
         left.lineTo(145.0D, 2.0D);
         left.lineTo(120.0D, 122.0D);
         left.lineTo(2.0D, 122.0D);
         left.closePath();
         g.setColor(MangaUI.INK);
         g.fill(left);
         // g.clip intersects with the current clip, so the previous clip is saved here and put
         // back after the decoration.
         Shape clip = g.getClip();
         g.clip(left);
         g.setStroke(new BasicStroke(1.0F));
         for (int i = 0; i < 13; i++) {
            g.setColor(new Color(231, 173, 47, 42));
            g.draw(new Line2D.Double(10 + i * 11, 124.0D, 80 + i * 13, 0.0D));
         }
         for (int i = 0; i < 16; i++) {
            // Each spark has its own phase and rises from y 124 to y -4 once every 1 / 0.17, about
            // 5.9 seconds; alpha is 150 · sin(π · progress), so it fades in, peaks at 150 halfway
            // and fades out. Spark 3 sits at x 18 + 129 % 115 = 32 and is 1 unit wide.
            double progress = (time * 0.17D + i * 0.193D) % 1.0D;
            g.setColor(new Color(255, 205, 87, (int) (150.0D * Math.sin(progress * Math.PI))));
            g.fill(new Ellipse2D.Double(18 + (i * 43 % 115), 124.0D - progress * 128.0D, i % 3 + 1, i % 3 + 1));
         }
         g.setClip(clip);
         medal(g, time);
         MangaUI.brush(g, 153.0F, 10.0F, 230.0F, 21.0F, MangaUI.RED);
         g.setColor(Color.WHITE);
         g.setFont(LauncherTheme.font(11.0F, true));
         g.drawString(started ? "LE TOURNOI EST LANCÉ" : "LE GRAND RENDEZ-VOUS", 174, 25);

         String title = "BUDOKAI TENKAICHI";
         float size = 55.0F;
         g.setFont(MangaUI.display(size));
         // Shrinks the title one point at a time until it fits in 745 units, stopping at 30 points
         // even if it still overflows.
         while (g.getFontMetrics().stringWidth(title) > 745 && size > 30.0F) {
            g.setFont(MangaUI.display(--size));
         }
         g.setColor(LauncherTheme.TEXT);
         g.drawString(title, 153, 79);
         g.setFont(LauncherTheme.font(13.0F, true));
         g.setColor(LauncherTheme.TEXT);
         g.drawString("SAMEDI 5 DÉCEMBRE  ·  HEURE DE PARIS", 157, 105);
         MangaUI.brush(g, 157.0F, 114.0F, 735.0F, 3.0F, MangaUI.RED);

         Path2D.Double card = new Path2D.Double();
         card.moveTo(945.0D, 2.0D);
         card.lineTo(1306.0D, 2.0D);
         card.lineTo(1306.0D, 122.0D);
         card.lineTo(918.0D, 122.0D);
         card.closePath();
         g.setColor(MangaUI.INK);
         g.fill(card);
         clip = g.getClip();
         g.clip(card);
         MangaUI.brush(g, 937.0F, 9.0F, 165.0F, 104.0F, MangaUI.RED);
         double period = 5.5D;
         // Fraction of a 5.5-second cycle; the shine shows only in the first quarter, 1.375
         // seconds, moving its top edge from x 920 to 1115, and the card stays plain for the rest
         // of the cycle.
         double cycle = time % period / period;
         if (cycle < 0.25D) {
            float cx = (float) (920.0D + cycle * 780.0D);
            g.setColor(new Color(255, 235, 192, 45));
            Path2D.Float reflection = new Path2D.Float();
            reflection.moveTo(cx, 2.0F);
            reflection.lineTo(cx + 16.0F, 2.0F);
            reflection.lineTo(cx - 15.0F, 122.0F);
            reflection.lineTo(cx - 31.0F, 122.0F);
            reflection.closePath();
            g.fill(reflection);
         }
         g.setClip(clip);
         g.setFont(MangaUI.display(65.0F));
         g.setColor(Color.WHITE);
         centered(g, "20 H", 1017, 75);
         g.setFont(LauncherTheme.font(11.0F, true));
         // Before the start, compares Paris calendar dates: an earlier date than the start's shows
         // the next-day label, the same date shows the evening label.
         centered(g,
                 started ? "5 DÉCEMBRE"
                         : (now.atZone(PARIS).toLocalDate().isBefore(START.atZone(PARIS).toLocalDate()) ? "DEMAIN" : "CE SOIR"),
                 1018, 98);
         g.setFont(LauncherTheme.font(11.0F, true));
         g.setColor(new Color(230, 213, 182));
         centered(g, started ? "L’ARÈNE EST OUVERTE" : "DÉBUT DANS", 1198, 37);
         g.setFont(MangaUI.display(started ? 31.0F : 32.0F));
         g.setColor(started ? GOLD : Color.WHITE);
         centered(g, started ? "EN COURS" : countdown(now), 1198, 77);
         g.setFont(LauncherTheme.font(10.0F, false));
         g.setColor(new Color(230, 213, 182));
         centered(g, started ? "BUDOKAI TENKAICHI" : "HEURES : MINUTES : SECONDES", 1198, 99);
         g.setColor(LauncherTheme.LINE);
         g.setStroke(new BasicStroke(2.5F));
         g.draw(new Rectangle2D.Double(1.5D, 1.5D, 1305.0D, 121.0D));
      } finally {
         g.dispose();
      }
   }

   /**
    * Integer division centres the text on centerX to within one unit; y is the baseline, not the
    * top.
    */
   private static void centered(Graphics2D g, String text, int centerX, int y) {
      g.drawString(text, centerX - g.getFontMetrics().stringWidth(text) / 2, y);
   }

   private static void medal(Graphics2D graphics, double time) {
      // Draws on its own copy so the move to the medal centre at 72, 62 does not reach the caller.
      Graphics2D g = (Graphics2D) graphics.create();
      try {
         g.translate(72, 62);
         g.setStroke(new BasicStroke(1.5F));
         g.setColor(new Color(237, 177, 52, 110));
         g.draw(new Ellipse2D.Double(-46.0D, -46.0D, 92.0D, 92.0D));
         Graphics2D arcs = (Graphics2D) g.create();
         // Turns at 0.12 radians per second, one turn about every 52 seconds; the two 82-degree
         // arcs start 180 degrees apart.
         arcs.rotate(time * 0.12D);
         arcs.setColor(GOLD);
         arcs.setStroke(new BasicStroke(2.0F));
         arcs.draw(new Arc2D.Double(-49.0D, -49.0D, 98.0D, 98.0D, 25.0D, 82.0D, Arc2D.OPEN));
         arcs.draw(new Arc2D.Double(-49.0D, -49.0D, 98.0D, 98.0D, 205.0D, 82.0D, Arc2D.OPEN));
         arcs.dispose();

         g.setPaint(new GradientPaint(-20.0F, -32.0F, new Color(255, 231, 143), 25.0F, 35.0F, new Color(230, 142, 30)));
         Path2D.Double cup = new Path2D.Double();
         cup.moveTo(-25.0D, -25.0D);
         cup.lineTo(25.0D, -25.0D);
         cup.lineTo(20.0D, 1.0D);
         cup.curveTo(16.0D, 20.0D, -16.0D, 20.0D, -20.0D, 1.0D);
         cup.closePath();
         g.fill(cup);
         g.setColor(GOLD);
         g.setStroke(new BasicStroke(5.0F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
         g.draw(new Arc2D.Double(-38.0D, -20.0D, 26.0D, 34.0D, 90.0D, 180.0D, Arc2D.OPEN));
         g.draw(new Arc2D.Double(12.0D, -20.0D, 26.0D, 34.0D, -90.0D, 180.0D, Arc2D.OPEN));
         g.drawLine(0, 17, 0, 31);
         g.drawLine(-17, 34, 17, 34);
         g.setStroke(new BasicStroke(2.0F));
         g.setColor(MangaUI.INK);
         g.draw(cup);

         Path2D.Double star = new Path2D.Double();
         for (int i = 0; i < 10; i++) {
            // Ten vertices 36 degrees apart alternate between radius 11 and 4.7, starting at -90
            // degrees, which points up because y grows downward; the star is centred 6 units above
            // the medal centre.
            double angle = -Math.PI / 2.0D + i * Math.PI / 5.0D;
            double radius = i % 2 == 0 ? 11.0D : 4.7D;
            double px = Math.cos(angle) * radius;
            double py = -6.0D + Math.sin(angle) * radius;
            if (i == 0) {
               star.moveTo(px, py);
            } else {
               star.lineTo(px, py);
            }
         }
         star.closePath();
         g.setColor(MangaUI.RED);
         g.fill(star);
      } finally {
         g.dispose();
      }
   }
}
