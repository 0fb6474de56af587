/*
 * Staged item writes, read against a base epoch of the owning service, plus the ids of newly
 * created items. The owner must be non-null, and both collections are stored as unmodifiable
 * copies.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.MatchItem;

record ItemChanges(ItemService owner,
                   long baseEpoch,
                   Map<UUID, MatchItem> writes,
                   Set<UUID> created) {

    ItemChanges {
        Objects.requireNonNull(owner);
        writes = Map.copyOf(writes);
        created = Set.copyOf(created);
    }
}
