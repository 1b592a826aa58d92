/*
 * Gives tests shared access to the local HTTPS server and to Publisher. web runs
 * stubs/StubServer.java in a separate java process at most once per JVM, serving a new temporary
 * folder, and every later call returns that same folder. publisher runs Publisher.main with a
 * passphrase file in place of standard input.
 */
package dbs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the stand-in server of stubs/ once for the whole test run, on 127.0.0.1:443, serving a
 * temporary web folder (with a one-second radio.mp3 made with sox and lame); stubs/hosts (set by
 * the build) sends the launcher's host names to it.
 */
final class StandIns {
    private static Path web;

    /**
     * synchronized so two first calls cannot start two servers on the same port.
     */
    static synchronized Path web() throws Exception {
        if (web != null) return web;
        Path folder = Files.createTempDirectory("dbs-web");
        try (var radio = StandIns.class.getResourceAsStream("/radio.mp3")) {
            Files.copy(radio, folder.resolve("radio.mp3"));
        }
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StubServer.java", folder.toString(), folder.resolve("radio.mp3").toString()).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        var output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        var seen = new StringBuilder();
        String line;
        while ((line = output.readLine()) != null && !line.contains("ready")) seen.append(line).append('\n');
        if (line == null) throw new IllegalStateException("The stand-in server did not start (port 443 needs root and must be free):\n" + seen);
        // Keeps reading the server's output, one line per request, so its pipe never fills and
        // blocks the server.
        Thread.ofVirtual().start(() -> output.lines().forEach(request -> {}));
        return web = folder;
    }

    /** Runs Publisher as its user does, with the development key's passphrase on standard input. */
    static void publisher(String... arguments) throws Exception {
        var input = System.in;
        try (var passphrase = Files.newInputStream(Path.of("stubs/dev-key.passphrase"))) {
            // Restored in finally so that later reads of System.in do not get this file.
            System.setIn(passphrase);
            Publisher.main(arguments);
        } finally {
            System.setIn(input);
        }
    }
}
