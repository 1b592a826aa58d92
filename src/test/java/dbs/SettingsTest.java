/*
 * Checks that ThemeSwitch and MemorySelector save their choice as a text file in the root folder,
 * and that a new instance restores it. The theme test changes LauncherTheme's global dark state,
 * so the finally block always sets it back to light for the tests that follow.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The theme and the game memory, kept in the launcher folder for the next start. */
class SettingsTest {
    @TempDir Path root;

    @Test
    void darkThemeIsKeptForTheNextStart() throws Exception {
        try {
            var window = new JPanel();
            // restore runs before the click, and one click then turns the theme dark and writes
            // "dark" to launcher-theme.
            var choice = SiteAccountTest.onEdt(() -> { var theme = new ThemeSwitch(root, window, () -> {}); theme.restore(); theme.doClick(); return theme; });
            assertTrue(LauncherTheme.dark());
            assertEquals("dark", Files.readString(root.resolve("launcher-theme")));
            // The theme is forced back to light by hand; a new switch's restore must then read the
            // file and turn it dark again.
            SiteAccountTest.onEdt(() -> { LauncherTheme.apply(window, false); new ThemeSwitch(root, window, () -> {}).restore(); return null; });
            assertTrue(LauncherTheme.dark());
            // The first switch toggles back to light and rewrites the file as "light".
            SiteAccountTest.onEdt(() -> { choice.doClick(); return null; });
            assertFalse(LauncherTheme.dark());
            assertEquals("light", Files.readString(root.resolve("launcher-theme")));
        } finally {
            LauncherTheme.apply(new JPanel(), false);
        }
    }

    @Test
    void memoryChoiceIsKeptAndReadBackBetweenFourAndSixteenGiB() throws Exception {
        // With no game-memory file, the selector gives 4 GiB.
        assertEquals(4, (int) SiteAccountTest.onEdt(() -> new MemorySelector(root).gibibytes()));
        SiteAccountTest.onEdt(() -> { new MemorySelector(root).setSelectedItem(8); return null; });
        assertEquals("8", Files.readString(root.resolve("game-memory")));
        assertEquals(8, (int) SiteAccountTest.onEdt(() -> new MemorySelector(root).gibibytes()));
        // A stored 32 is read back as the 16 GiB top, and text that is not a number falls back to
        // 4.
        Files.writeString(root.resolve("game-memory"), "32");
        assertEquals(16, (int) SiteAccountTest.onEdt(() -> new MemorySelector(root).gibibytes()));
        Files.writeString(root.resolve("game-memory"), "beaucoup");
        assertEquals(4, (int) SiteAccountTest.onEdt(() -> new MemorySelector(root).gibibytes()));
    }
}
