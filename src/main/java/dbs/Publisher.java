/*
 * Offline command-line tool with three commands, chosen by the first argument and the argument
 * count: keygen creates an RSA key pair and stores the private key encrypted under a passphrase,
 * publish builds and signs a client catalog, and launcher hands a launcher build to
 * LauncherUpdates. Publishing walks the client folders in sorted order and packs their files into
 * zip archives. Each archive is cut into blocks stored under web/packs as <sha256>.bin, and the
 * index and every file are stored the same way. Only then is the signed catalog.dbs written.
 * Passphrase-based encryption and decryption share one key-derivation path, so their 28-byte
 * header layout must stay identical.
 */
package dbs;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Outil hors ligne : génère les clés et publie les catalogues et le launcher signés. */
public final class Publisher {
    /**
     * Shared by every encryption call to fill the random salt and IV header.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Any failure, including a wrong command, prints only the exception message and exits with
     * status 1. The usage text is thrown as an IOException so that it takes the same path.
     */
    public static void main(String[] arguments) {
        try {
            if (arguments.length == 3 && "keygen".equals(arguments[0])) {
                var privateKey = Path.of(arguments[1]).toAbsolutePath();
                var publicKey = Path.of(arguments[2]).toAbsolutePath();
                // Both key paths must be distinct and absent. CREATE_NEW below also fails if a
                // file appears in the meantime, so an existing key is never overwritten.
                Protocol.require(!privateKey.equals(publicKey)
                        && Files.notExists(privateKey) && Files.notExists(publicKey),
                        "Choisis deux nouveaux fichiers distincts pour les clés.");
                var generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(3072);
                var keys = generator.generateKeyPair();
                // The private key's PKCS#8 bytes are encrypted with the passphrase, while the
                // X.509 public key is written as plain DER.
                Files.write(privateKey, encrypt(keys.getPrivate().getEncoded(), password()),
                        StandardOpenOption.CREATE_NEW);
                Files.write(publicKey, keys.getPublic().getEncoded(), StandardOpenOption.CREATE_NEW);
                System.out.println(
                        "Clés créées. Conserve la clé privée et sa phrase secrète séparément.");
            } else if (arguments.length == 7 && "publish".equals(arguments[0])) {
                // toRealPath requires the client folder to exist and resolves links, while the web
                // folder may not exist yet, so it is only normalized.
                var build = Path.of(arguments[1]).toRealPath();
                var web = Path.of(arguments[2]).toAbsolutePath().normalize();
                var privateKeyFile = Path.of(arguments[3]).toRealPath();
                var publicKeyFile = Path.of(arguments[4]).toRealPath();
                // The client and web folders may not contain each other in either direction, and
                // the private key may not sit inside the web folder that gets deployed.
                Protocol.require(!build.startsWith(web) && !web.startsWith(build)
                        && !privateKeyFile.startsWith(web),
                        "Sépare le dossier client, le dossier web et la clé privée.");
                var factory = KeyFactory.getInstance("RSA");
                var privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(
                        decrypt(Protocol.read(privateKeyFile, 16_384), password())));
                var publicKey = factory.generatePublic(new X509EncodedKeySpec(
                        Protocol.read(publicKeyFile, 4_096)));
                var catalog = build(build, web, Long.parseLong(arguments[5]), arguments[6],
                        privateKey, publicKey);
                // Identical blocks shared by several archives are counted once, because counting
                // is done on distinct hashes.
                long blocks = catalog.archives().stream().flatMap(List::stream)
                        .map(Protocol.Block::hash).distinct().count();
                System.out.println("Version " + catalog.version() + " préparée · " + blocks
                        + " blocs. Déploie les blocs avant catalog.dbs.");
            } else if (arguments.length == 6 && "launcher".equals(arguments[0])) {
                var buildDirectory = Path.of(arguments[1]).toRealPath();
                var web = Path.of(arguments[2]).toAbsolutePath().normalize();
                var privateKeyFile = Path.of(arguments[3]).toRealPath();
                Protocol.require(!buildDirectory.startsWith(web) && !web.startsWith(buildDirectory)
                        && !privateKeyFile.startsWith(web),
                        "Sépare le launcher, le dossier web et la clé privée.");
                // Same key loading as publish, except that the public key path is used as given
                // rather than resolved with toRealPath.
                var factory = KeyFactory.getInstance("RSA"); var privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(
                        decrypt(Protocol.read(privateKeyFile, 16_384), password()))); var publicKey = factory.generatePublic(
                        new X509EncodedKeySpec(Protocol.read(Path.of(arguments[4]), 4_096)));
                var release = LauncherUpdates.publish(buildDirectory, web, LauncherUpdates
                        .revision(arguments[5]), privateKey, publicKey);
                System.out.println("Launcher " + release.revision() + " préparé. "
                        + "Déploie l’archive avant manifest.dbs.");
            } else {
                throw new IOException("""
                        keygen <clé-privée.chiffrée> <clé-publique.der>
                        publish <dossier-client> <dossier-dbS-web> <clé-privée> <clé-publique> <version> <hôte-jeu[:port] ou chaîne vide>
                        launcher <dossier-build> <dossier-web-launcher> <clé-privée> <clé-publique> <révision>
                        """);
            }
        } catch (Exception exception) {
            System.err.println(exception.getMessage());
            System.exit(1);
        }
    }

    /**
     * Returns the unsigned catalog, whose signed form has already been verified and written to
     * web/catalog.dbs. The version must be positive and the client folder must contain a real mods
     * directory, not a link.
     */
    static Protocol.Catalog build(Path build, Path web, long version, String server, PrivateKey privateKey,
            PublicKey publicKey) throws Exception {
        Protocol.require(version > 0 && Files.isDirectory(build.resolve("mods"), NOFOLLOW_LINKS),
                "Dossier mods ou version manquants.");
        Protocol.validateServer(server); Protocol.directory(web);
        var packs = Protocol.directory(web.resolve("packs"));
        var catalogFile = web.resolve("catalog.dbs");
        // The lock file sits beside the web folder, for example /srv/dbs gives
        // /srv/dbs.publish.lock. tryLock yields null when another process holds it, so two
        // publications cannot write blocks and the catalog at once.
        try (var channel = FileChannel
                .open(web.resolveSibling(web.getFileName() + ".publish.lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                var lock = channel.tryLock()) {
            Protocol.require(lock != null, "Une publication est déjà en cours.");
            // An existing catalog must verify against the public key, and the new version must be
            // strictly greater than the one it carries.
            if (Files.exists(catalogFile))
                Protocol.require(version > Protocol.verify(Protocol.read(catalogFile, Protocol.CATALOG_LIMIT),
                        publicKey).catalog().version(), "Augmente le numéro de version.");
            var entries = new ArrayList<Protocol.Entry>();
            var archives = new ArrayList<List<Protocol.Block>>();
            long bytes = 0;
            int files = 0;
            // Folder names and the walked paths are both sorted, so the same input always produces
            // the same archive order and content.
            for (var folder : new TreeSet<>(Protocol.FOLDERS)) {
                var source = build.resolve(folder);
                if (Files.notExists(source, NOFOLLOW_LINKS))
                    continue;
                Protocol.directory(source);
                var current = new ArrayList<Path>();
                long currentSize = 0;
                try (var stream = Files.walk(source)) {
                    for (var path : stream.sorted().toList()) {
                    Protocol.require(!Files.isSymbolicLink(path), "Lien détecté dans le dossier client.");
                    if (Files.isDirectory(path, NOFOLLOW_LINKS))
                        continue;
                    Protocol.require(Files.isRegularFile(path, NOFOLLOW_LINKS),
                        "Fichier non standard dans le dossier client.");
                    long size = Files.size(path);
                    // The limit is checked as size <= PACK_LIMIT - bytes rather than bytes + size
                    // <= PACK_LIMIT, so the running total cannot overflow. Each file also counts
                    // toward the cap of 12_000 files.
                    Protocol.require(++files <= 12_000
                        && size <= Protocol.PACK_LIMIT - bytes, "Pack trop volumineux.");
                    bytes += size;
                    // An archive is closed when adding the next file would push it past
                    // 476_000_000 bytes. For example, 400 MB already held plus a 100 MB file gives
                    // 500 MB, so the 400 MB are archived and the new archive starts with that
                    // file. A lone larger file still gets an archive of its own, because an empty
                    // list never flushes.
                    if (!current.isEmpty() && currentSize + size > 476_000_000L) {
                        archives.add(archive(build, packs, current, entries));
                        current.clear(); currentSize = 0;
                    }
                    current.add(path); currentSize += size;
                    }
                }
                // Leftover files are flushed per folder, so no archive ever mixes two top-level
                // folders.
                if (!current.isEmpty())
                    archives.add(archive(build, packs, current, entries));
            }
            Protocol.require(entries.stream().anyMatch(file -> Protocol.folder(file.name()).equals("mods")),
                    "Le dossier mods est vide.");
            // The index and each published file are also blocks named by their hash, for the
            // launcher's incremental update.
            var index = Protocol.index(entries);
            // The index is stored under its own hash, and that same hash is what the catalog
            // records.
            block(packs, Protocol.hash(index), index.length, new ByteArrayInputStream(index));
            // Each file is read again from the client folder. block() requires the new read to
            // hash to the value recorded during archiving, so a file changed between the two reads
            // stops the publication.
            for (var entry : entries)
                try (var input = Files.newInputStream(build.resolve(entry.name()), NOFOLLOW_LINKS)) {
                    block(packs, entry.hash(), entry.size(), input);
                }
            var catalog = new Protocol.Catalog(version, server, Protocol.hash(index), archives);
            var signed = Protocol.sign(catalog, privateKey);
            // The signature is checked against the public key before anything is written, so a
            // mismatched key pair never replaces catalog.dbs.
            Protocol.verify(signed, publicKey); Protocol.write(catalogFile, signed);
            return catalog;
        }
    }

    /**
     * Zips the given files into a temporary file and appends one Entry per file to the shared
     * entries list. The zip is then split into BLOCK-sized pieces, each stored as
     * packs/<sha256>.bin. Temporary files go in the parent of the web folder, which is packs'
     * grandparent.
     */
    private static List<Protocol.Block> archive(Path build, Path packs, List<Path> paths,
            List<Protocol.Entry> entries) throws IOException {
        var temporary = Files.createTempFile(packs.getParent().getParent(), ".dbs-archive-", ".tmp");
        try {
            try (var zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                zip.setLevel(Deflater.BEST_SPEED);
                for (var path : paths) {
                    var entryName = build.relativize(path).toString().replace(File.separatorChar, '/');
                    Protocol.validateName(entryName);
                    var zipEntry = new ZipEntry(entryName);
                    // A fixed timestamp keeps the zip bytes identical for identical input.
                    // Unchanged content therefore yields the same block hashes from one version to
                    // the next.
                    zipEntry.setTimeLocal(LocalDateTime.of(2000, 1, 1, 0, 0));
                    zip.putNextEntry(zipEntry);
                    long expected = Files.size(path);
                    String hash;
                    try (var input = Files.newInputStream(path, NOFOLLOW_LINKS)) {
                        hash = Protocol.copy(input, zip, expected, Protocol.digest("SHA-256"));
                    }
                    zip.closeEntry();
                    // After closeEntry the entry's size holds the bytes actually written. A
                    // mismatch with the size read beforehand means the file changed while it was
                    // being packed.
                    Protocol.require(zipEntry.getSize() == expected,
                            "Le fichier a changé pendant la préparation du pack.");
                    entries.add(new Protocol.Entry(entryName, expected, hash));
                }
            }
            var refs = new ArrayList<Protocol.Block>();
            long remaining = Files.size(temporary);
            try (var input = new BufferedInputStream(Files.newInputStream(temporary))) {
                while (remaining > 0) {
                    // Every block is full except possibly the last. For example, a zip of 2.5 ×
                    // BLOCK bytes gives blocks of BLOCK, BLOCK and 0.5 × BLOCK.
                    long size = Math.min(Protocol.BLOCK, remaining);
                    var block = Files.createTempFile(packs.getParent().getParent(), ".dbs-block-", ".tmp");
                    try {
                        var digest = Protocol.digest("SHA-256");
                        var buffer = new byte[131_072];
                        try (var output = Files.newOutputStream(block)) {
                            for (long copied = 0; copied < size;) {
                                // Each read is bounded by the bytes still missing from this block,
                                // so the next block's bytes stay in the stream. A stream that ends
                                // early raises EOFException.
                                int read = input.read(buffer, 0, (int) Math.min(buffer.length,
                                        size - copied));
                                if (read < 0)
                                    throw new EOFException();
                                digest.update(buffer, 0, read); output.write(buffer, 0, read);
                                copied += read;
                            }
                        }
                        var hash = Protocol.hex(digest.digest());
                        var stored = packs.resolve(hash + ".bin");
                        // A block already present is re-hashed rather than trusted by its name.
                        // The finally clause removes the temporary file whether it was moved or
                        // not.
                        if (Files.exists(stored)) {
                            Protocol.require(hash.equals(Protocol.fileHash(stored, size, "SHA-256")),
                                    "Un bloc web existant est altéré.");
                        } else Protocol.move(block, stored);
                        refs.add(new Protocol.Block(size, hash));
                    } finally { Files.deleteIfExists(block); }
                    remaining -= size;
                }
            }
            return refs;
        } finally { Files.deleteIfExists(temporary); }
    }

    /** Publishes content as a block named by its hash, in the same way as the archive blocks. */
    private static void block(Path packs, String hash, long size, InputStream content) throws IOException {
        // The hash is computed while copying, and a result that differs from the expected one
        // aborts before the file is moved into place.
        var stored = packs.resolve(hash + ".bin");
        if (Files.exists(stored)) {
            Protocol.require(hash.equals(Protocol.fileHash(stored, size, "SHA-256")),
                    "Un bloc web existant est altéré.");
            return;
        }
        var temporary = Files.createTempFile(packs.getParent().getParent(), ".dbs-block-", ".tmp");
        try {
            try (var output = Files.newOutputStream(temporary)) {
                Protocol.require(hash.equals(Protocol.copy(content, output, size, Protocol.digest("SHA-256"))),
                        "Le fichier a changé pendant la préparation du pack.");
            }
            Protocol.move(temporary, stored);
        } finally { Files.deleteIfExists(temporary); }
    }

    private static char[] password() throws IOException {
        var console = System.console();
        // Without a console, one line is read from standard input. End of input gives null, which
        // the check below rejects along with any passphrase under 16 characters.
        var password = console == null
                ? Optional.ofNullable(new BufferedReader(new InputStreamReader(System.in,
                        StandardCharsets.UTF_8)).readLine()).map(String::toCharArray).orElse(null)
                : console.readPassword("Phrase secrète de la clé : ");
        Protocol.require(password != null && password.length >= 16,
                "Utilise une phrase secrète d’au moins 16 caractères.");
        return password;
    }

    // En-tête : sel PBKDF2 de 16 octets suivi de l'IV GCM de 12 octets.
    private static byte[] encrypt(byte[] key, char[] password) throws Exception {
        // A single call fills the salt and the IV, so every encryption gets fresh values. The key
        // bytes passed in are zeroed afterwards.
        var header = new byte[28]; RANDOM.nextBytes(header);
        var encrypted = cipher(Cipher.ENCRYPT_MODE, header, password).doFinal(key);
        var output = new ByteArrayOutputStream();
        output.write(header); output.write(encrypted); Arrays.fill(key, (byte) 0);
        return output.toByteArray();
    }

    private static byte[] decrypt(byte[] encrypted, char[] password) throws Exception {
        // The input must be longer than 28 header bytes plus the 16-byte GCM tag, so it holds at
        // least one byte of ciphertext.
        Protocol.require(encrypted.length > 44, "Clé chiffrée invalide.");
        return cipher(Cipher.DECRYPT_MODE, encrypted, password)
                .doFinal(encrypted, 28, encrypted.length - 28);
    }

    private static Cipher cipher(int mode, byte[] header, char[] password) throws Exception {
        // The key is derived from the first 16 header bytes as salt, with 600_000 PBKDF2
        // iterations and a 256-bit length. A different salt or passphrase gives a different key,
        // and GCM decryption then fails.
        var specification = new PBEKeySpec(password, Arrays.copyOf(header, 16), 600_000, 256);
        try {
            var secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(specification).getEncoded();
            try {
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(mode, new SecretKeySpec(secret, "AES"),
                        new GCMParameterSpec(128, header, 16, 12));
                return cipher;
            } finally { Arrays.fill(secret, (byte) 0); }
        } finally { specification.clearPassword(); Arrays.fill(password, '\0'); }
    }
}
