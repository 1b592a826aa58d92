/*
 * Copies PNG screenshots from game instance folders under the launcher directory into
 * Pictures/DragonBlockSuper/Screenshots. prepare does a one-time import from every matching
 * variant in versions and player-archives. follow keeps copying from one running instance every
 * two seconds until its process ends, then does a final pass. Every source and target folder must
 * be a real, non-link directory, and the gallery may not overlap the launcher root. Each file goes
 * through a temporary copy that must look like a complete PNG before it takes a free name in the
 * gallery.
 */
package dbs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class Screenshots {
    /**
     * File-start and file-end byte runs that isCompletePng compares against the first 8 and last
     * 12 bytes of a copy.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final byte[] PNG_END = {
            0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82
    };

    private Screenshots() {
    }

    /**
     * Resolved from the user.home property; it may not exist yet, and gallery creates it.
     */
    static Path pictures() {
        return Path.of(System.getProperty("user.home"), "Pictures");
    }

    static Path prepare(Path launcherDirectory, Path picturesDirectory) throws IOException {
        // The real path is taken first so later startsWith and equality checks compare resolved
        // paths.
        Path root = launcherDirectory.toRealPath();
        Path gallery = gallery(root, picturesDirectory);
        importPictures(root.resolve("versions"), gallery);
        importPictures(root.resolve("player-archives"), gallery);
        return gallery;
    }

    private static void importPictures(Path variantsDirectory, Path gallery) throws IOException {
        if (!isLocalDirectory(variantsDirectory)) return;
        try (var variants = Files.newDirectoryStream(variantsDirectory, "dbs-*")) {
            for (Path variant : variants) {
                // Accepts names like "dbs-12-" followed by 36 characters of lowercase hex digits
                // and dashes; uppercase hex fails. Linked variant folders are skipped.
                if (!variant.getFileName().toString().matches("dbs-[0-9]+-[a-f0-9-]{36}") || !isLocalDirectory(variant)) continue;
                Path instance = variant.resolve("game");
                if (!isLocalDirectory(instance)) continue;
                Path source = instance.resolve("screenshots");
                // Each variant gets a fresh map, so nothing is skipped because of earlier calls;
                // identical files are still caught by content comparison in copyPicture.
                if (isLocalDirectory(source)) copyPictures(source, gallery, new HashMap<>());
            }
        }
    }

    static void follow(Path launcherDirectory, Path gameDirectory, Path picturesDirectory, Process game)
            throws IOException, InterruptedException {
        Path root = launcherDirectory.toRealPath();
        Path instance = gameDirectory.toRealPath();
        // The instance must resolve to a non-link directory under root/versions; a gameDirectory
        // elsewhere fails here before any copy.
        Protocol.require(instance.startsWith(root.resolve("versions")) && isLocalDirectory(instance),
                "Instance de captures invalide.");
        Path gallery = gallery(root, picturesDirectory);
        Path source = Protocol.directory(instance.resolve("screenshots"));
        // Refuses a screenshots folder that is a link or sits under a linked path.
        Protocol.require(isLocalDirectory(source), "Dossier de captures redirigé.");
        // Shared across passes, so a file whose size, modification time and key are unchanged is
        // not re-examined.
        Map<Path, Stamp> copied = new HashMap<>();
        // Copies at least once before the first wait. waitFor returns false while the game runs,
        // so a pass happens about every 2 seconds; errors in these passes are dropped and retried
        // on the next tick.
        do {
            try {
                copyPictures(source, gallery, copied);
            } catch (IOException | DirectoryIteratorException ignored) {
            }
        } while (!game.waitFor(2, TimeUnit.SECONDS));
        // A last pass after exit catches screenshots taken in the final seconds; unlike the loop,
        // its errors reach the caller.
        copyPictures(source, gallery, copied);
    }

    /**
     * Rejects a gallery inside the launcher root and a root inside the gallery, such as a Pictures
     * folder under the launcher directory. The parent and the gallery must then equal their own
     * real paths, so neither may be a link.
     */
    private static Path gallery(Path root, Path picturesDirectory) throws IOException {
        Files.createDirectories(picturesDirectory);
        Path gallery = picturesDirectory.toRealPath().resolve("DragonBlockSuper").resolve("Screenshots");
        Protocol.require(!gallery.startsWith(root) && !root.startsWith(gallery), "Dossier de captures invalide.");
        Path parent = Protocol.directory(gallery.getParent());
        Protocol.require(parent.toRealPath().equals(parent), "Dossier de captures redirigé.");
        gallery = Protocol.directory(gallery);
        Protocol.require(gallery.toRealPath().equals(gallery), "Dossier de captures redirigé.");
        return gallery;
    }

    /**
     * True only for a directory reached without following links whose real path equals the given
     * path; a linked ancestor or a relative path therefore fails.
     */
    private static boolean isLocalDirectory(Path directory) throws IOException {
        return Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                && directory.toRealPath().equals(directory);
    }

    /**
     * The extension test ignores case, so ".PNG" passes. Attributes are read without following
     * links, so links are skipped. A stamp is recorded only after copyPicture succeeds, so a
     * half-written screenshot is retried next pass. A file that vanishes or is locked is skipped,
     * while any other IOException ends the pass.
     */
    private static void copyPictures(Path source, Path gallery, Map<Path, Stamp> copied) throws IOException {
        if (!isLocalDirectory(source)) return;
        try (DirectoryStream<Path> pictures = Files.newDirectoryStream(source)) {
            for (Path picture : pictures) {
                String name = picture.getFileName().toString();
                if (!name.toLowerCase(Locale.ROOT).endsWith(".png")) continue;
                try {
                    var attributes = Files.readAttributes(picture, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    if (!attributes.isRegularFile()) continue;
                    Stamp stamp = new Stamp(attributes.size(), attributes.lastModifiedTime(), attributes.fileKey());
                    if (stamp.equals(copied.get(picture))) continue;
                    if (copyPicture(picture, gallery, name)) copied.put(picture, stamp);
                } catch (AccessDeniedException | NoSuchFileException ignored) {
                }
            }
        }
    }

    /**
     * Synchronized on the class, so the free-name search and the move are never interleaved by two
     * callers.
     */
    private static synchronized boolean copyPicture(Path source, Path gallery, String filename) throws IOException {
        int dot = filename.lastIndexOf('.');
        int copy = 1;
        Path prepared = null;
        try {
            // An identical existing file counts as copied; otherwise a verified temporary copy takes the first free name.
            while (true) {
                // copy 1 keeps "shot.png", copy 2 gives "shot (2).png", and so on; dot is valid
                // because the name was filtered to end in ".png".
                Path destination = gallery.resolve(copy == 1 ? filename
                        : filename.substring(0, dot) + " (" + copy + ")" + filename.substring(dot));
                // The temporary copy is made once, at the first free name, and reused if the move
                // loses a race. The move does not replace, so a file that appears meanwhile raises
                // FileAlreadyExistsException and the search moves to the next number.
                if (!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                    if (prepared == null) {
                        prepared = Files.createTempFile(gallery, ".capture-", ".tmp");
                        Files.copy(source, prepared, LinkOption.NOFOLLOW_LINKS,
                                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                        // An incomplete PNG returns false, leaving the source unstamped so a later
                        // pass tries again.
                        if (!isCompletePng(prepared)) return false;
                    }
                    try {
                        Files.move(prepared, destination);
                        return true;
                    } catch (FileAlreadyExistsException ignored) {
                    }
                } else if (Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)
                        && Files.mismatch(prepared == null ? source : prepared, destination) == -1) return true;
                copy++;
            }
        } catch (NoSuchFileException ignored) {
            return false;
        } finally {
            // Removes the temporary file on every failed or duplicate path; after a successful
            // move it is gone and this does nothing.
            if (prepared != null) Files.deleteIfExists(prepared);
        }
    }

    private static boolean isCompletePng(Path picture) throws IOException {
        try (FileChannel file = FileChannel.open(picture, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            long size = file.size();
            // Anything shorter than 20 bytes, the two byte runs together, is rejected before
            // reading.
            return size >= PNG_SIGNATURE.length + PNG_END.length
                    && matches(file, 0, PNG_SIGNATURE)
                    && matches(file, size - PNG_END.length, PNG_END);
        }
    }

    /**
     * Reads exactly expected.length bytes starting at position, looping because a channel read may
     * return fewer; end of file first gives false.
     */
    private static boolean matches(FileChannel file, long position, byte[] expected) throws IOException {
        ByteBuffer data = ByteBuffer.allocate(expected.length);
        file.position(position);
        while (data.hasRemaining()) {
            if (file.read(data) < 0) return false;
        }
        return Arrays.equals(data.array(), expected);
    }

    /**
     * Equality covers size, modification time and file key, so any change to one of them makes the
     * file be copied again.
     */
    private record Stamp(long size, FileTime modified, Object key) {
    }
}
