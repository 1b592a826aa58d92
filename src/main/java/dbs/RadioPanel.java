/*
 * Builds the launcher's radio card: a play/stop button, a title, a volume slider with a percentage
 * label, and a checkbox for radio during game loading. The Radio object reports every state change
 * through update, which stores it in state and repaints the button, tooltips and status text. The
 * volume and the checkbox are read from small files in the launcher directory at construction and
 * written back when the user changes them. handoff and loadingFinished bracket a game launch: the
 * first stops the radio and locks the controls, and the second unlocks them by replaying the last
 * reported state.
 */
package dbs;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicSliderUI;

final class RadioPanel extends LauncherTheme.Card {
    /**
     * Value handoff returns when the loading-radio box is ticked; an unticked box gives 0 instead.
     */
    private static final int LOADING_VOLUME = 22;
    private final JLabel status = new JLabel();
    private final AudioButton listen = new AudioButton();
    /**
     * Radio gets update as its callback, so the button and status only change when Radio reports a
     * state, never directly on click.
     */
    private final Radio radio = new Radio(this::update);
    private final JCheckBox loadingRadio = new JCheckBox("Radio pendant le chargement");
    /**
     * Set by handoff and cleared by loadingFinished; while true, update disables both the listen
     * button and the checkbox.
     */
    private boolean gameLoading;
    /**
     * Last state passed to update, kept so handoff and loadingFinished can re-run update and
     * change only the enabled flags.
     */
    private Radio.State state = Radio.State.OFF;

    RadioPanel(Path launcherDirectory) {
        super(LauncherTheme.SURFACE, LauncherTheme.LINE);
        setLayout(new BorderLayout(10, 0));
        setBorder(new EmptyBorder(6, 9, 6, 9));
        setPreferredSize(new Dimension(340, 108));

        JPanel text = new JPanel(new BorderLayout(8, 0));
        text.setOpaque(false);
        JLabel title = new JLabel("Radio DragonBlockSuper");
        title.setForeground(LauncherTheme.TEXT);
        title.setFont(LauncherTheme.font(16f, true));
        status.setFont(LauncherTheme.font(10f, false));
        status.setPreferredSize(new Dimension(0, 0));
        text.add(title, BorderLayout.CENTER);
        text.setToolTipText(title.getText());

        listen.setPreferredSize(new Dimension(43, 62));
        // Only asks Radio to toggle; the playing flag flips later, when Radio reports the new
        // state through update.
        listen.addActionListener(event -> radio.toggle());
        JPanel centerButton = new JPanel(new GridBagLayout());
        centerButton.setOpaque(false);
        centerButton.add(listen);
        add(centerButton, BorderLayout.WEST);
        JPanel center = new JPanel(new BorderLayout(0, 5));
        center.setOpaque(false);
        center.add(text, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);

        JPanel volume = new JPanel(new BorderLayout(9, 0));
        volume.setOpaque(false);
        JLabel icon = new JLabel("\u266b");
        icon.setForeground(LauncherTheme.MUTED);
        icon.setFont(LauncherTheme.font(11f, false));
        JLabel label = new JLabel("", SwingConstants.RIGHT);
        label.setForeground(LauncherTheme.TEXT);
        label.setFont(LauncherTheme.font(11f, true));
        label.setPreferredSize(new Dimension(42, 20));
        // With no launcher directory the path is null, so readVolume falls back to the default and
        // the listener below never writes.
        Path volumeFile = launcherDirectory == null ? null : launcherDirectory.resolve("radio-volume");
        int storedVolume = readVolume(volumeFile);
        // The stored level is applied to Radio before the slider exists, so playback uses it even
        // if the slider is never touched.
        radio.volume(storedVolume);
        label.setText(storedVolume + " %");
        JSlider volumeSlider = new JSlider(0, 100, storedVolume);
        volumeSlider.getAccessibleContext().setAccessibleName("Volume de la radio");
        volumeSlider.setOpaque(false);
        volumeSlider.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        volumeSlider.setUI(new VolumeSlider(volumeSlider));
        // Radio and label follow every tick, including mid-drag, but the file is written only once
        // the drag ends; dragging from 20 to 80 writes "80" once. A failed write is ignored, so
        // the level holds for this session but is not restored next start.
        volumeSlider.addChangeListener(event -> {
            int value = volumeSlider.getValue();
            radio.volume(value);
            label.setText(value + " %");
            if (!volumeSlider.getValueIsAdjusting() && volumeFile != null) {
                try {
                    Protocol.write(volumeFile, Protocol.utf8(Integer.toString(value)));
                } catch (IOException ignored) {
                }
            }
        });
        icon.setLabelFor(volumeSlider);
        volume.add(icon, BorderLayout.WEST);
        volume.add(volumeSlider, BorderLayout.CENTER);
        volume.add(label, BorderLayout.EAST);
        JPanel volumeBlock = new JPanel(new BorderLayout(0, 6));
        volumeBlock.setOpaque(false);
        volumeBlock.add(volume, BorderLayout.NORTH);
        Path loadingFile = launcherDirectory == null ? null : launcherDirectory.resolve("radio-loading");
        loadingRadio.setOpaque(false);
        loadingRadio.setFont(LauncherTheme.font(11f, false));
        loadingRadio.setForeground(LauncherTheme.TEXT);
        // The box starts ticked unless the file holds exactly "0" after stripping whitespace.
        loadingRadio.setSelected(loadDuringStartup(loadingFile));
        loadingRadio.addActionListener(event -> {
            if (loadingFile != null) {
                try {
                    // Written as "1" or "0"; loadDuringStartup treats anything other than "0" as
                    // ticked.
                    Protocol.write(loadingFile, Protocol.utf8(loadingRadio.isSelected() ? "1" : "0"));
                } catch (IOException ignored) {
                }
            }
        });
        volumeBlock.add(loadingRadio, BorderLayout.SOUTH);
        center.add(volumeBlock, BorderLayout.CENTER);
        // Sets the button icon, tooltips and status text before Radio has reported any state.
        update(Radio.State.OFF);
    }

