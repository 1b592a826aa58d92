/*
 * Migrates files from an old game directory into a new one, then empties or archives the old
 * directory. carry runs first: it passes the old directory to GameOptions, then hard-links or
 * copies each regular, non-symlink file that the new game lacks. It skips managed folders, log
 * history and runtime files that the new package supplies. retire runs later: it deletes old files
 * proven to match an official index entry or a byte-identical mirror, removes emptied folders, and
 * deletes the old directory or moves what is left into the archives folder. trustedIndexes
 * supplies index hashes that retire treats as official.
 */
package dbs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

final class GameStorage {
  static final String ARCHIVES = "player-archives";
  /**
   * Pattern of "dbs-", one or more digits, a hyphen and 36 characters of lowercase hex digits or
   * hyphens, the length of a textual UUID.
   */
  static final String INSTANCE = "dbs-[0-9]+-[a-f0-9-]{36}";
  /**
   * Top-level folders, compared in lower case, that carry never copies into the new game.
   */
  private static final Set<String> HISTORY = Set.of("logs", "crash-reports");

  static boolean gameRunning(Path directory) {
    // Made absolute and normalized because Path.startsWith compares whole name components: a
    // command in engine/bin matches, one in engine2 does not.
    var engine = directory.toAbsolutePath().normalize().resolve("engine");
    try (Stream<ProcessHandle> processes = ProcessHandle.allProcesses()) {
      // A process whose command cannot be read counts as not matching.
      return processes.anyMatch(handle -> handle.info().command()
              .map(Path::of).map(command -> command.startsWith(engine)).orElse(false));
    }
  }

