/*
 * Wraps a stream so that each read or skip first runs a checkpoint, which can stop the transfer by
 * throwing before any bytes move.
 */
package net.dornerex.veiled.infrastructure.world.storage;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Runs the checkpoint before every read, so a cancelled checkpoint stops the stream. */
public final class CancellationInputStream extends FilterInputStream {
    private final Runnable checkpoint;

    public CancellationInputStream(InputStream in, Runnable checkpoint) {
        super(in);
        this.checkpoint = checkpoint;
    }

    @Override
    public int read() throws IOException {
        checkpoint.run();
        return super.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // FilterInputStream's read(byte[]) delegates to this three-argument form, so bulk reads
        // also pass the checkpoint.
        checkpoint.run();
        return super.read(buffer, offset, length);
    }

    @Override
    public long skip(long count) throws IOException {
        checkpoint.run();
        return super.skip(count);
    }
}
