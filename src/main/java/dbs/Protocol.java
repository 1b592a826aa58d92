/*
 * Defines the signed catalog and pack index formats, their limits, and the I/O helpers used around
 * them. `sign` writes the payload lines (version, server, index hash, then one line per archive of
 * size:hash blocks) and wraps them with an RSA signature. `verify` checks that signature before
 * `parse` applies the limits. `index` and `readIndex` serialize file entries, sorted
 * case-insensitively. The remaining helpers hash while copying under a size cap, write files
 * atomically and create owner-only directories, and every failed check is an `IOException` raised
 * by `require`.
 */
package dbs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class Protocol {
    /**
     * Upper bound on the whole signed envelope, in bytes.
     */
    static final int CATALOG_LIMIT = 32 * 1024;
    static final int INDEX_LIMIT = 4_000_000;
    /**
     * Cap on the summed file sizes listed in one index.
     */
    static final long PACK_LIMIT = 4L * 1024 * 1024 * 1024;
    /**
     * Cap on a single catalog block.
     */
    static final int BLOCK = 480_000_000;
    static final String TELE_RUNTIME = "DBSTele-runtime";
    static final Set<String> FOLDERS = Set.of("mods", "config", "resourcepacks", "shaderpacks",
        "scripts", "coremods", "texturepacks", TELE_RUNTIME);
    static final Set<String> EXECUTABLE_FOLDERS = Set.of("mods", "coremods", "scripts", TELE_RUNTIME);
    static final Pattern HASH = Pattern.compile("[a-f0-9]{64}");
    /**
     * Matched against a name's stem, case-insensitively, with digit suffixes including ¹²³.
     */
    static final Pattern RESERVED = Pattern.compile("(?i)(CON|PRN|AUX|NUL|CONIN\\$|CONOUT\\$|(COM|LPT)[0-9¹²³])");

    record Block(long size, String hash) { }

    record Catalog(long version, String server, String indexHash, List<List<Block>> archives) { }

    /**
     * Keeps the exact envelope and payload bytes along with the parsed catalog.
     */
    record Signed(Catalog catalog, byte[] envelope, byte[] payload) { }

    record Entry(String name, long size, String hash) { }

    /**
     * Malformed text fails in `URI.create` with `IllegalArgumentException`; a well-formed URI of
     * the wrong shape fails with `IOException`.
     */
    static URI endpoint(String text) throws IOException {
        URI uri = URI.create(text);
        require("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null
            && uri.getQuery() == null && uri.getFragment() == null
            && "/dbs/catalog.dbs".equals(uri.getRawPath()),
            "Le canal doit utiliser https://…/dbs/catalog.dbs.");
        return uri;
    }

    static byte[] sign(Catalog catalog, PrivateKey key) throws Exception {
        StringBuilder unsigned = new StringBuilder().append(catalog.version()).append('\n')
            .append(catalog.server()).append('\n').append(catalog.indexHash()).append('\n');
        for (List<Block> archive : catalog.archives()) {
            StringJoiner joiner = new StringJoiner(",");
            for (Block block : archive) {
                joiner.add(block.size() + ":" + block.hash());
            }
            unsigned.append(joiner).append('\n');
        }
        byte[] payload = utf8(unsigned.toString());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(payload);
        // Envelope is "DBS1", base64 payload, base64 signature, each ending in a newline, which is
        // the four-part shape `verify` requires.
        byte[] envelope = utf8("DBS1\n" + base64(payload) + "\n"
            + base64(signature.sign()) + "\n");
        require(envelope.length <= CATALOG_LIMIT, "Catalogue trop grand.");
        // Parsing the payload just built makes signing fail for any catalog that verification
        // would refuse.
        parse(payload);
        return envelope;
    }

    static Signed verify(byte[] envelope, PublicKey key) throws IOException, GeneralSecurityException {
        require(envelope.length <= CATALOG_LIMIT, "Catalogue trop grand.");
        String text = string(envelope);
        // A limit of -1 keeps the trailing empty string left by the final newline.
        String[] lines = text.split("\n", -1);
        require(lines.length == 4 && lines[0].equals("DBS1")
            && lines[3].isEmpty(), "Catalogue illisible.");
        byte[] payload = unbase64(lines[1]);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        signature.update(payload);
        // The payload is parsed only after its signature checks out.
        require(signature.verify(unbase64(lines[2])), "La signature du catalogue est invalide.");
        return new Signed(parse(payload), envelope, payload);
    }

    private static Catalog parse(byte[] payload) throws IOException {
        String text = string(payload);
        String[] lines = text.split("\n", -1);
        // At least five lines means version, server, hash, one archive and the trailing empty
        // string. At most 36 allows up to 32 archive lines.
        require(lines.length >= 5 && lines.length <= 36
            && lines[lines.length - 1].isEmpty(), "Catalogue incomplet.");
        long version = Long.parseLong(lines[0]);
        require(version > 0 && HASH.matcher(lines[2]).matches(), "Version ou empreinte invalide.");
        validateServer(lines[1]);
        ArrayList<List<Block>> archives = new ArrayList<>();
        Map<String, Long> hashes = new HashMap<>();
        long packed = 0;
        int blocks = 0;
        for (int i = 3; i < lines.length - 1; i++) {
            ArrayList<Block> current = new ArrayList<>();
            for (String value : lines[i].split(",", -1)) {
                String[] fields = value.split(":", -1);
                require(fields.length == 2 && HASH.matcher(fields[1]).matches(), "Bloc invalide.");
                long size = Long.parseLong(fields[0]);
                // The counter runs across all archives, so the whole catalog holds at most 48
                // blocks.
                require(size > 0 && size <= BLOCK && ++blocks <= 48, "Limites du catalogue dépassées.");
                packed += size;
                // The running total is checked after each block, so the error comes on the first
                // block that crosses it.
                require(packed <= 4_314_967_296L, "Catalogue trop volumineux.");
                Long previous = hashes.putIfAbsent(fields[1], size);
                // The same hash may repeat across archives, but only with the same size.
                require(previous == null || previous == size, "Deux tailles déclarées pour le même bloc.");
                current.add(new Block(size, fields[1]));
            }
            archives.add(List.copyOf(current));
        }
        return new Catalog(version, lines[1], lines[2], List.copyOf(archives));
    }

    /**
     * An empty value means no server. Otherwise it is host or host:port, with labels of 1 to 63
     * alphanumerics and inner hyphens. The digit pattern runs before `parseInt`, so "99999" parses
     * without overflow and then fails the range check.
     */
    static void validateServer(String value) throws IOException {
        if (value.isEmpty()) {
            return;
        }
        String[] parts = value.split(":", -1);
        require(parts.length <= 2 && parts[0].length() <= 253
                && parts[0].matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*"),
            "Adresse Minecraft invalide.");
        if (parts.length == 2) {
            require(parts[1].matches("[0-9]{1,5}"), "Port Minecraft invalide.");
            int port = Integer.parseInt(parts[1]);
            require(port > 0 && port <= 65_535, "Port Minecraft invalide.");
        }
    }

    /**
     * "mods/a.jar" gives "mods"; a name without a slash is returned whole.
     */
    static String folder(String name) {
        int slash = name.indexOf('/');
        return slash < 0 ? name : name.substring(0, slash);
    }

    /**
     * A name needs at least one slash and an allowed top folder. Each segment must be non-empty,
     * which rules out "//" and a trailing slash. Segments must not end in a dot or space, so ".."
     * is refused. The text before the first dot is checked against reserved names, so
     * "mods/nul.txt.jar" fails.
     */
    static void validateName(String name) throws IOException {
        String[] parts = name.split("/", -1);
        require(name.length() <= 220 && parts.length > 1 && FOLDERS.contains(parts[0]),
            "Dossier interdit dans le pack.");
        for (String part : parts) {
            String stem = part.split("\\.", -1)[0].stripTrailing();
            require(!part.isEmpty() && !part.endsWith(".") && !part.endsWith(" ")
                && !RESERVED.matcher(stem).matches()
                && part.chars().noneMatch(character -> character < 32
                    || "<>:\"\\|?*".indexOf(character) >= 0),
                "Nom interdit dans le pack : " + name);
        }
    }

    static byte[] index(Collection<Entry> entries) throws IOException {
        // A case-insensitive map makes "mods/A.jar" and "mods/a.jar" duplicates and gives a fixed
        // output order.
        TreeMap<String, Entry> ordered = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        long total = 0;
        require(!entries.isEmpty() && entries.size() <= 12_000, "Nombre de fichiers du pack invalide.");
        for (Entry entry : entries) {
            validateName(entry.name());
            // Comparing against the remaining budget instead of adding first keeps the total from
            // overflowing.
            require(entry.size() >= 0 && entry.size() <= PACK_LIMIT - total
                && HASH.matcher(entry.hash()).matches()
                && ordered.putIfAbsent(entry.name(), entry) == null, "Entrée du pack invalide ou en double.");
            total += entry.size();
        }
        StringBuilder text = new StringBuilder();
        for (Entry entry : ordered.values()) {
            // Line format is hash:size:base64(name); base64 contains no colon, so the name stays
            // one field.
            text.append(entry.hash()).append(':').append(entry.size()).append(':')
                .append(base64(utf8(entry.name()))).append('\n');
        }
        byte[] content = utf8(text.toString());
        require(content.length <= INDEX_LIMIT, "Index trop volumineux.");
        return content;
    }

    static List<Entry> readIndex(byte[] content) {
        return string(content).lines().map(line -> {
            // The limit of 3 keeps everything after the second colon as the name field.
            String[] fields = line.split(":", 3);
            return new Entry(string(unbase64(fields[2])), Long.parseLong(fields[1]), fields[0]);
        }).toList();
    }

    /**
     * A missing algorithm becomes an unchecked `AssertionError` instead of a checked exception.
     */
    static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    static String hex(byte[] value) {
        return HexFormat.of().formatHex(value);
    }

    static String hash(byte[] content) {
        return hex(digest("SHA-256").digest(content));
    }

    static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    static String string(byte[] value) {
        return new String(value, StandardCharsets.UTF_8);
    }

    static String base64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    static byte[] unbase64(String value) {
        return Base64.getDecoder().decode(value);
    }

    /**
     * Checks for interruption on every chunk, and counts each chunk before writing it, so output
     * never receives more than `max` bytes. Returns the digest as lowercase hex, the form `HASH`
     * accepts.
     */
    static String copy(InputStream input, OutputStream output, long max, MessageDigest digest)
            throws IOException {
        byte[] buffer = new byte[128 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) >= 0;) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Opération annulée.");
            }
            total += read;
            require(total <= max, "Un fichier dépasse sa taille autorisée.");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    static String fileHash(Path path, long max, String algorithm) throws IOException {
        // Opened with `NOFOLLOW_LINKS`, as every path read in this class is.
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            return copy(input, OutputStream.nullOutputStream(), max, digest(algorithm));
        }
    }

    static byte[] read(InputStream input, int max) throws IOException {
        // Reading one byte past the cap lets exactly `max` bytes pass while `max + 1` fails.
        byte[] value = input.readNBytes(max + 1);
        require(value.length <= max, "Réponse trop volumineuse.");
        return value;
    }

    static byte[] read(Path path, int max) throws IOException {
        try (InputStream input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            return read(input, max);
        }
    }

    static void write(Path path, byte[] value) throws IOException {
        // The temporary file sits in the target's directory so the atomic move stays on one file
        // system.
        Path temporary = Files.createTempFile(path.getParent(), ".dbs-", ".tmp");
        try {
            Files.write(temporary, value);
            move(temporary, path);
        } finally {
            // After a successful move the temporary file is gone; this only removes it when
            // writing or moving failed.
            Files.deleteIfExists(temporary);
        }
    }

    static void move(Path source, Path destination) throws IOException {
        Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
    }

    static Path directory(Path path) throws IOException {
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
            try {
                // Owner-only permissions where POSIX attributes are supported; otherwise default
                // permissions.
                Files.createDirectories(path, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rwx------")));
            } catch (UnsupportedOperationException exception) {
                Files.createDirectories(path);
            }
        }
        // Fails if the path exists as a file or as a link instead of a real directory.
        require(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS),
            "Dossier indisponible ou redirigé.");
        return path;
    }

    static void require(boolean valid, String message) throws IOException {
        if (!valid) {
            throw new IOException(message);
        }
    }
}
