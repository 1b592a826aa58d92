/*
 * Gets the game's client files in place and then starts the game as a separate process. launch
 * reads the client list from the game folder. It keeps files already in the client folder, copies
 * matching files from the import folders, and downloads only what is still missing. Every file
 * passes through store, which checks its hash and size before moving it into place. The classpath
 * is then built from the listed jars and the JVM is started in the game folder. A virtual thread
 * reads the game's output and completes a future when Forge reports it has loaded.
 */
package dbs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Prepares the Minecraft 1.7.10 Forge client files listed by the installed pack under
 * root/client, then starts the game in the pack's folder with the player's name, memory and
 * server.
 */
final class Game {
    /**
     * Read from the game folder rather than the client folder; each line describes one client
     * file.
     */
    private static final String CLIENT_LIST = "config/dbs-client.txt";
    /**
     * Matched with contains, so any text printed after it on the same line, such as a mod count,
     * does not matter.
     */
    private static final String LOADED = "Forge Mod Loader has successfully loaded";

    /**
     * The process is handed back at once; the future lets the caller wait for loading without
     * reading the game's output.
     */
    record Started(Process process, CompletableFuture<Boolean> loadingFinished) {}

    /** One line of the client list: "sha256 size path url", the path relative to the client folder. */
    private record ClientFile(String hash, long size, String path, URI url) {}

    /** "windows", "osx" or "linux", the keys of GameJava's table. */
    static String os() {
        // An absent os.name falls through to linux, as does any name that is neither windows nor
        // mac/darwin.
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return name.startsWith("windows") ? "windows" : name.contains("mac") || name.contains("darwin") ? "osx" : "linux";
    }

    /**
     * The per-user launcher folder. Its existing part is resolved to its real path, so callers
     * that compare real paths get the same one.
     */
    static Path userRoot() throws IOException {
        return switch (os()) {
            case "windows" -> appData().resolve("DragonBlockSuper");
            case "osx" -> home().resolve("Library").resolve("Application Support").resolve("DragonBlockSuper");
            default -> home().resolve(".dragonblocksuper");
        };
    }

    /** The existing Minecraft folders of this user, where client files may already be. */
    static List<Path> importFolders() throws IOException {
        Path folder = switch (os()) {
            case "windows" -> appData().resolve(".minecraft");
            case "osx" -> home().resolve("Library").resolve("Application Support").resolve("minecraft");
            default -> home().resolve(".minecraft");
        };
        return Files.isDirectory(folder) ? List.of(folder) : List.of();
    }

    /**
     * toRealPath throws for a path that does not exist, so it is only used when the folder exists;
     * otherwise the normalised absolute path is returned.
     */
    private static Path home() throws IOException {
        Path home = Path.of(System.getProperty("user.home")).toAbsolutePath().normalize();
        return Files.exists(home) ? home.toRealPath() : home;
    }

    private static Path appData() throws IOException {
        String appData = System.getenv("APPDATA");
        // Without APPDATA the usual Roaming folder under the home is assumed.
        if (appData == null || appData.isBlank()) return home().resolve("AppData").resolve("Roaming");
        Path folder = Path.of(appData).toAbsolutePath().normalize();
        return Files.exists(folder) ? folder.toRealPath() : folder;
    }

