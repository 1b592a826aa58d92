/*
 * Account button and two-card panel for signing in to the site. The button opens the account view
 * through a callback, and the panel shows either a login form or the connected pseudo with a
 * logout button. Login, logout and restoring a stored token all go through run, which marks the
 * component working, does the network or storage step on a SwingWorker thread and applies the
 * result or error back on the Swing thread. The fields session, notice and working are shared
 * state: update redraws the button, card and form from them, and the changed callback tells the
 * owner to re-read them when each task starts and ends.
 */
package dbs;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

final class SiteAccount extends LauncherTheme.SecondaryButton {
    /**
     * Null when no directory was given; then the button stays disabled, restore returns at once
     * and submit does nothing.
     */
    private final SecureSessionStore store;
    private final Runnable changed;
    private final Runnable showHome;
    private final CardLayout states = new CardLayout();
    private final JPanel panel = new JPanel(states);
    private final LoginForm form = new LoginForm();
    private final JLabel name = new JLabel();
    private final LauncherTheme.SecondaryButton disconnect = new LauncherTheme.SecondaryButton("Se déconnecter");
    /**
     * Null while signed out; update chooses the form card or the account card from it.
     */
    private AzAuth.Session session;
    /**
     * Message for the owner to show; run resets it to null at each start, and the handlers of
     * restore, logout and login may set it.
     */
    private String notice;
    /**
     * True from the start of run until its done callback; it disables the button, the form inputs
     * and the logout button, and makes a second submit return early.
     */
    private boolean working;
    /**
     * Set through allow; it only affects whether the account button is enabled.
     */
    private boolean allowed = true;

    SiteAccount(Path dir, Runnable changed, Runnable showAccount, Runnable showHome) {
        super("Connexion au site");
        this.store = dir == null ? null : new SecureSessionStore(dir);
        this.changed = changed;
        this.showHome = showHome;
        addActionListener(unused -> showAccount.run());
        panel.setOpaque(false);
        panel.add(form, "connexion");
        panel.add(connectedPanel(), "compte");
        update();
    }

    JPanel panel() { return panel; }
    AzAuth.Session session() { return session; }
    String username() { return session == null ? null : session.username(); }
    String notice() { return notice; }
    boolean working() { return working; }
    /**
     * Null once signed in, since the form card is hidden then.
     */
    JButton submitButton() { return session == null ? form.submit : null; }

    void focusForm() {
        if (session == null) {
            form.identity.requestFocusInWindow();
        } else {
            disconnect.requestFocusInWindow();
        }
    }

    void clearInputs() { form.clear(); }
    void allow(boolean value) { allowed = value; update(); }

    /**
     * Checks a stored token in the background. A token failing AzAuth.validToken is wiped and
     * gives a null session. A rejection with reason invalid_token or user_banned also wipes it
     * before being rethrown, so the notice shows the site's message. Any other failure keeps the
     * token and shows a generic re-check notice.
     */
    void restore() {
        if (store == null || !store.hasSession()) {
            return;
        }
        run(() -> {
            String token = store.load();
            if (!AzAuth.validToken(token)) {
                store.clear();
                return null;
            }
            try {
                return AzAuth.verify(token);
            } catch (AzAuth.Rejected e) {
                if (e.reason.equals("invalid_token") || e.reason.equals("user_banned")) {
                    store.clear();
                }
                throw e;
            }
        }, value -> session = value,
                e -> notice = e instanceof AzAuth.Rejected
                        ? e.getMessage()
                        : "La session du site doit être vérifiée de nouveau.");
    }

    private JPanel connectedPanel() {
        LauncherTheme.Card card = formCard();
        JLabel label = new JLabel("Pseudo en jeu");
        label.setForeground(LauncherTheme.MUTED);
        label.setFont(LauncherTheme.font(13, false));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(label);
        card.add(Box.createVerticalStrut(7));
        name.setForeground(LauncherTheme.TEXT);
        name.setFont(LauncherTheme.font(23, true));
        name.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(name);
        card.add(Box.createVerticalStrut(22));
        disconnect.setAlignmentX(Component.LEFT_ALIGNMENT);
        disconnect.addActionListener(unused -> logout());
        card.add(disconnect);
        return centered(card);
    }

