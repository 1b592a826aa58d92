/*
 * Sets up the player's option files in an instance folder and carries user settings and custom
 * packs over from a previous instance. carry copies the option files and any pack files that
 * differ from the shipped ones. configure creates options.txt from bundled templates or migrates
 * its resourcePacks line, then applies the pack profile. Two marker files make these steps run
 * once. Edits to an existing options.txt replace or append only the resourcePacks line, and skip
 * or refuse text that does not survive a UTF-8 round trip.
 */
package dbs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class GameOptions {
    /**
     * Written as "2" once options.txt has been created or migrated; while it exists, migratePacks
     * is not run again.
     */
    private static final String PACKS_MARKER = ".dbs-packs-v2";
    /**
     * Holds PROFILE_ID once the pack profile has been applied.
     */
    private static final String PROFILE_MARKER = ".dbs-packs-v3";
    private static final String PROFILE_ID = "dbs-light-packs-2026-12-07";

    private static final List<String> OLD_DEFAULT_PACKS =
            List.of("DBZ_FR_resourcepack.zip", "DragonBlockSuper-Traduction-FR-1.7.10.zip");
    /**
     * Matches a resourcePacks: line at any line start, optionally after a byte order mark; group 1
     * is the JSON list up to the end of the line.
     */
    private static final Pattern PACKS_OPTION =
            Pattern.compile("(?m)^(?:\\uFEFF)?resourcePacks:([^\\r\\n]*)");
    private static final Gson JSON = new Gson();

    /**
     * Copies the three option files and both markers into next, replacing existing copies, then
     * the pack files. Does nothing when previous is not a directory.
     */
    static void carry(Path previous, Path next, List<Protocol.Entry> expected) throws IOException {
        if (!Files.isDirectory(previous, LinkOption.NOFOLLOW_LINKS)) return;
        for (String option : List.of("options.txt", "optionsof.txt", "optionsshaders.txt",
                PACKS_MARKER, PROFILE_MARKER)) {
            Path source = previous.resolve(option);
            if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS))
                Files.copy(source, next.resolve(option), LinkOption.NOFOLLOW_LINKS,
                        StandardCopyOption.REPLACE_EXISTING);
        }
        // Case-insensitive lookup, so a file whose name differs from a shipped entry only in
        // letter case still matches it.
        Map<String, Protocol.Entry> managed = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Protocol.Entry entry : expected) managed.put(entry.name(), entry);
        for (String folder : List.of("resourcepacks", "texturepacks", "shaderpacks")) {
            Path root = previous.resolve(folder);
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path source : (Iterable<Path>) files::iterator) {
                    if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) continue;
                    Path relative = previous.relativize(source);
                    Path target = next.resolve(relative);
                    // Entry names use forward slashes, e.g. resourcepacks/x.zip, so platform
                    // separators are converted first.
                    Protocol.Entry exact = managed.get(relative.toString().replace(File.separatorChar, '/'));
                    // Files identical to the shipped version are left to the installer.
                    if (exact != null && Files.size(source) == exact.size()
                            && Protocol.fileHash(source, exact.size(), "SHA-256").equals(exact.hash())) continue;
                    Protocol.directory(target.getParent());
                    // Changed or extra files overwrite whatever next already holds at that path.
                    Files.copy(source, target, LinkOption.NOFOLLOW_LINKS, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * For options.txt: if absent, it is written from the template plus the installed default
     * packs; if present without the v2 marker, it is migrated; if the marker exists, it is left
     * alone. The profile step and the optionsof.txt default run in every case.
     */
    static void configure(Path instance) throws IOException {
        Path options = instance.resolve("options.txt");
        Path marker = instance.resolve(PACKS_MARKER);
        if (Files.notExists(options, LinkOption.NOFOLLOW_LINKS)) {
            // Gives a JSON array such as ["a.zip","b.zip"], the format of the resourcePacks value.
            String packs = JSON.toJson(defaultPacks(instance));
            Protocol.write(options, Protocol.utf8(template("/player-options.txt").stripTrailing()
                    + "\nresourcePacks:" + packs + "\n"));
            Protocol.write(marker, Protocol.utf8("2\n"));
        } else if (Files.notExists(marker, LinkOption.NOFOLLOW_LINKS)
                && Files.isRegularFile(options, LinkOption.NOFOLLOW_LINKS)) {
            migratePacks(options, defaultPacks(instance));
            Protocol.write(marker, Protocol.utf8("2\n"));
        }
        applyPackProfile(instance, options);
        Path optifineOptions = instance.resolve("optionsof.txt");
        if (Files.notExists(optifineOptions, LinkOption.NOFOLLOW_LINKS))
            Protocol.write(optifineOptions, Protocol.utf8(template("/player-optionsof.txt")));
    }

    /**
     * Keeps, in template order, the template's pack names that exist as regular files in
     * resourcepacks; missing packs are dropped.
     */
    private static List<String> defaultPacks(Path instance) throws IOException {
        Path packs = instance.resolve("resourcepacks");
        return template("/player-packs.txt").lines().filter(line -> !line.isBlank())
                .filter(pack -> Files.isRegularFile(packs.resolve(pack), LinkOption.NOFOLLOW_LINKS)).toList();
    }

    /**
     * The profile file must hold PROFILE_ID followed by exactly the template's pack list, or the
     * call fails. The selection is written only when all listed packs are installed and the v3
     * marker does not already hold the id.
     */
    private static void applyPackProfile(Path instance, Path options) throws IOException {
        Path profilePath = instance.resolve("config/dbs-resourcepacks-v3.txt");
        if (!Files.isRegularFile(profilePath, LinkOption.NOFOLLOW_LINKS)) return;
        List<String> profile = Protocol.string(Protocol.read(profilePath, 32_768)).lines()
                .filter(line -> !line.isBlank()).toList();
        List<String> expected = template("/player-packs.txt").lines().filter(line -> !line.isBlank()).toList();
        Protocol.require(profile.size() == expected.size() + 1 && profile.getFirst().equals(PROFILE_ID)
                        && profile.subList(1, profile.size()).equals(expected),
                "Le profil des packs de ressources est invalide.");
        // If any default pack is missing, nothing is forced and no marker is written, so a later
        // call tries again.
        if (!defaultPacks(instance).equals(expected)) return;
        Path marker = instance.resolve(PROFILE_MARKER);
        if (Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) && Files.size(marker) <= 128
                && Protocol.string(Protocol.read(marker, 128)).strip().equals(PROFILE_ID)) return;
        byte[] optionBytes = Protocol.read(options, 262_144);
        String text = Protocol.string(optionBytes);
        // Decoding then re-encoding must give the same bytes, which rejects files that are not
        // valid UTF-8.
        Protocol.require(Arrays.equals(optionBytes, Protocol.utf8(text)),
                "Le fichier des options doit être en UTF-8.");
        Matcher match = PACKS_OPTION.matcher(text);
        String line = "resourcePacks:" + JSON.toJson(expected);
        if (match.find()) {
            int start = match.start();
            int end = match.end();
            // Keeps a leading byte order mark in place.
            if (text.charAt(start) == '\uFEFF') start++;
            // A second match means another resourcePacks line exists further down.
            Protocol.require(!match.find(), "La sélection des packs est présente plusieurs fois.");
            Protocol.write(options, Protocol.utf8(text.substring(0, start) + line + text.substring(end)));
        } else {
            // An appended line reuses CRLF if the file has any, and a separator is added first
            // when the last line lacks one.
            String separator = text.contains("\r\n") ? "\r\n" : "\n";
            Protocol.write(options, Protocol.utf8(text + (text.isEmpty() || text.endsWith("\n") ? "" : separator)
                    + line + separator));
        }
        // The marker is written last, so a failure above leaves the step to be redone.
        Protocol.write(marker, Protocol.utf8(PROFILE_ID + "\n"));
    }

    /**
     * Leaves the file alone when no default packs are installed, the file is over 262,144 bytes or
     * not UTF-8, or the existing line holds something else or appears twice.
     */
    private static void migratePacks(Path options, List<String> currentPacks) throws IOException {
        if (currentPacks.isEmpty() || Files.size(options) > 262_144) return;
        byte[] bytes = Protocol.read(options, 262_144);
        String text = Protocol.string(bytes);
        if (!Arrays.equals(bytes, Protocol.utf8(text))) return;
        Matcher match = PACKS_OPTION.matcher(text);
        String newLine = "resourcePacks:" + JSON.toJson(currentPacks);
        if (!match.find()) {
            // Example: "a\r\nb" becomes "a\r\nb\r\n" followed by the new line and "\r\n".
            String end = text.contains("\r\n") ? "\r\n" : "\n";
            String separator = text.isEmpty() || text.endsWith("\n") ? "" : end;
            Protocol.write(options, Protocol.utf8(text + separator + newLine + end));
            return;
        }
        int start = match.start();
        int end = match.end();
        // A leading byte order mark stays in front of the replaced line.
        if (text.charAt(start) == '\uFEFF') start++;
        // Only replaces the selection when it is still the old default one.
        try {
            JsonElement packs = JsonParser.parseString(match.group(1));
            // Besides the exact old list, both old pack names must still be among the installed
            // default packs; a second resourcePacks line also stops the change.
            if (match.find() || !packs.equals(JSON.toJsonTree(OLD_DEFAULT_PACKS))
                    || !currentPacks.containsAll(OLD_DEFAULT_PACKS)) return;
        } catch (JsonParseException invalid) {
            return;
        }
        Protocol.write(options, Protocol.utf8(text.substring(0, start) + newLine + text.substring(end)));
    }

    /**
     * Reads a bundled classpath resource of up to 32,768 bytes, failing when the resource is
     * absent.
     */
    private static String template(String resource) throws IOException {
        try (InputStream input = GameOptions.class.getResourceAsStream(resource)) {
            Protocol.require(input != null, "Le profil de réglages du jeu est incomplet.");
            return Protocol.string(Protocol.read(input, 32_768));
        }
    }
}