    /**
     * Returns as soon as the game process has started. loadingFinished completes with true at
     * Forge's loading line, or with false when the output ends first.
     */
    static Started launch(Path root, Path game, Path java, String username, int memory, String server,
            List<Path> imports, Updater.Transport transport, Consumer<String> status,
            Consumer<DownloadProgress.Update> transfer, IntSupplier radio) throws Exception {
        // Runs before any file work, so the options exist even if a later download fails.
        GameOptions.configure(game);
        status.accept("Préparation du client du jeu…");
        Path client = Protocol.directory(root.resolve("client"));
        List<ClientFile> files = clientFiles(game.resolve(CLIENT_LIST));
        // Files already in place are kept, then the import folders are tried; only what is still
        // missing is downloaded, so the progress total counts downloads alone.
        List<ClientFile> missing = new ArrayList<>();
        for (ClientFile file : files) {
            Path target = client.resolve(file.path());
            // A file that already matches in the client folder is neither copied nor counted
            // toward the download.
            if (matches(target, file)) continue;
            // Import folders are tried in order and the first matching copy wins; it is copied,
            // not moved, and store hashes it again while copying.
            Path found = imports.stream().map(folder -> folder.resolve(file.path()))
                    .filter(candidate -> matches(candidate, file)).findFirst().orElse(null);
            if (found == null) { missing.add(file); continue; }
            try (InputStream input = Files.newInputStream(found)) {
                store(input, target, file);
            }
        }
        if (!missing.isEmpty()) {
            DownloadProgress download = new DownloadProgress("Téléchargement du client",
                    missing.stream().mapToLong(ClientFile::size).sum(), transfer);
            for (ClientFile file : missing) {
                // Downloads run one after another. A reply other than 200 ends the launch, but
                // files already stored stay in place and are kept on the next attempt.
                try (Updater.Reply reply = transport.get(file.url(), "")) {
                    Protocol.require(reply.status() == 200,
                            "Téléchargement du client indisponible (HTTP " + reply.status() + ").");
                    store(download.track(reply.body()), client.resolve(file.path()), file);
                }
            }
        }
        status.accept("Lancement de DragonBlockSuper…");
        // The radio is stopped before the game starts; the returned volume is the one the game
        // may play it at while loading.
        int volume = radio.getAsInt();
        // Only .jar entries join the classpath, in list order; every other listed file is only
        // placed on disk.
        StringJoiner classpath = new StringJoiner(File.pathSeparator);
        for (ClientFile file : files) {
            if (file.path().endsWith(".jar")) classpath.add(client.resolve(file.path()).toString());
        }
        // The uuid is the name-based (version 3) UUID of "OfflinePlayer:" plus the name, with its
        // dashes removed. The same name therefore always gets the same 32-hex-digit id.
        List<String> command = new ArrayList<>(List.of(java.toString(), "-Xmx" + memory + "M",
                "-Djava.library.path=" + client.resolve("natives"), "-Ddbs.radio=" + Radio.STATION,
                "-Ddbs.radio.volume=" + volume, "-cp", classpath.toString(),
                "net.minecraft.launchwrapper.Launch",
                "--username", username, "--version", "1.7.10", "--gameDir", game.toString(),
                "--assetsDir", client.resolve("assets").toString(), "--assetIndex", "1.7.10",
                "--uuid", UUID.nameUUIDFromBytes(Protocol.utf8("OfflinePlayer:" + username)).toString().replace("-", ""),
                "--accessToken", "0", "--userProperties", "{}", "--userType", "legacy",
                "--tweakClass", "cpw.mods.fml.common.launcher.FMLTweaker"));
        if (!server.isEmpty()) {
            // The catalogue has already checked the address; the port defaults to 25565.
            String[] address = server.split(":", 2);
            command.addAll(List.of("--server", address[0], "--port", address.length == 2 ? address[1] : "25565"));
        }
        // The game folder is the working directory. Standard error is merged into standard output,
        // so the loading line is seen whichever stream prints it.
        Process process = new ProcessBuilder(command).directory(game.toFile()).redirectErrorStream(true).start();
        CompletableFuture<Boolean> loaded = new CompletableFuture<>();
        // The output is always drained, so the game never blocks on a full pipe.
        Thread.ofVirtual().name("dbs-game-output").start(() -> {
            try (BufferedReader output = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = output.readLine()) != null;) {
                    // Reading continues after a match so the pipe keeps draining. The later
                    // complete(false) in finally has no effect, because a CompletableFuture
                    // completes only once.
                    if (line.contains(LOADED)) loaded.complete(true);
                }
            } catch (IOException ignored) {
            } finally {
                // Also reached after a read error, so the future always completes once the output
                // ends.
                loaded.complete(false);
            }
        });
        return new Started(process, loaded);
    }

    /**
     * A single bad line fails the whole list. A list with only blank lines gives no files, so
     * nothing is fetched and the classpath is empty.
     */
    private static List<ClientFile> clientFiles(Path list) throws IOException {
        Protocol.require(Files.isRegularFile(list, LinkOption.NOFOLLOW_LINKS), "La liste des fichiers du client est absente.");
        List<ClientFile> files = new ArrayList<>();
        for (String line : Protocol.string(Protocol.read(list, 262_144)).lines().toList()) {
            if (line.isBlank()) continue;
            // Stripping and then splitting on runs of spaces lets fields be separated by several
            // spaces.
            String[] fields = line.strip().split(" +");
            try {
                // The size must be 1 to 12 digits with no leading zero, so it is at least 1 and
                // always fits in a long. The URL must use https.
                Protocol.require(fields.length == 4 && Protocol.HASH.matcher(fields[0]).matches()
                        && fields[1].matches("[1-9][0-9]{0,11}") && "https".equals(URI.create(fields[3]).getScheme()),
                        "Ligne invalide dans la liste du client.");
                Path path = Path.of(fields[2]);
                // The path stays inside the client folder: relative, with no "." or ".." part.
                Protocol.require(!path.isAbsolute() && !fields[2].contains("\\") && path.normalize().toString().equals(path.toString())
                        && !path.startsWith(".."), "Chemin invalide dans la liste du client.");
                files.add(new ClientFile(fields[0], Long.parseLong(fields[1]), fields[2], URI.create(fields[3])));
            } catch (IllegalArgumentException invalid) {
                throw new IOException("Ligne invalide dans la liste du client.", invalid);
            }
        }
        return files;
    }

    /**
     * The size is compared first, so a file of the wrong size is never hashed. A read error counts
     * as no match, and the file is fetched again.
     */
    private static boolean matches(Path file, ClientFile expected) {
        try {
            return Files.isRegularFile(file) && Files.size(file) == expected.size()
                    && Protocol.fileHash(file, expected.size(), "SHA-256").equals(expected.hash());
        } catch (IOException unreadable) {
            return false;
        }
    }

    /** Copies at most the listed size into a temporary file beside the target, checks it, then moves it. */
    private static void store(InputStream input, Path target, ClientFile file) throws IOException {
        Protocol.directory(target.getParent());
        // Created in the target's own folder, so the final move stays on one file system.
        Path temporary = Files.createTempFile(target.getParent(), ".download-", ".tmp");
        try {
            String hash;
            try (BufferedOutputStream output = new BufferedOutputStream(Files.newOutputStream(temporary))) {
                hash = Protocol.copy(input, output, file.size(), Protocol.digest("SHA-256"));
            }
            // A body shorter than listed gives a smaller file and fails here even before the
            // hashes are compared.
            Protocol.require(hash.equals(file.hash()) && Files.size(temporary) == file.size(),
                    "Fichier du client altéré : " + file.path());
            Protocol.move(temporary, target);
        } finally {
            // After a successful move the temporary file is gone. After any failure it is removed,
            // so no partial file remains and the target is left as it was.
            Files.deleteIfExists(temporary);
        }
    }
}
