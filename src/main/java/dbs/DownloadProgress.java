/*
 * Counts bytes read through a wrapped stream and reports progress updates to a listener, at most
 * about every 250 ms plus once on completion, with a smoothed rate and an estimated time left.
 * checkpoint and restore let a caller roll the count back to an earlier value and report it. The
 * counters are guarded by the instance lock, and the listener is called while it is held.
 */
package dbs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

final class DownloadProgress {
    record Update(String label, long received, long total, long secondsRemaining) {
        int percent() {
            // -1 means unknown size; 512 of 2048 gives 25, and the result never exceeds 100.
            return total <= 0 ? -1
                    : (int) Math.min(100, received * 100 / total);
        }
    }

    private final String label;
    private final long total;
    private final Consumer<Update> listener;

    private long received, sampledBytes;
    private long sampledAt = System.nanoTime(), startedAt = sampledAt;
    private double bytesPerSecond;

    DownloadProgress(String label, long total, Consumer<Update> listener) {
        this.label = label;
        this.total = total;
        this.listener = listener;
        // The listener gets an initial zero update with unknown time left.
        listener.accept(new Update(label, 0, total, -1));
    }

    InputStream track(InputStream input) {
        return new FilterInputStream(input) {
            @Override
            public int read() throws IOException {
                int value = in.read();
                if (value >= 0)
                    advance(1);
                return value;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = in.read(buffer, offset, length);
                if (read > 0)
                    advance(read);
                return read;
            }
        };
    }

    synchronized long checkpoint() {
        return received;
    }

    synchronized void restore(long value) {
        received = value;
        sampledBytes = value;
        sampledAt = System.nanoTime();
        // A zero rate makes the next sample re-seed the average instead of blending with old
        // speed.
        bytesPerSecond = 0;
        listener.accept(new Update(label, received, total, -1));
    }

    private synchronized void advance(int bytes) {
        // With a known size the count stops at total.
        received = total > 0 ? Math.min(total, received + bytes) : received + bytes;
        long now = System.nanoTime();
        long elapsed = now - sampledAt;
        boolean finished = total > 0 && received >= total;
        if (elapsed < 250_000_000L && !finished)
            return;

        double instant = (received - sampledBytes)
                * 1_000_000_000d / Math.max(1, elapsed);
        // Exponential smoothing: a previous 1000 B/s and an instant 2000 B/s give 1250 B/s.
        bytesPerSecond = bytesPerSecond == 0
                ? instant : bytesPerSecond * 0.75 + instant * 0.25;
        sampledBytes = received;
        sampledAt = now;

        long remaining = -1;
        if (finished)
            remaining = 0;
        else if (total > 0 && now - startedAt >= 1_500_000_000L && bytesPerSecond > 0)
            remaining = (long) Math.ceil((total - received) / bytesPerSecond);
        listener.accept(new Update(label, received, total, remaining));
    }
}
