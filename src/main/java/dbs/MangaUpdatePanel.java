/*
 * Shows launcher self-update progress over a background image, drawn on a 640 by 360 design grid
 * that paintComponent scales to the panel's real size. progress stores the step and percent from a
 * LauncherUpdates.Progress, refreshes the accessible description and calls animate. animate runs a
 * 40 ms repaint timer only while the panel is showing and percent is negative. A negative percent
 * gives an indeterminate bar whose sliding block is placed from the clock, so each timer tick only
 * has to repaint. The close button paints nothing itself, and its cross is drawn by paintComponent
 * at the button's place.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

/** Launcher self-update screen drawn over the manga artwork, with step markers and a progress bar. */
final class MangaUpdatePanel extends JPanel {
    /**
     * A percent of -1 means the progress is unknown; scaled caches the artwork resized to the last
     * panel size.
     */
    private final BufferedImage art; private BufferedImage scaled; private int step; private int percent=-1;
    private final Timer timer=new Timer(40,event->repaint()); private final JButton close=new JButton();
    MangaUpdatePanel(Runnable onClose) throws IOException {
        art=MangaUI.image("manga-updater.png");
        setLayout(null); setPreferredSize(new Dimension(640,360));
        getAccessibleContext().setAccessibleName("Mise à jour du launcher DragonBlockSuper");
        close.setToolTipText("Fermer DragonBlockSuper"); close.getAccessibleContext().setAccessibleName("Fermer DragonBlockSuper");
        close.setOpaque(false); close.setContentAreaFilled(false); close.setBorderPainted(false); close.setFocusPainted(false);
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); close.addActionListener(event->onClose.run()); add(close);
        // Hierarchy events arrive when the panel is shown or hidden, so the timer starts and stops
        // with visibility.
        addHierarchyListener(event->animate());
    }
    /**
     * For example, step 1 with percent 40 gives the description "Téléchargement en cours… 40 %"
     * and stops the timer, since the bar is no longer indeterminate.
     */
    void progress(LauncherUpdates.Progress progress){step=progress.step();percent=progress.percent();
        getAccessibleContext().setAccessibleDescription(label()+(percent>=0?" "+percent+" %":""));animate();repaint();}
    /** Repaints continuously only while visible and the progress is indeterminate. */
    private void animate(){if(isShowing()&&percent<0)timer.start();else timer.stop();}
    private String label(){return switch(step){case 1->"Téléchargement en cours…";
        case 2->"Vérification de la mise à jour…";case 3->"Ouverture du launcher…";default->"Recherche de mises à jour…";};}
    /**
     * The button sits at 95% of the width and 2.5% of the height and is at least 22 pixels each
     * way; at 640 by 360 it covers x 608 to 631 and y 9 to 34, around the cross drawn at 617 to
     * 627.
     */
    @Override public void doLayout(){close.setBounds((int)(getWidth()*.95),(int)(getHeight()*.025),Math.max(22,(int) (getWidth()*.037)),Math.max(22,(int)(getHeight()*.07)));}
    @Override protected void paintComponent(Graphics graphics){int w=getWidth(),h=getHeight();if(w<=0||h<=0)return;
        if(scaled==null||scaled.getWidth()!=w||scaled.getHeight()!=h){scaled=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
            Graphics2D ink=scaled.createGraphics(); try{ink.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);ink.drawImage(art,0,0,w,h,null);}finally{ink.dispose();}}
        Graphics2D g=(Graphics2D)graphics.create(); try{g.drawImage(scaled,0,0,null); LauncherTheme.smooth(g); g.scale(w/640.,h/360.);
        int[] xs={302,425,548};String[] names={"Téléchargement","Vérification","Ouverture"};String[] icons={"download","check","play"};
        // Marker i is active when step equals i+1 and done when step is larger; at step 2 the
        // first marker is done, the second active and the third pending. Connectors stop 17 units
        // from each centre, 3 units past the 14-unit circle radius.
        for(int i=0;i<3;i++){int x=xs[i];boolean active=step==i+1,done=step>i+1;if(i>0){g.setColor(new Color(147,136,117));g.setStroke(new BasicStroke(1.3f));g.drawLine(xs[i-1]+17,230,x-17,230);}
            g.setColor(active?MangaUI.RED:done?LauncherTheme.LIVE:new Color(239,225,203));g.fillOval(x-14,216,28,28);
            g.setColor(active||done?Color.WHITE:LauncherTheme.MUTED);if(!active&&!done){g.setStroke(new BasicStroke(1.2f));g.drawOval(x-14,216,28,28);} MangaUI.icon(g,icons[i],x-8,222,16);
            g.setColor(active?LauncherTheme.TEXT:LauncherTheme.MUTED);g.setFont(LauncherTheme.font(10,active));g.drawString(names[i],x-g.getFontMetrics().stringWidth(names[i])/2,259);}
        g.setFont(MangaUI.display(14));g.setColor(LauncherTheme.TEXT);String label=label();g.drawString(label,422-g.getFontMetrics().stringWidth(label)/2,283);
        RoundRectangle2D.Double track=new RoundRectangle2D.Double(215,298,331,20,7,7);g.setColor(MangaUI.CREAM);g.fill(track);Shape clip=g.getClip();g.clip(track);
        // A known percent fills 331*percent/100 units, so 165.5 at 50%. Otherwise p goes from 0 to
        // 1 every 1.8 seconds, sliding an 85-unit block from x 120 to 550, and the track clip
        // trims it to 215 to 546.
        if(percent>=0)MangaUI.brush(g,215,298,331*percent/100f,20,MangaUI.RED);else{double p=(System.nanoTime()/1_000_000_000d)%1.8/1.8;g.setColor(MangaUI.RED);g.fill(new Rectangle2D.Double(120+p*430,298,85,20));}
        g.setClip(clip);MangaUI.border(g,track,false);g.setFont(MangaUI.display(26));g.setColor(LauncherTheme.TEXT);
        g.drawString(percent>=0?percent+"%":"…",555,317);g.setColor(LauncherTheme.LIVE);g.fillOval(282,334,13,13);g.setColor(Color.WHITE);MangaUI.icon(g,"check",284,336,9);
        g.setColor(LauncherTheme.TEXT);g.setFont(LauncherTheme.font(10,true));g.drawString("Ouverture automatique à la fin.",301,345);
        // The cross turns red while the button has keyboard focus, because the button draws no
        // focus mark of its own.
        g.setColor(close.hasFocus()?MangaUI.RED:LauncherTheme.TEXT);g.setStroke(new BasicStroke(2,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));g.drawLine(617,14,627,24);g.drawLine(627,14,617,24);
        }finally{g.dispose();}}
}
