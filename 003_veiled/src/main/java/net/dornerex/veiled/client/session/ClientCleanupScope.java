/*
 * Collects named cleanup actions and runs them once, newest first, when the scope closes. A
 * failing action is reported under its owner name, and the rest still run.
 */
package net.dornerex.veiled.client.session;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.BiConsumer;

public final class ClientCleanupScope implements AutoCloseable {
    private final LinkedHashMap<String, Runnable> cleanup = new LinkedHashMap<>();
    /**
     * Runs at the start of every public method, so a check that throws stops the call before any
     * state is read or changed.
     */
    private final Runnable checkThread;
    private final BiConsumer<String, Throwable> report;
    private boolean closed;

    public ClientCleanupScope(Runnable checkThread, BiConsumer<String, Throwable> report) {
        this.checkThread = Objects.requireNonNull(checkThread);
        this.report = Objects.requireNonNull(report);
    }

    public boolean active() {
        checkThread.run();
        return !closed;
    }

    public void own(String owner, Runnable action) {
        checkThread.run();
        // Each owner name may register once, and only before close. A closed scope throws before
        // null arguments are checked.
        if (closed || cleanup.putIfAbsent(Objects.requireNonNull(owner), Objects.requireNonNull(action)) != null) {
            throw new IllegalStateException("Invalid cleanup registration: " + owner);
        }
    }

    @Override
    public void close() {
        checkThread.run();
        if (closed) {
            return;
        }
        // Set before the actions run, so a nested close returns at once and an own call from
        // inside an action throws.
        closed = true;
        // Run cleanup actions in reverse registration order.
        for (var entry : cleanup.reversed().entrySet()) {
            try {
                entry.getValue().run();
            } catch (RuntimeException | LinkageError failure) {
                try {
                    report.accept(entry.getKey(), failure);
                } catch (RuntimeException | LinkageError ignored) {
                    // A failing reporter must not stop the remaining cleanup.
                }
            }
        }
        cleanup.clear();
    }
}
