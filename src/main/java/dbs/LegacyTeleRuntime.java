/*
 * Moves files left by an older runtime layout into a per-hash archive folder, but only when the
 * current file list has no runtime entries and the files still match a signed record of what was
 * installed. The first migrate loads that record from two bundled resources through trusted() and
 * passes it to the second. The second migrate checks each recorded entry against the disk and
 * moves only exact matches. A file on disk that differs from the record is skipped, but a clashing
 * archive copy stops the migration.
 */
package dbs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

final class LegacyTeleRuntime {
    static void migrate(Path data, Path root, List<Protocol.Entry> current) throws IOException {
        // Both checks run before trusted() so that the bundled record is only read and verified
        // when a migration could actually happen.
        if (current.stream().anyMatch(entry -> entry.name().startsWith("DBSTele-runtime/"))) return;
        if (!Files.isDirectory(root.resolve("DBSTele-runtime"), LinkOption.NOFOLLOW_LINKS)) return;
        migrate(data, root, current, trusted());
    }

    static void migrate(Path data, Path root, List<Protocol.Entry> current, List<Protocol.Entry> trusted)
            throws IOException {
        // The check is repeated so that callers that pass their own list get the same guard.
        if (current.stream().anyMatch(entry -> entry.name().startsWith("DBSTele-runtime/"))) return;
        for (Protocol.Entry entry : trusted) {
            Protocol.validateName(entry.name());
            Protocol.require(entry.name().startsWith("DBSTele-runtime/"), "Ancien fichier hors du runtime Tele.");
            Path file = root.resolve(entry.name());
            // A file is skipped if it is missing, is not a plain file, or has the wrong size. It
            // is also skipped if a symbolic link anywhere on its path makes the real path differ
            // from the normalized one, or if its SHA-256 does not match the record.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) != entry.size()
                    || !file.toRealPath().equals(file.toAbsolutePath().normalize())
                    || !Protocol.fileHash(file, entry.size(), "SHA-256").equals(entry.hash())) continue;
            Path archives = Protocol.directory(data.resolve("player-archives"));
            // Refuses to write when the archive folder itself resolves through a link, so archived
            // files cannot land outside the data directory.
            Protocol.require(archives.toRealPath().equals(archives.toAbsolutePath().normalize()), "Dossier d'archives redirige.");
            Path archive = Protocol.directory(Protocol.directory(archives.resolve("legacy-tele-runtime")).resolve(entry.hash()))
                    .resolve(file.getFileName());
            // An archive already at the target path is accepted only when it has the same size and
            // hash, so a partial earlier run can resume. Any other content fails instead of being
            // overwritten.
            if (Files.exists(archive, LinkOption.NOFOLLOW_LINKS)) {
                Protocol.require(Files.isRegularFile(archive, LinkOption.NOFOLLOW_LINKS) && Files.size(archive) == entry.size()
                        && Protocol.fileHash(archive, entry.size(), "SHA-256").equals(entry.hash()), "Archive existante differente.");
            }
            Protocol.move(file, archive);
        }
    }

    private static List<Protocol.Entry> trusted() throws IOException {
        try (InputStream history = LegacyTeleRuntime.class.getResourceAsStream("/legacy-tele-runtime.dbs");
             InputStream key = LegacyTeleRuntime.class.getResourceAsStream("/public.der")) {
            // If either resource is absent, the record is empty and the loop in migrate moves
            // nothing.
            if (history == null || key == null) return List.of();
            String[] lines = Protocol.string(Protocol.read(history, 200_000)).split("\n");
            Protocol.require(lines.length == 2, "Historique runtime invalide.");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Protocol.read(key, 4096)));
            Protocol.Signed signed = Protocol.verify(Protocol.unbase64(lines[0]), publicKey);
            byte[] bytes = Protocol.unbase64(lines[1]);
            // The index bytes must hash to the value in the signed catalog and must round-trip
            // exactly through parse and re-serialize. This rejects any encoding that differs from
            // the canonical one even if it parses.
            Protocol.require(Protocol.hash(bytes).equals(signed.catalog().indexHash())
                    && Arrays.equals(Protocol.index(Protocol.readIndex(bytes)), bytes), "Historique runtime non authentifie.");
            List<Protocol.Entry> legacy = Protocol.readIndex(bytes).stream()
                    .filter(entry -> entry.name().startsWith("DBSTele-runtime/")).toList();
            // The record is treated as complete only with exactly 14 runtime entries. Any other
            // count fails.
            Protocol.require(legacy.size() == 14, "Historique runtime incomplet.");
            return legacy;
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            throw new IOException("Historique runtime invalide.", error);
        }
    }
}
