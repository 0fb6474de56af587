/*
 * Tracks at most one outstanding form apply. begin records its ticket, form key and acceptance
 * callback. tick polls the status function and, on a final result, clears the pending apply and
 * then accepts or rejects that form in CartographyEditorForms. The callback runs only on
 * acceptance, and takeRejected reports a rejection once.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.Objects;
import java.util.function.Function;

import net.dornerex.veiled.client.editor.CartographyEditClient;

/** Tracks the one outstanding form apply and folds its server result back into that form. */
final class CartographyFormSubmissions {
    record PendingApply(
        CartographyEditClient.SubmissionTicket ticket,
        CartographyEditorForms.FormKey key,
        Runnable onAccepted
    ) {
    }

    private final Function<CartographyEditClient.SubmissionTicket,
        CartographyEditClient.SubmissionStatus> status;
    private PendingApply pending;
    private boolean rejected;

    CartographyFormSubmissions(Function<
        CartographyEditClient.SubmissionTicket,
        CartographyEditClient.SubmissionStatus> status) {
        this.status = Objects.requireNonNull(status);
    }

    boolean pending() {
        return pending != null;
    }

    boolean begin(
        CartographyEditClient.SubmissionTicket ticket,
        CartographyEditorForms.FormKey key,
        Runnable onAccepted
    ) {
        // Refuses a second apply while one is outstanding, and refuses a null ticket, such as
        // submitTracked returns for a stale action.
        if (pending != null || ticket == null) return false;
        // A null callback is replaced with a no-op so tick can always run it.
        pending = new PendingApply(ticket, key, onAccepted == null ? () -> {} : onAccepted);
        return true;
    }

    boolean tick(CartographyEditorForms forms) {
        if (pending == null) return false;
        final CartographyEditClient.SubmissionStatus result = this.status.apply(pending.ticket());
        // A null or PENDING status keeps waiting and reports no change.
        if (result == null || result == CartographyEditClient.SubmissionStatus.PENDING) return false;
        final PendingApply finished = pending;
        // Cleared before the form update and callback run, so the callback may begin a new apply.
        pending = null;
        if (result == CartographyEditClient.SubmissionStatus.ACCEPTED) {
            forms.accept(finished.key());
            finished.onAccepted().run();
        } else {
            forms.reject(finished.key());
            rejected = true;
        }
        return true;
    }

    /**
     * Reads and clears the flag, so each rejection is reported only once.
     */
    boolean takeRejected() {
        final boolean result = rejected;
        rejected = false;
        return result;
    }
}
