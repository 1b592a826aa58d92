// Stand-in for the game (Minecraft 1.7.10 with Forge), compiled for Java 8 by stubs/run and listed
// in the sample pack's config/dbs-client.txt. It prints the arguments and radio properties it got,
// prints Forge's loading line for the jars in <gameDir>/mods, writes one PNG into
// <gameDir>/screenshots, and runs until it is closed: a small window titled with the player's name
// under a display (closing it ends the process with 0), else until the process is stopped.
package net.minecraft.launchwrapper;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public class Launch {
    /**
     * Unlike the launchwrapper's real Launch, this main builds no class loader, runs no tweak
     * classes and starts no game; it only prints what it was given, writes one screenshot and
     * waits.
     */
    public static void main(String[] arguments) throws Exception {
        List<String> options = Arrays.asList(arguments);
        String username = value(options, "--username"), gameDir = value(options, "--gameDir");
        System.out.println("Arguments: " + String.join(" ", arguments));
        System.out.println("dbs.radio=" + System.getProperty("dbs.radio") + " dbs.radio.volume=" + System.getProperty("dbs.radio.volume"));
        File[] mods = new File(gameDir, "mods").listFiles((folder, name) -> name.endsWith(".jar"));
        System.out.println("Forge Mod Loader has successfully loaded " + (mods == null ? 0 : mods.length) + " mods");
        File screenshots = new File(gameDir, "screenshots");
        screenshots.mkdirs();
        BufferedImage picture = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = picture.getGraphics();
        paint.setColor(new Color(70, 130, 180));
        paint.fillRect(0, 0, 320, 180);
        ImageIO.write(picture, "png", new File(screenshots, new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png"));
        if (GraphicsEnvironment.isHeadless()) {
            Thread.sleep(Long.MAX_VALUE);
        }
        Frame window = new Frame(username);
        window.add(new Label("DragonBlockSuper · " + username + " · " + value(options, "--server") + ":" + value(options, "--port")));
        window.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) { System.exit(0); }
        });
        window.setSize(360, 120);
        window.setVisible(true);
    }

    private static String value(List<String> options, String name) {
        int index = options.indexOf(name);
        return index >= 0 && index + 1 < options.size() ? options.get(index + 1) : "";
    }
}
