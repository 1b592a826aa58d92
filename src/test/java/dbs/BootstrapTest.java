package dbs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {
    @TempDir Path temporary;

    /** This launcher as `mvn package` lays it out: the compiled classes in DragonBlockSuper.jar, its libraries in lib/. */
    static Path build(Path folder) throws Exception {
        Path classes = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path lib = Files.createDirectories(folder.resolve("lib"));
        var classPath = new StringJoiner(" ");
        for (Class<?> library : List.of(com.google.gson.Gson.class, com.sun.jna.Native.class, javazoom.jl.decoder.Bitstream.class)) {
            Path jar = Path.of(library.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.copy(jar, lib.resolve(jar.getFileName()));
            classPath.add("lib/" + jar.getFileName());
        }
        var manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString());
        try (var jar = new JarOutputStream(Files.newOutputStream(folder.resolve("DragonBlockSuper.jar")), manifest);
                var files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
            }
        }
        return folder;
    }

    @Test
    void updateWindowShowsWhileTheCheckIsStillRunning() throws Exception {
        var ready = new java.util.concurrent.CompletableFuture<Boolean>();
        PlayTest.asPlayer(temporary, () -> {
            Launcher.start(ready);
            Frame progress = null;
            for (int wait = 0; progress == null && wait < 100; wait++) {
                Thread.sleep(50);
                progress = SiteAccountTest.onEdt(() -> Arrays.stream(Frame.getFrames()).filter(frame -> frame.isShowing()
                        && frame instanceof javax.swing.JFrame window && window.getRootPane() != null
                        && window.getContentPane() instanceof MangaUpdatePanel).findFirst().orElse(null));
            }
            assertTrue(progress != null, "no update window");
            ready.complete(true);
            for (int wait = 0; progress.isDisplayable() && wait < 100; wait++) Thread.sleep(50);
            assertTrue(!progress.isDisplayable());
            Frame opened = null;
            for (int wait = 0; opened == null && wait < 100; wait++) {
                Thread.sleep(50);
                opened = Arrays.stream(Frame.getFrames()).filter(frame -> frame.isShowing() && frame instanceof Launcher).findFirst().orElse(null);
            }
            var launcher = opened;
            SwingUtilities.invokeAndWait(launcher::dispose);
            return null;
        });
    }

    @Test
    void startInstallsThePublishedLauncherAndOpensThatOne() throws Exception {
        Path web = StandIns.web();
        StandIns.publisher("launcher", build(temporary.resolve("build")).toString(), web.resolve("launcher").toString(),
                "stubs/dev-private.key", "src/main/resources/public.der", "2");
        String home = System.getProperty("user.home");
        System.setProperty("user.home", temporary.resolve("home").toString());
        try {
            Launcher.main(new String[0]);
            Frame installed = null;
            for (int wait = 0; installed == null && wait < 600; wait++) {
                Thread.sleep(100);
                installed = Arrays.stream(Frame.getFrames()).filter(frame -> frame.isVisible() && frame.getClass().getName().equals("dbs.Launcher")
                        && frame.getClass().getClassLoader() instanceof URLClassLoader).findFirst().orElse(null);
            }
            assertTrue(installed != null, "the installed launcher did not open");
            assertTrue(Files.isRegularFile(temporary.resolve("home/.dragonblocksuper/launcher-updates/active.dbs")));
            SwingUtilities.invokeAndWait(installed::dispose);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
