/*
 * Offers the game's maximum memory as whole GiB values from 4 to 16. It preselects the value read
 * from the game-memory file in the launcher directory and writes each later selection back to that
 * file. A null directory turns saving off: readMemory falls back to 4 and the action listener
 * returns early. The BasicComboBoxUI subclass and the list renderer share the theme colours, and
 * the renderer treats an index of -1 as the value shown in the closed box.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxUI;

/** Dropdown for the game's maximum memory in GiB, saved to the game-memory file. */
final class MemorySelector extends JComboBox<Integer> {
    static final int MIN=4, MAX=16;
    MemorySelector(Path launcherDirectory){super(IntStream.rangeClosed(MIN,MAX)
        .boxed().toArray(Integer[]::new));Path file=launcherDirectory==null?null:launcherDirectory.resolve("game-memory");
        // The action listener is registered last, so this initial selection is not written back to
        // the file.
        setSelectedItem(readMemory(file));setFont(LauncherTheme.font(12,true));
        setForeground(LauncherTheme.TEXT);setBackground(LauncherTheme.FIELD);
        setBorder(BorderFactory.createLineBorder(LauncherTheme.LINE,1,true));setPreferredSize(new Dimension(93,35));
        // Seven of the thirteen choices show at once, and the rest scroll.
        setMaximumRowCount(7);setToolTipText("Mémoire maximale allouée au jeu");
        setUI(new BasicComboBoxUI(){
            @Override protected LayoutManager createLayoutManager(){return new ComboBoxLayoutManager(){
                // After the default layout, the arrow is moved into a 24-pixel strip against the
                // right inset that spans the full inner height.
                @Override public void layoutContainer(Container parent){super.layoutContainer(parent);Insets insets=comboBox.getInsets();
                    if(arrowButton!=null)arrowButton.setBounds(comboBox.getWidth()-insets.right-24,insets.top,24,
                        comboBox.getHeight()-insets.top-insets.bottom);}};}
            @Override public void paintCurrentValueBackground(Graphics g,Rectangle r,boolean focus){
                g.setColor(LauncherTheme.FIELD);g.fillRect(r.x,r.y,r.width,r.height);}
            @Override public void paintCurrentValue(Graphics g,Rectangle bounds,boolean focus){
                // The selected item goes through the renderer with index -1, which the renderer
                // reads as the closed-box value and mutes when the combo is disabled.
                var renderer=comboBox.getRenderer();var value=renderer.getListCellRendererComponent(
                    listBox,comboBox.getSelectedItem(),-1,false,focus);value.setForeground(comboBox.isEnabled()?
                    LauncherTheme.TEXT:LauncherTheme.MUTED);value.setBackground(LauncherTheme.FIELD);
                currentValuePane.paintComponent(g,value,comboBox,bounds.x,bounds.y,bounds.width,bounds.height,true);
                if(focus){g.setColor(LauncherTheme.GOLD);g.drawRect(bounds.x+1,bounds.y+1,bounds.width-2,bounds.height-2);}}
            // The arrow button is not focusable, so focus stays on the combo, which draws the gold
            // focus rectangle.
            @Override protected JButton createArrowButton(){return new JButton(){{setPreferredSize(new Dimension(24,30));
                setBorderPainted(false);setContentAreaFilled(false);setFocusable(false);}
                @Override protected void paintComponent(Graphics g){Graphics2D ink=(Graphics2D)g.create();try{LauncherTheme.smooth(ink);
                    ink.setColor(isEnabled()?LauncherTheme.GOLD:LauncherTheme.MUTED);ink.setStroke(new BasicStroke(1.6f,
                        BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));int cx=getWidth()/2-2,cy=getHeight()/2;
                    ink.drawLine(cx-4,cy-2,cx,cy+2);ink.drawLine(cx,cy+2,cx+4,cy-2);}finally{ink.dispose();}}};}});
        setRenderer(new DefaultListCellRenderer(){@Override public Component getListCellRendererComponent(
                JList<?> list,Object value,int index,boolean selected,boolean focus){super.getListCellRendererComponent(
                    list,value,index,selected,focus);setText(value==null?"":value+" Gio");setFont(LauncherTheme.font(12,true));
                setBorder(BorderFactory.createEmptyBorder(5,9,5,5));setForeground(index<0&&!MemorySelector.this.isEnabled()?
                    LauncherTheme.MUTED:LauncherTheme.TEXT);setBackground(selected?(LauncherTheme.dark()?
                    new Color(65,41,44):new Color(255,224,208)):LauncherTheme.FIELD);return this;}});
        // Each selection is saved as plain decimal text, so choosing 8 writes "8".
        addActionListener(event->{if(file==null)return;try{Protocol.write(file,Protocol.utf8(Integer.toString(gibibytes())));}catch(IOException error){}});}
    int gibibytes(){return (Integer)getSelectedItem();}
    /**
     * A missing, non-regular or symbolic-link file gives MIN. Otherwise at most 16 bytes are read,
     * stripped and clamped, so "32" gives 16, "2" gives 4 and "abc" gives 4.
     */
    private static int readMemory(Path file){if(file==null||!Files.isRegularFile(file,LinkOption.NOFOLLOW_LINKS))return MIN;
        try{return Math.clamp(Integer.parseInt(Protocol.string(Protocol.read(file,16)).strip()),MIN,MAX);}
        catch(IOException|NumberFormatException error){return MIN;}}
}
