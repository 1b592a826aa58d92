/*
 * Tests the main launcher window. find and shows search its component tree. The tests cover the
 * preview Play message, header tab widths at a wide and a compact size, the vote fallback when no
 * browser is available, and refusal to open while another process holds the lock.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir Path temporary;

    /**
     * Depth-first over the whole tree, including the root itself, returning matches in the order
     * they are met.
     */
    static <T> List<T> find(Component root, Class<T> type) {
        var found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container container) for (var child : container.getComponents()) found.addAll(find(child, type));
        return found;
    }

    /** Whether a label of the window holds the text; read on the event thread. */
    static boolean shows(Launcher launcher, String text) {
        // Labels with no text are skipped. The match is on a substring, so a longer status line
        // still counts.
        return find(launcher, JLabel.class).stream().anyMatch(label -> label.getText() != null && label.getText().contains(text));
    }

    @Test
    void previewWindowOpensAndPlayOnlyExplains() throws Exception {
        var launcher = SiteAccountTest.onEdt(() -> { var window = new Launcher(null, null); window.setVisible(true); return window; });
        SiteAccountTest.onEdt(() -> { find(launcher, AbstractButton.class).stream()
                .filter(button -> button.getClass().getSimpleName().equals("PlayButton")).findFirst().orElseThrow().doClick(); return null; });
        assertTrue(SiteAccountTest.onEdt(() -> shows(launcher, "Aperçu · Le jeu sera disponible après publication.")));
        SiteAccountTest.onEdt(() -> { launcher.dispose(); return null; });
    }

    @Test
    void headerTabsFollowTheWindowAcrossTheCompactWidth() throws Exception {
        var launcher = SiteAccountTest.onEdt(() -> { var window = new Launcher(null, null); window.setVisible(true); return window; });
        var widths = SiteAccountTest.onEdt(() -> {
            var sizes = new ArrayList<List<Integer>>();
            // Both widths are applied in one event-thread task, with validate forcing layout
            // before the tabs are measured.
            for (int width : new int[]{1320, 1050}) {
                launcher.setSize(width, 780);
                launcher.validate();
                sizes.add(find(launcher, MangaUI.Nav.class).stream().map(Component::getWidth).toList());
            }
            launcher.dispose();
            return sizes;
        });
        // At the wider size each tab has its own width; at the compact size every tab shares one
        // width.
        assertEquals(List.of(List.of(124, 99, 110, 134, 99), List.of(43, 43, 43, 43, 43)), widths);
    }

    @Test
    void voteWithoutABrowserShowsWhereToVote() throws Exception {
        var launcher = SiteAccountTest.onEdt(() -> { var window = new Launcher(null, null); window.setVisible(true); return window; });
        PlayTest.click(launcher, "VOTE");
        // Without a browser the vote action shows where to vote instead. eventually waits for that
        // label to appear.
        assertTrue(SiteAccountTest.eventually(() -> shows(launcher, "Ouvre launcher-site.example/vote dans ton navigateur.")));
        SiteAccountTest.onEdt(() -> { launcher.dispose(); return null; });
    }

    @Test
    void secondLauncherRefusesToOpenWhileTheFirstHoldsTheLock() throws Exception {
        // The lock file sits in the .dragonblocksuper folder under the folder handed to asPlayer,
        // where the launcher looks for it when that folder is the home.
        Path root = Files.createDirectories(temporary.resolve(".dragonblocksuper"));
        // Run as a single-file source program by a separate JVM, because a file lock taken inside
        // this JVM would not block the launcher the same way.
        Path holder = Files.writeString(temporary.resolve("Holder.java"), """
                public class Holder {
                    public static void main(String[] arguments) throws Exception {
                        var channel = java.nio.channels.FileChannel.open(java.nio.file.Path.of(arguments[0]),
                                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
                        var lock = channel.lock();
                        System.out.println("locked");
                        Thread.sleep(60_000);
                    }
                }
                """);
        Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), holder.toString(),
                root.resolve("launcher.lock").toString()).start();
        try {
            // Reading "locked" waits until the other process holds the lock, so the launcher
            // always starts against a held lock.
            assertEquals("locked", new BufferedReader(new InputStreamReader(first.getInputStream())).readLine());
            var dialog = PlayTest.asPlayer(temporary, () -> {
                Launcher.start();
                return SiteAccountTest.window(JDialog.class, refusal -> true);
            });
            assertEquals("DragonBlockSuper ne peut pas s’ouvrir. Vérifie qu’il est fermé avant de réessayer.",
                    SiteAccountTest.onEdt(() -> find(dialog, JOptionPane.class).getFirst().getMessage()));
            SiteAccountTest.onEdt(() -> { dialog.dispose(); return null; });
        } finally {
            // Destroying the holder frees the lock even when an assertion fails. It would
            // otherwise hold the lock for its full 60-second sleep.
            first.destroy();
        }
    }
}
