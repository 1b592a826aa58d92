/*
 * Checks Screenshots against a launcher root holding versions and player-archives folders, with
 * PNG files written by ImageIO. prepare must copy every complete picture into a fixed gallery
 * folder under the pictures folder. It gives a clashing name a numbered suffix, skips a truncated
 * PNG and copies nothing twice when run again. follow must copy what a game folder holds once the
 * given process ends, and it refuses a folder outside the root's versions.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScreenshotsTest {
    @TempDir Path temporary;

    /**
     * Writes a black PNG 10 pixels high; the width lets each test picture differ in content from
     * the others.
     */
    static void picture(Path file, int width) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(width, 10, BufferedImage.TYPE_INT_RGB), "png", file.toFile());
    }

    /**
     * Names are sorted so the assertions do not depend on the order of the directory listing.
     */
    static List<String> gallery(Path gallery) throws IOException {
        try (var files = Files.list(gallery)) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void startImportCopiesCompletePicturesOnceUnderFreeNames() throws Exception {
        Path root = temporary.resolve("root"), pictures = temporary.resolve("home/Pictures");
        picture(root.resolve("versions/dbs-1-" + UUID.randomUUID() + "/game/screenshots/capture.png"), 10);
        picture(root.resolve("player-archives/dbs-0-" + UUID.randomUUID() + "/game/screenshots/capture.png"), 20);
        Path partial = root.resolve("versions/dbs-1-" + UUID.randomUUID() + "/game/screenshots/partielle.png");
        picture(partial, 30);
        byte[] written = Files.readAllBytes(partial);
        // Dropping the last 12 bytes removes the IEND chunk that ends every PNG, so this picture
        // is incomplete and must not be imported.
        Files.write(partial, java.util.Arrays.copyOf(written, written.length - 12));
        Path gallery = Screenshots.prepare(root, pictures);
        assertEquals(pictures.resolve("DragonBlockSuper/Screenshots"), gallery);
        // Two files named capture.png come from different folders: one keeps the name and the
        // other gets " (2)".
        assertEquals(List.of("capture (2).png", "capture.png"), gallery(gallery));
        // A second run over the same sources leaves the gallery at two files, so pictures already
        // imported are recognised and not copied again.
        Screenshots.prepare(root, pictures);
        assertEquals(2, gallery(gallery).size());
    }

    @Test
    void followCopiesWhatTheGameWritesUntilItEnds() throws Exception {
        Path root = temporary.resolve("root"), pictures = temporary.resolve("home/Pictures");
        Path game = root.resolve("versions/dbs-1-" + UUID.randomUUID() + "/game");
        picture(game.resolve("screenshots/jeu.png"), 10);
        // The process "true" exits almost at once, so follow does not block, yet the picture
        // written beforehand must still reach the gallery.
        Screenshots.follow(root, game, pictures, new ProcessBuilder("true").start());
        assertEquals(List.of("jeu.png"), gallery(pictures.resolve("DragonBlockSuper/Screenshots")));
        // A game folder under temporary/ailleurs is not inside root/versions, and follow refuses
        // it with an IOException.
        assertThrows(IOException.class, () -> Screenshots.follow(root, Files.createDirectories(temporary.resolve("ailleurs")),
                pictures, new ProcessBuilder("true").start()));
    }
}
