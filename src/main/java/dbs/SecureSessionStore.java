/*
 * Keeps the launcher's login session outside plain files. On Windows the token is encrypted with
 * DPAPI through a PowerShell script and stored in the marker file. On other platforms it is
 * base64url-encoded and handed to the macOS security tool or secret-tool, and the marker holds
 * only a flag. hasSession, load and clear all key off the marker file. run drives every external
 * command, feeding input on stdin, waiting up to 10 seconds and zeroing the input afterwards.
 */
package dbs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class SecureSessionStore {
    private static final String SERVICE = "com.dragonblocksuper.launcher";
    private static final String ACCOUNT = "azuriom";
    /**
     * Compared against "windows", "osx" and "linux"; any platform other than windows and osx uses
     * secret-tool when saving and loading.
     */
    private final String platform = Game.os();
    /**
     * On Windows this file holds the ciphertext; elsewhere it only records that the keychain has
     * an entry.
     */
    private final Path marker;

    SecureSessionStore(Path directory) {
        marker = directory.resolve(platform.equals("windows")
                ? "azuriom-session.dpapi" : "azuriom-session.saved");
    }

    /**
     * Checks only the marker, not the keychain, so a keychain entry removed outside the launcher
     * still reports a session.
     */
    boolean hasSession() {
        return Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS);
    }

    /**
     * Returns null with no marker. On Windows it decrypts the marker's bytes. Elsewhere it asks
     * the keychain tool to print the value, strips the trailing newline and reverses the base64url
     * encoding used by save.
     */
    String load() throws IOException {
        if (!hasSession()) return null;
        if (platform.equals("windows")) {
            return Protocol.string(dpapi(Protocol.read(marker, 8_192), false));
        }
        String stored = run(platform.equals("osx")
                ? List.of("/usr/bin/security", "find-generic-password",
                "-s", SERVICE, "-a", ACCOUNT, "-w")
                : List.of("/usr/bin/secret-tool", "lookup",
                "application", SERVICE, "account", ACCOUNT), new byte[0]).strip();
        try {
            return Protocol.string(Base64.getUrlDecoder().decode(stored));
        } catch (IllegalArgumentException ex) {
            throw new IOException("La session protégée est illisible.");
        }
    }

    /**
     * The token is validated before anything is stored. On Windows the plaintext bytes are zeroed
     * in finally, even when the write fails.
     */
    void save(String session) throws IOException {
        Protocol.require(AzAuth.validToken(session), "La session est invalide.");
        if (platform.equals("windows")) {
            byte[] bytes = Protocol.utf8(session);
            try {
                Protocol.write(marker, dpapi(bytes, true));
            } finally {
                Arrays.fill(bytes, (byte) 0);
            }
            return;
        }
        // The base64url alphabet has no spaces or newlines, so the value can sit safely in the
        // space-separated command line below.
        String encoded = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Protocol.utf8(session));
        if (platform.equals("osx")) {
            // The add command goes to an interactive security session on standard input, so the
            // value never appears in the process arguments.
            run(List.of("/usr/bin/security", "-q", "-i"),
                    Protocol.utf8("add-generic-password -U -s "
                                    + SERVICE + " -a " + ACCOUNT + " -w " + encoded + "\n"));
            // Reads the item back and requires an exact match, so a silent keychain failure
            // surfaces as an error.
            Protocol.require(run(List.of("/usr/bin/security", "find-generic-password",
                            "-s", SERVICE, "-a", ACCOUNT, "-w"), new byte[0])
                            .strip().equals(encoded),
                    "Le trousseau système n’a pas enregistré la session.");
        } else {
            // secret-tool takes the secret from standard input, sent without a trailing newline.
            run(List.of("/usr/bin/secret-tool", "store", "--label=DragonBlockSuper",
                    "application", SERVICE, "account", ACCOUNT), Protocol.utf8(encoded));
        }
        // Written last, so the marker exists only after the keychain write returned without error.
        Protocol.write(marker, Protocol.utf8("1\n"));
    }

    /**
     * Does nothing without a marker. On Windows only the marker is deleted, since it is the whole
     * store. The marker is removed in finally, so hasSession turns false even when the keychain
     * delete fails, and that error still reaches the caller.
     */
    void clear() throws IOException {
        if (!hasSession()) return;
        try {
            if (platform.equals("osx")) {
                run(List.of("/usr/bin/security", "delete-generic-password",
                        "-s", SERVICE, "-a", ACCOUNT), new byte[0]);
            } else if (platform.equals("linux")) {
                run(List.of("/usr/bin/secret-tool", "clear",
                        "application", SERVICE, "account", ACCOUNT), new byte[0]);
            }
        } finally {
            Files.deleteIfExists(marker);
        }
    }

    /**
     * The script reads one base64 line from stdin, runs Protect or Unprotect with a fixed purpose
     * string and CurrentUser scope, and writes base64 back. Data encrypted with one purpose string
     * can only be decrypted with the same one, so both directions share it.
     */
    private static byte[] dpapi(byte[] bytes, boolean encrypt) throws IOException {
        String operation = encrypt ? "Protect" : "Unprotect";
        String script = "$ErrorActionPreference='Stop'; "
                + "Add-Type -AssemblyName System.Security;"
                + "$data=[Convert]::FromBase64String([Console]::ReadLine());"
                + "$purpose=[Text.Encoding]::UTF8.GetBytes('DragonBlockSuper.AzAuth.v1');"
                + "$result=[System.Security.Cryptography.ProtectedData]::" + operation
                + "($data,$purpose,[System.Security.Cryptography.DataProtectionScope]::CurrentUser);"
                + "[Console]::Write([Convert]::ToBase64String($result));";
        // The PowerShell path is built from SystemRoot, falling back to C:\Windows when that
        // variable is unset.
        String response = run(List.of(
                        Path.of(System.getenv().getOrDefault("SystemRoot", "C:\\Windows"),
                                "System32", "WindowsPowerShell", "v1.0", "powershell.exe")
                                .toString(),
                        "-NoProfile", "-NoLogo", "-NonInteractive",
                        "-WindowStyle", "Hidden", "-Command", script),
                Protocol.utf8(Base64.getEncoder().encodeToString(bytes) + '\n'));
        try {
            return Base64.getDecoder().decode(response.strip());
        } catch (IllegalArgumentException ex) {
            throw new IOException("Le coffre Windows a renvoyé une réponse invalide.");
        }
    }

    /**
     * Standard error is discarded. Stdin is closed after writing, so the tool sees the end of its
     * input. A process still running after 10 seconds, or a non-zero exit, becomes an IOException.
     * Output is read only after exit.
     */
    private static String run(List<String> command, byte[] input) throws IOException {
        Process process = new ProcessBuilder(command)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            try (var out = process.getOutputStream()) {
                out.write(input);
            }
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                throw new IOException("Le coffre système n’a pas répondu.");
            }
            Protocol.require(process.exitValue() == 0,
                    "Le coffre système est indisponible.");
            try (var in = process.getInputStream()) {
                return Protocol.string(Protocol.read(in, 16_384));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Accès au coffre interrompu.");
        } finally {
            // Wipes the caller's input array, so arrays passed here cannot be reused; the forcible
            // destroy stops a process left running after a timeout.
            Arrays.fill(input, (byte) 0);
            if (process.isAlive()) process.destroyForcibly();
        }
    }
}