  static void carry(Path old, Path game, List<Protocol.Entry> files) throws IOException {
    // A symlinked or non-canonical old path is ignored entirely rather than followed.
    if (!localDirectory(old)) {
      return;
    }
    GameOptions.carry(old, game, files);
    // Runtime files listed in the new package are collected by their slash-separated names, so the
    // walk below leaves them to the package instead of carrying old copies.
    var runtime = new HashSet<String>();
    for (var entry : files) {
      if (entry.name().startsWith("DBSTele-runtime/")) {
        runtime.add(entry.name());
      }
    }
    Files.walkFileTree(old, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
              throws IOException {
        if (directory.equals(old)) {
          return FileVisitResult.CONTINUE;
        }
        // Only the first component below old decides skipping, lowered so that Logs/sub is skipped
        // like logs.
        var top = old.relativize(directory).getName(0).toString()
                .toLowerCase(Locale.ROOT);
        // DBSTele-runtime is managed but still walked, with its files filtered through the runtime
        // set.
        if ((managedFolder(top) && !top.equalsIgnoreCase("DBSTele-runtime"))
                || HISTORY.contains(top)) {
          return FileVisitResult.SKIP_SUBTREE;
        }
        if (!localDirectory(directory)) {
          return FileVisitResult.SKIP_SUBTREE;
        }
        // Runs before this directory's files are visited, so whatever it prepares at the target
        // exists before links are made into it.
        Protocol.directory(game.resolve(old.relativize(directory)));
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
        // Symlinks and files reached through a linked path are skipped.
        if (!attributes.isRegularFile() || !file.toRealPath().equals(file)) {
          return FileVisitResult.CONTINUE;
        }
        var target = game.resolve(old.relativize(file));
        // Files already present in the new game win; with NOFOLLOW_LINKS, even a dangling symlink
        // at the target counts as present.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
          return FileVisitResult.CONTINUE;
        }
        var relative = old.relativize(file).toString().replace(File.separatorChar, '/');
        if (runtime.contains(relative)) {
          return FileVisitResult.CONTINUE;
        }
        try {
          // A hard link shares the old file's data, which lets retire later match it through
          // isSameFile without hashing; where the filesystem refuses links, a copy with attributes
          // is made instead.
          Files.createLink(target, file);
        } catch (UnsupportedOperationException | FileSystemException ignored) {
          Files.copy(file, target, LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES);
        }
        return FileVisitResult.CONTINUE;
      }
    });
  }

  static Set<String> trustedIndexes(PublicKey key) throws IOException {
    var indexes = new HashSet<String>();
    // Each line is a base64 signed catalog, read up to 500 * 1024 bytes. Only lines that verify
    // against key add their index hash, and a missing resource yields an empty set.
    try (InputStream stream = GameStorage.class.getResourceAsStream("/retired-catalogs.dbs")) {
      if (stream == null) {
        return indexes;
      }
      for (var line : Protocol.string(Protocol.read(stream, 500 * 1024)).lines().toList()) {
        try {
          indexes.add(Protocol.verify(Protocol.unbase64(line), key).catalog().indexHash());
        } catch (GeneralSecurityException | IllegalArgumentException | IOException ignored) {
        }
      }
    }
    return indexes;
  }

  static void retire(Path old, Path game, Path archives, Map<String, Protocol.Entry> bundle,
          Set<String> trusted, PublicKey key, BooleanSupplier continueScan) throws IOException {
    if (!localDirectory(old)) {
      return;
    }
    var oldGame = old.resolve("game");
    if (!localDirectory(oldGame)) {
      return;
    }
    // Case-insensitive keys, so an entry matches a file whose name differs only in case.
    var official = new TreeMap<String, Protocol.Entry>(String.CASE_INSENSITIVE_ORDER);
    var index = old.resolve("files.index");
    if (Files.isRegularFile(index, LinkOption.NOFOLLOW_LINKS)
            && index.toRealPath().equals(index)) {
      // A malformed or unreadable index leaves official empty, so only mirrored files can be
      // deleted below.
      try {
        var bytes = Protocol.read(index, Protocol.INDEX_LIMIT);
        var local = Protocol.readIndex(bytes);
        // Re-encoding the parsed entries must reproduce the file byte for byte, so the hash covers
        // exactly what was parsed.
        Protocol.require(Arrays.equals(Protocol.index(local), bytes),
                "Index local non canonique.");
        var hash = Protocol.hash(bytes);
        var catalog = old.resolve("catalog.dbs");
        // The index is official if its hash is among the retired catalogs, or if the signed
        // catalog beside it names that hash.
        boolean indexIsOfficial = trusted.contains(hash) || matchesCatalog(catalog, key, hash);
        // An untrusted index only counts where its entries match the bundled ones.
        for (var entry : local) {
          if (indexIsOfficial || entry.equals(bundle.get(entry.name()))) {
            official.put(entry.name(), entry);
          }
        }
      } catch (IllegalArgumentException | IndexOutOfBoundsException | IOException ignored) {
      }
    }
    // Top-level entries of old/game whose whole subtree also exists byte-identical under game;
    // managed folders other than DBSTele-runtime are not checked.
    var mirrored = new HashSet<Path>();
    try (Stream<Path> top = Files.list(oldGame)) {
      for (var folder : top.toList()) {
        // Cancelling here returns before anything is deleted.
        if (!continueScan.getAsBoolean()) {
          return;
        }
        var name = folder.getFileName();
        if (managedFolder(name.toString()) && !name.toString()
                .equalsIgnoreCase("DBSTele-runtime")) {
          continue;
        }
        if (isMirrored(folder, game.resolve(name), continueScan)) {
          mirrored.add(name);
        }
      }
    }
    Files.walkFileTree(oldGame, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
              throws IOException {
        if (!continueScan.getAsBoolean()) {
          return FileVisitResult.TERMINATE;
        }
        return localDirectory(directory) ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
        if (!continueScan.getAsBoolean()) {
          return FileVisitResult.TERMINATE;
        }
        if (!attributes.isRegularFile() || !file.toRealPath().equals(file)) {
          return FileVisitResult.CONTINUE;
        }
        var relativePath = oldGame.relativize(file);
        var relative = relativePath.toString().replace(File.separatorChar, '/');
        var entry = official.get(relative);
        var current = game.resolve(relativePath);
        // Example: an old file listed at size 10 and 10 bytes on disk is accepted if it is the
        // same file as game's copy or if its SHA-256 equals the entry's hash; a size mismatch
        // skips hashing.
        var verified = entry != null && attributes.size() == entry.size()
                && (sameFile(file, current)
                || Protocol.fileHash(file, entry.size(), "SHA-256").equals(entry.hash()));
        // && binds tighter than ||, so this only adds files under a mirrored top-level entry that
        // are byte-identical to their new counterpart.
        verified = verified || mirrored.contains(relativePath.getName(0))
                && identical(file, current, attributes);
        // Re-checking cancellation and attributes just before deletion keeps a file that was
        // modified or replaced while it was being hashed.
        if (verified && continueScan.getAsBoolean() && unchanged(file, attributes)) {
          Files.deleteIfExists(file);
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path directory, IOException exception)
              throws IOException {
        // A directory that could not be listed aborts the walk with its error.
        if (exception != null) {
          throw exception;
        }
        if (!continueScan.getAsBoolean()) {
          return FileVisitResult.TERMINATE;
        }
        try {
          // Only emptied directories are removed; this includes old/game itself once all of its
          // files are gone.
          Files.delete(directory);
        } catch (DirectoryNotEmptyException ignored) {
        }
        return FileVisitResult.CONTINUE;
      }
    });
    if (!continueScan.getAsBoolean()) {
      return;
    }
    // Once old/game is gone, the index and catalog describe nothing; old is deleted if that
    // empties it, otherwise it falls through to archiving.
    if (Files.notExists(oldGame, LinkOption.NOFOLLOW_LINKS)) {
      Files.deleteIfExists(index);
      Files.deleteIfExists(old.resolve("catalog.dbs"));
      try {
        Files.delete(old);
        return;
      } catch (DirectoryNotEmptyException ignored) {
      }
    }
    // Whatever remains, including a partly retired game folder, moves under archives with the same
    // name; Files.move fails if that name already exists there.
    Protocol.require(localDirectory(archives), "Dossier d’archives redirigé.");
    Files.move(old, archives.resolve(old.getFileName()));
  }

  private static boolean isMirrored(Path source, Path target, BooleanSupplier continueScan)
          throws IOException {
    var attributes = Files.readAttributes(source, BasicFileAttributes.class,
            LinkOption.NOFOLLOW_LINKS);
    // A file or symlink is mirrored only when identical accepts it, and identical rejects
    // symlinks.
    if (!attributes.isDirectory()) {
      return identical(source, target, attributes);
    }
    if (!localDirectory(source) || !localDirectory(target)) {
      return false;
    }
    // Every source child must be mirrored; extra entries in target are ignored, and an empty
    // source directory counts as mirrored.
    try (DirectoryStream<Path> children = Files.newDirectoryStream(source)) {
      for (var child : children) {
        if (!continueScan.getAsBoolean()
                || !isMirrored(child, target.resolve(child.getFileName()), continueScan)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * True when current is a real regular file with the same identity as old, as after carry's hard
   * link.
   */
  private static boolean sameFile(Path old, Path current) throws IOException {
    return Files.isRegularFile(current, LinkOption.NOFOLLOW_LINKS)
            && current.toRealPath().equals(current)
            && Files.isSameFile(old, current);
  }

  private static boolean identical(Path old, Path current, BasicFileAttributes oldAttributes)
          throws IOException {
    // Sizes are compared first, so mismatch reads both files only when their lengths are equal; -1
    // means no byte differs.
    return oldAttributes.isRegularFile()
            && old.toRealPath().equals(old)
            && Files.isRegularFile(current, LinkOption.NOFOLLOW_LINKS)
            && current.toRealPath().equals(current)
            && oldAttributes.size() == Files.size(current)
            && Files.mismatch(old, current) == -1;
  }

  private static boolean matchesCatalog(Path catalog, PublicKey key, String index) {
    try {
      // Any verification or read failure counts as no match.
      return Files.isRegularFile(catalog, LinkOption.NOFOLLOW_LINKS)
              && catalog.toRealPath().equals(catalog)
              && Protocol.verify(Protocol.read(catalog, Protocol.CATALOG_LIMIT), key)
              .catalog().indexHash().equals(index);
    } catch (GeneralSecurityException | IllegalArgumentException | IOException ignored) {
      return false;
    }
  }

  private static boolean unchanged(Path file, BasicFileAttributes expected) throws IOException {
    var current = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    // fileKey, where the filesystem provides one, detects a file replaced by another with the same
    // size and time.
    return current.isRegularFile() && current.size() == expected.size()
            && current.lastModifiedTime().equals(expected.lastModifiedTime())
            && Objects.equals(current.fileKey(), expected.fileKey());
  }

  private static boolean localDirectory(Path directory) throws IOException {
    // toRealPath returns an absolute, resolved path, so a relative path, a non-normalized path or
    // one containing a symlink also fails.
    return Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
            && directory.toRealPath().equals(directory);
  }

  private static boolean managedFolder(String top) {
    // Membership in the protocol's folder set is tested in lower case, and DBSTele-runtime is
    // added in any case.
    return Protocol.FOLDERS.contains(top.toLowerCase(Locale.ROOT))
            || top.equalsIgnoreCase("DBSTele-runtime");
  }
}