    /**
     * Sends the logout in the background and clears the stored token in a finally, so the local
     * copy is wiped whether or not the site answers; on failure the session is still dropped
     * locally and a notice says the site did not confirm.
     */
    private void logout() {
        // Captured before the task starts, so the background call uses this session's token
        // whatever later happens to the field.
        String token = session.token();
        run(() -> { try { AzAuth.logout(token); return null; } finally { store.clear(); } },
                value -> session = null,
                e -> { session = null; notice = "Session fermée sur ce poste. Le site n’a pas confirmé la déconnexion."; });
    }

    /**
     * Recomputes what is visible from session, working and allowed, and is called after every
     * change to them. For example, while restore runs the button shows the checking text and is
     * disabled even when allowed is true.
     */
    private void update() {
        setEnabled(store != null && allowed && !working);
        setText(working ? "Vérification du compte…" : session == null ? "Connexion au site" : session.username());
        if (session == null) {
            states.show(panel, "connexion");
        } else {
            name.setText(session.username());
            states.show(panel, "compte");
        }
        form.setWorking(working);
        disconnect.setEnabled(!working);
    }

    /**
     * Runs task off the Swing thread, then in done, back on the Swing thread, passes the result to
     * success or the failure to error. The ExecutionException thrown by get is unwrapped to its
     * cause so handlers can test for AzAuth.Rejected. working is cleared in finally, so update and
     * changed also run at the end when a handler throws.
     */
    private <T> void run(Callable<T> task, Consumer<T> success, Consumer<Throwable> error) {
        working = true;
        notice = null;
        update();
        changed.run();
        new SwingWorker<T, Void>() {
            @Override protected T doInBackground() throws Exception { return task.call(); }
            @Override protected void done() {
                try {
                    success.accept(get());
                } catch (Exception e) {
                    error.accept(e.getCause() == null ? e : e.getCause());
                } finally {
                    working = false;
                    update();
                    changed.run();
                }
            }
        }.execute();
    }

    /**
     * Shared vertical card for the login form and the account view, giving both the same padding.
     */
    private static LauncherTheme.Card formCard() {
        LauncherTheme.Card card = new LauncherTheme.Card(LauncherTheme.SURFACE, LauncherTheme.LINE);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setBorder(new EmptyBorder(23, 24, 22, 24));
        return card;
    }

