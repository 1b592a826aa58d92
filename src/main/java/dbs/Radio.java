/*
 * Plays the station's MP3 stream and reports progress through a State callback. Each start creates
 * a Session that connects and decodes on its own virtual thread, writing scaled 16-bit samples to
 * an audio line. A session's final OFF or ERROR state is posted to the Swing event thread, and
 * only while that session is still current, so a stale session cannot clear or overwrite a newer
 * one. Volume is read by the decoding thread on every buffer.
 */
package dbs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;

import javazoom.jl.decoder.SampleBuffer;

/** Lecture du flux MP3 de la station, avec volume réglable. */
final class Radio {
    static final URI STATION = Mp3Stream.STATION;
    static final int DEFAULT_VOLUME = 10;
    /**
     * At volume 100 each sample is multiplied by 0.3. The default volume of 10 gives 0.03.
     */
    private static final float MAX_GAIN = 0.3F;

    enum State { OFF, CONNECTING, PLAYING, STOPPING, ERROR }

    private final Consumer<State> state;
    private volatile int volume = DEFAULT_VOLUME;
    /**
     * current stays set while a session is stopping and is cleared only inside the session's own
     * invokeLater task.
     */
    private Session current;
    Radio(Consumer<State> state) { this.state = state; }
    void volume(int value) { volume = Math.clamp(value, 0, 100); }
    void toggle() { if (current == null) start(); else stop(); }

    void start() {
        if (current != null)
            return;
        var session = new Session();
        current = session; state.accept(State.CONNECTING);
        Thread.ofVirtual().name("dbs-radio").start(session::play);
    }

    /**
     * Closing the line and disconnecting happen on a separate thread, to end a write or read that
     * may be blocking the playing thread. The current session is not cleared here; play's finally
     * does that and reports OFF.
     */
    void stop() {
        var session = current;
        if (session == null || session.cancelled)
            return;
        session.cancelled = true; state.accept(State.STOPPING);
        Thread.ofVirtual().start(() -> {
            var output = session.line; if (output != null) output.close();
            var stream = session.connection; if (stream != null) stream.disconnect();
        });
    }

    static InputStream connect() throws IOException {
        return Mp3Stream.body(Mp3Stream.connection());
    }

    static void decode(InputStream source, Mp3Stream.Frames frames) throws Exception {
        Mp3Stream.decode(source, frames);
    }

    private final class Session {
        volatile boolean cancelled; volatile SourceDataLine line;
        volatile HttpsURLConnection connection; private final byte[] pcm = new byte[8192];
        void play() {
            try {
                if (cancelled)
                    return;
                connection = Mp3Stream.connection();
                // A second check after connecting drops a connection that completed after stop was
                // requested.
                if (cancelled)
                    return;
                try (var source = Mp3Stream.body(connection)) {
                    decode(source, this::writeSamples);
                }
            } catch (Exception exception) {
                // L'échec est signalé par l'état ERROR ci-dessous.
            } finally {
                // Any end without stop, including a normal end of stream or an exception, is
                // reported as ERROR.
                if (line != null) line.close(); if (connection != null) connection.disconnect();
                SwingUtilities.invokeLater(() -> {
                    if (Radio.this.current == this) {
                        Radio.this.current = null;
                        Radio.this.state.accept(cancelled ? State.OFF : State.ERROR);
                    }
                });
            }
        }

        private void notifyState(State value) {
            SwingUtilities.invokeLater(() -> {
                // Updates from a cancelled or replaced session are dropped.
                if (Radio.this.current == this && !cancelled) Radio.this.state.accept(value);
            });
        }

        /**
         * Both persist across buffers, so the fade-in runs once per session and the gain glides
         * smoothly between buffers.
         */
        private int rampPosition; private float gain;

        private boolean writeSamples(SampleBuffer buffer) throws Exception {
            if (cancelled)
                return false;
            if (line == null) {
                // Signed 16-bit little-endian, matching the low-byte-first packing below.
                var format = new AudioFormat(buffer.getSampleFrequency(), 16,
                        buffer.getChannelCount(), true, false);
                var output = AudioSystem.getSourceDataLine(format);
                output.open(format, 8192); line = output;
                // The line is stored before this check so that stop's thread can close it even
                // when the line is still being opened.
                if (cancelled)
                    return false;
                output.start(); notifyState(State.PLAYING);
            }
            var input = buffer.getBuffer(); int samples = buffer.getBufferLength();
            // The gain moves linearly from its last value to the new target over the whole buffer.
            // For example, going from 0 to 0.03 over 1152 samples adds about 0.000026 per sample.
            float target = volume / 100F * MAX_GAIN, step = (target - gain) / samples;
            // The fade-in lasts half a second: at 44100 Hz stereo that is 44100 interleaved
            // samples ramping from 0 to 1.
            int rampSamples = buffer.getSampleFrequency() * buffer.getChannelCount() / 2;
            for (int i = 0; i < samples; i++) {
                float fade = rampPosition < rampSamples ? rampPosition++ / (float) rampSamples : 1F;
                gain += step; int value = Math.round(input[i] * gain * fade);
                pcm[2 * i] = (byte) value; pcm[2 * i + 1] = (byte) (value >> 8);
            }
            // The gain is set exactly to the target to drop accumulated float error. Returning
            // false once cancelled tells the decoder to stop.
            gain = target; if (!cancelled) line.write(pcm, 0, samples * 2); return !cancelled;
        }
    }
}
