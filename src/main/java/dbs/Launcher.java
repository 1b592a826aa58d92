/*
 * Builds and runs the undecorated Swing window of the DragonBlockSuper launcher: a card-switched
 * scene (home, account, news) above a bottom bar holding the account tile, RAM selector, radio and
 * play button. Pressing play runs a SwingWorker that prepares the pack, resolves Java and starts
 * the game process, then watches that process until it exits. The busy flag, the game process, the
 * account session with its pack transport and the update-available flag drive update(), which
 * decides what is enabled, and the status messages. accountChanged() refreshes that state and
 * triggers checkPack(), which a five-minute timer also repeats. When the channel or key resource
 * is absent, root and updater stay null and the window runs as a preview.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public final class Launcher extends JFrame {
    /**
     * Card names passed to pages.show; each must match the name used when the page was added to
     * scene.
     */
    private static final String HOME = "accueil", ACCOUNT = "compte", NEWS = "ztv";
    private static final URI VOTE = URI.create("https://launcher-site.example/vote");
    private final Path root; private final Updater updater; private final JTextField pseudo = new JTextField();
    private final JButton play = new PlayButton(); private final LauncherStatus status = new LauncherStatus(); private final MemorySelector memory;
    private final RadioPanel radio; private final SiteAccount account; private final Backdrop hero;
    private final TournamentBanner tournament = new TournamentBanner();
    private final MangaUI.Nav homeNav, newsNav, accountNav; private final JButton accountTile;
    private final ProfileAvatar profileAvatar = new ProfileAvatar();
    private final CardLayout pages = new CardLayout(); private final JPanel scene = new JPanel(pages);
    /**
     * Fires every 300 000 ms (five minutes); windowOpened sets a randomized first delay and starts
     * it only when an updater exists.
     */
    private final Timer packPoll = new Timer(300_000, event -> checkPack());
    /**
     * packSession is compared by reference with account.session() to detect a sign-in change;
     * packTransport is the authorized transport derived from it, or null.
     */
    private AzAuth.Session packSession; private Updater.Transport packTransport;
    /**
     * Read and written only on the event thread, in listeners and SwingWorker done() callbacks, so
     * they need no synchronization.
     */
    private boolean checkingPack, gameCheckStarted, packUpdateAvailable;
    /**
     * game and busy are volatile because background threads (storage cleanup, installed-game
     * check) read them; the AtomicBoolean lets at most one cleanup thread run at a time.
     */
    private volatile Process game; private volatile boolean busy; private final AtomicBoolean cleaningStorage = new AtomicBoolean();
    public static void main(String[] arguments) { Bootstrap.open(); }
    public static void start(CompletableFuture<Boolean> ready) { Bootstrap.openAfter(ready); }
    /**
     * Everything runs on the event thread, so the frame is built and shown before any other Swing
     * work. Any exception, including a failed resource, lock or key step, ends in one generic
     * error dialog and no window.
     */
    public static void start() {
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
                // Both resources must be present to enter full mode; if either is missing, root
                // and updater stay null and the launcher opens as a preview.
                byte[] channel = resource("/channel.txt"), key = resource("/public.der");
                Path root = null; Updater updater = null; FileChannel instanceChannel = null; FileLock instanceLock = null;
                if (channel != null && key != null) {
                    root = Protocol.directory(Game.userRoot());
                    // NOFOLLOW_LINKS stops the lock file from being opened through a symbolic link
                    // placed at that path.
                    instanceChannel = FileChannel.open(root.resolve("launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
                    // tryLock returns null when another process already holds the lock, which is
                    // the case the next check rejects.
                    instanceLock = instanceChannel.tryLock();
                    Protocol.require(instanceLock != null, "DragonBlockSuper est déjà ouvert.");
                    // The key bytes are parsed as an X.509 SubjectPublicKeyInfo RSA key and handed
                    // to the Updater as the catalog key.
                    PublicKey catalog = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
                    updater = new Updater(root, Protocol.endpoint(Protocol.string(channel).strip()), catalog, Updater::request, Clock.systemUTC());
                }
                Launcher launcher = new Launcher(root, updater);
                // Storing the channel and lock on the root pane keeps them referenced for as long
                // as the window exists; in preview mode both values are null.
                launcher.getRootPane().putClientProperty("dbs.lock.channel", instanceChannel);
                launcher.getRootPane().putClientProperty("dbs.lock", instanceLock);
                final Path nativeRoot = root;
                // Native startup preparation runs on a virtual thread so the window appears
                // without waiting for it.
                if (nativeRoot != null) Thread.ofVirtual().name("dbs-native-startup-update").start(() -> NativeStartup.prepare(nativeRoot));
                WindowsTaskbar.install(launcher, root);
                launcher.setVisible(true);
            }
            catch (Exception exception) {
                JOptionPane.showMessageDialog(null, "DragonBlockSuper ne peut pas s’ouvrir. Vérifie qu’il est fermé avant de réessayer.", "DragonBlockSuper", JOptionPane.ERROR_MESSAGE);
            }
        });
    }
    /**
     * Fields are assigned in dependency order: radio, memory and account exist before the layout
     * code below refers to them. The final accountChanged() call runs only after every component
     * is built, because it calls update(), which touches all of them.
     */
    Launcher(Path root, Updater updater) throws IOException {
        super("DragonBlockSuper") ; this.root = root; this.updater = updater; radio = new RadioPanel(root); memory = new MemorySelector(root);
        account = new SiteAccount(root, this::accountChanged, this::showAccount, this::showHome);
        setDefaultCloseOperation(EXIT_ON_CLOSE); setUndecorated(true); var desktop = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The minimum size keeps 24 px free on each axis of the usable desktop: on 1280×720 it is
        // 980×600, on 900×600 it shrinks to 876×576.
        setMinimumSize(new Dimension(Math.min(980, desktop.width - 24), Math.min(600, desktop.height - 24)));
        // Nine icon sizes are loaded. readImage throws if any is missing or unreadable, which
        // aborts the constructor and reaches the error dialog in start().
        var icons = new ArrayList<Image>(); for (int size : new int[] { 16, 20, 24, 32, 40, 48, 64, 128, 256 }) icons.add(readImage("/window-icon-" + size + ".png"));
        setIconImages(icons);
        var frame = new MangaUI.Paper(); frame.setLayout(new BorderLayout(0, 7)); frame.setBorder(new EmptyBorder(6, 6, 6, 6)); setContentPane(frame);
        // In preview mode the community status and news panels get null endpoints.
        hero = new Backdrop(readImage("/manga-hero.png")); var community = new CommunityStatus(updater == null ? null : updater.communityEndpoint());
        community.putClientProperty("dbs.dark", Boolean.TRUE); community.setForeground(new Color(225, 214, 196)); community.setFont(LauncherTheme.font(10, true));
        var news = new ZtvPanel(root, updater == null ? null : updater.ztvEndpoint(), this::showNews);
        homeNav = new MangaUI.Nav("Accueil", this::showHome); newsNav = new MangaUI.Nav("ZTV", news::openArticle);
        accountNav = new MangaUI.Nav("Compte", account::doClick);
        var navigation = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0)); navigation.setOpaque(false); navigation.add(homeNav); navigation.add(newsNav);
        navigation.add(accountNav);
        // The button is created with an empty action and wired afterwards, because a lambda cannot
        // refer to the variable that is still being initialized. openScreenshots needs the button
        // in order to disable and re-enable it.
        var screenshotsNav = new MangaUI.Nav("Captures", () -> {});
        screenshotsNav.addActionListener(action -> openScreenshots(screenshotsNav));
        // Captures are only offered when a root directory exists, which is also the only case
        // where openScreenshots can resolve files.
        screenshotsNav.setEnabled(root != null); navigation.add(screenshotsNav);
        navigation.add(new MangaUI.Nav("VOTE", this::openVote));
        frame.add(new MangaUI.Header(this, readImage("/logo.png"), navigation, community), BorderLayout.NORTH);
        var brolyPoster = new EventPoster(this, readImage("/broly-event.jpg"), "Broly Event", "Broly Event à 18 h chaque jour. Broly 6 étoiles le dimanche à 18 h.");
        var palacePoster = new EventPoster(this, readImage("/palais-ouverts.jpg"), "Les palais sont ouverts", "Palais de Rokan et de Velmira.");
        var brolyPromo = new MangaUI.Promo(readImage("/manga-broly.png"), true, brolyPoster::doClick);
        var palacePromo = new MangaUI.Promo(readImage("/manga-palais.png"), false, palacePoster::doClick);
        // Manual layout: the hero takes 60% of the width and the two promos stack in the rest with
        // a 7 px gap. At 1000×400 the hero is 600 wide, the promos start at x 607 with width 393
        // and height 196, and the second promo starts at y 203.
        var hubView = new MangaUI.Paper() { @Override public void doLayout() {
            int heroWidth = (int) (getWidth() * 0.60D), gap = 7;
            int promoHeight = (getHeight() - gap) / 2, promoCol = heroWidth + gap, promoColWidth = getWidth() - promoCol;
            hero.setBounds(0, 0, heroWidth, getHeight()); brolyPromo.setBounds(promoCol, 0, promoColWidth, promoHeight);
            palacePromo.setBounds(promoCol, (getHeight() + gap) / 2, promoColWidth, promoHeight);
        } };
        hubView.setLayout(null); hubView.add(hero); hubView.add(brolyPromo); hubView.add(palacePromo);
        var homeView = new MangaUI.Paper(); homeView.setLayout(new BorderLayout(0, 7)); homeView.add(tournament, BorderLayout.NORTH); homeView.add(hubView, BorderLayout.CENTER); scene.add(homeView, HOME);
        scene.add(page("Compte DragonBlockSuper", account.panel()), ACCOUNT);
        // The tile paints its own paper background and rounded border; the border is highlighted
        // on focus or rollover.
        scene.add(page("ZTV · Actualités du serveur", news.articleView()), NEWS); frame.add(scene, BorderLayout.CENTER); accountTile = new JButton() { @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create(); try { LauncherTheme.smooth(g); MangaUI.paper(g, getWidth(), getHeight());
                MangaUI.border(g, new RoundRectangle2D.Double(1.5D, 1.5D, getWidth() - 3.0D, getHeight() - 3.0D, 10, 10), hasFocus() || getModel().isRollover());
            } finally { g.dispose(); } } };
        accountTile.setContentAreaFilled(false); accountTile.setBorderPainted(false); accountTile.setFocusPainted(false); accountTile.setRolloverEnabled(true);
        accountTile.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        accountTile.setLayout(new BorderLayout(10, 0)); accountTile.setBorder(new EmptyBorder(8, 8, 8, 10));
        accountTile.addActionListener(event -> account.doClick());
        accountTile.getAccessibleContext().setAccessibleName("Ouvrir mon compte DragonBlockSuper");
        accountTile.add(profileAvatar, BorderLayout.WEST);
        // Clicks on the avatar land on that child rather than on the tile, so they are forwarded
        // to the account action, and only while the tile is enabled.
        profileAvatar.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent click) {
                if (accountTile.isEnabled()) account.doClick();
            }
        });
        var identity = new JPanel(new BorderLayout(0, 3));
        identity.setOpaque(false);
        JLabel pseudoLabel = new JLabel("Compte");
        pseudoLabel.setFont(LauncherTheme.font(13, true));
        pseudoLabel.setForeground(LauncherTheme.TEXT);
        identity.add(pseudoLabel, BorderLayout.NORTH);
        pseudo.setFont(LauncherTheme.font(19, true)); pseudo.setForeground(LauncherTheme.TEXT); pseudo.setOpaque(false);
        // The pseudo field is read-only display text; it is a text field only for its look.
        pseudo.setBorder(BorderFactory.createEmptyBorder()); pseudo.setEditable(false); pseudo.setFocusable(false);
        pseudo.setToolTipText("Ton pseudo du site est utilisé en jeu.");
        pseudo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Same forwarding as the avatar: the field receives its own clicks, so the tile's action
        // listener would not fire for them.
        pseudo.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent click) {
                if (accountTile.isEnabled()) account.doClick();
            }
        });
        identity.add(pseudo, BorderLayout.CENTER); accountTile.add(identity, BorderLayout.CENTER);
        var memoryBlock = new JPanel(new BorderLayout(0, 5)); memoryBlock.setOpaque(false);
        JLabel memoryLabel = new JLabel("RAM du jeu"); memoryLabel.setFont(LauncherTheme.font(14, true)); memoryLabel.setForeground(LauncherTheme.TEXT); memoryLabel.setLabelFor(memory);
        memoryBlock.add(memoryLabel, BorderLayout.NORTH); memory.setFont(LauncherTheme.font(18, true)); memory.setPreferredSize(new Dimension(108, 43)); memoryBlock.add(memory, BorderLayout.CENTER);
        // The theme switch repaints the content pane and notifies the news panel; its stored state
        // is restored near the end of the constructor.
        var darkSwitch = new ThemeSwitch(root, getContentPane(), news::themeChanged); memoryBlock.add(darkSwitch, BorderLayout.SOUTH);
        var playBlock = new JPanel(new BorderLayout(0, 4)); playBlock.setOpaque(false); play.setPreferredSize(new Dimension(300, 65)); playBlock.add(play, BorderLayout.NORTH); playBlock.add(status, BorderLayout.CENTER);
        // Column widths are 24.5%, 13% and 32.5% of the width, with the rest going to play. These
        // match the divider lines drawn at 0.245, 0.375 and 0.700. At width 1000 the account tile
        // is 227 wide, memory starts at x 258 and is 103 wide, the radio starts at 385 and is 303
        // wide, and play starts at 689 and is 283 wide.
        var bottom = new MangaUI.Paper() { @Override public void doLayout() { int account = (int) (getWidth() * 0.245D), memory = (int) (getWidth() * 0.130D), radio = (int) (getWidth() * 0.325D); accountTile.setBounds(6, 16, account - 18, getHeight() - 37); memoryBlock.setBounds(account + 13, 11, memory - 27, 110); Launcher.this.radio.setBounds(account + memory + 10, 9, radio - 22, getHeight() - 22); playBlock.setBounds(account + memory + radio + 9, 2, getWidth() - account - memory - radio - 17, getHeight() - 7); }
            @Override protected void paintComponent(Graphics g) { super.paintComponent(g); var ink = (Graphics2D) g.create(); try { LauncherTheme.smooth(ink); ink.setColor(LauncherTheme.TEXT); ink.setStroke(new BasicStroke(1.4F)); for (var ratio : new double[] { 0.245D, 0.375D, 0.700D }) { int x = (int) (getWidth() * ratio); ink.drawLine(x, 12, x, getHeight() - 15); } } finally { ink.dispose(); } } };
        bottom.setLayout(null); bottom.setPreferredSize(new Dimension(1000, 133)); bottom.add(accountTile); bottom.add(memoryBlock); bottom.add(radio);
        bottom.add(playBlock); frame.add(bottom, BorderLayout.SOUTH); homeNav.setSelected(true);
        // Minimizing pauses the community status. update() also hides the hero and tournament
        // animation while the window is iconified.
        addWindowStateListener(state -> { community.active((getExtendedState() & ICONIFIED) == 0); update(); });
        addWindowListener(new WindowAdapter() {
            @Override public void windowOpened(WindowEvent event) {
                community.active(true);
                if (updater != null) {
                    // The first pack check comes 240–360 s after opening, randomized, so launchers
                    // opened at the same moment do not all poll the server together.
                    packPoll.setInitialDelay(240_000 + ThreadLocalRandom.current().nextInt(120_000));
                    packPoll.start();
                }
                // The radio, account restore and retired-pack cleanup start only once the window
                // is actually open.
                radio.start(); account.restore(); cleanStorage();
                // Screenshot import runs on a virtual thread, and its I/O or permission failures
                // are ignored because they do not affect launching.
                if (root != null) Thread.ofVirtual().name("dbs-screenshots-import").start(() -> {
                    try {
                        Screenshots.prepare(root, Screenshots.pictures());
                    } catch (IOException | DirectoryIteratorException | SecurityException refused) {}
                });
            }
            // The timer and radio are stopped on both closing and closed, so whichever event
            // arrives first shuts them down.
            @Override public void windowClosing(WindowEvent event) { packPoll.stop(); radio.stop(); }
            @Override public void windowClosed(WindowEvent event) { packPoll.stop(); radio.stop(); }
        });
        // Play becomes the default button, so Enter launches from the home page.
        play.addActionListener(action -> play()); getRootPane().setDefaultButton(play); darkSwitch.restore(); accountChanged();
        // The default size is 1320×780, clamped to leave 24 px of desktop margin, and the window
        // is centered.
        setSize(Math.min(1320, desktop.width - 24), Math.min(780, desktop.height - 24)); setLocationRelativeTo(null);
    }
    private void play() {
        // Ignores the click while a launch is in progress, while the account form is working or
        // while a game process is alive, so two launches cannot overlap.
        if (busy || account.working() || game != null && game.isAlive()) return;
        if (updater == null) { message("Aperçu · Le jeu sera disponible après publication.", false); return; }
        var signedIn = account.session();
        if (signedIn == null) { showAccount(); return; }
        // The selected gibibytes are converted to mebibytes (4 becomes 4096). packTransport is
        // captured now so that a sign-in change during the launch does not switch the transport
        // being used.
        showHome(); int selectedMemory = memory.gibibytes() * 1024; var accountPacks = packTransport; busy = true; update(); message("Vérification du jeu…", false);
        new SwingWorker<Game.Started, Void>() {
            // failure is reassigned before each stage, so if a stage throws, done() shows the
            // message of the stage that failed.
            private String failure = "Le jeu est momentanément indisponible. Réessaie dans quelques instants."; private boolean updatePending;
            @Override protected Game.Started doInBackground() throws Exception {
                // The UpdateWork scope covers preparation, Java resolution and launch; the cleanup
                // and installed-game check threads take the same scope.
                try (UpdateWork exclusive = UpdateWork.begin()) {
                    if (GameStorage.gameRunning(root)) { failure = "Ferme le jeu déjà ouvert avant de relancer DragonBlockSuper."; throw new IOException(failure); }
                    Updater.Active active;
                    try { active = PlaySession.prepare(updater, Launcher.this::showAsync, Launcher.this::transferAsync, accountPacks); }
                    finally { try { updatePending = updater.updateAvailable(); } catch (Exception inspection) {} }
                    failure = "Le moteur du jeu n’a pas pu être préparé sur cet ordinateur.";
                    Path java = GameJava.resolve(root, Launcher.this::showAsync, Launcher.this::transferAsync);
                    failure = "DragonBlockSuper n’a pas pu démarrer. Réessaie dans quelques instants.";
                    // handoffRadio is passed to the game launch; it runs the radio handoff on the
                    // event thread while this worker thread waits.
                    var launch = Game.launch(root, active.game(), java, signedIn.username(), selectedMemory, active.signed().catalog().server(), Game.importFolders(), Updater::request, Launcher.this::showAsync, Launcher.this::transferAsync, Launcher.this::handoffRadio);
                    // Screenshots are followed on a separate virtual thread tied to the started
                    // process, so the worker can return the launch at once.
                    Thread.ofVirtual().name("dbs-screenshots-follow").start(() -> {
                        try {
                            Screenshots.follow(root, active.game(), Screenshots.pictures(), launch.process());
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                        } catch (IOException | DirectoryIteratorException | SecurityException ignored) {}
                    });
                    return launch;
                }
            }
            @Override protected void done() {
                // done() runs on the event thread. busy is cleared first, so the update() at the
                // end re-enables the controls whatever the outcome.
                busy = false; packUpdateAvailable = updatePending;
                try {
                    var launch = get(); var process = launch.process(); game = process; message("Chargement de DragonBlockSuper…", false);
                    // The loading callback only reports success if this same process is still the
                    // current game and alive, so a late signal from an earlier run is ignored.
                    launch.loadingFinished().whenComplete((ready, loadingFailure) -> SwingUtilities.invokeLater(() -> {
                        if (game == process && process.isAlive()) { radio.loadingFinished(); message("DragonBlockSuper est lancé.", false); }
                    }));
                    process.onExit().thenAccept(finished -> SwingUtilities.invokeLater(() -> {
                        // Exit notices for a process that is no longer current are dropped.
                        // Clearing game here is what lets play and storage cleanup run again.
                        if (game != finished) return;
                        radio.loadingFinished(); game = null;
                        // Exit code 0 returns to the idle pack status; any other code shows a
                        // retry warning.
                        if (finished.exitValue() == 0) idlePackStatus(); else message("DragonBlockSuper s’est arrêté. Clique sur Jouer pour réessayer.", true);
                        update(); cleanStorage();
                    }));
                } catch (Exception failed) {
                    radio.loadingFinished();
                    // get() wraps worker exceptions, so the cause is unwrapped before the
                    // exception is logged and its type is inspected.
                    Throwable cause = failed.getCause() == null ? failed : failed.getCause(); log(cause);
                    // Download, pack-access and disk-space errors carry messages meant for the
                    // player; anything else gets the stage message recorded in failure.
                    message(cause instanceof GameJava.DownloadRejected rejected ? rejected.userMessage()
                            : cause instanceof Updater.DownloadFailed transfer ? transfer.userMessage()
                            : cause instanceof PackAccess.Denied || cause instanceof Updater.LowDiskSpace ? cause.getMessage() : failure, true);
                    cleanStorage();
                } update();
            }
        }.execute();
    }
    private void cleanStorage() {
        // Cleanup is skipped in preview mode, during a launch or while a game runs, and
        // compareAndSet lets only the first caller start a thread.
        if (updater == null || busy || game != null || !cleaningStorage.compareAndSet(false, true)) return;
        // A low-priority daemon thread keeps cleanup from delaying exit or competing with the
        // interface.
        Thread.ofPlatform().name("dbs-retired-packs").daemon().priority(Thread.MIN_PRIORITY).start(() -> {
            // The predicate re-reads the volatile fields on every call, so each check sees whether
            // play has started since cleanup began. The flag is reset in finally even when cleanup
            // throws.
            try (UpdateWork exclusive = UpdateWork.begin()) { updater.cleanRetired(() -> !busy && game == null); }
            catch (Exception ignored) {}
            finally { cleaningStorage.set(false); }
        });
    }
    /**
     * Called from the launch worker thread: invokeAndWait runs radio.handoff on the event thread
     * and blocks until it returns its int. It must not be called from the event thread itself,
     * where invokeAndWait throws.
     */
    private int handoffRadio() {
        var task = new FutureTask<>(radio::handoff);
        try { SwingUtilities.invokeAndWait(task); return task.get(); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw new IllegalStateException("Lancement du jeu interrompu.", interrupted); }
        catch (InvocationTargetException | ExecutionException failed) { throw new IllegalStateException("Le transfert de la radio a échoué.", failed); }
    }
    /**
     * Writes the full stack trace as UTF-8 to launcher-error.log under root; a failure to write
     * the log is ignored.
     */
    private void log(Throwable error) { try { var trace = new StringWriter(); error.printStackTrace(new PrintWriter(trace)); Protocol.write(root.resolve("launcher-error.log"), Protocol.utf8(trace.toString())); } catch (IOException ignored) {} }
    /**
     * Recomputes every control from busy, the game process and the account state, so it must be
     * called after any of them changes. The play label moves through Préparation…, En jeu, Se
     * connecter or Jouer.
     */
    private void update() { boolean running = game != null && game.isAlive(); hero.visibleWindow(!running && (getExtendedState() & ICONIFIED) == 0); tournament.visibleWindow(!running && (getExtendedState() & ICONIFIED) == 0); play.setEnabled(!busy && !running && !account.working()); pseudo.setEnabled(!busy && !running && !account.working()); memory.setEnabled(!busy && !running); account.allow(!busy && !running); accountNav.setEnabled(account.isEnabled()); accountTile.setEnabled(account.isEnabled()); play.setText(busy ? "Préparation…" : running ? "En jeu" : account.username() == null ? "Se connecter" : "Jouer"); }
    private void accountChanged() {
        var signedIn = account.session(); profileAvatar.session(signedIn);
        // A new session reference resets the transport and the cached update flag, so the previous
        // account's pack state is never shown for the new one.
        if (signedIn != packSession) {
            packSession = signedIn; packTransport = updater == null || signedIn == null ? null : updater.authorized(signedIn.token()); packUpdateAvailable = false;
        }
        // If the account page is visible, its submit button stays the Enter target after the
        // refresh.
        String username = account.username(); pseudo.setText(username == null ? "Connexion requise" : username); pseudo.setFont(LauncherTheme.font(username == null ? 13 : 19, true)); pseudo.setForeground(username == null ? LauncherTheme.MUTED : LauncherTheme.TEXT); update(); if (account.panel().isShowing()) getRootPane().setDefaultButton(account.submitButton());
        // While launching or in game, the status line belongs to the launch flow and is left
        // untouched.
        if (busy || game != null && game.isAlive()) return;
        if (account.notice() != null) message(account.notice(), false);
        else if (account.working()) message("Vérification du compte…", false);
        else if (updater == null) message("Aperçu du launcher", false);
        else if (username == null) { message("Ton pseudo du site sera utilisé en jeu.", false); } else idlePackStatus();
        // Every account change also triggers a pack check; checkPack itself returns early when
        // nothing can be checked.
        checkPack();
    }
    /** Shows whether a pack update is available, the game is ready, or it will be downloaded on first launch. */
    private void idlePackStatus() {
        // The active file under root marks an installed pack, which distinguishes ready from not
        // yet downloaded.
        if (packUpdateAvailable) status.updateAvailable();
        else if (Files.isRegularFile(root.resolve("active"), LinkOption.NOFOLLOW_LINKS)) message("Prêt à jouer", false);
        else message("Le jeu sera téléchargé au premier lancement.", false);
    }
    /** Checks in the background whether the installed pack has an update for the signed-in account. */
    private void checkPack() {
        // Runs only for a signed-in full-mode session with an installed pack, a visible window,
        // and no check, launch, account work or game already in progress.
        if (packTransport == null || checkingPack || busy || account.working() || game != null && game.isAlive() || !isShowing()
                || !Files.isRegularFile(root.resolve("active"), LinkOption.NOFOLLOW_LINKS)) return;
        // The session is captured so done() can tell whether the account changed while the check
        // ran.
        var observedSession = packSession; var transport = packTransport; checkingPack = true;
        new SwingWorker<Boolean, Void>() {
            @Override protected Boolean doInBackground() throws Exception {
                // A failed refresh is ignored; updateAvailable() is still asked, so the result
                // reflects whatever the updater already knows.
                try { updater.refresh(transport); } catch (IOException unavailable) {}
                return updater.updateAvailable();
            }
            @Override protected void done() {
                checkingPack = false;
                // If the session changed during the check, the result belongs to the old account
                // and is dropped, and a fresh check starts for the new one.
                if (observedSession != packSession) { checkPack(); return; }
                if (busy || account.working() || game != null && game.isAlive()) return;
                try {
                    var updateAvailable = get();
                    // When no update is pending, a verification of the installed game starts once
                    // per launcher run, under UpdateWork, and is skipped if a launch has begun.
                    if (!updateAvailable && !gameCheckStarted) {
                        gameCheckStarted = true;
                        Thread.ofPlatform().name("dbs-game-check").daemon().start(() -> {
                            try (UpdateWork exclusive = UpdateWork.begin()) {
                                var active = updater.active();
                                if (active != null && !busy && game == null) updater.verifyInstalled(active, true);
                            } catch (Exception background) {}
                        });
                    }
                    // An unchanged result returns early, so a periodic check does not overwrite a
                    // more recent status message.
                    if (updateAvailable == packUpdateAvailable) return;
                    packUpdateAvailable = updateAvailable; idlePackStatus();
                } catch (Exception ignored) {}
            }
        }.execute();
    }
    /**
     * Wraps a page in a padded panel with a back button and a title above its content.
     */
    private JPanel page(String title, JComponent content) {
        var frame = new Sidebar(); frame.setLayout(new BorderLayout(0, 20)); frame.setBorder(new EmptyBorder(23, 24, 24, 24));
        var header = new JPanel(new BorderLayout(17, 0)); header.setOpaque(false);
        // Going back is refused while the account form is working, so a pending request keeps its
        // page.
        var back = new LauncherTheme.SecondaryButton("‹  Retour"); back.addActionListener(action -> { if (!account.working()) showHome(); });
        var heading = new JLabel(title); heading.setForeground(LauncherTheme.TEXT); heading.setFont(LauncherTheme.font(23, true));
        header.add(back, BorderLayout.WEST); header.add(heading, BorderLayout.CENTER); frame.add(header, BorderLayout.NORTH); frame.add(content, BorderLayout.CENTER); return frame;
    }
    private static final class Sidebar extends MangaUI.Paper {}
    /**
     * Leaving for home clears the account form and gives Enter back to the play button.
     */
    private void showHome() { account.clearInputs(); pages.show(scene, HOME); homeNav.setSelected(true); newsNav.setSelected(false); accountNav.setSelected(false); getRootPane().setDefaultButton(play); }
    private void showAccount() { pages.show(scene, ACCOUNT); homeNav.setSelected(false); newsNav.setSelected(false); accountNav.setSelected(true); getRootPane().setDefaultButton(account.submitButton()); account.focusForm(); }
    /**
     * The news page has no default button, so Enter does nothing there.
     */
    private void showNews() { pages.show(scene, NEWS); homeNav.setSelected(false); newsNav.setSelected(true); accountNav.setSelected(false); getRootPane().setDefaultButton(null); }
    /** Opens the vote page in the browser without blocking the interface. */
    private void openVote() {
        // Browsing may block or fail, so it runs off the event thread. On failure the address is
        // shown in the status line, unless a launch is using that line.
        Thread.ofVirtual().start(() -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    throw new IOException("Navigateur indisponible.");
                Desktop.getDesktop().browse(VOTE);
            } catch (IOException | UnsupportedOperationException | SecurityException refused) {
                SwingUtilities.invokeLater(() -> {
                    if (!busy) message("Ouvre launcher-site.example/vote dans ton navigateur.", true);
                });
            }
        });
    }
    private void openScreenshots(JButton button) {
        // The button stays disabled until preparation and opening finish, which blocks repeated
        // clicks during the work.
        button.setEnabled(false);
        Thread.ofVirtual().name("dbs-screenshots").start(() -> {
            String failure = null;
            try {
                var ready = Screenshots.prepare(root, Screenshots.pictures());
                try {
                    if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
                        throw new IOException("Explorateur indisponible.");
                    Desktop.getDesktop().open(ready.toFile());
                } catch (IOException | UnsupportedOperationException | SecurityException blocked) {
                    // The folder was prepared but no file manager could open it, so the player is
                    // told where to find it.
                    failure = "Ouvre Images → DragonBlockSuper → Screenshots.";
                }
            } catch (IOException | DirectoryIteratorException | SecurityException blocked) {
                failure = "Le dossier des captures n’a pas pu être préparé.";
            }
            // failure is reassigned in the try blocks, so a final copy is needed for the lambda.
            final String finalFailure = failure;
            // The button is re-enabled on the event thread in every case; the warning is
            // suppressed while a launch owns the status line.
            SwingUtilities.invokeLater(() -> { button.setEnabled(true); if (finalFailure != null && !busy) message(finalFailure, true); });
        });
    }
    /**
     * Progress callbacks are applied only while busy, so updates arriving after done() cannot
     * overwrite the final message.
     */
    private void showAsync(String text) { SwingUtilities.invokeLater(() -> { if (busy) message(text, false); }); }
    private void transferAsync(DownloadProgress.Update update) { SwingUtilities.invokeLater(() -> { if (busy) status.transfer(update); }); }
    private void message(String text, boolean warning) { status.message(text, warning); }
    private static void add(JPanel panel, Component component) { if (component instanceof JComponent swing) swing.setAlignmentX(LEFT_ALIGNMENT); panel.add(component); }
    /**
     * Returns null for a missing resource, which start() treats as preview mode; read errors are
     * thrown.
     */
    private static byte[] resource(String name) throws IOException { try (InputStream input = Launcher.class.getResourceAsStream(name)) { return input == null ? null : Protocol.read(input, 4_096); } }
    /**
     * Missing or undecodable images are both rejected, so callers never receive a null image.
     */
    private static BufferedImage readImage(String name) throws IOException { try (InputStream input = Launcher.class.getResourceAsStream(name)) { Protocol.require(input != null, "Un visuel de DragonBlockSuper est manquant."); var image = ImageIO.read(input); Protocol.require(image != null, "Un visuel de DragonBlockSuper est illisible."); return image; } }
    private static final class PlayButton extends JButton {
        PlayButton() { super("Jouer"); setPreferredSize(new Dimension(300, 65)); setContentAreaFilled(false); setBorderPainted(false); setFocusPainted(false); setRolloverEnabled(true); setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); }
        @Override protected void paintComponent(Graphics g) { var ink = (Graphics2D) g.create(); try { LauncherTheme.smooth(ink); int width = getWidth(), height = getHeight();
            // The fill color follows the button state in priority order: disabled, then pressed,
            // then rollover, then the normal red.
            Color fill = !isEnabled() ? new Color(153, 135, 117) : getModel().isPressed() ? new Color(155, 12, 17) : getModel().isRollover() ? new Color(231, 30, 25) : MangaUI.RED;
            MangaUI.brush(ink, 1, 2, width - 2, height - 5, fill);
            // The font shrinks one point at a time from 48 until the upper-case text fits within
            // width minus 24, stopping at 19. On a 300 px button the text must be at most 276 px
            // wide.
            String text = getText().toUpperCase(Locale.FRENCH); float size = 48; ink.setFont(MangaUI.display(size)); while (ink.getFontMetrics().stringWidth(text) > width - 24 && size > 19) ink.setFont(MangaUI.display(--size)); FontMetrics metrics = ink.getFontMetrics();
            // The baseline is placed so the line's full height is centered vertically, and the
            // text is centered horizontally.
            ink.setColor(Color.WHITE); ink.drawString(text, (width - metrics.stringWidth(text)) / 2, (height - metrics.getHeight()) / 2 + metrics.getAscent());
            // The focus ring is drawn inset by 4 px because focusPainted is turned off in the
            // constructor.
            if (hasFocus()) { ink.setColor(LauncherTheme.TEXT); ink.setStroke(new BasicStroke(2)); ink.drawRect(4, 4, width - 9, height - 9); }
        } finally { ink.dispose(); } }
    }
}