    void start() {
        radio.start();
    }

    void stop() {
        radio.stop();
    }

    /**
     * gameLoading is set before update runs, so that call disables the controls. The result is the
     * volume the game loading phase gets: 22 with the box ticked, 0 without.
     */
    int handoff() {
        gameLoading = true;
        int gameVolume = loadingRadio.isSelected() ? LOADING_VOLUME : 0;
        radio.stop();
        update(state);
        return gameVolume;
    }

    /**
     * Replays the stored state with the flag cleared, so the checkbox re-enables; the button stays
     * disabled if that state is STOPPING.
     */
    void loadingFinished() {
        gameLoading = false;
        update(state);
    }

    /**
     * A missing path, a link or any non-regular file gives the default volume. Otherwise the
     * stripped text is parsed and clamped to 0–100: "250" gives 100, "-5" gives 0, and "abc" falls
     * back to the default.
     */
    private static int readVolume(Path file) {
        if (file == null || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return Radio.DEFAULT_VOLUME;
        }
        try {
            String stored = Protocol.string(Protocol.read(file, 16)).strip();
            return Math.clamp(Integer.parseInt(stored), 0, 100);
        } catch (IOException | NumberFormatException ignored) {
            return Radio.DEFAULT_VOLUME;
        }
    }

    /**
     * Defaults to true when the file is absent, not a regular file or unreadable; " 0\n" strips to
     * "0" and gives false, while "no" gives true.
     */
    private static boolean loadDuringStartup(Path file) {
        if (file == null || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        try {
            return !Protocol.string(Protocol.read(file, 8)).strip().equals("0");
        } catch (IOException ignored) {
            return true;
        }
    }

    /**
     * CONNECTING and STOPPING count as playing, so the button shows pause bars as soon as a stream
     * is requested and until it has fully stopped.
     */
    private void update(Radio.State radioState) {
        state = radioState;
        listen.playing = switch (radioState) {
            case CONNECTING, PLAYING, STOPPING -> true;
            case OFF, ERROR -> false;
        };
        // The button is locked during STOPPING so a second toggle cannot be sent while the stream
        // is still shutting down.
        listen.setEnabled(!gameLoading && radioState != Radio.State.STOPPING);
        loadingRadio.setEnabled(!gameLoading);
        // The tooltip and accessible name describe what a click would do, not the current state.
        String action = listen.playing ? "Arrêter la radio du launcher" : "Écouter la radio dans le launcher";
        listen.setToolTipText(action);
        listen.getAccessibleContext().setAccessibleName(action);
        listen.repaint();
        status.setForeground(switch (radioState) {
            case PLAYING -> LauncherTheme.LIVE;
            case ERROR -> LauncherTheme.ALERT;
            default -> LauncherTheme.MUTED;
        });
        status.setText(switch (radioState) {
            case OFF -> "Radio arrêtée";
            case CONNECTING -> "Connexion au direct…";
            case PLAYING -> "●  En direct";
            case STOPPING -> "Arrêt du flux…";
            case ERROR -> "Flux indisponible";
        });
        // The whole card's tooltip mirrors the status text.
        setToolTipText(status.getText());
    }

    private static final class StationIcon extends JComponent {
        StationIcon() {
            setPreferredSize(new Dimension(39, 39));
        }

        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                LauncherTheme.smooth(g);
                g.setColor(new Color(48, 41, 37));
                g.fillRoundRect(0, 0, 39, 39, 12, 12);
                g.setColor(new Color(111, 78, 48));
                g.drawRoundRect(0, 0, 38, 38, 12, 12);
                g.setColor(LauncherTheme.GOLD);
                g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                int[] bars = {8, 15, 21, 13, 7};
                for (int i = 0; i < bars.length; i++) {
                    int x = 11 + i * 4;
                    g.drawLine(x, 19 - bars[i] / 2, x, 19 + bars[i] / 2);
                }
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Paints a red rounded button whose icon depends on playing, a field written only by update in
     * the enclosing panel.
     */
    private static final class AudioButton extends LauncherTheme.SecondaryButton {
        boolean playing;

        AudioButton() {
            super("");
            setPreferredSize(new Dimension(39, 39));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                LauncherTheme.smooth(g);
                int width = getWidth();
                int height = getHeight();
                // A brighter red on rollover, the theme red otherwise, and the muted colour when
                // disabled.
                g.setColor(isEnabled() ? (getModel().isRollover() ? new Color(227, 33, 25) : MangaUI.RED) : LauncherTheme.MUTED);
                g.fillRoundRect(1, 1, width - 2, height - 2, 9, 9);
                g.setColor(LauncherTheme.TEXT);
                g.setStroke(new BasicStroke(1.7f));
                g.drawRoundRect(1, 1, width - 2, height - 2, 9, 9);
                g.setColor(Color.WHITE);
                // Pause bars are centred on the button: at the 43×62 size set by the panel, they
                // sit at x 12 and x 24 and run from y 20 to 42.
                if (playing) {
                    g.fillRoundRect(width / 2 - 9, height / 2 - 11, 6, 22, 2, 2);
                    g.fillRoundRect(width / 2 + 3, height / 2 - 11, 6, 22, 2, 2);
                } else LauncherTheme.playIcon(g, width / 2f - 6f, height / 2f - 10f, 20f);
                // An inner ring 4 pixels in marks keyboard focus.
                if (hasFocus()) {
                    g.setColor(Color.WHITE);
                    g.drawRoundRect(4, 4, width - 8, height - 8, 6, 6);
                }
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Slider look: a 13-pixel round thumb over a 4-pixel track that is gold up to the thumb's
     * centre, with focus shown as a ring on the thumb.
     */
    private static final class VolumeSlider extends BasicSliderUI {
        VolumeSlider(JSlider slider) {
            super(slider);
        }

        @Override protected Dimension getThumbSize() {
            return new Dimension(13, 13);
        }

        @Override public void paintTrack(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                LauncherTheme.smooth(g);
                // Centres the 4-pixel band vertically: a track at y 10 with height 20 gives y 18,
                // so the band covers 18 to 22.
                int y = trackRect.y + trackRect.height / 2 - 2;
                g.setColor(new Color(185, 172, 151));
                g.fillRoundRect(trackRect.x, y, trackRect.width, 4, 4, 4);
                g.setColor(LauncherTheme.GOLD);
                // The fill runs from the track start to the thumb's centre and is floored at 0, so
                // the width never goes negative.
                g.fillRoundRect(trackRect.x, y, Math.max(0, thumbRect.x + thumbRect.width / 2 - trackRect.x), 4, 4, 4);
            } finally {
                g.dispose();
            }
        }

        @Override public void paintThumb(Graphics graphics) {
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                LauncherTheme.smooth(g);
                g.setColor(LauncherTheme.GOLD);
                g.fillOval(thumbRect.x + 1, thumbRect.y + 1, thumbRect.width - 2, thumbRect.height - 2);
                if (slider.hasFocus()) {
                    g.setColor(LauncherTheme.TEXT);
                    g.drawOval(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height);
                }
            } finally {
                g.dispose();
            }
        }

        /**
         * Left empty so no default focus rectangle is drawn; paintThumb draws the focus ring
         * instead.
         */
        @Override public void paintFocus(Graphics graphics) {
        }
    }
}
