/*
 * Reads a document item held by an actor and returns either an immutable snapshot of the attached
 * document's revision or a failure value. The checks run in order: the actor controls the item and
 * holds it in hand, the item kind maps to a document kind, the attached document can be found, and
 * that document has the same kind and is no longer editable. Each failed check stops the read with
 * its own failure.
 */
package net.dornerex.veiled.game.items.document;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemService;

public final class DocumentReadService {
    private final ItemService items;
    private final DocumentStore documents;

    public DocumentReadService(ItemService items, DocumentStore documents) {
        this.items = items;
        this.documents = documents;
    }

    /** Outcome of reading a held document: a snapshot or a failure. */
    public sealed interface Result permits Snapshot, Failure {}

    public record Snapshot(
            UUID itemId,
            UUID documentId,
            long revision,
            DocumentRecord.Kind kind,
            String text,
            UUID author,
            List<UUID> signatures,
            UUID recipient) implements Result {
        public Snapshot {
            // Only the four physical kinds pass, and the revision must be non-negative; notebook
            // pages and photographs throw here even if built directly.
            if (revision < 0L || switch (kind) {
                case TORN_PAGE, LETTER, CONTRACT, LAST_WILL -> false;
                default -> true;
            }) {
                throw new IllegalArgumentException("Invalid physical document snapshot");
            }
            // Copied so the snapshot cannot change through the record's list; null entries are
            // rejected.
            signatures = List.copyOf(signatures);
        }
    }

    public enum Failure implements Result {
        NOT_HELD,
        NOT_A_DOCUMENT,
        INVALID_ATTACHMENT
    }

    public Result readHeld(UUID actor, UUID itemId) {
        // Control alone is not enough: the item must also be held in this actor's hands, and
        // either miss gives NOT_HELD.
        if (!items.controls(actor, itemId)) return Failure.NOT_HELD;
        MatchItem item = items.require(itemId);
        if (!(item.location() instanceof ItemLocation.Held held)
                || !held.playerId().equals(actor)) {
            return Failure.NOT_HELD;
        }
        // Item kinds without a document counterpart map to null and yield NOT_A_DOCUMENT.
        DocumentRecord.Kind kind = switch (item.kind()) {
            case TORN_PAGE -> DocumentRecord.Kind.TORN_PAGE;
            case LETTER -> DocumentRecord.Kind.LETTER;
            case CONTRACT -> DocumentRecord.Kind.CONTRACT;
            case LAST_WILL -> DocumentRecord.Kind.LAST_WILL;
            default -> null;
        };
        if (kind == null) return Failure.NOT_A_DOCUMENT;
        final DocumentRecord document;
        // An IllegalArgumentException from looking up the attached document becomes
        // INVALID_ATTACHMENT rather than propagating.
        try {
            document = documents.require(documents.documentForItem(itemId));
        } catch (IllegalArgumentException missing) {
            return Failure.INVALID_ATTACHMENT;
        }
        // A kind mismatch, such as a CONTRACT item attached to a LETTER record, or a record that
        // is still editable, also gives INVALID_ATTACHMENT.
        if (document.kind() != kind || document.editable()) return Failure.INVALID_ATTACHMENT;
        return new Snapshot(
                itemId,
                document.id(),
                document.revision(),
                kind,
                document.text(),
                document.author(),
                document.signatures(),
                document.recipient());
    }
}
