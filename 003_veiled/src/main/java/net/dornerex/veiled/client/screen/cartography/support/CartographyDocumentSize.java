package net.dornerex.veiled.client.screen.cartography.support;

import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.validation.CartographySizeBudget;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.network.chat.Component;

/**
 * Tracks the encoded-size estimate for the current cartography revision.
 *
 * <p>The size is computed off-thread with {@link CartographySizeBudget} for the current
 * revision and cached. A pending computation is cancelled when a newer revision appears,
 * and a result is only accepted if the session and revision are still current.
 */
public final class CartographyDocumentSize {
    private static final String TASK = "document_size";

    private final CartographyEditorJobs jobs;
    private final Consumer<String> error;
    private final Runnable rebuild;
    private final CartographySizeBudget sizeBudget = new CartographySizeBudget();

    private UUID session;
    private long revision = -1L;
    private long pendingRevision = -1L;
    private long bytes = -1L;
    private boolean pending;
    private boolean failed;

    public CartographyDocumentSize(CartographyEditorJobs jobs, Consumer<String> error, Runnable rebuild) {
        this.jobs = jobs;
        this.error = error;
        this.rebuild = rebuild;
    }

    /**
     * Records the current cartography session.
     * Returns {@code true} only for a concrete old-session to new-session transition.
     */
    public boolean sessionChanged(UUID current) {
        // The first session seen (from null) is not a change; only one known session replaced by
        // another counts.
        boolean changed = session != null && !session.equals(current);
        session = current;
        return changed;
    }

    public void tick(MapEditorView view) {
        // Skips work when this revision is already measured or already being measured.
        if (!ClientMapEditorState.cartographyReady() || revision == view.cartography().revision() || pendingRevision == view.cartography().revision()) return;
        // A newer revision supersedes the running estimate for an older one.
        if (pending) jobs.cancel(TASK);
        long capturedRevision = view.cartography().revision();
        CartographyDefinition snapshot = ClientMapEditorState.cartography();
        UUID capturedSession = view.sessionId();
        pending = true;
        pendingRevision = capturedRevision;
        jobs.submit(TASK, () -> sizeBudget.encodedSize(snapshot), (result, failure) -> {
            // Only clears the pending state if no newer submission has taken over, so a rejection
            // reported during submit still resets it.
            if (pendingRevision == capturedRevision) {
                pending = false;
                pendingRevision = -1L;
            }
            MapEditorView current = ClientMapEditorState.view();
            // A result for a session or revision that has since moved on is dropped and the cached
            // revision left alone, so a later tick measures again.
            if (current == null
                    || !current.sessionId().equals(capturedSession)
                    || current.cartography().revision() != capturedRevision) {
                return;
            }
            revision = capturedRevision;
            // -1 means no size is known, both before the first result and after a failure.
            bytes = failure == null ? result : -1L;
            failed = failure != null;
            if (failure instanceof RejectedExecutionException) error.accept(Component.translatable("screen.veiled.cartography.worker_busy").getString());
            if (failure != null) rebuild.run();
        });
    }

    public long bytes() { return bytes; }
    public boolean failed() { return failed; }

    public void retry() {
        failed = false;
        // Clearing the cached revision makes the next tick recompute even though the document is
        // unchanged.
        revision = -1L;
    }

    public void cancel() {
        jobs.cancel(TASK);
        pending = false;
        pendingRevision = -1L;
    }

    public void reset() {
        cancel();
        revision = -1L;
    }

    /**
     * Stops pending document-size work. The shared jobs instance is left open.
     */
    public void dispose() {
        cancel();
    }
}