    /**
     * A GridBagLayout with one default-constrained child keeps the card at its preferred size,
     * centred in the space available.
     */
    private static JPanel centered(JComponent component) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        panel.add(component);
        return panel;
    }

    /**
     * Inner class so it can read the outer store, working and session fields and call run
     * directly.
     */
    private final class LoginForm extends JPanel {
        private final JTextField identity = new JTextField(24);
        private final JPasswordField password = new JPasswordField(24);
        private final JTextField code = new JTextField(24);
        /**
         * Second-factor row, hidden until a login is rejected with a 2fa reason, and hidden again
         * by clear.
         */
        private final JPanel verification = field("Code de double authentification", code);
        private final JCheckBox remember = new JCheckBox("Rester connecté", true);
        /**
         * A single space instead of empty text keeps the label's height, so the card does not
         * shift when a message appears.
         */
        private final JLabel message = new JLabel(" ");
        private final LauncherTheme.SecondaryButton submit = new LauncherTheme.SecondaryButton("Se connecter");

        LoginForm() {
            setOpaque(false);
            setLayout(new BorderLayout());
            LauncherTheme.Card card = formCard();
            card.add(field("Pseudo ou adresse e-mail du site", identity));
            card.add(Box.createVerticalStrut(13));
            card.add(field("Mot de passe du site", password));
            verification.setBorder(new EmptyBorder(12, 0, 0, 0));
            card.add(verification);
            verification.setVisible(false);
            card.add(Box.createVerticalStrut(10));
            remember.setOpaque(false);
            remember.setForeground(LauncherTheme.TEXT);
            remember.setFont(LauncherTheme.font(12, false));
            remember.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(remember);
            card.add(Box.createVerticalStrut(8));
            message.setForeground(LauncherTheme.ALERT);
            message.setFont(LauncherTheme.font(12, false));
            message.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(message);
            card.add(Box.createVerticalStrut(10));
            submit.addActionListener(unused -> submit());
            submit.setAlignmentX(Component.LEFT_ALIGNMENT);
            card.add(submit);
            add(centered(card), BorderLayout.CENTER);
        }

        private JPanel field(String labelText, JTextField input) {
            JPanel row = new JPanel(new BorderLayout(0, 7));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            JLabel label = new JLabel(labelText);
            label.setLabelFor(input);
            label.setForeground(LauncherTheme.TEXT);
            label.setFont(LauncherTheme.font(12, true));
            input.setFont(LauncherTheme.font(14, false));
            input.setForeground(LauncherTheme.TEXT);
            input.setBackground(new Color(255, 251, 241));
            input.setCaretColor(LauncherTheme.GOLD);
            input.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(LauncherTheme.LINE),
                    new EmptyBorder(8, 9, 8, 9)));
            row.add(label, BorderLayout.NORTH);
            row.add(input, BorderLayout.CENTER);
            return row;
        }

        void setWorking(boolean value) {
            // Submit stays off without a store even when idle, matching the guard in submit.
            submit.setEnabled(!value && store != null);
            identity.setEnabled(!value);
            password.setEnabled(!value);
            code.setEnabled(!value);
            remember.setEnabled(!value);
        }

        private void submit() {
            if (working || store == null) {
                return;
            }
            String user = identity.getText().strip();
            // Kept as a char array so it can be zeroed: here on a validation failure, and in the
            // worker's finally after the login call.
            char[] secret = password.getPassword();
            String otp = code.getText().strip();
            // Limits are 1 to 254 characters of identity after strip and 1 to 512 password
            // characters, plus a code of 1 to 100 characters only when its row is visible; an
            // empty code is accepted until the site has asked for one.
            if (user.isBlank() || user.length() > 254 || secret.length == 0 || secret.length > 512
                    || (verification.isVisible() && (otp.isBlank() || otp.length() > 100))) {
                Arrays.fill(secret, '\0');
                message.setText("Vérifie les champs de connexion.");
                return;
            }
            // Read on the Swing thread before the worker starts, because both the task and the
            // success handler use it.
            boolean keep = remember.isSelected();
            message.setText("Connexion en cours…");
            run(() -> {
                try {
                    AzAuth.Session value = AzAuth.login(user, secret, otp);
                    // Without remember, any earlier stored token is wiped, a failure to wipe it is
                    // ignored, and the login counts as not remembered.
                    if (!keep) {
                        try { store.clear(); } catch (IOException ignored) { }
                        return new Login(value, false);
                    }
                    try {
                        store.save(value.token());
                        return new Login(value, true);
                    } catch (IOException e) {
                        return new Login(value, false);
                    }
                } finally {
                    Arrays.fill(secret, '\0');
                }
            }, value -> {
                session = value.session();
                clear();
                // Only warns when staying connected was asked for, because an unchecked box also
                // gives remembered false.
                if (keep && !value.remembered()) {
                    notice = "Compte connecté pour cette session. Coffre système indisponible.";
                }
                showHome.run();
            }, e -> {
                if (e instanceof AzAuth.Rejected rejected) {
                    // Both reasons reveal the code row, and revalidate lays the card out again for
                    // it. Focus goes through invokeLater because the code field stays disabled
                    // until run's finally calls update.
                    if (rejected.reason.equals("2fa") || rejected.reason.equals("invalid_2fa")) {
                        verification.setVisible(true);
                        revalidate();
                        SwingUtilities.invokeLater(code::requestFocusInWindow);
                    }
                    message.setText(rejected.getMessage());
                } else {
                    message.setText("Connexion indisponible. Réessaie dans un instant.");
                }
            });
        }

        /**
         * Clears the secret inputs, hides the code row and resets the message, keeping the
         * identity text and the remember box. Runs after a successful login and through
         * clearInputs.
         */
        void clear() {
            password.setText("");
            code.setText("");
            verification.setVisible(false);
            message.setText(" ");
        }
    }

    /**
     * Worker result carrying the session and whether its token was saved to the store.
     */
    private record Login(AzAuth.Session session, boolean remembered) { }
}
