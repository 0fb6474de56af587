/*
 * Wraps another MatchViews and holds back its publications while mutate is running. Requests are
 * recorded and sent only once the depth counter is back at zero. A flush sends pending
 * action-binding refreshes first, then either publishAll or the collected recipients. Failed
 * requests are logged and kept for the next flush or retryPendingPublications.
 */
package net.dornerex.veiled.game.session.contract;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** Collects publications requested during nested mutations into one flush; failed publications stay pending. */
public final class ViewInvalidation implements MatchViews {
    private final MatchViews publisher;
    private final Set<UUID> recipients = new LinkedHashSet<>();
    /**
     * Set by publishAll; in the next flush it takes precedence over the individual recipients.
     */
    private boolean publicChange;
    private int depth;
    private final Set<UUID> pendingActionBindings = new LinkedHashSet<>();
    /**
     * Blocks reentry: a publisher callback that publishes again during a flush only records its
     * request, which waits for a later flush.
     */
    private boolean publishing;

    public ViewInvalidation(MatchViews publisher) {
        this.publisher = publisher;
    }

    @Override
    public void mutate(Runnable mutation) {
        depth++;
        try {
            mutation.run();
        } finally {
            // Decrementing in finally unwinds depth even when the mutation throws; only the
            // outermost mutate flushes, so two nested calls flush once.
            if (--depth == 0) flush();
        }
    }

    @Override
    public void publish(UUID participantId) {
        recipients.add(participantId);
        if (depth == 0) flush();
    }

    @Override
    public void publishAll() {
        publicChange = true;
        if (depth == 0) flush();
    }

    private void flush() {
        if (depth != 0 || publishing) return;
        publishing = true;
        try {
            // Iterates a copy because each successful participant is removed from the live set,
            // one at a time.
            for (var recipient : Set.copyOf(pendingActionBindings)) {
                try {
                    publisher.refreshActionBindings(Set.of(recipient));
                    pendingActionBindings.remove(recipient);
                } catch (RuntimeException e) {
                    reportPublicationFailure(e);
                    // The first failing refresh leaves it and later entries pending, and skips
                    // view publication in this flush.
                    return;
                }
            }
            var all = publicChange;
            var affected = Set.copyOf(recipients);
            if (!all && affected.isEmpty()) return;
            // Clearing before the call keeps requests added during it apart from this batch.
            publicChange = false;
            recipients.clear();
            try {
                if (all) publisher.publishAll();
                else publisher.publishAffected(affected);
            } catch (RuntimeException e) {
                // Merges the failed batch back with anything recorded meanwhile; |= keeps a
                // publicChange set during the call.
                publicChange |= all;
                recipients.addAll(affected);
                reportPublicationFailure(e);
            }
        } finally {
            publishing = false;
        }
    }

    private static void reportPublicationFailure(RuntimeException e) {
        System.getLogger(ViewInvalidation.class.getName())
                .log(System.Logger.Level.ERROR, "Match publication failed; pending views retained", e);
    }

    @Override
    public void retryPendingPublications() {
        if (depth == 0) flush();
    }

    @Override
    public void sessionEnded(UUID participantId) {
        publisher.sessionEnded(participantId);
    }

    @Override
    public void resynchronize(UUID participantId) {
        retryPendingPublications();
        publisher.resynchronize(participantId);
    }

    @Override
    public String diagnostics() {
        return publisher.diagnostics();
    }

    @Override
    public void refreshActionBindings(Set<UUID> participantIds) {
        pendingActionBindings.addAll(participantIds);
        if (depth == 0) flush();
    }
}
