// Stand-in for a sound card, on the launcher's classpath in the stand-in run only (stubs/run):
// Java Sound finds this mixer through META-INF/services, and its output line takes the PCM the
// radio plays and appends it, at the pace of a real device, to the file named by the system
// property dbs.stub.audio.
package dbsstub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class FileMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("DBS file output", "stand-in", "PCM written to dbs.stub.audio", "1") {};
    static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)}, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    @Override public Mixer.Info[] getMixerInfo() {
        return System.getProperty("dbs.stub.audio") == null ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
    }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) throw new IllegalArgumentException("Unknown mixer.");
        return new FileMixer();
    }

    abstract static class Plain implements Line {
        boolean open;
        /**
         * Opening the mixer does nothing in this stub, so its isOpen stays false, whereas a Java
         * Sound mixer reports itself open after open().
         */
        @Override public void open() {}
        @Override public void close() { open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls."); }
        /**
         * Listeners are dropped, so no OPEN, CLOSE, START or STOP LineEvents are ever sent, as a
         * Java Sound line would send them.
         */
        @Override public void addLineListener(LineListener listener) {}
        @Override public void removeLineListener(LineListener listener) {}
    }

    static final class FileMixer extends Plain implements Mixer {
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINE); }
        @Override public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Unsupported line.");
            return new FileLine();
        }
        @Override public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization."); }
        @Override public void unsynchronize(Line[] lines) {}
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    static final class FileLine extends Plain implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44_100, 16, 2, true, false);
        private int bufferSize = 8192;
        private OutputStream output;
        private boolean running;
        private long written, startedAt;

        @Override public Line.Info getLineInfo() { return new DataLine.Info(SourceDataLine.class, format); }
        @Override public void open(AudioFormat format) { open(format, 8192); }
        @Override public void open() { open(format, bufferSize); }
        /**
         * Any format is accepted here, where a real line throws for an unsupported format or an
         * unavailable device; this one fails only if the file cannot be opened.
         */
        @Override public synchronized void open(AudioFormat format, int bufferSize) {
            try {
                output = Files.newOutputStream(Path.of(System.getProperty("dbs.stub.audio")), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException unavailable) {
                throw new UncheckedIOException(unavailable);
            }
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
        }
        @Override public synchronized void close() {
            super.close();
            running = false;
            try { if (output != null) output.close(); } catch (IOException ignored) {}
        }
        /** Writes the samples, then waits as long as a device would take to play them. */
        @Override public int write(byte[] data, int offset, int length) {
            OutputStream target;
            synchronized (this) {
                if (!open) return 0;
                target = output;
                if (startedAt == 0) startedAt = System.nanoTime();
            }
            try {
                target.write(data, offset, length);
            } catch (IOException closed) {
                return 0;
            }
            written += length;
            long due = startedAt + (long) (written * 1_000_000_000d / (format.getFrameRate() * format.getFrameSize()));
            long wait = due - System.nanoTime() - bufferSize * 1_000_000_000L / (long) (format.getFrameRate() * format.getFrameSize());
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
            }
            return length;
        }
        /**
         * Returns at once, unlike a real line, whose drain blocks until its queued samples have
         * played.
         */
        @Override public void drain() {}
        @Override public void flush() {}
        /**
         * Write never checks running, so samples are taken before start(), where a real line plays
         * nothing until started.
         */
        @Override public void start() { running = true; }
        @Override public void stop() { running = false; }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        /**
         * Always the whole buffer, where a real line reports only the space still free.
         */
        @Override public int available() { return bufferSize; }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getLongFramePosition() { return written / Math.max(1, format.getFrameSize()); }
        @Override public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1_000_000d / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }
}
