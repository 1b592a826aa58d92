package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameTest {
    private static final String LAUNCH = """
            package net.minecraft.launchwrapper;
            public class Launch {
                public static void main(String[] arguments) throws Exception {
                    java.nio.file.Files.write(java.nio.file.Paths.get("launch.txt"), java.util.Arrays.asList(
                            String.join(" ", java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()),
                            String.join(" ", arguments)));
                    System.out.println("Forge Mod Loader has successfully loaded 0 mods");
                }
            }
            """;
    @TempDir Path temporary;

    /** A jar holding the given main class source, compiled here. */
    static byte[] jar(Path work, String className, String source) throws IOException {
        // Needs the system Java compiler, which is present only when the tests run on a JDK.
        Path sources = Files.createDirectories(work.resolve("src")), classes = Files.createDirectories(work.resolve("classes"));
        Path file = Files.writeString(sources.resolve(className.substring(className.lastIndexOf('.') + 1) + ".java"), source);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), file.toString()));
        var bytes = new ByteArrayOutputStream();
        try (var jar = new JarOutputStream(bytes)) {
            String name = className.replace('.', '/') + ".class";
            jar.putNextEntry(new JarEntry(name));
            jar.write(Files.readAllBytes(classes.resolve(name)));
        }
        return bytes.toByteArray();
    }

    private Path game(String hash, long size) throws IOException {
        // Writes a one-line client list naming a single jar, then returns the game folder, the
        // parent of config.
        Path game = Files.createDirectories(temporary.resolve("game/config"));
        Files.writeString(game.resolve("dbs-client.txt"), hash + " " + size + " libraries/launch.jar https://launcher.example/client/launch.jar\n");
        return game.getParent();
    }

    private static Updater.Transport serving(byte[] body, AtomicInteger calls) {
        // Every request is counted and answered with status 200 and the same body.
        return (uri, etag) -> { calls.incrementAndGet(); return new Updater.Reply(200, null, null, new ByteArrayInputStream(body)); };
    }

    @Test
    void launchDownloadsTheListedJarAndStartsItWithThePlayer() throws Exception {
        byte[] jar = jar(temporary, "net.minecraft.launchwrapper.Launch", LAUNCH);
        Path game = game(Protocol.hash(jar), jar.length), root = temporary.resolve("root");
        var downloads = new AtomicInteger();
        var started = Game.launch(root, game, Path.of(System.getProperty("java.home"), "bin", "java"), "Goku", 6144,
                "play.example", List.of(), serving(jar, downloads), status -> {}, update -> {}, () -> 22);
        assertTrue(started.loadingFinished().get(20, TimeUnit.SECONDS));
        assertTrue(started.process().waitFor(20, TimeUnit.SECONDS));
        // The jar was missing, so exactly one request is made.
        assertEquals(1, downloads.get());
        List<String> launch = Files.readAllLines(game.resolve("launch.txt"));
        assertTrue(launch.get(0).contains("-Xmx6144M") && launch.get(0).contains("-Ddbs.radio.volume=22")
                && launch.get(0).contains("-Ddbs.radio=" + Radio.STATION), launch.get(0));
        assertTrue(launch.get(1).startsWith("--username Goku --version 1.7.10 --gameDir " + game)
                && launch.get(1).endsWith("--server play.example --port 25565"), launch.get(1));
        assertTrue(Files.exists(game.resolve("options.txt")));
    }

    @Test
    void launchRefusesAWrongHashAndTakesImportsWithoutDownloading() throws Exception {
        byte[] jar = jar(temporary, "net.minecraft.launchwrapper.Launch", LAUNCH);
        Path game = game("0".repeat(64), jar.length), root = temporary.resolve("root");
        var downloads = new AtomicInteger();
        // The all-zero hash never matches, so store refuses the download before the process is
        // started, which is why a bare "java" path is harmless here.
        assertThrows(IOException.class, () -> Game.launch(root, game, Path.of("java"), "Goku", 4096, "",
                List.of(), serving(jar, downloads), status -> {}, update -> {}, () -> 0));
        // The rejected download leaves no file at the target, because the temporary file is
        // deleted in finally.
        assertFalse(Files.exists(root.resolve("client/libraries/launch.jar")));

        // Rewrites the same list with the jar's real hash; the game folder itself is unchanged.
        game(Protocol.hash(jar), jar.length);
        Path minecraft = Files.createDirectories(temporary.resolve("minecraft/libraries"));
        Files.write(minecraft.resolve("launch.jar"), jar);
        downloads.set(0);
        var started = Game.launch(root, game, Path.of(System.getProperty("java.home"), "bin", "java"), "Goku", 4096, "",
                List.of(minecraft.getParent()), serving(jar, downloads), status -> {}, update -> {}, () -> 0);
        assertTrue(started.process().waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, downloads.get());
        // mismatch returns -1 only when both files are identical, so the import was copied byte
        // for byte.
        assertEquals(-1, Files.mismatch(minecraft.resolve("launch.jar"), root.resolve("client/libraries/launch.jar")));
    }
}
