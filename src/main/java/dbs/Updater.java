/*
 * Installs signed game catalogs as separate version folders and keeps the active one checked
 * before launch. The signed catalog is fetched over HTTP with an ETag and cached in catalog.cache.
 * It is accepted only if it is not older than, or different at the same version from, the cached
 * and active catalogs. A full install downloads content-addressed blocks into the blocks folder,
 * extracts them into a staging folder and compares the rebuilt index with the signed hash.
 * activate then moves the stage under versions and writes the "active" marker. For a strictly
 * newer catalog, installChangedFiles first tries to reuse the current install's files and download
 * only changed ones, returning null to fall back to the full path. Marker files in root hold epoch
 * seconds that pause requests, and the `checked` stamp map lets verifyInstalled skip rehashing
 * unchanged executable files.
 */
package dbs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Installe des versions complètes et vérifiées dans des dossiers séparés. */
final class Updater {
    /**
     * Relative path of a generated texture archive that lives in an executable folder but is
     * handled apart. The incremental path hashes it like a plain file, and verifyInstalled checks
     * it with texturesOnly instead of the index hash.
     */
    private static final String GENERATED_TEXTURE_CACHE = "mods/carpentersblocks/CarpentersBlocksCachedResources.zip";
    /**
     * 512 MiB (512 × 1024 × 1024 bytes) that checkSpace and extract always keep free on top of the
     * bytes they are about to write.
     */
    private static final long DISK_RESERVE = 536870912L;
    /**
     * Attempts per block in download; the pauses between them are 1 s, then 2 s, and the third
     * failure becomes DownloadFailed.
     */
    private static final int DOWNLOAD_ATTEMPTS = 3;
    /**
     * Holds catalog.cache, the "active" marker and the catalog.retry and download.next cooldown
     * markers.
     */
    private final Path root;
    /**
     * Shared store of downloaded blocks, each named by its SHA-256 hash plus ".bin"; pruneBlocks
     * trims it after each full install.
     */
    private final Path blocks;
    /**
     * Holds installs named dbs-<version>-<uuid> and the temporary ".stage-" and ".delta-" folders,
     * so a final move stays on the same file store.
     */
    private final Path versions;
    private final URI endpoint;
    private final PublicKey key;
    private final Transport transport;
    private final Clock clock;
    /**
     * Serializes refresh and refreshForPlay, so two catalog fetches never interleave their reads
     * and writes of catalog.cache and catalogChecked.
     */
    private final Object catalogLock = new Object();
    /**
     * Instant of the last accepted catalog or 304 reply, or null before the first one;
     * refreshForPlay skips the network when it is under 20 s old.
     */
    private Instant catalogChecked;
    /**
     * Maps the path of each hashed executable file to the stamp it had when its hash matched. It
     * is read and written only inside synchronized methods of this object.
     */
    private final Map<Path, Stamp> checked = new HashMap<>();
    /**
     * Id of the install whose files fill `checked`; verifyInstalled clears the map when asked to
     * check a different id.
     */
    private String checkedInstance;

    /** Transfert HTTP réduit aux requêtes GET. */
    interface Transport {
        /** Ouvre une requête dont l'en-tête ETag est vide en l'absence de validateur utile. */
        Reply get(URI uri, String etag) throws IOException;
    }

    /** Réponse HTTP dont le corps est lu en flux. */
    record Reply(int status, String etag, String retry, InputStream body) implements AutoCloseable {
        /** Ferme le flux et libère la connexion. */
        @Override
        public void close() throws IOException {
            // For replies built by reply(), the body is a wrapper whose close also disconnects the
            // HttpURLConnection, so closing the Reply frees the socket.
            body.close();
        }
    }

    /** Installation activée prête à démarrer. */
    record Active(String id, Protocol.Signed signed, Path game) {
    }

    /** Dernier catalogue accepté avec son validateur HTTP opaque. */
    private record Cache(Protocol.Signed latest, String etag) {
    }

    /**
     * Attribute snapshot of a file. Two equal stamps taken at different times are the evidence
     * that a file was not rewritten between them. The unix ctime and file key make a rewrite that
     * restores size and mtime still change the stamp.
     */
    private record Stamp(
            long size,
            FileTime modified,
            FileTime created,
            Object identity,
            Object changed
    ) {
    }

    /**
     * The three folders each go through Protocol.directory before the fields are set. blocks and
     * versions are resolved from the given path, not from the root result.
     */
    Updater(Path path, URI endpoint, PublicKey key, Transport transport, Clock clock) throws IOException {
        root = Protocol.directory(path);
        blocks = Protocol.directory(path.resolve("blocks"));
        versions = Protocol.directory(path.resolve("versions"));
        this.endpoint = endpoint;
        this.key = key;
        this.transport = transport;
        this.clock = clock;
    }

    /** Ouvre une requête publique avec les délais par défaut. */
    static Reply request(URI uri, String etag) throws IOException {
        // Defaults are 8 s to connect and 18 s between reads, in milliseconds.
        return request(uri, etag, 8_000, 18_000);
    }

    /** Ouvre une requête avec des délais de connexion et de lecture donnés. */
    static Reply request(URI uri, String etag, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connector = (HttpURLConnection) uri.toURL().openConnection();
        // Redirects are not followed: a 3xx status comes back as is and fails checkStatus, which
        // accepts only 200 (304 aside for the catalog).
        connector.setInstanceFollowRedirects(false);
        connector.setUseCaches(false);
        connector.setConnectTimeout(connectTimeout);
        connector.setReadTimeout(readTimeout);
        connector.setRequestProperty("User-Agent", "DragonBlockSuperLauncher/0.2");
        // An empty etag sends no If-None-Match, so the server must answer with a full body instead
        // of 304.
        if (!etag.isEmpty()) {
            connector.setRequestProperty("If-None-Match", etag);
        }
        return reply(connector);
    }

    /** Crée un transport authentifié par le jeton donné. */
    Transport authorized(String token) {
        // Each request is opened by PackAccess with the token, then wrapped by reply() so closing
        // it disconnects like a public request.
        PackAccess access = new PackAccess(endpoint, token);
        return (uri, etag) -> reply(access.open(uri, etag));
    }

    /** Expose le transport par défaut. */
    Transport transport() {
        return transport;
    }

    /** Convertit une connexion en réponse dont la fermeture libère la connexion. */
    private static Reply reply(HttpURLConnection connector) throws IOException {
        try {
            int status = connector.getResponseCode();
            // Only a 200 body is read from getInputStream; other statuses use the error stream,
            // which can be null (a 304 has no body). The empty replacement stream lets every
            // caller close the Reply the same way.
            InputStream body = status == HttpURLConnection.HTTP_OK
                    ? connector.getInputStream()
                    : connector.getErrorStream();
            if (body == null) {
                body = InputStream.nullInputStream();
            }
            // ETag and Retry-After are null when absent; fetchCatalog and retryDelay both accept
            // null.
            return new Reply(status, connector.getHeaderField("ETag"),
                    connector.getHeaderField("Retry-After"), new FilterInputStream(body) {
                        @Override
                        public void close() throws IOException {
                            // The finally makes disconnect run even if closing the body throws.
                            try {
                                super.close();
                            } finally {
                                connector.disconnect();
                            }
                        }
                    });
        } catch (IOException exception) {
            // No Reply exists yet to own the connection, so it is released here before the error
            // propagates.
            connector.disconnect();
            throw exception;
        }
    }

