/*
 * Runs RadioPanel on the Swing event thread through SiteAccountTest.onEdt, and reads the panel's
 * tooltip as its status text. One test compiles the sound provider under stubs/sound into a
 * temporary folder and makes it the event thread's context class loader. It then points the
 * dbs.stub.audio property at a file and checks that audio reaches that file between start and
 * stop. The other test checks that the volume slider and the loading checkbox are written as files
 * in the root folder, and that a new panel reads them back, which changes what handoff returns.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JSlider;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RadioPanelTest {
    @TempDir Path root;

    /**
     * Polls for up to 30 s until the tooltip equals the status, then asserts it. The result of
     * eventually is ignored, so a timeout fails here, with both texts in the message, and does not
     * pass unnoticed.
     */
    static void waitFor(RadioPanel panel, String status) throws Exception {
        SiteAccountTest.eventually(() -> status.equals(panel.getToolTipText()));
        assertEquals(status, SiteAccountTest.onEdt(panel::getToolTipText));
    }

    @Test
    void radioPlaysIntoTheSoundCardThenStops() throws Exception {
        StandIns.web();
        // The stand-in sound card of stubs/sound, compiled here; Java Sound finds it through the
        // class loader of the event thread, which the radio's thread inherits.
        Path classes = root.resolve("sound"), pcm = root.resolve("radio.pcm");
        // A zero exit code from the system compiler means the provider class was written into the
        // classes folder.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "stubs/sound/dbsstub/FileMixerProvider.java"));
        // The service file copied next is what lets ServiceLoader find the compiled MixerProvider
        // on the new class path.
        Files.createDirectories(classes.resolve("META-INF/services"));
        Files.copy(Path.of("stubs/sound/META-INF/services/javax.sound.sampled.spi.MixerProvider"),
                classes.resolve("META-INF/services/javax.sound.sampled.spi.MixerProvider"));
        // The new loader delegates to the test's own loader first, so JDK and project classes stay
        // visible through it.
        var loader = new URLClassLoader(new URL[] {classes.toUri().toURL()}, RadioPanelTest.class.getClassLoader());
        // The event thread's previous loader is returned so the finally block can put it back;
        // otherwise later tests on the same event thread would keep the compiled provider.
        var previous = SiteAccountTest.onEdt(() -> { var before = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(loader); return before; });
        // Names the file the audio is expected in; the assertion below waits until that file
        // exists and is non-empty.
        System.setProperty("dbs.stub.audio", pcm.toString());
        try {
            var panel = SiteAccountTest.onEdt(() -> new RadioPanel(root));
            SiteAccountTest.onEdt(() -> { panel.start(); return null; });
            waitFor(panel, "●  En direct");
            // eventually returns true once the file has bytes, or false after 30 s, which
            // assertTrue then reports as the failure.
            assertTrue(SiteAccountTest.eventually(() -> Files.exists(pcm) && Files.size(pcm) > 0));
            SiteAccountTest.onEdt(() -> { panel.stop(); return null; });
            waitFor(panel, "Radio arrêtée");
        } finally {
            System.clearProperty("dbs.stub.audio");
            SiteAccountTest.onEdt(() -> { Thread.currentThread().setContextClassLoader(previous); return null; });
        }
    }

    @Test
    void volumeAndLoadingChoiceAreKeptAndDecideTheHandoff() throws Exception {
        var panel = SiteAccountTest.onEdt(() -> new RadioPanel(root));
        // A panel over an empty root reports a handoff of 22, and its loading checkbox starts
        // disabled.
        assertEquals(22, (int) SiteAccountTest.onEdt(panel::handoff));
        assertFalse(SiteAccountTest.onEdt(() -> LauncherTest.find(panel, JCheckBox.class).getFirst().isEnabled()));
        // loadingFinished must come first, because doClick on a disabled button changes nothing in
        // Swing.
        SiteAccountTest.onEdt(() -> { panel.loadingFinished(); LauncherTest.find(panel, JSlider.class).getFirst().setValue(40);
            LauncherTest.find(panel, JCheckBox.class).getFirst().doClick(); return null; });
        // Each change is written to its own file at once as plain text: the slider value as it is,
        // and the checkbox after one click as 0.
        assertEquals("40", Files.readString(root.resolve("radio-volume")));
        assertEquals("0", Files.readString(root.resolve("radio-loading")));
        // A second panel over the same root reads both files back; with the checkbox saved as 0,
        // handoff gives 0 instead of 22.
        var restarted = SiteAccountTest.onEdt(() -> new RadioPanel(root));
        assertEquals(40, (int) SiteAccountTest.onEdt(() -> LauncherTest.find(restarted, JSlider.class).getFirst().getValue()));
        assertEquals(0, (int) SiteAccountTest.onEdt(restarted::handoff));
    }
}
