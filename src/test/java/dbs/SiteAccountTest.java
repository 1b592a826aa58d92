/*
 * Tests SiteAccount's sign-in form against the HTTPS server started by StandIns, whose accounts
 * come from stubs/accounts.txt. The class also holds Swing helpers that other tests reuse. onEdt
 * runs code on the event thread and returns its result, and eventually polls until a value
 * appears. window finds a shown window, and settle waits for the account's background work. Each
 * test builds a new SiteAccount over a temporary folder, fills the form through submit and checks
 * the labels the form then shows.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account form against the stand-in site, with the system keyring through secret-tool. */
class SiteAccountTest {
    @TempDir Path directory;

    /**
     * StandIns.web starts the server only the first time it is called in the whole run, so calling
     * it again per class costs nothing.
     */
    @BeforeAll
    static void site() throws Exception { StandIns.web(); }

    /**
     * invokeAndWait blocks the caller until the task has run. A checked exception from the task
     * becomes an AssertionError so the test fails with its cause. This must not be called from the
     * event thread itself, where invokeAndWait throws.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        var result = new AtomicReference<T>();
        SwingUtilities.invokeAndWait(() -> { try { result.set(task.call()); } catch (Exception failure) { throw new AssertionError(failure); } });
        return result.get();
    }

    /** Asks the probe on the event thread until it gives something other than null or false, for 30 s at most. */
    static <T> T eventually(Callable<T> probe) throws Exception {
        T value = onEdt(probe);
        // 600 waits of 50 ms make the 30 s limit; after that the last null or false is returned
        // for the caller to assert.
        for (int wait = 0; (value == null || Boolean.FALSE.equals(value)) && wait < 600; wait++) {
            Thread.sleep(50);
            value = onEdt(probe);
        }
        return value;
    }

    /** The first window of that type that shows and passes the test, once there is one. */
    static <T extends Window> T window(Class<T> type, Predicate<T> test) throws Exception {
        // orElse(null) makes eventually keep polling until a matching window is showing.
        return eventually(() -> Arrays.stream(Window.getWindows()).filter(type::isInstance).map(type::cast)
                .filter(window -> window.isShowing() && test.test(window)).findFirst().orElse(null));
    }

    /** Waits for the account's background work to end. */
    static void settle(SiteAccount account) throws Exception {
        // The first check comes only after a 50 ms sleep, and there is no time limit, so a task
        // that never ends hangs the test.
        do Thread.sleep(50); while (onEdt(account::working));
    }

    /** Fills the form as a player would, submits it and returns the texts the account page shows. */
    static List<String> submit(SiteAccount account, String identity, String password, String code) throws Exception {
        onEdt(() -> {
            // Fields are taken by position: identity, password, then the two-factor code; a null
            // code leaves the third field as it was.
            var fields = LauncherTest.find(account.panel(), JTextField.class);
            fields.get(0).setText(identity);
            fields.get(1).setText(password);
            if (code != null) fields.get(2).setText(code);
            account.submitButton().doClick();
            return null;
        });
        settle(account);
        // Every label text is returned, so callers use contains to look for the one message they
        // expect.
        return onEdt(() -> LauncherTest.find(account.panel(), JLabel.class).stream().map(JLabel::getText).toList());
    }

    @Test
    void signInShowsEachRefusalThenSignsIn() throws Exception {
        var account = onEdt(() -> new SiteAccount(directory, () -> {}, () -> {}, () -> {}));
        // A blank identity, a wrong password and a suspended account each give their own message,
        // and none of them leaves a session.
        assertTrue(submit(account, " ", "", null).contains("Vérifie les champs de connexion."));
        assertTrue(submit(account, "Goku", "mauvais-mot-de-passe", null).contains("Identifiants incorrects."));
        assertTrue(submit(account, "Freezer", "death-ball-2026", null).contains("Ce compte est suspendu."));
        assertNull(account.session());
        // The identity may be the email: the server matches email or username, ignoring case, and
        // the account then reports the username.
        submit(account, "goku@launcher-site.example", "kamehameha-2026", null);
        assertEquals("Goku", account.username());
        assertEquals("https://launcher-site.example/avatars/Goku.png", account.session().avatar().toString());
    }

    @Test
    void twoFactorCodeIsAskedForThenSent() throws Exception {
        var account = onEdt(() -> new SiteAccount(directory, () -> {}, () -> {}, () -> {}));
        // Without a code the server refuses with reason 2fa, and the form then shows the code
        // field, whose parent panel becomes visible.
        assertTrue(submit(account, "Vegeta", "final-flash-2026", null).contains("Entre le code de double authentification."));
        assertTrue(onEdt(() -> LauncherTest.find(account.panel(), JTextField.class).get(2).getParent().isVisible()));
        assertTrue(submit(account, "Vegeta", "final-flash-2026", "000000").contains("Le code de double authentification est incorrect."));
        submit(account, "Vegeta", "final-flash-2026", "424242");
        assertEquals("Vegeta", account.username());
    }

    @Test
    void rememberedAccountIsRestoredAtTheNextStart() throws Exception {
        var first = onEdt(() -> new SiteAccount(directory, () -> {}, () -> {}, () -> {}));
        submit(first, "Goku", "kamehameha-2026", null);
        // A second SiteAccount over the same directory restores the session the first one saved,
        // keeping the same token rather than signing in again.
        var next = onEdt(() -> new SiteAccount(directory, () -> {}, () -> {}, () -> {}));
        onEdt(() -> { next.restore(); return null; });
        settle(next);
        assertEquals("Goku", next.username());
        assertEquals(first.session().token(), next.session().token());
    }

    @Test
    void signOutEndsTheSessionAndForgetsIt() throws Exception {
        var account = onEdt(() -> new SiteAccount(directory, () -> {}, () -> {}, () -> {}));
        submit(account, "Goku", "kamehameha-2026", null);
        // Kept so the test can check, after sign-out, that the server no longer accepts this
        // token.
        String token = account.session().token();
        assertTrue(Files.exists(directory.resolve("azuriom-session.saved")));
        onEdt(() -> { LauncherTest.find(account.panel(), AbstractButton.class).stream()
                .filter(button -> "Se déconnecter".equals(button.getText())).findFirst().orElseThrow().doClick(); return null; });
        settle(account);
        assertNull(account.session());
        assertFalse(Files.exists(directory.resolve("azuriom-session.saved")));
        // logout removed the token from the server's memory, so verify now fails with reason
        // invalid_token.
        assertEquals("invalid_token", assertThrows(AzAuth.Rejected.class, () -> AzAuth.verify(token)).reason);
    }
}
