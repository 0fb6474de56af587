package net.dornerex.veiled.hosting.transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Closes everything handed to own, newest first, exactly once. Anything owned after close is
 * closed at once and the caller gets a CancellationException, so cancelled work cannot leak.
 */
public final class OwnedResources implements AutoCloseable {
    private final List<AutoCloseable> owned = new ArrayList<>();
    private final Set<AutoCloseable> known = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean closed;

    public <T extends AutoCloseable> T own(T resource) {
        synchronized (this) {
            if (!closed) {
                // The same object owned twice is still closed only once.
                if (known.add(resource)) owned.add(resource);
                return resource;
            }
        }
        var cancelled = new CancellationException("Resources already closed");
        try {
            resource.close();
        } catch (Exception failure) {
            cancelled.addSuppressed(failure);
        }
        throw cancelled;
    }

    public synchronized boolean closed() {
        return closed;
    }

    /**
     * Checked failures while closing are dropped. The first unchecked one is rethrown after every
     * resource has been closed.
     */
    @Override
    public void close() {
        List<AutoCloseable> resources;
        synchronized (this) {
            if (closed) return;
            closed = true;
            resources = new ArrayList<>(owned);
            owned.clear();
            known.clear();
        }
        RuntimeException failure = null;
        for (int index = resources.size() - 1; index >= 0; index--) {
            try {
                resources.get(index).close();
            } catch (RuntimeException unchecked) {
                if (failure == null) failure = unchecked;
                else failure.addSuppressed(unchecked);
            } catch (Exception ignored) {
            }
        }
        if (failure != null) throw failure;
    }
}