    /** Lit le dernier catalogue authentifié mis en cache. */
    Protocol.Signed latest() throws Exception {
        return cache().latest();
    }

    /** Résout l'URL des actualités sur l'hébergement du catalogue. */
    URI ztvEndpoint() {
        // A path starting with "/" replaces the whole path of endpoint, keeping only its scheme
        // and host.
        return endpoint.resolve("/ztv/actualites.md");
    }

    /** Résout l'URL du statut communauté sur le même hébergement. */
    URI communityEndpoint() {
        return endpoint.resolve("/community/status.json");
    }

    /** Relit le catalogue mis en cache et son ETag. */
    private Cache cache() throws Exception {
        // The file holds the ETag on the first line and the base64 catalog envelope on the second.
        // A missing file yields no catalog and an empty ETag, so the next fetch is unconditional
        // and has no cached version to compare.
        Path cache = root.resolve("catalog.cache");
        if (!Files.exists(cache)) {
            return new Cache(null, "");
        }
        // Reading is capped at 64 KiB, and the limit-2 split cuts only at the first newline so the
        // base64 line stays whole.
        String[] lines = Protocol.string(Protocol.read(cache, 64 * 1024)).split("\n", 2);
        Protocol.require(lines.length == 2, "Cache du catalogue illisible.");
        // The signature is checked again on every read, so an edited cache file raises an error
        // here instead of being returned.
        return new Cache(Protocol.verify(Protocol.unbase64(lines[1]), key), lines[0]);
    }

    /** Relit l'installation activée et vérifie sa signature. */
    Active active() throws Exception {
        // Written by activate as the install id on the first line and the base64 signed envelope
        // on the second; no file means nothing is installed and null is returned.
        Path marker = root.resolve("active");
        if (!Files.exists(marker)) {
            return null;
        }
        String[] lines = Protocol.string(Protocol.read(marker, 64 * 1024)).split("\n", 2);
        // The id must have the exact shape activate builds: "dbs-", decimal digits, "-", then 36
        // characters of lowercase hex and hyphens like a UUID.
        Protocol.require(lines.length == 2 && lines[0].matches("dbs-[0-9]+-[a-f0-9-]{36}"),
                "Instance locale invalide.");
        Protocol.Signed active = Protocol.verify(Protocol.unbase64(lines[1]), key);
        // The version in the id must match the signed catalog, e.g. a catalog of version 7
        // requires an id starting with "dbs-7-".
        Protocol.require(lines[0].startsWith("dbs-" + active.catalog().version() + "-"),
                "Instance locale incohérente.");
        return new Active(lines[0], active, versions.resolve(lines[0]).resolve("game"));
    }

    /** Récupère le catalogue signé avec le transport par défaut. */
    boolean refresh() throws Exception {
        return refresh(transport);
    }

    /** Récupère le catalogue signé avec le transport donné. */
    boolean refresh(Transport transport) throws Exception {
        synchronized (catalogLock) {
            return fetchCatalog(transport);
        }
    }

    /** Accepte la confirmation déjà vérifiée pendant une courte fenêtre avant une récupération. */
    boolean refreshForPlay(Transport transport) throws Exception {
        synchronized (catalogLock) {
            // The gap is taken in absolute value, so a checked instant up to 20 s ahead of the
            // clock also counts as recent. Older or null means a real fetch.
            if (catalogChecked != null
                    && Duration.between(catalogChecked, clock.instant()).abs()
                    .compareTo(Duration.ofSeconds(20)) < 0) {
                return true;
            }
            return fetchCatalog(transport);
        }
    }

    /**
     * Indique si l'installation activée est antérieure au catalogue mémorisé, sans accéder au réseau.
     */
    boolean updateAvailable() throws Exception {
        Active active = active();
        Protocol.Signed latest = latest();
        // Compares only catalog versions and is false when either the install or the cached
        // catalog is missing.
        return active != null && latest != null
                && latest.catalog().version() > active.signed().catalog().version();
    }

    /** Récupère le catalogue, vérifie son ordre puis le met en cache. */
    private boolean fetchCatalog(Transport transport) throws Exception {
        // An unexpired cooldown returns false without any request; the caller keeps whatever
        // catalog is cached.
        if (cooldown("catalog.retry")) {
            return false;
        }
        Cache cache = cache();
        Active active = active();
        try (Reply reply = transport.get(endpoint, cache.etag())) {
            // A 304 counts only when an ETag was sent. Without one, the 304 goes on to checkStatus
            // and fails as a non-200 status.
            if (reply.status() == HttpURLConnection.HTTP_NOT_MODIFIED && !cache.etag().isEmpty()) {
                catalogChecked = clock.instant();
                return true;
            }
            // A 429 or 503 writes catalog.retry for at least 30 s before the error, so the next
            // fetch within that delay is skipped.
            checkStatus(reply, "catalog.retry", Duration.ofSeconds(30));
            // The body is capped at CATALOG_LIMIT bytes and its signature is checked before any
            // version comparison.
            Protocol.Signed signed = Protocol.verify(Protocol.read(reply.body(), Protocol.CATALOG_LIMIT), key);
            // Both checks reject rollback: the new catalog must be newer than the cached and the
            // active one, or the same version with an identical payload.
            checkOrder(signed, cache.latest());
            checkOrder(signed, active == null ? null : active.signed());
            String etag = reply.etag();
            // Only a quoted ETag, optionally prefixed by W/, of 1 to 250 characters from 0x21 and
            // 0x23–0x7E (no space or double quote) is kept. Anything else is stored empty, making
            // the next fetch unconditional.
            if (etag == null || !etag.matches("(W/)?\"[!#-~]{1,250}\"")) {
                etag = "";
            }
            // The cache is written only after signature and order checks pass, so it never holds a
            // catalog that failed them.
            Protocol.write(root.resolve("catalog.cache"), Protocol.utf8(etag + '\n' + Protocol.base64(signed.envelope())));
            catalogChecked = clock.instant();
            return true;
        }
    }

    /** Installe un catalogue déjà authentifié après décompression complète dans un dossier libre. */
    Active install(Protocol.Signed signed, Consumer<String> status) throws Exception {
        // Supplies a progress consumer that ignores every update.
        return install(signed, status, update -> {
        });
    }

    /** Installe un catalogue déjà authentifié et reçoit la progression réelle des blocs. */
    Active install(Protocol.Signed signed, Consumer<String> status, Consumer<DownloadProgress.Update> progress)
            throws Exception {
        return install(signed, status, progress, transport);
    }

