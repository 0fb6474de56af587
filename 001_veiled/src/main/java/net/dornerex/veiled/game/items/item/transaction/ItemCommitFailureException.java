/*
 * Unchecked exception that wraps the cause of a failed item commit and reports the item store as
 * faulted.
 */
package net.dornerex.veiled.game.items.item.transaction;

public final class ItemCommitFailureException extends RuntimeException {

    public ItemCommitFailureException(Throwable cause) {
        super("Item commit failed; item store is faulted", cause);
    }
}
