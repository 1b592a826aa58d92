/*
 * Publishes RSA-signed launcher bundles and, on the client, fetches, verifies and installs newer
 * ones into directories named after the archive's SHA-256. publish zips the main jar and lib jars
 * and signs a manifest of every file's size and hash, then passes it through verify before writing
 * anything. check fetches that manifest and verifies it, and install downloads, checks and stages
 * the archive. Only after install succeeds is the manifest recorded in active.dbs, which
 * installedRelease re-verifies against every installed file. A lock file, a retry timestamp and a
 * saved ETag in the update directory are shared between runs.
 */
package dbs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class LauncherUpdates {
    private static final String DOMAIN = "DBS-LAUNCHER-1\n";
    private static final String MAIN = "DragonBlockSuper.jar";
    /**
     * Caps a manifest envelope at 24 KiB, while BUNDLE_LIMIT caps the archive and the summed file
     * sizes at 96 MiB, which is 100,663,296 bytes.
     */
    private static final int LIMIT = 24 * 1024;
    private static final long BUNDLE_LIMIT = 96L * 1024 * 1024;
    private static final String RETRY = "retry.next";
    record Release(long revision, long bytes, String hash, List<Protocol.Entry> files, byte[] envelope) {}
    /**
     * step is 0 when starting, 1 while downloading, 2 while extracting and 3 when done; percent is
     * -1 when no percentage is known.
     */
    record Progress(int step, int percent) {}
    /**
     * Accepts a positive number of at most twelve digits with no leading zero, so it always fits a
     * long; because byte counts and file sizes reuse it, a zero size is rejected.
     */
    static long revision(String value) throws IOException {
        Protocol.require(value.matches("[1-9][0-9]{0,11}"), "Révision du launcher invalide.");
        return Long.parseLong(value);
    }
    static Release publish(Path root, Path out, long revision, PrivateKey key,
            PublicKey trusted) throws Exception {
        Protocol.directory(out);
        Path temporary = Files.createTempFile(out, ".launcher-", ".zip");
        try {
            ArrayList<String> names = new ArrayList<>();
            names.add(MAIN);
            // The main jar comes first and lib jars follow in sorted order, which keeps the
            // manifest line order stable between runs.
            try (var stream = Files.list(root.resolve("lib"))) {
                stream.map(path -> "lib/" + path.getFileName()).sorted().forEach(names::add);
            }
            ArrayList<Protocol.Entry> files = new ArrayList<>();
            long total = 0;
            try (ZipOutputStream zip = new ZipOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                for (String name : names) {
                    Path source = root.resolve(name);
                    Protocol.require(allowed(name) && Files.isRegularFile(source,
                            LinkOption.NOFOLLOW_LINKS), "Fichier launcher invalide.");
                    zip.putNextEntry(new ZipEntry(name));
                    long size = Files.size(source);
                    // The total is accumulated inside the check, so the bundle fails once the
                    // summed sizes pass 96 MiB, and an empty file fails on its own.
                    Protocol.require(size > 0 && (total += size) <= BUNDLE_LIMIT,
                            "Launcher trop volumineux.");
                    try (InputStream in = Files.newInputStream(source)) {
                        files.add(new Protocol.Entry(name, size,
                                Protocol.copy(in, zip, size, Protocol.digest("SHA-256"))));
                    }
                    zip.closeEntry();
                }
            }
            long bytes = Files.size(temporary);
            String hash = Protocol.fileHash(temporary, BUNDLE_LIMIT, "SHA-256");
            // Body layout: domain line, revision, archive size, archive hash, then one
            // name:size:hash line per file, each ending in a newline.
            StringBuilder body = new StringBuilder(DOMAIN).append(revision).append('\n')
                    .append(bytes).append('\n').append(hash).append('\n');
            for (Protocol.Entry file : files) {
                body.append(file.name()).append(':').append(file.size()).append(':')
                        .append(file.hash()).append('\n');
            }
            byte[] signed = Protocol.utf8(body.toString());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(signed);
            byte[] envelope = Protocol.utf8(Protocol.base64(signed) + '\n'
                    + Protocol.base64(signature.sign()) + '\n');
            // Re-reading the new envelope with the trusted key makes a key mismatch or a malformed
            // manifest abort before anything is placed in out.
            Release release = verify(envelope, trusted);
            Protocol.move(temporary, out.resolve(hash + ".zip"));
            Protocol.write(out.resolve("manifest.dbs"), release.envelope());
            return release;
        } finally { Files.deleteIfExists(temporary); }
    }
    private static boolean allowed(String name) {
        return name.equals(MAIN) || name.matches("lib/[A-Za-z0-9][A-Za-z0-9.-]{0,120}\\.jar");
    }
    private static Release verify(byte[] manifest, PublicKey key) throws Exception {
        // With limit -1 the trailing newline yields an empty third part, so exactly two
        // newline-terminated lines pass.
        String[] parts = Protocol.string(manifest).split("\n", -1);
        Protocol.require(parts.length == 3 && parts[2].isEmpty(), "Manifeste du launcher illisible.");
        byte[] body = Protocol.unbase64(parts[0]);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(body);
        Protocol.require(signature.verify(Protocol.unbase64(parts[1])), "Signature du launcher invalide.");
        List<String> lines = Protocol.string(body).lines().toList();
        // Five to 36 lines means four header lines plus one to 32 file lines; the domain line is
        // compared without its newline.
        Protocol.require(lines.size() >= 5 && lines.size() <= 36 && lines.getFirst().equals(DOMAIN.strip()),
                "Manifeste du launcher incompatible.");
        long revision = revision(lines.get(1));
        long bytes = revision(lines.get(2));
        String hash = lines.get(3);
        Protocol.require(bytes <= BUNDLE_LIMIT && Protocol.HASH.matcher(hash).matches(),
                "Archive du launcher invalide.");
        // Case-insensitive ordering makes lib/A.jar and lib/a.jar count as duplicates.
        TreeSet<String> seen = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        ArrayList<Protocol.Entry> files = new ArrayList<>();
        long total = 0;
        for (String line : lines.subList(4, lines.size())) {
            String[] file = line.split(":", -1);
            Protocol.require(file.length == 3 && allowed(file[0]) && seen.add(file[0])
                    && Protocol.HASH.matcher(file[2]).matches(), "Fichier du launcher invalide.");
            long size = revision(file[1]);
            Protocol.require((total += size) <= BUNDLE_LIMIT, "Launcher trop volumineux.");
            files.add(new Protocol.Entry(file[0], size, file[2]));
        }
        Protocol.require(files.stream().anyMatch(f -> f.name().equals(MAIN)), "Launcher incomplet.");
        return new Release(revision, bytes, hash, List.copyOf(files), manifest);
    }
    static URL[] installed(Path directory, PublicKey trusted, long minimum) throws Exception {
        Release release = installedRelease(directory, trusted, minimum);
        return release == null ? new URL[0] : new URL[] {
                directory.resolve(release.hash()).resolve(MAIN).toUri().toURL()};
    }
    /**
     * Returns null when there is no active manifest or its revision is not above minimum;
     * otherwise the manifest and the installed tree must match exactly or an exception is thrown.
     */
    static Release installedRelease(Path directory, PublicKey trusted, long minimum) throws Exception {
        Path active = directory.resolve("active.dbs");
        if (!Files.isRegularFile(active, LinkOption.NOFOLLOW_LINKS)) return null;
        Release release = verify(Protocol.read(active, LIMIT), trusted);
        if (release.revision() <= minimum) return null;
        Path root = directory.resolve(release.hash());
        Protocol.require(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS),
                "Mise à jour locale manquante.");
        HashMap<Path, Protocol.Entry> files = new HashMap<>();
        for (Protocol.Entry file : release.files()) files.put(root.resolve(file.name()), file);
        try (var stream = Files.walk(root)) {
            for (Path path : (Iterable<Path>) stream::iterator) {
                // By operator precedence the root is always skipped but lib only when it is a real
                // directory, so a lib file or link is checked like any other path and fails.
                if (path.equals(root) || path.equals(root.resolve("lib"))
                        && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) continue;
                // Removing each match makes an unlisted or repeated path fail, and anything left
                // in the map afterwards was never found on disk.
                Protocol.Entry expected = files.remove(path);
                Protocol.require(expected != null && Files.isRegularFile(path,
                        LinkOption.NOFOLLOW_LINKS) && Files.size(path) == expected.size()
                        && Protocol.fileHash(path, expected.size(), "SHA-256").equals(expected.hash()),
                        "Mise à jour locale altérée.");
            }
        }
        Protocol.require(files.isEmpty(), "Mise à jour locale incomplète.");
        return release;
    }
    static boolean check(Path directory, URI origin, PublicKey trusted, long revision,
            Updater.Transport transport, Clock clock) throws Exception {
        return check(directory, origin, trusted, revision, transport, clock, progress -> {});
    }
    static boolean check(Path directory, URI origin, PublicKey trusted, long revision,
            Updater.Transport transport, Clock clock, Consumer<Progress> progress) throws Exception {
        progress.accept(new Progress(0, -1));
        Protocol.directory(directory);
        // tryLock gives null when another process holds the lock, and this run then reports no
        // update.
        try (FileChannel channel = FileChannel.open(directory.resolve("update.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS); FileLock lock = channel.tryLock()) {
            if (lock == null) return false;
            Path retryFile = directory.resolve(RETRY);
            Instant now = clock.instant();
            try {
                // A check is skipped only while the stored epoch second is in the future and at
                // most one day ahead; a far-future, missing or malformed value lets the check go
                // on.
                long retryAt = Long.parseLong(Protocol.string(Protocol.read(retryFile, 32)));
                if (retryAt > now.getEpochSecond() && retryAt <= now.plus(Duration.ofDays(1)).getEpochSecond()) return false;
            } catch (IOException | NumberFormatException ignored) {}
            Path etagFile = directory.resolve("etag");
            String etag = "";
            try {
                etag = validETag(Protocol.string(Protocol.read(etagFile, 256)));
            } catch (IOException ignored) {}
            Path active = directory.resolve("active.dbs");
            String currentHash = "";
            // A valid installed release newer than the given revision becomes the baseline; if
            // verification throws, the ETag is dropped so the full manifest is fetched and a newer
            // release gets reinstalled.
            try {
                Release current = installedRelease(directory, trusted, revision);
                if (current != null) {
                    revision = current.revision();
                    currentHash = current.hash();
                }
            } catch (Exception ignored) { etag = ""; }
            // The leading slash resolves against the origin's root, and the archive below resolves
            // beside the manifest, so hash h gives /launcher/h.zip.
            URI manifestUri = origin.resolve("/launcher/manifest.dbs");
            final Release release;
            final String freshETag;
            try (Updater.Reply announcement = transport.get(manifestUri, etag)) {
                // A 304 means up to date only if an ETag was sent; otherwise checkStatus rejects
                // it as non-200.
                if (announcement.status() == 304 && !etag.isEmpty()) return false;
                checkStatus(announcement, retryFile, now);
                release = verify(Protocol.read(announcement.body(), LIMIT), trusted);
                freshETag = validETag(announcement.etag());
            }
            if (release.revision() > revision) {
                // If the installed tree already holds this archive hash, only the newer manifest
                // is activated, without a download.
                if (!currentHash.equals(release.hash())) {
                    install(directory, manifestUri.resolve(release.hash() + ".zip"), release,
                            transport, retryFile, now, progress);
                }
                // Writing active.dbs only after install means a failed download or extraction
                // leaves the previous release active; prune then keeps only the new and previous
                // hash directories.
                Protocol.write(active, release.envelope());
                prune(directory, new HashSet<>(List.of(release.hash(), currentHash)));
            }
            Protocol.write(etagFile, Protocol.utf8(freshETag));
            progress.accept(new Progress(3, 100));
            return release.revision() > revision;
        }
    }
    private static String validETag(String value) {
        // Accepts a quoted ETag, optionally weak with W/, of 1 to 250 visible ASCII characters
        // other than the double quote; anything else becomes empty and the next request is
        // unconditional.
        return value != null && value.matches("(W/)?\"[!#-~]{1,250}\"") ? value : "";
    }
    private static void checkStatus(Updater.Reply reply, Path retryFile,
            Instant now) throws IOException {
        // For 429 and 503 the next allowed check time is saved before the status check throws, so
        // later runs wait for it.
        if (reply.status() == 429 || reply.status() == 503) {
            Protocol.write(retryFile, Protocol.utf8(Long.toString(now.plus(Updater.retryDelay(
                    reply.retry(), now, Duration.ofSeconds(30))).getEpochSecond())));
        }
        Protocol.require(reply.status() == 200,
                "Mise à jour du launcher indisponible (HTTP " + reply.status() + ").");
    }
    private static void install(Path directory, URI uri, Release release,
            Updater.Transport transport, Path retryFile, Instant now,
            Consumer<Progress> progress) throws Exception {
        Path archive = Files.createTempFile(directory, ".download-", ".zip");
        Path stage = Files.createTempDirectory(directory, ".stage-");
        try {
            try (Updater.Reply reply = transport.get(uri, "");
                 BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(archive))) {
                checkStatus(reply, retryFile, now);
                // Step 1 progress comes from the tracked body; the copy is bounded by the
                // announced size and its SHA-256 must equal the manifest's archive hash.
                Protocol.require(Protocol.copy(new DownloadProgress("Mise à jour du launcher",
                        release.bytes(), summary -> progress.accept(new Progress(1,
                        summary.percent()))).track(reply.body()), out, release.bytes(),
                        Protocol.digest("SHA-256")).equals(release.hash()), "Archive du launcher altérée.");
            }
            Protocol.require(Files.size(archive) == release.bytes(), "Archive du launcher incomplète.");
            progress.accept(new Progress(2, -1));
            HashMap<String, Protocol.Entry> expected = new HashMap<>();
            for (Protocol.Entry file : release.files()) expected.put(file.name(), file);
            try (ZipInputStream zip = new ZipInputStream(
                    new BufferedInputStream(Files.newInputStream(archive)))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Each entry consumes its manifest record, so unlisted or repeated entries
                    // fail, and the target is built from the validated manifest name, not the raw
                    // zip name.
                    Protocol.Entry expectedEntry = expected.remove(entry.getName());
                    Protocol.require(!entry.isDirectory() && expectedEntry != null,
                            "Entrée du launcher invalide.");
                    Path target = stage.resolve(expectedEntry.name());
                    Protocol.directory(target.getParent());
                    try (BufferedOutputStream out = new BufferedOutputStream(
                            Files.newOutputStream(target, StandardOpenOption.CREATE_NEW))) {
                        Protocol.require(Protocol.copy(zip, out, expectedEntry.size(),
                                Protocol.digest("SHA-256")).equals(expectedEntry.hash()),
                                "Fichier du launcher altéré.");
                    }
                    Protocol.require(Files.size(target) == expectedEntry.size(), "Fichier du launcher incomplet.");
                }
            }
            Protocol.require(expected.isEmpty(), "Mise à jour du launcher incomplète.");
            Path destination = directory.resolve(release.hash());
            // Reaching here with an existing directory for this hash means it was not the verified
            // current install, so it is deleted before the staged tree takes its place.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                Updater.deleteStage(destination);
            }
            Protocol.move(stage, destination);
        } finally {
            Files.deleteIfExists(archive);
            Updater.deleteStage(stage);
        }
    }
    /**
     * Removes every hash-named entry not in keep and swallows errors, so pruning never makes a
     * check fail.
     */
    private static void prune(Path directory, Set<String> keep) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path path : stream) {
                String name = path.getFileName().toString();
                if (!keep.contains(name) && Protocol.HASH.matcher(name).matches()) {
                    try { Updater.deleteStage(path); } catch (IOException ignored) {}
                }
            }
        } catch (IOException ignored) {}
    }
}
