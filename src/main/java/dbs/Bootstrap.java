/*
 * Starts the launcher: a background thread reads the bundled channel, minimum revision and RSA
 * public key, prepares an update cache under the user root, checks for updates unless told to
 * skip, then starts the newest installed launcher in its own class loader. A progress window
 * appears only if this work lasts more than 350 ms. All UpdateProgress calls are posted to the
 * Swing event thread, so its fields need no locking. Any failure falls back to the Launcher
 * bundled with this class.
 */
package dbs;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class Bootstrap {
    static void open() {
        // A completed false future never skips the update check.
        openAfter(CompletableFuture.completedFuture(false));
    }

    static void openAfter(CompletableFuture<Boolean> autoPlayChanged) {
        UpdateProgress progress = new UpdateProgress();
        SwingUtilities.invokeLater(progress::schedule);
        Thread.ofPlatform().name("dbs-launcher-update").start(() -> {
            try {
                URI endpoint = Protocol.endpoint(
                        Protocol.string(resource("/channel.txt")).strip());
                long minimumRevision = LauncherUpdates.revision(
                        Protocol.string(resource("/launcher-revision.txt")).strip());
                PublicKey key = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(resource("/public.der")));
                Path cache = Protocol.directory(
                        Protocol.directory(Game.userRoot()).resolve("launcher-updates"));
                // handle turns a failed or null result into false, so only an explicit true skips
                // the check; join waits until the caller's future settles.
                boolean skipCheck = autoPlayChanged.handle(
                        (result, error) -> Boolean.TRUE.equals(result)).join();
                if (!skipCheck)
                    check(cache, endpoint, key, minimumRevision, progress);
                // The window is closed before launching so it cannot overlap the started launcher.
                SwingUtilities.invokeLater(progress::close);
                launch(cache, key, minimumRevision);
            } catch (Exception ignored) {
                // Missing resources, a bad key or an unusable cache directory end here and start
                // the bundled launcher.
                SwingUtilities.invokeLater(progress::close);
                Launcher.start();
            }
        });
    }

    private static void check(
            Path cache, URI endpoint, PublicKey key, long minimumRevision, UpdateProgress progress) {
        try {
            // Zip archive paths use the two-argument request; every other path passes the extra
            // 1_500 arguments. Progress updates arrive on the update thread and are forwarded to
            // the event thread.
            LauncherUpdates.check(cache, endpoint, key, minimumRevision,
                    (uri, token) -> uri.getPath().endsWith(".zip")
                            ? Updater.request(uri, token)
                            : Updater.request(uri, token, 1_500, 1_500),
                    Clock.systemUTC(), update ->
                            SwingUtilities.invokeLater(() -> progress.changed(update)));
        } catch (Exception ignored) {
            // Un échec de mise à jour n'empêche pas de lancer la version déjà installée.
        }
    }

    /**
     * An empty jar array means nothing valid is installed. The platform class loader is the
     * parent, so dbs.Launcher is resolved from the installed jars rather than from this
     * application's class path.
     */
    private static void launch(Path cache, PublicKey key, long minimumRevision) {
        try {
            URL[] jars = LauncherUpdates.installed(cache, key, minimumRevision);
            if (jars.length != 0) {
                URLClassLoader loader = new URLClassLoader(
                        jars, ClassLoader.getPlatformClassLoader());
                try {
                    Class<?> entry = Class.forName("dbs.Launcher", true, loader);
                    try {
                        entry.getMethod("start").invoke(null);
                    } catch (NoSuchMethodException legacyEntry) {
                        entry.getMethod("start", CompletableFuture.class)
                                .invoke(null, CompletableFuture.completedFuture(false));
                    }
                    // On success the loader stays open because the started launcher still uses its
                    // classes.
                    return;
                } catch (ReflectiveOperationException | LinkageError incompatible) {
                    // This also catches exceptions thrown inside start, wrapped by invoke, so a
                    // failing installed launcher falls back to the bundled one.
                    loader.close();
                }
            }
        } catch (Exception ignored) {
            // Un cache invalide ne doit jamais empêcher de retrouver le launcher fourni.
        }
        Launcher.start();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream input = Bootstrap.class.getResourceAsStream(name)) {
            Protocol.require(input != null, "Canal du launcher indisponible.");
            // The 8 * 1024 bound is passed to Protocol.read.
            return Protocol.read(input, 8 * 1024);
        }
    }

    /**
     * Delayed progress window; state keeps the latest update so a panel created later starts from
     * it, and closed stops a pending timer from opening a window.
     */
    private static final class UpdateProgress {
        private final Timer timer = new Timer(350, event -> show());
        private JFrame frame;
        private MangaUpdatePanel panel;
        private LauncherUpdates.Progress state = new LauncherUpdates.Progress(0, -1);
        private boolean closed;

        void schedule() {
            // Without a display no timer starts, frame stays null and close still works.
            if (GraphicsEnvironment.isHeadless())
                return;
            timer.setRepeats(false);
            timer.start();
        }

        void changed(LauncherUpdates.Progress update) {
            state = update;
            if (panel != null && !closed)
                panel.progress(update);
        }

        private void show() {
            if (closed)
                return;
            frame = new JFrame("DragonBlockSuper");
            frame.setUndecorated(true);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            try {
                panel = new MangaUpdatePanel(() -> System.exit(0));
                panel.progress(state);
                frame.setIconImage(MangaUI.image("window-icon-64.png"));
                frame.setContentPane(panel);
            } catch (IOException assetError) {
                frame.dispose();
                frame = null;
                return;
            }
            frame.setSize(640, 360);
            frame.setResizable(false);
            // The frame is undecorated, so dragging the panel moves it while keeping the grab
            // offset: pressed at (100, 20), mouse at (500, 300) on screen gives frame location
            // (400, 280).
            MouseAdapter drag = new MouseAdapter() {
                Point origin;

                @Override
                public void mousePressed(MouseEvent event) {
                    origin = event.getPoint();
                }

                @Override
                public void mouseDragged(MouseEvent event) {
                    Point screen = event.getLocationOnScreen();
                    frame.setLocation(screen.x - origin.x, screen.y - origin.y);
                }
            };
            panel.addMouseListener(drag);
            panel.addMouseMotionListener(drag);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        }

        void close() {
            closed = true;
            timer.stop();
            if (frame != null)
                frame.dispose();
        }
    }
}
