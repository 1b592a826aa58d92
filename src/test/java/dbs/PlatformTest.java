/*
 * Three platform checks. NativeStartup points the app's cfg at a copy of the installed release
 * only when started from that verified release. UpdateWork lowers the thread priority for its
 * scope and refuses to be closed from another thread. The taskbar icon is written under a
 * digest-based name and rewritten when its bytes are damaged.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The platform parts that run on this system; their Windows and macOS branches need those hosts. */
class PlatformTest {
    @TempDir Path temporary;

    @Test
    void nativeStartupPointsTheConfigAtAVerifiedCopyOfTheInstalledRelease() throws Exception {
        Path build = Files.createDirectories(temporary.resolve("build/lib")).getParent(), web = temporary.resolve("web/launcher");
        Files.writeString(build.resolve("DragonBlockSuper.jar"), "launcher 2");
        Files.writeString(build.resolve("lib/gson-2.11.0.jar"), "library");
        // Publishes the build as version 2, signed with the dev key, so it verifies against
        // src/main/resources/public.der.
        StandIns.publisher("launcher", build.toString(), web.toString(), "stubs/dev-private.key", "src/main/resources/public.der", "2");
        Path root = temporary.resolve("root"), store = root.resolve("launcher-updates");
        byte[] der = Files.readAllBytes(Path.of("src/main/resources/public.der"));
        var key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        // Running as version 1, the check installs version 2. installedRelease with 0 then returns
        // it, and its hash names the cache folder the running jar is taken from.
        LauncherUpdates.check(store, URI.create("https://launcher.example/dbs/catalog.dbs"), key, 1, LauncherUpdatesTest.host(web, new ArrayList<>()), Clock.systemUTC());
        var release = LauncherUpdates.installedRelease(store, key, 0);
        Path running = store.resolve(release.hash()).resolve("DragonBlockSuper.jar");

        // The executable sits beside app, as install/DragonBlockSuper next to install/app, and the
        // cfg refers to the jar through $APPDIR.
        Path app = Files.createDirectories(temporary.resolve("install/app")), executable = app.resolveSibling("DragonBlockSuper");
        Files.writeString(executable, "native launcher");
        Files.writeString(app.resolve("DragonBlockSuper.cfg"), "[Application]\napp.mainjar=$APPDIR/DragonBlockSuper.jar\napp.classpath=\n");
        // The app jar holds only public.der, the same key that verifies the installed release.
        try (var jar = new ZipOutputStream(Files.newOutputStream(app.resolve("DragonBlockSuper.jar")))) {
            jar.putNextEntry(new ZipEntry("public.der"));
            jar.write(der);
        }
        // A jar outside the verified store, here the library, makes prepare return false.
        assertFalse(NativeStartup.prepare(root, executable, build.resolve("lib/gson-2.11.0.jar")));
        assertTrue(NativeStartup.prepare(root, executable, running));
        // Only app.mainjar is rewritten, to startup-<hash>/DragonBlockSuper.jar. The release's lib
        // folder is copied beside it, which the next assertion reads.
        assertEquals("[Application]\napp.mainjar=$APPDIR/startup-" + release.hash() + "/DragonBlockSuper.jar\napp.classpath=\n",
                Files.readString(app.resolve("DragonBlockSuper.cfg")));
        assertEquals("library", Files.readString(app.resolve("startup-" + release.hash()).resolve("lib/gson-2.11.0.jar")));
    }

    @Test
    void backgroundWorkLowersThePriorityForItsScopeOnItsOwnThread() throws Exception {
        var failure = new AtomicReference<Throwable>();
        // Runs on its own platform thread so the priority change never touches the test runner.
        // Throwables are kept and rethrown after join, because a failed assertion on another
        // thread would not fail the test.
        var worker = Thread.ofPlatform().start(() -> {
            try {
                UpdateWork work = UpdateWork.begin();
                assertEquals(Thread.MIN_PRIORITY, Thread.currentThread().getPriority());
                var elsewhere = new AtomicReference<Throwable>();
                // Closing from a different thread must throw IllegalStateException; the helper
                // thread records what it caught.
                Thread.ofPlatform().start(() -> { try { work.close(); } catch (Throwable refused) { elsewhere.set(refused); } }).join();
                assertTrue(elsewhere.get() instanceof IllegalStateException);
                work.close();
                // Closing on the owning thread restores NORM_PRIORITY.
                assertEquals(Thread.NORM_PRIORITY, Thread.currentThread().getPriority());
            } catch (Throwable broken) {
                failure.set(broken);
            }
        });
        worker.join();
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    @Test
    void taskbarIconIsKeptUnderItsDigest() throws Exception {
        Path icon = WindowsTaskbar.installIcon(temporary);
        byte[] expected;
        try (var bundled = WindowsTaskbar.class.getResourceAsStream("/DragonBlockSuper.ico")) {
            expected = bundled.readAllBytes();
        }
        assertArrayEquals(expected, Files.readAllBytes(icon));
        // The name is a fixed prefix plus the first 12 characters of the bundled icon's hash.
        assertEquals("DragonBlockSuper-Launcher-" + Protocol.hash(expected).substring(0, 12) + ".ico", icon.getFileName().toString());
        // After the bytes are damaged, installIcon returns the same path and writes the bundled
        // bytes back.
        Files.writeString(icon, "abîmée");
        assertEquals(icon, WindowsTaskbar.installIcon(temporary));
        assertArrayEquals(expected, Files.readAllBytes(icon));
    }
}
