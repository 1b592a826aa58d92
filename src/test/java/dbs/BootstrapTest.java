/*
 * Tests the launcher's start-up path. build lays out a packaged copy of the launcher in a folder.
 * One test checks that the update window stays up while the readiness future is still incomplete.
 * The other publishes a built copy and checks that main installs and opens that copy instead of
 * the running classes.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapTest {
    @TempDir Path temporary;

    /** This launcher as `mvn package` lays it out: the compiled classes in DragonBlockSuper.jar, its libraries in lib/. */
    static Path build(Path folder) throws Exception {
        // Uses the folder or jar the test's own Launcher class was loaded from as the classes to
        // package.
        Path classes = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path lib = Files.createDirectories(folder.resolve("lib"));
        var classPath = new StringJoiner(" ");
        for (Class<?> library : List.of(com.google.gson.Gson.class, com.sun.jna.Native.class, javazoom.jl.decoder.Bitstream.class)) {
            Path jar = Path.of(library.getProtectionDomain().getCodeSource().getLocation().toURI());
            Files.copy(jar, lib.resolve(jar.getFileName()));
            // Manifest Class-Path entries are separated by spaces and resolved relative to the
            // jar, so each library is listed as lib/ plus its file name.
            classPath.add("lib/" + jar.getFileName());
        }
        var manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString());
        try (var jar = new JarOutputStream(Files.newOutputStream(folder.resolve("DragonBlockSuper.jar")), manifest);
                var files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names always use '/', so the platform separator is replaced when the
                // classes are walked on Windows.
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, jar);
            }
        }
        return folder;
    }

    @Test
    void updateWindowShowsWhileTheCheckIsStillRunning() throws Exception {
        var ready = new java.util.concurrent.CompletableFuture<Boolean>();
        // The update window must appear before ready completes. Completing ready must then close
        // it and open the launcher window.
        PlayTest.asPlayer(temporary, () -> {
            Launcher.start(ready);
            var progress = SiteAccountTest.window(JFrame.class, frame -> frame.getRootPane() != null
                    && frame.getContentPane() instanceof MangaUpdatePanel);
            assertTrue(progress != null, "no update window");
            ready.complete(true);
            assertTrue(SiteAccountTest.eventually(() -> !progress.isDisplayable()));
            var launcher = SiteAccountTest.window(Launcher.class, opened -> true);
            SwingUtilities.invokeAndWait(launcher::dispose);
            return null;
        });
    }

    @Test
    void startInstallsThePublishedLauncherAndOpensThatOne() throws Exception {
        Path web = StandIns.web();
        // Publishes the built launcher into the web folder using the key files named here.
        StandIns.publisher("launcher", build(temporary.resolve("build")).toString(), web.resolve("launcher").toString(),
                "stubs/dev-private.key", "src/main/resources/public.der", "2");
        PlayTest.asPlayer(temporary.resolve("home"), () -> {
            Launcher.main(new String[0]);
            // Requiring a URLClassLoader tells the installed copy apart from the Launcher class
            // loaded by the test itself.
            var installed = SiteAccountTest.window(Frame.class, frame -> frame.getClass().getName().equals("dbs.Launcher")
                    && frame.getClass().getClassLoader() instanceof URLClassLoader);
            assertTrue(installed != null, "the installed launcher did not open");
            // The active marker is looked for under the .dragonblocksuper folder of the home
            // handed to asPlayer.
            assertTrue(Files.isRegularFile(temporary.resolve("home/.dragonblocksuper/launcher-updates/active.dbs")));
            SwingUtilities.invokeAndWait(installed::dispose);
            return null;
        });
    }
}
