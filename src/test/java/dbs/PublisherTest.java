/*
 * Runs Publisher in a separate java process, pipes the passphrase on stdin and collects the exit
 * code, stdout and stderr into a Run. keygen refuses short passphrases and existing files. publish
 * writes a signed catalogue and hash-named blocks, and refuses a version that does not increase or
 * an empty mods folder. EdgeRules.main runs in this JVM with System.out captured; it prints a WAF
 * rule and the objects to serve, and refuses a host with a scheme or a catalogue signed by another
 * key.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publisher and EdgeRules, started on the command line as their user starts them. */
class PublisherTest {
    /**
     * The trailing newline makes the child read the passphrase as one line; keygen requires at
     * least 16 characters.
     */
    static final String PASSPHRASE = "une phrase secrète bien assez longue\n";
    @TempDir Path temporary;

    record Run(int exit, String output, String error) {}

    static Run run(String input, String... arguments) throws Exception {
        // Same java.home as the test, with only Publisher's own code-source location on the
        // classpath.
        var command = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of(Publisher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), "dbs.Publisher"));
        command.addAll(java.util.List.of(arguments));
        var process = new ProcessBuilder(command).start();
        // Closing stdin after writing lets the child see end of input.
        try (var stdin = process.getOutputStream()) { stdin.write(input.getBytes(StandardCharsets.UTF_8)); }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // Outputs are stripped, so the expected messages below carry no trailing newline.
        return new Run(process.waitFor(), output.strip(), error.strip());
    }

    /** Makes a key pair with keygen and returns the private key; the public one is beside it. */
    Path keys() throws Exception {
        // Exit 0 means keygen wrote both private.key and public.der into temporary.
        assertEquals(0, run(PASSPHRASE, "keygen", temporary.resolve("private.key").toString(), temporary.resolve("public.der").toString()).exit());
        return temporary.resolve("private.key");
    }

    @Test
    void keygenNeedsALongPassphraseAndTwoNewFiles() throws Exception {
        var shortPassphrase = run("courte\n", "keygen", temporary.resolve("a.key").toString(), temporary.resolve("a.der").toString());
        // A short passphrase gives exit 1, empty stdout, the message on stderr and no key file
        // left behind.
        assertEquals(new Run(1, "", "Utilise une phrase secrète d’au moins 16 caractères."), shortPassphrase);
        assertTrue(Files.notExists(temporary.resolve("a.key")));
        keys();
        // Parsing the file as an X.509 RSA key proves keygen wrote a usable public key.
        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(temporary.resolve("public.der"))));
        // Reusing an existing private.key is refused even with a new .der name.
        assertEquals("Choisis deux nouveaux fichiers distincts pour les clés.", run(PASSPHRASE, "keygen",
                temporary.resolve("private.key").toString(), temporary.resolve("b.der").toString()).error());
    }

    @Test
    void publishWritesAVerifiedCatalogueAndItsBlocksOnlyForANewerVersionWithMods() throws Exception {
        Path key = keys(), client = Files.createDirectories(temporary.resolve("client/mods")).getParent(), web = temporary.resolve("web/dbs");
        Files.writeString(client.resolve("mods/a.jar"), "mod");
        // The arguments are client folder, output folder, private key, public key, version 3 and
        // server; index 5 is the version.
        String[] publish = {"publish", client.toString(), web.toString(), key.toString(), temporary.resolve("public.der").toString(), "3", "play.example:25565"};
        assertEquals(0, run(PASSPHRASE, publish).exit());
        var catalog = Protocol.verify(Files.readAllBytes(web.resolve("catalog.dbs")), KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(temporary.resolve("public.der"))))).catalog();
        assertEquals("play.example:25565", catalog.server());
        // Every block of the first archive must exist as packs/<hash>.bin and hash to its name,
        // read up to its declared size.
        for (var block : catalog.archives().getFirst())
            assertEquals(block.hash(), Protocol.fileHash(web.resolve("packs").resolve(block.hash() + ".bin"), block.size(), "SHA-256"));
        // Running again at version 3 is refused because the version does not increase.
        assertEquals("Augmente le numéro de version.", run(PASSPHRASE, publish).error());
        Files.delete(client.resolve("mods/a.jar"));
        // Version 4 passes the version check, but the mods folder is now empty.
        publish[5] = "4";
        assertEquals("Le dossier mods est vide.", run(PASSPHRASE, publish).error());
    }

    @Test
    void edgeRulesListTheSignedObjectsAndRefuseASchemeOrAnotherKey() throws Exception {
        Path key = keys(), client = Files.createDirectories(temporary.resolve("client/mods")).getParent(), web = temporary.resolve("web/dbs");
        Files.writeString(client.resolve("mods/a.jar"), "mod");
        // An empty server address is accepted, as validateServer allows.
        run(PASSPHRASE, "publish", client.toString(), web.toString(), key.toString(), temporary.resolve("public.der").toString(), "1", "");
        String catalog = web.resolve("catalog.dbs").toString(), publicKey = temporary.resolve("public.der").toString();
        var printed = new ByteArrayOutputStream();
        var console = System.out;
        try {
            // System.out is swapped and restored in finally, so the capture never outlives this
            // call.
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            // The host is given in mixed case, and the rule below expects launcher.example in
            // lowercase.
            EdgeRules.main(new String[] {"Launcher.Example", publicKey, catalog});
        } finally {
            System.setOut(console);
        }
        String rules = printed.toString(StandardCharsets.UTF_8);
        // With a single small mod, the pack has one block; its path is /dbs/packs/<hash>.bin.
        String block = "/dbs/packs/" + Protocol.verify(Files.readAllBytes(Path.of(catalog)), KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Path.of(publicKey))))).catalog().archives().getFirst().getFirst().hash() + ".bin";
        // The rule blocks any request to the host that is not GET or HEAD, or whose path is not
        // one of the signed objects.
        assertTrue(rules.startsWith("RÈGLE WAF · BLOCK\n(http.host eq \"launcher.example\" and (not http.request.method in {\"GET\" \"HEAD\"}"), rules);
        assertTrue(rules.contains("not http.request.uri.path in {\"/dbs/catalog.dbs\" \"" + block + "\"}))"), rules);
        assertTrue(rules.endsWith("OBJETS À SERVIR\n/dbs/catalog.dbs\n" + block + "\n"), rules);
        assertEquals("Indique le nom du sous-domaine, sans https://.", assertThrows(IOException.class,
                () -> EdgeRules.main(new String[] {"https://launcher.example", publicKey, catalog})).getMessage());
        // The repository's public.der is not the key generated here, so the catalogue fails
        // verification.
        assertEquals("La signature du catalogue est invalide.", assertThrows(IOException.class,
                () -> EdgeRules.main(new String[] {"launcher.example", "src/main/resources/public.der", catalog})).getMessage());
    }
}
