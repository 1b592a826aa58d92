/*
 * Drives the Swing launcher as a player would. A tiny game jar is built and published in a pack
 * once. Each test opens a Launcher window, clicks buttons by their text and polls every label and
 * button until an expected message appears. user.home is swapped to a temporary home around each
 * scenario, so the launcher folder and the screenshot gallery land there. publish signs each call
 * as the next catalogue version, so a test can make a newer pack appear while a launcher is
 * running. Every Swing read and write goes through SiteAccountTest.onEdt.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jouer in full mode, the way a player uses it, against the stand-in site and update host. */
class PlayTest {
    /** A tiny game: it records how it was started, takes a screenshot and runs until a "quit" file appears. */
    static final String GAME = """
            package net.minecraft.launchwrapper;
            public class Launch {
                public static void main(String[] arguments) throws Exception {
                    java.nio.file.Files.write(java.nio.file.Paths.get("launch.txt"), java.util.Arrays.asList(
                            String.join(" ", java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()),
                            String.join(" ", arguments)));
                    new java.io.File("screenshots").mkdirs();
                    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, 1), "png", new java.io.File("screenshots/jeu.png"));
                    System.out.println("Forge Mod Loader has successfully loaded 1 mods");
                    while (!new java.io.File("quit").exists()) Thread.sleep(50);
                }
            }
            """;
    @TempDir static Path shared;
    @TempDir Path temporary;
    static Path web, client;
    static PublicKey key;

