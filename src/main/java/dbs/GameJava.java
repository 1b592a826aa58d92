/*
 * Provides a Java runtime for the game. It reuses an engine folder under root/engine when the
 * executable recorded there passes its checks. Otherwise it downloads a fixed archive for the
 * current OS, verifies its size and SHA-256, extracts it into a temporary stage and moves the
 * stage into place. Downloads go through a Download opener; the default one follows redirects by
 * hand across an allow-list of HTTPS hosts. A text file, engine.path, inside the folder records
 * the executable's relative path, and later calls read it to skip the download.
 */
package dbs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class GameJava {
    private static final String RELEASES = "https://github.com/adoptium/temurin8-binaries/releases/download/";
    /**
     * Each request and each redirect hop must have a host exactly equal to one of these; open
     * checks the URI host against this set.
     */
    private static final Set<String> MIRRORS =
            Set.of("github.com", "release-assets.githubusercontent.com", "objects.githubusercontent.com");

    /**
     * tag names both the release folder in the download URL and the local engine folder; bytes and
     * sha256 must both match the download before anything is extracted.
     */
    private record Distribution(String tag, String archive, long bytes, String sha256) {}

    private static final Map<String, Distribution> DISTRIBUTIONS = Map.of(
            "windows", new Distribution("jdk8u512-b09", "OpenJDK8U-jre_x64_windows_hotspot_8u512b09.zip", 40_124_908,
                    "ae1ae12f817d7735477c6555107eece73854da0654da69077309ef9bff0b78bf"),
            "linux", new Distribution("jdk8u512-b09", "OpenJDK8U-jdk_x64_linux_hotspot_8u512b09.tar.gz", 103_570_317,
                    "fb3bfa869012419b562bb4235d0d83ec4f8c1dda62ae432ba20c6c3a7e43f7e4"),
            "osx", new Distribution("jdk8u502-b07", "OpenJDK8U-jre_x64_mac_hotspot_8u502b07.tar.gz", 44_361_568,
                    "56ba6743d1b5eb47e656f1f5e76501df44dea50579d8cab758176ec1b2277003"));

    /**
     * Lets the four-argument resolve take its archive bytes from a source other than the default
     * open.
     */
    @FunctionalInterface
    interface Download {
        InputStream open(URI uri) throws IOException;
    }

    /**
     * Cap on the total bytes written while extracting a zip; each entry may use only what earlier
     * entries left.
     */
    private static final long MAX_EXTRACTED = 420_000_000;

    /**
     * getMessage carries both sizes and both hashes; userMessage gives the shorter text for
     * display.
     */
    static final class DownloadRejected extends IOException {
        DownloadRejected(long expectedBytes, long receivedBytes, String expectedSha256, String actualSha256) {
            super("Moteur Java refusé : " + receivedBytes + " octets reçus, " + expectedBytes
                    + " attendus ; SHA-256 reçu " + actualSha256 + ", attendu " + expectedSha256 + ".");
        }

        String userMessage() {
            return "Le téléchargement de Java est incomplet ou incorrect. Réessaie dans quelques instants.";
        }
    }

    static Path resolve(Path root, Consumer<String> progress) throws Exception {
        return resolve(root, progress, ignored -> {});
    }

    /**
     * Same as the four-argument form, with GameJava::open as the network opener.
     */
    static Path resolve(Path root, Consumer<String> progress, Consumer<DownloadProgress.Update> download)
            throws Exception {
        return resolve(root, progress, download, GameJava::open);
    }

    /**
     * Steps run in order: check the CPU, reuse a valid engine, download to a temp file, verify,
     * extract into a temp stage, record engine.path, swap folders. The finally block removes the
     * temp archive and hands the stage path to Updater.deleteStage whether or not the steps
     * succeeded.
     */
    static Path resolve(Path root, Consumer<String> progress, Consumer<DownloadProgress.Update> download,
            Download opener) throws Exception {
        String operatingSystem = Game.os();
        String architecture = System.getProperty("os.arch");
        // Accepts x86-64 on every OS, and ARM64 only on macOS.
        Protocol.require(architecture.matches("amd64|x86_64")
                        || operatingSystem.equals("osx") && architecture.matches("aarch64|arm64"),
                "Ce processeur n’est pas pris en charge par DragonBlockSuper.");
        Distribution distribution = DISTRIBUTIONS.get(operatingSystem);
        Path runtimes = Protocol.directory(root.resolve("engine"));
        // The folder is named after the release tag, so a new tag in DISTRIBUTIONS leads to a
        // fresh download beside older folders.
        Path destination = runtimes.resolve(distribution.tag());
        Path existing = enginePath(destination);
        // A previously prepared engine is returned without any network access.
        if (existing != null) return existing;
        progress.accept("Téléchargement du moteur du jeu…");
        // Both temp paths are created inside runtimes, beside destination, so the finished stage
        // is moved within the same folder.
        Path archive = Files.createTempFile(runtimes, ".engine-", ".download");
        Path stage = Files.createTempDirectory(runtimes, ".engine-");
        try {
            String actualHash;
            try (InputStream input = opener.open(URI.create(RELEASES + distribution.tag() + "/" + distribution.archive()));
                    BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(archive))) {
                // DownloadProgress wraps the input to report progress against the expected size.
                // Protocol.copy gets that size as its limit and returns the digest string compared
                // below.
                actualHash = Protocol.copy(new DownloadProgress("Téléchargement du moteur", distribution.bytes(),
                        download).track(input), output, distribution.bytes(), Protocol.digest("SHA-256"));
            }
            // The size is read back from disk, so a short download is caught as well as a wrong
            // hash.
            long downloadedBytes = Files.size(archive);
            if (downloadedBytes != distribution.bytes() || !actualHash.equals(distribution.sha256()))
                throw new DownloadRejected(distribution.bytes(), downloadedBytes, distribution.sha256(), actualHash);
            progress.accept("Préparation du moteur du jeu…");
            // Only the Windows entry is a .zip; the others go through the system tar.
            if (distribution.archive().endsWith(".zip")) extractZip(archive, stage);
            else extractTar(archive, stage);
            // The executable is searched for, because its location inside the archive is not fixed
            // here.
            Path executable = findExecutable(stage);
            Protocol.require(executable != null, "Le moteur du jeu n’a pas pu être préparé.");
            // The path is stored relative to the stage, so it stays valid after the stage is
            // renamed to destination.
            Protocol.write(stage.resolve("engine.path"),
                    Protocol.utf8(stage.relativize(executable).toString()));
            // A destination that failed enginePath's checks is renamed aside and then deleted, so
            // the move below lands on a free name; with NOFOLLOW_LINKS, a symbolic link there also
            // counts as existing.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                Path obsolete = runtimes.resolve(".obsolete-" + UUID.randomUUID());
                Protocol.move(destination, obsolete);
                Updater.deleteStage(obsolete);
            }
            Protocol.move(stage, destination);
            // The same relative path, now resolved under the final folder.
            return destination.resolve(stage.relativize(executable));
        } finally {
            Files.deleteIfExists(archive);
            Updater.deleteStage(stage);
        }
    }

    // Returns the recorded java executable only if it still lies inside the engine folder.
    private static Path enginePath(Path engine) throws IOException {
        Path marker = engine.resolve("engine.path");
        if (!Files.isDirectory(engine, LinkOption.NOFOLLOW_LINKS)
                || !Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS)) return null;
        try {
            Path relative = Path.of(Protocol.string(Protocol.read(marker, 2048)));
            // At least two components, e.g. bin/java, so the parent-folder check below has
            // something to inspect; absolute paths are refused outright.
            if (relative.isAbsolute() || relative.getNameCount() < 2) return null;
            Path executable = engine.resolve(relative).normalize();
            String expectedName = Game.os().equals("windows") ? "java.exe" : "java";
            // normalize removes .. segments textually, and the toRealPath comparison at the end
            // also catches symbolic links that lead out of the folder.
            if (!executable.startsWith(engine)
                    || !executable.getFileName().toString().equals(expectedName)
                    || !executable.getParent().getFileName().toString().equals("bin")
                    || !Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isExecutable(executable)
                    || !executable.toRealPath().startsWith(engine.toRealPath())) return null;
            return executable;
        } catch (IOException | InvalidPathException ignored) {
            return null;
        }
    }

    private static Path findExecutable(Path root) throws IOException {
        String name = Game.os().equals("windows") ? "java.exe" : "java";
        // Depth 7 from the stage bounds the walk, and only files named java or java.exe directly
        // inside a bin folder qualify. When several match, the shallowest wins, e.g. bin/java
        // before jre/bin/java.
        try (Stream<Path> paths = Files.find(root, 7,
                (path, attributes) -> attributes.isRegularFile()
                        && path.getFileName().toString().equals(name)
                        && path.getParent().getFileName().toString().equals("bin"))) {
            return paths.filter(Files::isExecutable)
                    .min(Comparator.comparingInt(Path::getNameCount)).orElse(null);
        }
    }

    // Follows redirects by hand so every hop is checked against the allowed hosts.
    private static InputStream open(URI uri) throws IOException {
        URI current = uri;
        // At most four requests: the first one plus three redirects. A further redirect ends with
        // the IOException below.
        for (int redirects = 0; redirects <= 3; redirects++) {
            // Each hop, redirect targets included, must use HTTPS to a listed host with no user
            // info.
            Protocol.require("https".equals(current.getScheme()) && MIRRORS.contains(current.getHost())
                            && current.getUserInfo() == null,
                    "Adresse du moteur non autorisée.");
            HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(25_000);
            // Stops HttpURLConnection from following redirects itself, which would bypass the host
            // check above.
            connection.setInstanceFollowRedirects(false);
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    // On 200, the connection is disconnected only when the caller closes the
                    // returned stream.
                    return new FilterInputStream(connection.getInputStream()) {
                        @Override
                        public void close() throws IOException {
                            try {
                                super.close();
                            } finally {
                                connection.disconnect();
                            }
                        }
                    };
                }
                String location = connection.getHeaderField("Location");
                Protocol.require(Set.of(HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP,
                                HttpURLConnection.HTTP_SEE_OTHER, 307, 308).contains(status) && location != null,
                        "Téléchargement du moteur indisponible (HTTP " + status + ").");
                // Resolved against the current URI so that relative Location values work; the next
                // pass checks the result.
                current = current.resolve(location);
            } catch (IOException | RuntimeException exception) {
                connection.disconnect();
                throw exception;
            }
            connection.disconnect();
        }
        throw new IOException("Trop de redirections pendant le téléchargement du moteur.");
    }

    /**
     * Limits: at most 8,000 entries and MAX_EXTRACTED bytes in total across files.
     */
    static void extractZip(Path archive, Path destination) throws IOException {
        long total = 0;
        int entries = 0;
        try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                String name = entry.getName();
                // Rejects absolute, drive-qualified and traversing entry names.
                Protocol.require(++entries <= 8_000 && !name.startsWith("/") && !name.contains("\\")
                                && !name.contains(":") && Arrays.stream(name.split("/")).noneMatch(part ->
                                part.equals(".") || part.equals("..") || part.endsWith(".") || part.endsWith(" ")),
                        "Chemin invalide dans le moteur.");
                // The name is checked again after normalization: the resolved path must lie
                // strictly inside destination.
                Path path = destination.resolve(name).normalize();
                Protocol.require(path.startsWith(destination) && !path.equals(destination),
                        "Chemin invalide dans le moteur.");
                if (entry.isDirectory()) {
                    Protocol.directory(path);
                } else {
                    Protocol.directory(path.getParent());
                    // CREATE_NEW refuses an existing file, so a duplicate entry name fails instead
                    // of replacing an earlier file.
                    try (var output = new BufferedOutputStream(Files.newOutputStream(path, StandardOpenOption.CREATE_NEW))) {
                        // The limit is the remaining budget; e.g. after 400,000,000 bytes, the
                        // next entry may write at most 20,000,000.
                        Protocol.copy(input, output, MAX_EXTRACTED - total, Protocol.digest("SHA-256"));
                    }
                    total += Files.size(path);
                }
            }
        }
    }

    private static void extractTar(Path archive, Path destination) throws Exception {
        // Only the two fixed absolute paths are tried; tar is never looked up through PATH.
        String tar = Files.isExecutable(Path.of("/usr/bin/tar")) ? "/usr/bin/tar" : "/bin/tar";
        Protocol.require(Files.isExecutable(Path.of(tar)), "L’outil tar du système est nécessaire pour préparer le jeu.");
        // --no-same-owner makes the extracted files belong to the current user. Output and errors
        // are discarded, so full pipes cannot stall tar.
        ProcessBuilder builder = new ProcessBuilder(tar, "--no-same-owner", "-xzf", archive.toString(),
                "-C", destination.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        // Removes TAR_OPTIONS so that defaults from the environment cannot change how GNU tar
        // extracts.
        builder.environment().remove("TAR_OPTIONS");
        Process process = builder.start();
        // Waits at most 90 seconds, then kills tar and waits for it to end before failing.
        if (!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            throw new IOException("La préparation du moteur a dépassé le délai prévu.");
        }
        Protocol.require(process.exitValue() == 0, "La préparation du moteur a échoué.");
    }
}
