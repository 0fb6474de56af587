/*
 * Wraps a MatchViews publisher and batches view updates: publish and publishAll calls made inside
 * mutate are collected and sent in one flush when the outermost mutation ends, while calls outside
 * any mutation flush at once. A pending publishAll replaces per-player publishing for that flush.
 * sessionEnded, resynchronize and diagnostics go straight to the publisher.
 */
package net.dornerex.veiled.game;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class ViewInvalidation implements MatchViews {
    private final MatchViews publisher;
    private final Set<UUID> recipients = new LinkedHashSet<>();
    private boolean publicChange;
    private int depth;

    public ViewInvalidation(MatchViews publisher) {
        this.publisher = publisher;
    }

    @Override
    public void mutate(Runnable mutation) {
        depth++;
        try {
            mutation.run();
        } finally {
            depth--;
            // Decrementing in finally flushes even when the mutation throws; nested mutate calls
            // flush only at the outermost level.
            if (depth == 0) flush();
        }
    }

    @Override
    public void publish(UUID playerId) {
        recipients.add(playerId);
        if (depth == 0) flush();
    }

    @Override
    public void publishAll() {
        publicChange = true;
        if (depth == 0) flush();
    }

    private void flush() {
        boolean all = publicChange;
        Set<UUID> affected = Set.copyOf(recipients);
        // Pending state is reset before the publisher is called, so requests it triggers start a
        // new batch; a mutation that requested nothing still sends an empty set.
        publicChange = false;
        recipients.clear();
        if (all) publisher.publishAll();
        else publisher.publishAffected(affected);
    }

    @Override
    public void sessionEnded(UUID playerId) {
        publisher.sessionEnded(playerId);
    }

    @Override
    public void resynchronize(UUID playerId) {
        publisher.resynchronize(playerId);
    }

    @Override
    public String diagnostics() {
        return publisher.diagnostics();
    }
}