    @BeforeAll
    static void pack() throws Exception {
        web = StandIns.web();
        key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Path.of("src/main/resources/public.der"))));
        // Builds a jar whose main class is net.minecraft.launchwrapper.Launch from the GAME
        // source.
        byte[] game = GameTest.jar(shared, "net.minecraft.launchwrapper.Launch", GAME);
        Files.write(Files.createDirectories(web.resolve("client")).resolve("test-game.jar"), game);
        client = Files.createDirectories(shared.resolve("client/config")).getParent();
        // One line per library: hash, size, target path and download URL, which points at the jar
        // just written under web/client.
        Files.writeString(client.resolve("config/dbs-client.txt"), Protocol.hash(game) + " " + game.length
                + " libraries/dbs/test-game.jar https://launcher.example/client/test-game.jar\n");
        publish("mod 1");
    }

    /** Publishes the client folder as the next version, with Publisher as its user runs it. */
    static void publish(String mod) throws Exception {
        Files.createDirectories(client.resolve("mods"));
        Files.writeString(client.resolve("mods/dbs.jar"), mod);
        Path catalog = web.resolve("dbs/catalog.dbs");
        // The version is one above the current verified catalogue, or 1 when none exists. For
        // example, a catalogue at 1 makes this publish 2, since Publisher refuses a version that
        // is not higher.
        long version = Files.exists(catalog) ? Protocol.verify(Files.readAllBytes(catalog), key).catalog().version() + 1 : 1;
        StandIns.publisher("publish", client.toString(), web.resolve("dbs").toString(), "stubs/dev-private.key",
                "src/main/resources/public.der", Long.toString(version), "play.launcher.example:25565");
    }

    static Updater updater(Path root) throws Exception {
        // Updater::request is the transport, so every fetch goes to the catalogue endpoint over
        // HTTP.
        return new Updater(root, Protocol.endpoint("https://launcher.example/dbs/catalog.dbs"), key, Updater::request, Clock.systemUTC());
    }

    static Launcher open(Path root) throws Exception {
        var updater = updater(root);
        // The window is built and shown on the event thread, and the same instance is returned to
        // the caller.
        return SiteAccountTest.onEdt(() -> { var launcher = new Launcher(root, updater); launcher.setVisible(true); return launcher; });
    }

    /** Every text the window shows; read on the event thread. */
    static List<String> texts(Launcher launcher) {
        var texts = new ArrayList<String>();
        // Labels come first, then buttons; a text can be null, which waitFor skips.
        LauncherTest.find(launcher, JLabel.class).forEach(label -> texts.add(label.getText()));
        LauncherTest.find(launcher, AbstractButton.class).forEach(button -> texts.add(button.getText()));
        return texts;
    }

    static void waitFor(Launcher launcher, String text) throws Exception {
        // eventually polls the condition; on timeout the error lists every text the window showed.
        if (!SiteAccountTest.eventually(() -> texts(launcher).stream().anyMatch(shown -> shown != null && shown.contains(text))))
            throw new AssertionError("« " + text + " » never showed: " + SiteAccountTest.onEdt(() -> texts(launcher)));
    }

    static void click(Launcher launcher, String text) throws Exception {
        // Only a showing button whose text matches exactly is clicked; orElseThrow fails the test
        // when there is none.
        SiteAccountTest.onEdt(() -> { LauncherTest.find(launcher, AbstractButton.class).stream()
                .filter(button -> text.equals(button.getText()) && button.isShowing()).findFirst().orElseThrow().doClick(); return null; });
    }

    /** Pressing play while signed out opens the form; the player fills it in and presses Enter. */
    static void signIn(Launcher launcher) throws Exception {
        click(launcher, "Se connecter");
        SiteAccountTest.onEdt(() -> {
            // The first text field is the username and the second the password, since
            // JPasswordField extends JTextField. Clicking the default button stands in for
            // pressing Enter.
            var fields = LauncherTest.find(launcher, JTextField.class);
            fields.get(0).setText("Goku");
            fields.get(1).setText("kamehameha-2026");
            launcher.getRootPane().getDefaultButton().doClick();
            return null;
        });
        // Jouer appearing again means the sign-in finished.
        waitFor(launcher, "Jouer");
    }

    /** The launcher's folder in a player's home, as Game.userRoot gives it on this system. */
    static Path launcherFolder(Path home) throws Exception {
        return Protocol.directory(Files.createDirectories(home).resolve(".dragonblocksuper"));
    }

    static <T> T asPlayer(Path home, Callable<T> steps) throws Exception {
        String previous = System.getProperty("user.home");
        // The previous home is restored in finally, so later tests and other code see the original
        // value.
        System.setProperty("user.home", home.toString());
        try {
            return steps.call();
        } finally {
            System.setProperty("user.home", previous);
        }
    }

    @Test
    void playInstallsThePackThenStartsTheGameForThePlayer() throws Exception {
        Path home = temporary.resolve("home"), root = launcherFolder(home);
        // Gives the launcher folder a bin/java through GameJavaTest.engine before the window
        // opens.
        GameJavaTest.engine(root, "bin/java");
        asPlayer(home, () -> {
            var launcher = open(root);
            signIn(launcher);
            // Choosing 6 in the memory selector should give the game -Xmx6144M, that is 6 × 1024
            // MB, which the launch line is checked for below.
            SiteAccountTest.onEdt(() -> { LauncherTest.find(launcher, MemorySelector.class).getFirst().setSelectedItem(6); return null; });
            click(launcher, "Jouer");
            waitFor(launcher, "DragonBlockSuper est lancé.");
            Path game = updater(root).active().game();
            // The game writes its JVM arguments to the first line of launch.txt and its program
            // arguments to the second.
            var started = Files.readAllLines(game.resolve("launch.txt"));
            assertTrue(started.get(0).contains("-Xmx6144M") && started.get(0).contains("-Ddbs.radio.volume=22"), started.get(0));
            assertTrue(started.get(1).startsWith("--username Goku ") && started.get(1).endsWith("--server play.launcher.example --port 25565"), started.get(1));
            // The game saved screenshots/jeu.png in its own folder; the launcher must make it
            // appear in the gallery under the player's Pictures.
            Path gallery = home.resolve("Pictures/DragonBlockSuper/Screenshots/jeu.png");
            assertTrue(SiteAccountTest.eventually(() -> Files.exists(gallery)));
            // The quit file ends the game's loop, and the window must return to Prêt à jouer.
            Files.createFile(game.resolve("quit"));
            waitFor(launcher, "Prêt à jouer");
            SiteAccountTest.onEdt(() -> { launcher.dispose(); return null; });
            return null;
        });
    }

    @Test
    void capturesButtonPreparesTheGalleryAndSaysWhereItIs() throws Exception {
        Path home = temporary.resolve("home"), root = launcherFolder(home);
        asPlayer(home, () -> {
            var launcher = open(root);
            click(launcher, "Captures");
            waitFor(launcher, "Ouvre Images → DragonBlockSuper → Screenshots.");
            assertTrue(Files.isDirectory(home.resolve("Pictures/DragonBlockSuper/Screenshots")));
            SiteAccountTest.onEdt(() -> { launcher.dispose(); return null; });
            return null;
        });
    }

    @Test
    void newerPackIsAnnouncedWhenTheAccountChanges() throws Exception {
        Path home = temporary.resolve("home"), root = launcherFolder(home);
        asPlayer(home, () -> {
            var updater = updater(root);
            // Installs the current pack with a signed-in token before a newer version is
            // published, so the later sign-in has something to compare against.
            PlaySession.prepare(updater, status -> {}, update -> {},
                    updater.authorized(AzAuth.login("Goku", "kamehameha-2026".toCharArray(), "").token()));
            // nanoTime makes the mod's bytes differ, so the new version really changes the pack.
            publish("mod " + System.nanoTime());
            var launcher = open(root);
            waitFor(launcher, "Ton pseudo du site sera utilisé en jeu.");
            signIn(launcher);
            waitFor(launcher, "Une mise à jour est disponible");
            SiteAccountTest.onEdt(() -> { launcher.dispose(); return null; });
            return null;
        });
    }
}