    /** Installe un catalogue avec le transport donné. */
    Active install(Protocol.Signed signed, Consumer<String> status, Consumer<DownloadProgress.Update> progress,
                   Transport transport) throws Exception {
        // The envelope is verified again with the key, so only a signature-valid catalog reaches
        // the install steps whatever the caller passes.
        Protocol.Signed catalog = Protocol.verify(signed.envelope(), key);
        Active active = active();
        checkOrder(catalog, latest());
        checkOrder(catalog, active == null ? null : active.signed());
        Protocol.Catalog data = catalog.catalog();
        // The incremental path is tried only for a strictly newer version; a reinstall of the same
        // version, or a null from installChangedFiles, takes the full path below.
        if (active != null && data.version() > active.signed().catalog().version()) {
            Active incremental = installChangedFiles(catalog, active, status, progress, transport);
            if (incremental != null) {
                return incremental;
            }
        }
        // Blocks shared by several archives are kept once, in catalog order, so each is checked
        // and downloaded once.
        LinkedHashSet<Protocol.Block> blocksToInstall = new LinkedHashSet<>();
        for (List<Protocol.Block> archive : data.archives()) {
            blocksToInstall.addAll(archive);
        }
        status.accept("Vérification des fichiers…");
        List<Protocol.Block> missing = new ArrayList<>();
        for (Protocol.Block block : blocksToInstall) {
            // A block already on disk with the right size and SHA-256 is reused; any other block,
            // partial or altered, goes to download again.
            if (!validBlock(blockPath(block), block)) {
                missing.add(block);
            }
        }
        long missingBytes = missing.stream().mapToLong(Protocol.Block::size).sum();
        // Runs even when nothing is missing, so the 512 MiB reserve must be free before extraction
        // starts.
        checkSpace(blocks, missingBytes);
        if (!missing.isEmpty()) {
            // An unexpired download cooldown stops the install with a message instead of sending
            // block requests.
            Protocol.require(!cooldown("download.next"), "Téléchargements temporairement limités. Réessaie dans quelques minutes.");
            DownloadProgress download = new DownloadProgress("Téléchargement du jeu", missingBytes, progress);
            for (Protocol.Block block : missing) {
                download(block, blockPath(block), download, transport);
            }
        }
        status.accept("Préparation des fichiers du jeu…");
        // Zero bytes here checks only the reserve; extract checks space again for each entry it
        // writes.
        checkSpace(versions, 0);
        // The stage sits inside versions, and its ".stage-" name never matches the id pattern, so
        // cleanRetired ignores it.
        Path stage = Files.createTempDirectory(versions, ".stage-");
        String id = "dbs-" + data.version() + '-' + UUID.randomUUID();
        Path target = versions.resolve(id);
        Map<String, Stamp> stamps = new HashMap<>();
        try {
            Path game = Protocol.directory(stage.resolve("game"));
            // extract rebuilds the index from what it wrote. Any difference from the signed index
            // hash, in names, sizes, hashes or order, aborts before activation.
            byte[] index = extract(data, game, stamps);
            Protocol.require(Protocol.hash(index).equals(data.indexHash()),
                    "Les fichiers extraits diffèrent de la version signée.");
            if (active != null) {
                List<Protocol.Entry> installed;
                // An unreadable or malformed previous index is replaced by an empty list, so
                // GameStorage.carry still runs instead of failing the install.
                try {
                    installed = Protocol.readIndex(installedIndex(active));
                } catch (IOException | IllegalArgumentException ignored) {
                    installed = List.of();
                }
                GameStorage.carry(active.game(), game, installed);
            }
            // Activation comes before pruneBlocks, so old blocks are deleted only once the new
            // install is the active one.
            Active installed = activate(catalog, stage, id, target, index, stamps);
            pruneBlocks(blocksToInstall);
            return installed;
        } finally {
            // Runs on success and failure alike, removing whatever remains at the stage path.
            deleteStage(stage);
        }
    }

