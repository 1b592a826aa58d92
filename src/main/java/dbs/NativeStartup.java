/*
 * When the process runs as the packaged launcher executable from a jar whose size and SHA-256
 * match the main jar of the installed signed release, copies that release into a startup directory
 * named after its hash inside the packager's app folder. It then rewrites the single app.mainjar
 * line of the config file there to point at that directory and deletes other such copies. The
 * one-argument prepare finds the executable from the process info and the jar from this class's
 * code source, and ignores any exception. The three-argument form reports whether a config was
 * updated. The config is written only after the staged copy is verified.
 */
package dbs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Points the native launcher's config at a verified copy of the installed signed release. */
final class NativeStartup {
    /**
     * Matches one whole line: app.mainjar=$APPDIR, then a captured slash or backslash, an optional
     * startup- directory of 64 lowercase hex digits, then the jar name, with a trailing carriage
     * return allowed for CRLF files.
     */
    private static final Pattern MAIN = Pattern
            .compile("(?m)^app\\.mainjar=\\$APPDIR([/\\\\])(?:startup-[a-f0-9]{64}[/\\\\])?DragonBlockSuper\\.jar\\r?$");

    static void prepare(Path launcherDirectory) {
        if (launcherDirectory == null) return;
        try {
            Path executable = ProcessHandle.current().info().command().map(Path::of)
                    .orElse(null);
            if (executable == null) return;
            // The code source location of this class is the jar being run.
            prepare(launcherDirectory, executable,
                    Path.of(NativeStartup.class.getProtectionDomain().getCodeSource()
                            .getLocation().toURI()));
        } catch (Exception ignored) {
        }
    }

    static boolean prepare(Path launcherDirectory, Path executable, Path launchingJar)
            throws Exception {
        String name = executable.getFileName().toString();
        // Only the packaged executable name qualifies; running under a plain java command returns
        // false here.
        if (!name.equals("DragonBlockSuper.exe") && !name.equals("DragonBlockSuper")) return false;
        if (!Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS)) return false;
        final byte[] der;
        try (InputStream resource = NativeStartup.class.getResourceAsStream("/public.der")) {
            if (resource == null)
                return false;
            der = Protocol.read(resource, 4096);
        }
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(der));
        Path store = launcherDirectory.resolve("launcher-updates");
        LauncherUpdates.Release release = LauncherUpdates.installedRelease(store, key, 0L);
        if (release == null) return false;
        // A release without the main jar throws here, and the one-argument prepare swallows that
        // exception.
        Protocol.Entry main = release.files().stream()
                .filter(file -> file.name().equals("DragonBlockSuper.jar")).findFirst().orElseThrow();
        // Only act when the running jar is exactly the one from the signed release.
        if (!Files.isRegularFile(launchingJar, LinkOption.NOFOLLOW_LINKS)
                || Files.size(launchingJar) != main.size()
                || !Protocol.fileHash(launchingJar, main.size(), "SHA-256").equals(main.hash()))
            return false;
        Path executableDirectory = executable.toAbsolutePath().normalize().getParent();
        // The app folder is looked for beside the executable, then one level up. The first
        // candidate that passes every check is updated, and the method returns true.
        for (Path app : new Path[]{executableDirectory.resolve("app"),
                executableDirectory.getParent().resolve("app")}) {
            if (!Files.isDirectory(app, LinkOption.NOFOLLOW_LINKS)) continue;
            Path config = app.resolve("DragonBlockSuper.cfg");
            Path bundled = app.resolve("DragonBlockSuper.jar");
            if (!Files.isRegularFile(config, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isWritable(config)
                    || !Files.isRegularFile(bundled, LinkOption.NOFOLLOW_LINKS)) continue;
            // The bundled jar must carry the same public key as this one.
            try (ZipFile jar = new ZipFile(bundled.toFile())) {
                ZipEntry candidate = jar.getEntry("public.der");
                if (candidate == null) continue;
                try (InputStream input = jar.getInputStream(candidate)) {
                    if (!Arrays.equals(der, Protocol.read(input, 4096))) continue;
                }
            }
            String original = Protocol.string(Protocol.read(config, 16_384));
            Matcher matcher = MAIN.matcher(original);
            if (!matcher.find()) continue;
            String separator = matcher.group(1);
            int start = matcher.start();
            int end = matcher.end();
            // A second matching line makes the rewrite ambiguous, so this candidate is skipped.
            if (matcher.find()) continue;
            // For release hash h, the line becomes app.mainjar=$APPDIR, separator, startup-h,
            // separator, then the jar name, keeping the separator the config already used.
            String directory = "startup-" + release.hash();
            String mainLine = "app.mainjar=$APPDIR" + separator + directory + separator + "DragonBlockSuper.jar";
            String replacement = original.substring(0, start) + mainLine + original.substring(end);
            Path staged = app.resolve(directory);
            // An existing staged directory is reused only if every file still matches; otherwise
            // this candidate is skipped and the directory is never overwritten.
            if (Files.exists(staged, LinkOption.NOFOLLOW_LINKS)) {
                if (!valid(staged, release)) continue;
            } else {
                // Files are copied into a dot-prefixed temporary directory in the same app folder,
                // verified, then moved into place, so the config names only a directory that was
                // complete and checked.
                Path temporary = Files.createTempDirectory(app, ".startup-");
                try {
                    for (Protocol.Entry file : release.files()) {
                        Path source = store.resolve(release.hash()).resolve(file.name());
                        Path destination = temporary.resolve(file.name());
                        Protocol.directory(destination.getParent());
                        Files.copy(source, destination);
                    }
                    Protocol.require(valid(temporary, release), "Copie de démarrage altérée.");
                    Protocol.move(temporary, staged);
                } finally {
                    Updater.deleteStage(temporary);
                }
            }
            // Nothing is written when the line already names this directory.
            if (!replacement.equals(original))
                Protocol.write(config, Protocol.utf8(replacement));
            // Remove older startup copies.
            try (DirectoryStream<Path> startups = Files.newDirectoryStream(app, "startup-*")) {
                // The glob also matches other names, so only exact startup-plus-64-hex names other
                // than the current one are deleted. The dot-prefixed temporary directories do not
                // match and are left alone.
                for (Path old : startups)
                    if (!old.equals(staged) && old.getFileName().toString().matches("startup-[a-f0-9]{64}"))
                        try {
                            Updater.deleteStage(old);
                        } catch (IOException ignored) {
                        }
            }
            return true;
        }
        return false;
    }

    private static boolean valid(Path directory, LauncherUpdates.Release release)
            throws IOException {
        // Each release file must be a regular file with the listed size and SHA-256 hash; extra
        // files in the directory are not checked.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) return false;
        for (Protocol.Entry file : release.files()) {
            Path path = directory.resolve(file.name());
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) != file.size()
                    || !Protocol.fileHash(path, file.size(), "SHA-256").equals(file.hash()))
                return false;
        }
        return true;
    }
}
