/*
 * Unchecked exception, a subtype of IllegalStateException, whose message names the item id.
 */
package net.dornerex.veiled.game.items.item.model;

import java.util.UUID;

public final class StaleItemRevisionException extends IllegalStateException {
    public StaleItemRevisionException(UUID id) { super("Stale item revision: " + id); }
}