    /** Tente une mise à jour incrémentale depuis l'installation active ; renvoie null si elle ne s'applique pas. */
    private Active installChangedFiles(Protocol.Signed target, Active current, Consumer<String> status,
                                       Consumer<DownloadProgress.Update> progress, Transport transport)
            throws IOException {
        List<Protocol.Entry> currentEntries;
        byte[] targetIndex;
        // Any IOException while reading the current index or fetching the target index returns
        // null so the full install runs. PackAccess.Denied is caught first and rethrown, so an
        // access refusal still reaches the caller.
        try {
            currentEntries = Protocol.readIndex(installedIndex(current));
            if (cooldown("download.next")) {
                return null;
            }
            // The target index is fetched like a block, by its signed hash; a 404 means no index
            // is published, so the full path is used.
            try (Reply response = transport.get(blockUri(target.catalog().indexHash()), "")) {
                if (response.status() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return null;
                }
                checkStatus(response, "download.next", Duration.ofSeconds(30));
                targetIndex = Protocol.read(response.body(), Protocol.INDEX_LIMIT);
            }
            Protocol.require(Protocol.hash(targetIndex).equals(target.catalog().indexHash()),
                    "Index de mise à jour altéré.");
        } catch (PackAccess.Denied denied) {
            throw denied;
        } catch (IOException ignored) {
            return null;
        }
        List<Protocol.Entry> targetEntries = Protocol.readIndex(targetIndex);
        // Re-encoding the parsed entries must give back the exact bytes, so an index that parses
        // but is not in canonical form is rejected.
        Protocol.require(Arrays.equals(targetIndex, Protocol.index(targetEntries)),
                "Index de mise à jour invalide.");
        Map<String, Protocol.Entry> installed = new HashMap<>();
        for (Protocol.Entry entry : currentEntries) {
            installed.put(entry.name(), entry);
        }
        List<Protocol.Entry> changed = new ArrayList<>();
        // An entry that differs from the installed index is changed and must be downloaded. An
        // identical entry whose local file is missing, resized or (when hashed here) altered is
        // also changed, but can be rebuilt from an old block.
        for (Protocol.Entry entry : targetEntries) {
            if (!entry.equals(installed.get(entry.name()))) {
                changed.add(entry);
                continue;
            }
            Path local = localPath(current.game(), entry);
            // Les fichiers exécutables sont contrôlés plus tard ; les autres sont hachés ici.
            boolean verify = !Protocol.EXECUTABLE_FOLDERS.contains(Protocol.folder(entry.name()))
                    || entry.name().equals(GENERATED_TEXTURE_CACHE);
            // Besides non-executable files, the texture cache is hashed here even though its
            // folder is in EXECUTABLE_FOLDERS.
            if (local == null || (verify && !Protocol.fileHash(local, entry.size(), "SHA-256")
                    .equals(entry.hash()))) {
                changed.add(entry);
            }
        }
        // changedBytes counts every changed entry, while needed keeps only entries that differ
        // from the installed index and so must be downloaded.
        long changedBytes = changed.stream().mapToLong(Protocol.Entry::size).sum();
        List<Protocol.Entry> needed = changed.stream()
                .filter(entry -> !entry.equals(installed.get(entry.name())))
                .toList();
        long neededBytes = needed.stream().mapToLong(Protocol.Entry::size).sum();
        long maximum = incrementalLimit(target.catalog());
        // More than 24 downloads, or needed bytes over the missing-block total plus min(64 MiB, a
        // quarter of it), falls back to a full install. Missing blocks of 100 MiB allow 125 MiB;
        // 400 MiB allow 464 MiB. When every block is cached, the limit is 0, so any needed byte
        // gives null.
        if (needed.size() > 24 || (neededBytes > 0 && neededBytes > maximum + Math.min(64 * 1024 * 1024, maximum / 4))) {
            return null;
        }
        Set<Protocol.Entry> changedSet = new HashSet<>(changed);
        // Unchanged shareable jars are expected to be hard-linked and take no new space, so only
        // unchanged files that will be copied are counted.
        long unchangedBytes = targetEntries.stream()
                .filter(entry -> !changedSet.contains(entry) && !shareable(entry))
                .mapToLong(Protocol.Entry::size)
                .sum();
        long requiredBytes = changedBytes + unchangedBytes;
        // Space for every changed file plus every unchanged copy, plus the reserve, must be free
        // before any file is written.
        checkSpace(versions, requiredBytes);
        Path stage = Files.createTempDirectory(versions, ".delta-");
        String id = "dbs-" + target.catalog().version() + '-' + UUID.randomUUID();
        Path targetPath = versions.resolve(id);
        Map<String, Stamp> stamps = new HashMap<>();
        try {
            Path game = Protocol.directory(stage.resolve("game"));
            // Changed entries identical to the installed index are local files that were damaged;
            // they must come from a cached archive, not the network.
            List<Protocol.Entry> smallFiles = new ArrayList<>();
            for (Protocol.Entry entry : changed) {
                if (entry.equals(installed.get(entry.name()))) {
                    smallFiles.add(entry);
                }
            }
            // Only single-block archives present in both catalogs are used, since
            // restoreSmallFiles opens one block as one ZIP file.
            Set<List<Protocol.Block>> targetArchives = new HashSet<>(target.catalog().archives());
            for (List<Protocol.Block> archive : current.signed().catalog().archives()) {
                if (smallFiles.isEmpty()) {
                    break;
                }
                if (targetArchives.contains(archive) && archive.size() == 1) {
                    restoreSmallFiles(archive.getFirst(), smallFiles, game, stamps);
                }
            }
            // A damaged file that no cached archive holds ends the incremental path.
            if (!smallFiles.isEmpty()) {
                return null;
            }
            status.accept("Préparation des fichiers du jeu…");
            // Starts as the bytes still to write after the repaired files: needed downloads plus
            // unchanged copies. Each copy subtracts its size before writing, so a failed link can
            // ask for its own size plus everything still pending.
            long remainingBytes = requiredBytes - changed.stream()
                    .filter(entry -> !needed.contains(entry))
                    .mapToLong(Protocol.Entry::size)
                    .sum();
            for (Protocol.Entry entry : targetEntries) {
                if (changedSet.contains(entry)) {
                    continue;
                }
                // The file is checked again; if it vanished or changed size since classification,
                // the incremental path gives up.
                Path source = localPath(current.game(), entry);
                if (source == null) {
                    return null;
                }
                if (shareable(entry)) {
                    // A hard link is tried first; when it cannot be made, the file is copied and
                    // hashed like any other.
                    if (!linkVerified(source, game, entry, stamps)) {
                        checkSpace(game, entry.size() + remainingBytes);
                        // Opening with NOFOLLOW_LINKS keeps a symbolic link at the source from
                        // being read through.
                        try (InputStream read = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)) {
                            installFile(game, entry, read, stamps);
                        }
                    }
                } else {
                    remainingBytes -= entry.size();
                    try (InputStream read = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)) {
                        installFile(game, entry, read, stamps);
                    }
                }
            }
            if (!needed.isEmpty()) {
                long totalBytes = needed.stream().mapToLong(Protocol.Entry::size).sum();
                DownloadProgress download = new DownloadProgress("Téléchargement du jeu", totalBytes, progress);
                for (Protocol.Entry entry : needed) {
                    Path destination = game.resolve(entry.name());
                    Protocol.directory(destination.getParent());
                    // Each needed file is downloaded as a single block named by its own hash, into
                    // the stage at its final name.
                    download(new Protocol.Block(entry.size(), entry.hash()), destination, download, transport);
                    // Files in executable folders get a stamp so activate can seed `checked` with
                    // them.
                    remember(game, destination, stamps);
                }
            }
            status.accept("Préparation des fichiers du jeu…");
            GameStorage.carry(current.game(), game, currentEntries);
            return activate(target, stage, id, targetPath, targetIndex, stamps);
        } catch (PackAccess.Denied denied) {
            throw denied;
        } catch (LowDiskSpace problem) {
            throw problem;
        } catch (DownloadFailed problem) {
            throw problem;
        } catch (InterruptedIOException problem) {
            throw problem;
        } catch (IOException ignored) {
            return null;
        } finally {
            deleteStage(stage);
        }
    }

    /** Exige l'espace demandé plus une réserve de 512 Mio. */
    private static void checkSpace(Path target, long bytesNeeded) throws IOException {
        // Example: needing 1 GiB with 1.2 GiB usable gives 1073741824 + 536870912 − 1288490188 =
        // 322122548 bytes missing, so LowDiskSpace is thrown and reports 1 Go.
        FileStore store = Files.getFileStore(target);
        long missing = bytesNeeded + DISK_RESERVE - store.getUsableSpace();
        if (missing > 0) {
            throw new LowDiskSpace(missing);
        }
    }

    /** Seuls les fichiers .jar de mods et coremods peuvent être partagés par lien. */
    private static boolean shareable(Protocol.Entry entry) {
        String folder = Protocol.folder(entry.name());
        // The suffix test lowercases with the root locale, so ".JAR" also counts.
        return (folder.equals("mods") || folder.equals("coremods"))
                && entry.name().toLowerCase(Locale.ROOT).endsWith(".jar");
    }

    /** Crée un lien physique vers le fichier installé puis le vérifie ; renvoie false si le lien est impossible. */
    private boolean linkVerified(Path source, Path target, Protocol.Entry entry,
                                 Map<String, Stamp> stamps) throws IOException {
        // The destination's parent folders are created before the link, since the link is made at
        // the entry's final name inside the stage.
        Path destination = target.resolve(entry.name());
        Protocol.directory(destination.getParent());
        try {
            // A link is refused across file stores or where links are unsupported; those errors
            // return false so the caller copies instead.
            Files.createLink(destination, source);
        } catch (UnsupportedOperationException | FileSystemException exception) {
            return false;
        }
        BasicFileAttributes attributes = Files.readAttributes(destination, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        Stamp stamp = stamp(destination, attributes);
        // The linked file must be regular and of the listed size. Its stamp is compared with the
        // one recorded for the source, since a link shares the same file; without a match the file
        // is hashed.
        Protocol.require(attributes.isRegularFile() && stamp.size() == entry.size()
                && (isVerified(source, stamp)
                || Protocol.fileHash(destination, entry.size(), "SHA-256").equals(entry.hash())),
                "Fichier altéré : " + entry.name());
        // The stamp is taken again after hashing; any change means the file was modified during
        // the check.
        Protocol.require(stamp.equals(stamp(destination, Files.readAttributes(destination,
                        BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS))),
                "Fichier altéré : " + entry.name());
        // Recorded under the entry name so activate can key it by the file's final path.
        stamps.put(entry.name(), stamp);
        return true;
    }

    /** Indique si le fichier a déjà été vérifié avec cette empreinte. */
    private synchronized boolean isVerified(Path source, Stamp stamp) {
        // Synchronized because `checked` is a HashMap also written by activate and
        // verifyInstalled.
        return stamp.equals(checked.get(source));
    }

    /** Réutilise les petits fichiers d'un ancien pack local, vérifiés par le SHA-256 du nouvel index. */
    private void restoreSmallFiles(Protocol.Block block, List<Protocol.Entry> wanted, Path game,
                                   Map<String, Stamp> stamps) throws IOException {
        // The archive is used only if it is a regular file of the block's size; its block hash is
        // not computed here, since installFile checks each extracted file against the new index.
        Path archive = blockPath(block);
        if (!Files.isRegularFile(archive, LinkOption.NOFOLLOW_LINKS)
                || Files.size(archive) != block.size()) {
            return;
        }
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            for (Iterator<Protocol.Entry> iterator = wanted.iterator(); iterator.hasNext(); ) {
                Protocol.Entry entry = iterator.next();
                // An entry this archive lacks stays in wanted, so a later archive can still supply
                // it.
                ZipEntry source = zip.getEntry(entry.name());
                if (source == null) {
                    continue;
                }
                Protocol.require(!source.isDirectory() && source.getSize() == entry.size(),
                        "Fichier de reparation invalide.");
                try (InputStream read = zip.getInputStream(source)) {
                    installFile(game, entry, read, stamps);
                }
                // Removed only after installFile succeeded, so the caller's list ends up holding
                // just the files no archive restored.
                iterator.remove();
            }
        }
    }

    /** Somme des blocs du catalogue absents localement ou de taille incorrecte. */
    private long incrementalLimit(Protocol.Catalog target) {
        // Counts each distinct block once; a block whose size cannot be read counts as missing.
        // The sum estimates what a full install would download and bounds the incremental one.
        return target.archives().stream()
                .flatMap(List::stream)
                .distinct()
                .filter(block -> {
                    Path cached = blockPath(block);
                    try {
                        return !Files.isRegularFile(cached, LinkOption.NOFOLLOW_LINKS)
                                || Files.size(cached) != block.size();
                    } catch (IOException exception) {
                        return true;
                    }
                })
                .mapToLong(Protocol.Block::size)
                .sum();
    }

    /** Renvoie le fichier installé s'il a la taille attendue et qu'aucun dossier parent n'est un lien. */
    private static Path localPath(Path game, Protocol.Entry entry) throws IOException {
        Path path = game.resolve(entry.name());
        // Walks from the file's parent up to game; any ancestor that is not a real directory, such
        // as a symbolic link, makes the file unusable.
        for (Path ancestor = path.getParent(); !ancestor.equals(game); ancestor = ancestor.getParent()) {
            if (!Files.isDirectory(ancestor, LinkOption.NOFOLLOW_LINKS)) {
                return null;
            }
        }
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                && Files.size(path) == entry.size() ? path : null;
    }

    /**
     * Writes one entry into the stage from a stream, checking its SHA-256 and exact size before
     * stamping it. CREATE_NEW makes an existing file or link at that name an error instead of
     * being overwritten.
     */
    private static void installFile(Path game, Protocol.Entry entry, InputStream source,
                                    Map<String, Stamp> stamps) throws IOException {
        Path file = game.resolve(entry.name());
        Protocol.directory(file.getParent());
        try (BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(file,
                StandardOpenOption.CREATE_NEW))) {
            Protocol.require(Protocol.copy(source, output, entry.size(), Protocol.digest("SHA-256"))
                    .equals(entry.hash()), "Fichier altéré.");
        }
        // Protects against a source that ends before entry.size bytes, leaving a shorter file.
        Protocol.require(Files.size(file) == entry.size(), "Fichier incomplet.");
        remember(game, file, stamps);
    }

    /** Déplace l'étape à sa place définitive puis écrit le marqueur d'activation. */
    private synchronized Active activate(Protocol.Signed target, Path stage, String id, Path targetPath,
                                         byte[] index, Map<String, Stamp> stamps) throws IOException {
        // The index and envelope are written into the stage first, so the version folder is
        // complete when the move makes it visible.
        Protocol.write(stage.resolve("files.index"), index);
        Protocol.write(stage.resolve("catalog.dbs"), target.envelope());
        Protocol.move(stage, targetPath);
        // The marker is written only after the move, so it never names a folder that is not yet in
        // place.
        Protocol.write(root.resolve("active"), Protocol.utf8(id + '\n' + Protocol.base64(target.envelope())));
        Path game = targetPath.resolve("game");
        // `checked` is reset to the stamps gathered while building this install, keyed by their
        // final paths, so the first verifyInstalled with reuse can skip those hashes.
        checked.clear();
        stamps.forEach((name, stamp) -> checked.put(game.resolve(name), stamp));
        checkedInstance = id;
        return new Active(id, target, game);
    }

    /** Retire les anciennes versions lorsque le jeu ne tourne pas. */
    void cleanRetired(BooleanSupplier continueWork) throws Exception {
        // Does nothing while the game runs or when the caller asks to stop; continueWork is polled
        // again before the heavy steps and between versions.
        if (!continueWork.getAsBoolean() || GameStorage.gameRunning(root)) {
            return;
        }
        Path trustedRoot = root.toRealPath();
        Path trustedVersions = trustedRoot.resolve("versions");
        // The versions path must already be canonical, so a versions folder reached through a link
        // is left alone.
        if (!trustedVersions.toRealPath().equals(trustedVersions)) {
            return;
        }
        Active active;
        List<Path> retired;
        // The active id and the folder list are read under the same monitor as activate, so a
        // version activated meanwhile is not taken as retired.
        synchronized (this) {
            active = active();
            if (active == null) {
                return;
            }
            try (Stream<Path> children = Files.list(trustedVersions)) {
                // Only folders shaped like install ids are considered; stages and other names are
                // never retired.
                retired = children.filter(path -> path.getFileName().toString()
                                .matches("dbs-[0-9]+-[a-f0-9-]{36}"))
                        .filter(path -> !path.getFileName().toString().equals(active.id()))
                        .toList();
            }
        }
        if (retired.isEmpty() || !continueWork.getAsBoolean()) {
            return;
        }
        Path activeGame = trustedVersions.resolve(active.id()).resolve("game");
        // The active game folder must be a real, canonical directory, since GameStorage.retire
        // receives it as the reference install.
        Protocol.require(Files.isDirectory(activeGame, LinkOption.NOFOLLOW_LINKS)
                && activeGame.toRealPath().equals(activeGame), "Instance active redirigée.");
        Map<String, Protocol.Entry> activeEntries = new HashMap<>();
        for (Protocol.Entry entry : Protocol.readIndex(installedIndex(active))) {
            activeEntries.put(entry.name(), entry);
        }
        Set<String> trustedIndexes = GameStorage.trustedIndexes(key);
        Path safeParent = Protocol.directory(trustedRoot.resolve("player-archives"));
        // The archive folder must also resolve to itself, so archived files are not written
        // through a link.
        Protocol.require(safeParent.toRealPath().equals(safeParent), "Dossier d’archives redirigé.");
        for (Path path : retired) {
            if (!continueWork.getAsBoolean()) {
                return;
            }
            try {
                // Each retired version is handled on its own; an I/O or directory error skips that
                // version and the loop goes on.
                GameStorage.retire(path, activeGame, safeParent, activeEntries, trustedIndexes, key, continueWork);
            } catch (IOException | DirectoryIteratorException ignored) {
                // Une version qui ne peut pas être retirée est ignorée.
            }
        }
    }

    private URI blockUri(String hash) {
        // A relative path resolves against endpoint's folder, so blocks sit in "packs" next to the
        // catalog.
        return endpoint.resolve("packs/" + hash + ".bin");
    }

    private static void remember(Path game, Path file, Map<String, Stamp> stamps) throws IOException {
        // The name uses "/" on every platform so it matches index names and the EXECUTABLE_FOLDERS
        // test.
        String name = game.relativize(file).toString().replace(File.separatorChar, '/');
        // Only executable-folder files are stamped, since verifyInstalled checks only those.
        if (Protocol.EXECUTABLE_FOLDERS.contains(Protocol.folder(name))) {
            stamps.put(name, stamp(file, Files.readAttributes(file, BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS)));
        }
    }

    /** Recalcule tous les fichiers exécutables avant le jeu. */
    void verifyInstalled(Active active) throws Exception {
        // Without reuse, every executable file is hashed again.
        verifyInstalled(active, false);
    }

    /** Lit l'index installé et vérifie son empreinte signée. */
    private static byte[] installedIndex(Active active) throws IOException {
        // The install folder is the parent of game; both must be real directories and not links
        // before the index is read.
        Path activeRoot = active.game().getParent();
        Protocol.require(Files.isDirectory(activeRoot, LinkOption.NOFOLLOW_LINKS)
                && Files.isDirectory(active.game(), LinkOption.NOFOLLOW_LINKS),
                "Installation déplacée ou redirigée.");
        byte[] index = Protocol.read(activeRoot.resolve("files.index"), Protocol.INDEX_LIMIT);
        // The index is read up to INDEX_LIMIT bytes and must hash to the signed value, so later
        // checks rely only on the signed file list.
        Protocol.require(Protocol.hash(index).equals(active.signed().catalog().indexHash()),
                "L’index installé est altéré.");
        return index;
    }

    /** Vérifie les fichiers exécutables ; reuse accepte les fichiers déjà vérifiés et inchangés. */
    synchronized void verifyInstalled(Active active, boolean reuse) throws IOException {
        List<Protocol.Entry> installed = Protocol.readIndex(installedIndex(active));
        // LegacyTeleRuntime.migrate runs before the walk, so the walk sees the folder as it leaves
        // it.
        LegacyTeleRuntime.migrate(root, active.game(), installed);
        // Stamps from another install do not apply, so the map is emptied before any reuse.
        if (!active.id().equals(checkedInstance)) {
            checked.clear();
            checkedInstance = active.id();
        }
        // Every executable-folder entry except the texture cache is expected; each file found
        // removes its entry, and anything left at the end is missing.
        Map<String, Protocol.Entry> expected = new HashMap<>();
        for (Protocol.Entry entry : installed) {
            if (Protocol.EXECUTABLE_FOLDERS.contains(Protocol.folder(entry.name()))
                    && !entry.name().equals(GENERATED_TEXTURE_CACHE)) {
                expected.put(entry.name(), entry);
            }
        }
        for (String folder : Protocol.EXECUTABLE_FOLDERS) {
            Path directory = active.game().resolve(folder);
            if (Files.notExists(directory, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            // walkFileTree does not follow links here, so a link appears with its own attributes
            // and fails the regular-file checks.
            Files.walkFileTree(directory, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attributes)
                        throws IOException {
                    // In DBSTele-runtime, the direct subfolders cef, profile, sessions and frames
                    // are skipped whole and never compared with the index.
                    if (folder.equals("DBSTele-runtime")
                            && !path.equals(directory)
                            && directory.relativize(path).getNameCount() == 1
                            && Set.of("cef", "profile", "sessions", "frames")
                            .contains(path.getFileName().toString())) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attributes)
                        throws IOException {
                    String name = active.game().relativize(path).toString().replace(File.separatorChar, '/');
                    // Top-level .log files and browser-smoke.png in DBSTele-runtime are allowed
                    // without an index entry if they are regular files.
                    if (folder.equals("DBSTele-runtime")
                            && path.getParent().equals(directory)
                            && (path.getFileName().toString().endsWith(".log")
                            || path.getFileName().toString().equals("browser-smoke.png"))) {
                        Protocol.require(attributes.isRegularFile(), "Journal du navigateur redirige.");
                        return FileVisitResult.CONTINUE;
                    }
                    // Removing the entry first means each file can match it once; an extra file
                    // gets null and fails below.
                    Protocol.Entry entry = expected.remove(name);
                    // The texture cache is accepted by shape alone: regular, at most 32 MiB, and
                    // passing texturesOnly; its bytes are not hashed.
                    if (name.equals(GENERATED_TEXTURE_CACHE)) {
                        Protocol.require(attributes.isRegularFile()
                                        && attributes.size() <= 32L * 1024 * 1024
                                        && texturesOnly(path),
                                "Mod absent, ajouté ou modifié : " + name + ". Réinstalle le pack.");
                        return FileVisitResult.CONTINUE;
                    }
                    Protocol.require(entry != null && attributes.isRegularFile()
                            && attributes.size() == entry.size(),
                            "Mod absent, ajouté ou modifié : " + name + ". Réinstalle le pack.");
                    Stamp current = stamp(path, attributes);
                    // With reuse, a file whose stamp equals the one recorded when it last hashed
                    // correctly is not hashed again.
                    if (reuse && current.equals(checked.get(path))) {
                        return FileVisitResult.CONTINUE;
                    }
                    // Dropped before hashing so a failed check leaves no stamp that a later reuse
                    // could accept.
                    checked.remove(path);
                    // The hash must match and the stamp must be unchanged after hashing, ruling
                    // out a change during the read.
                    Protocol.require(Protocol.fileHash(path, entry.size(), "SHA-256").equals(entry.hash())
                                    && current.equals(stamp(path, Files.readAttributes(path,
                                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS))),
                            "Mod absent, ajouté ou modifié : " + name + ". Réinstalle le pack.");
                    checked.put(path, current);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        Protocol.require(expected.isEmpty(), "Des mods sont manquants. Réinstalle le pack.");
    }

    private static Stamp stamp(Path file, BasicFileAttributes attributes) throws IOException {
        // unix:ctime is read only where the file system offers the unix attribute view; elsewhere
        // `changed` is null and the other fields carry the comparison.
        Object changed = file.getFileSystem().supportedFileAttributeViews().contains("unix")
                ? Files.getAttribute(file, "unix:ctime", LinkOption.NOFOLLOW_LINKS) : null;
        return new Stamp(attributes.size(), attributes.lastModifiedTime(), attributes.creationTime(),
                attributes.fileKey(), changed);
    }

    /** Borne les caches de textures à 2048 entrées PNG et 64 Mio décompressés. */
    private static boolean texturesOnly(Path file) throws IOException {
        try (ZipFile archive = new ZipFile(file.toFile())) {
            // More than 2048 entries rejects the archive before any entry is read.
            if (archive.size() > 2048) {
                return false;
            }
            long expanded = 0;
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // A name must sit under the cached textures folder and end in .png. Because "/" is
                // allowed, the split rejects empty, "." or ".." segments, e.g. "textures//a.png".
                // A size of -1 means unknown and is refused.
                if (!name.matches("assets/carpentersblockscachedresources/textures/[a-zA-Z0-9_/.-]+\\.png")
                        || Arrays.stream(name.split("/")).anyMatch(part -> part.isEmpty()
                        || part.equals(".") || part.equals(".."))
                        || entry.getSize() < 0 || entry.getSize() > 64L * 1024 * 1024 - expanded) {
                    return false;
                }
                expanded += entry.getSize();
            }
            return true;
        }
    }

    private Path blockPath(Protocol.Block block) {
        // Blocks are stored by hash, so any archive or catalog naming the same block shares one
        // file.
        return blocks.resolve(block.hash() + ".bin");
    }

    private static boolean validBlock(Path file, Protocol.Block block) throws IOException {
        // The size is compared first, so a file of the wrong size is rejected without being
        // hashed.
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && Files.size(file) == block.size()
                && Protocol.fileHash(file, block.size(), "SHA-256").equals(block.hash());
    }

    private void download(Protocol.Block block, Path output, DownloadProgress progress,
                          Transport transport) throws IOException {
        // Progress is restored to this point after a failed attempt, so retried bytes are not
        // counted twice.
        long checkpoint = progress.checkpoint();
        for (int attempt = 1; attempt <= DOWNLOAD_ATTEMPTS; attempt++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Téléchargement interrompu.");
            }
            // Each attempt writes a fresh temporary file next to the output, so the destination is
            // reached only by the move of a fully checked file.
            Path temporary = Files.createTempFile(output.getParent(), ".download-", ".tmp");
            try {
                try (Reply response = transport.get(blockUri(block.hash()), "")) {
                    checkStatus(response, "download.next", Duration.ofSeconds(30));
                    try (BufferedOutputStream writer = new BufferedOutputStream(Files.newOutputStream(temporary))) {
                        receive(block, progress.track(response.body()), writer);
                    }
                }
                Protocol.move(temporary, output);
                return;
            } catch (IOException exception) {
                progress.restore(checkpoint);
                // Only TransferFailure, socket timeouts, socket errors and EOF are retried; an
                // interruption or any other error, such as a refused HTTP status, propagates at
                // once.
                if (Thread.currentThread().isInterrupted() || !(exception instanceof TransferFailure
                        || exception instanceof SocketTimeoutException
                        || exception instanceof SocketException
                        || exception instanceof EOFException)) {
                    throw exception;
                }
                if (attempt == DOWNLOAD_ATTEMPTS) {
                    throw new DownloadFailed(block, exception);
                }
            } finally {
                // The temporary file is removed whether the attempt succeeded or failed.
                Files.deleteIfExists(temporary);
            }
            try {
                // Waits 1 s after the first failure and 2 s after the second; the third failure
                // has already thrown.
                Thread.sleep(attempt * 1_000L);
            } catch (InterruptedException exception) {
                // The interrupt flag is set again before the interruption is reported, so the
                // caller still sees it.
                Thread.currentThread().interrupt();
                InterruptedIOException interrupted = new InterruptedIOException("Téléchargement interrompu.");
                interrupted.initCause(exception);
                throw interrupted;
            }
        }
    }

    /** Limite la réponse HTTP aux octets annoncés et contrôle leur empreinte. */
    private static void receive(Protocol.Block block, InputStream raw,
                                OutputStream output) throws IOException {
        MessageDigest digest = Protocol.digest("SHA-256");
        // Reads in 128 KiB chunks, checking for interruption before each read.
        byte[] buffer = new byte[128 * 1024];
        long received = 0;
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Téléchargement interrompu.");
            }
            int count;
            try {
                count = raw.read(buffer);
            } catch (IOException exception) {
                // A plain interruption is passed on unchanged; a timeout or other read error
                // becomes TransferFailure, which download retries.
                if (exception instanceof InterruptedIOException
                        && !(exception instanceof SocketTimeoutException)) {
                    throw exception;
                }
                throw new TransferFailure("Lecture interrompue après " + received
                        + " / " + block.size() + " octets.", exception);
            }
            if (count < 0) {
                break;
            }
            received += count;
            // Stops as soon as the body exceeds the declared size instead of writing the surplus.
            if (received > block.size()) {
                throw new TransferFailure("Réponse trop volumineuse : au moins " + received
                        + " octets reçus, " + block.size() + " attendus.");
            }
            digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
        }
        String actual = Protocol.hex(digest.digest());
        // Both the byte count and the hash must match; a short body or altered bytes give a
        // retryable TransferFailure.
        if (received != block.size() || !actual.equals(block.hash())) {
            throw new TransferFailure("Bloc tronqué ou altéré : " + received + " octets reçus, "
                    + block.size() + " attendus ; SHA-256 reçu " + actual + ", attendu " + block.hash() + ".");
        }
    }

    /**
     * Extracts each archive, whose blocks read one after another form a single ZIP stream, into
     * output. It hashes each file and returns the index of names, sizes and hashes in extraction
     * order.
     */
    private byte[] extract(Protocol.Catalog catalog, Path output,
                           Map<String, Stamp> stamps) throws IOException {
        List<Protocol.Entry> entries = new ArrayList<>();
        // Names are compared ignoring case, so "A.txt" and "a.txt" count as duplicates across all
        // archives; at most 12,000 entries pass.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        long total = 0;
        for (List<Protocol.Block> group : catalog.archives()) {
            // Vector is used because SequenceInputStream takes an Enumeration, which elements()
            // supplies.
            Vector<InputStream> streams = new Vector<>();
            try {
                for (Protocol.Block block : group) {
                    streams.add(Files.newInputStream(blockPath(block), LinkOption.NOFOLLOW_LINKS));
                }
                try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(
                        new SequenceInputStream(streams.elements())))) {
                    ZipEntry source;
                    while ((source = zip.getNextEntry()) != null) {
                        String name = source.getName();
                        Protocol.validateName(name);
                        Protocol.require(!source.isDirectory()
                                        && names.size() < 12_000 && names.add(name),
                                "Entrée ZIP invalide ou en double.");
                        Path file = output.resolve(name);
                        Protocol.directory(file.getParent());
                        FileStore store = Files.getFileStore(output);
                        // Space left above the reserve at this point bounds both the declared size
                        // and the bytes actually written for this entry.
                        long allowed = store.getUsableSpace() - DISK_RESERVE;
                        // An unknown size (-1) is treated as 0, so such entries are limited only
                        // by the byte counter below.
                        long declared = Math.max(0, source.getSize());
                        if (allowed < declared) {
                            throw new LowDiskSpace(declared - allowed);
                        }
                        String hash;
                        try (OutputStream writer = new BufferedOutputStream(Files.newOutputStream(file,
                                StandardOpenOption.CREATE_NEW))) {
                            hash = Protocol.copy(zip, new FilterOutputStream(writer) {
                                private long remaining = allowed;

                                @Override
                                public void write(byte[] data, int offset, int length) throws IOException {
                                    // Once this entry's bytes exceed the space measured before
                                    // writing it, LowDiskSpace is thrown with the overshoot.
                                    if (length > remaining) {
                                        throw new LowDiskSpace(length - remaining);
                                    }
                                    out.write(data, offset, length);
                                    remaining -= length;
                                }
                            }, Protocol.PACK_LIMIT - total, Protocol.digest("SHA-256"));
                        }
                        // The size recorded in the index is the size actually on disk.
                        long size = Files.size(file);
                        total += size;
                        entries.add(new Protocol.Entry(name, size, hash));
                        remember(output, file, stamps);
                    }
                }
            } finally {
                // Every opened block stream is closed here, including when the ZIP stream could
                // not be built.
                for (InputStream stream : streams) {
                    stream.close();
                }
            }
        }
        return Protocol.index(entries);
    }

    private boolean cooldown(String name) throws IOException {
        Path marker = root.resolve(name);
        if (!Files.exists(marker)) {
            return false;
        }
        // The marker holds an epoch second written by delay.
        Instant until = Instant.ofEpochSecond(Long.parseLong(Protocol.string(Protocol.read(marker, 64))));
        Instant current = clock.instant();
        // A pause counts only if it ends in the future and within one day: a marker 90 s ahead
        // blocks, one 2 days ahead is ignored.
        return until.isAfter(current) && !until.isAfter(current.plus(Duration.ofDays(1)));
    }

    private void delay(String name, Duration remaining) throws IOException {
        // Stores now plus the delay as epoch seconds, the form cooldown reads back.
        Protocol.write(root.resolve(name), Protocol.utf8(Long.toString(clock.instant().plus(remaining).getEpochSecond())));
    }

    private void checkStatus(Reply reply, String marker, Duration minimum) throws IOException {
        // 429 and 503 record the pause before the require below fails, so the next call is held
        // back even though this one throws.
        if (reply.status() == 429 || reply.status() == 503) {
            delay(marker, retryDelay(reply.retry(), clock.instant(), minimum));
        }
        Protocol.require(reply.status() == HttpURLConnection.HTTP_OK,
                "Hébergement indisponible (HTTP " + reply.status() + ").");
    }

    /** Convertit Retry-After sans jamais lui permettre de contourner la cadence minimale. */
    static Duration retryDelay(String value, Instant now, Duration minimum) {
        Duration requested = minimum;
        if (value != null) {
            try {
                // One to nine digits are seconds; anything else is read as an HTTP date and
                // measured from now.
                requested = value.matches("[0-9]{1,9}")
                        ? Duration.ofSeconds(Long.parseLong(value))
                        : Duration.between(now, ZonedDateTime.parse(value,
                        DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
            } catch (RuntimeException ignored) {
                // Un en-tête illisible laisse le délai minimal.
            }
        }
        // Results are clamped between minimum and one day: "5" with a 30 s minimum gives 30 s,
        // "120" gives 120 s, a past date gives the minimum, and a date 3 days ahead gives 1 day.
        if (requested.compareTo(minimum) < 0) {
            return minimum;
        }
        return requested.compareTo(Duration.ofDays(1)) <= 0 ? requested : Duration.ofDays(1);
    }

    private static void checkOrder(Protocol.Signed candidate, Protocol.Signed reference) throws IOException {
        if (reference == null) {
            return;
        }
        long newer = candidate.catalog().version();
        long older = reference.catalog().version();
        // A null reference passes. Otherwise the candidate must be newer, or the same version with
        // a byte-identical payload: v5 against a different v5 fails, as does v4 against v5.
        Protocol.require(newer > older || newer == older
                        && Arrays.equals(candidate.payload(), reference.payload()),
                "Le canal a présenté une version antérieure ou modifiée.");
    }

    private void pruneBlocks(Set<Protocol.Block> keep) {
        Set<String> names = new HashSet<>();
        for (Protocol.Block block : keep) {
            names.add(blockPath(block).getFileName().toString());
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(blocks, "*.bin")) {
            for (Path file : stream) {
                // Only files named as 64 hex characters plus ".bin" are deleted, so other files in
                // the folder stay; any I/O error ends the cleanup with some blocks left.
                if (file.getFileName().toString().matches("[a-f0-9]{64}\\.bin")
                        && !names.contains(file.getFileName().toString())) {
                    Files.deleteIfExists(file);
                }
            }
        } catch (IOException ignored) {
            // Le nettoyage des blocs est facultatif.
        }
    }

    static void deleteStage(Path stage) throws IOException {
        if (Files.notExists(stage)) {
            return;
        }
        try (Stream<Path> all = Files.walk(stage)) {
            // Reverse order puts each path after its children, so files and subfolders are deleted
            // before the folders holding them.
            for (Path file : all.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(file);
            }
        }
    }

    /** Échec définitif du téléchargement d'un bloc après toutes les tentatives. */
    static final class DownloadFailed extends IOException {
        DownloadFailed(Protocol.Block block, IOException cause) {
            // The technical message names the block hash, the attempt count and the last cause,
            // which is kept as the exception cause.
            super("Téléchargement du bloc " + block.hash() + " refusé après "
                    + DOWNLOAD_ATTEMPTS + " tentatives : " + cause.getMessage(), cause);
        }

        /** Message destiné au joueur. */
        String userMessage() {
            return "Un fichier n’a pas pu être téléchargé correctement. Vérifie ta connexion, puis clique sur Jouer pour réessayer.";
        }
    }

    /** Échec de transfert qui peut être retenté. */
    private static final class TransferFailure extends IOException {
        /**
         * download retries only this type among its own errors: read failures, oversized bodies
         * and size or hash mismatches.
         */
        TransferFailure(String message) {
            super(message);
        }

        TransferFailure(String message, IOException cause) {
            super(message, cause);
        }
    }

    /** Espace disque insuffisant ; le manque est arrondi au Go supérieur dans le message. */
    static final class LowDiskSpace extends IOException {
        LowDiskSpace(long missingBytes) {
            // Rounded up in decimal gigabytes with a minimum of 1: 1 byte gives 1 Go and
            // 1,000,000,001 bytes give 2 Go.
            super("Espace disque insuffisant. Libère "
                    + Math.max(1, (missingBytes + 999_999_999) / 1_000_000_000)
                    + " Go, puis relance la mise à jour.");
        }
    }
}
