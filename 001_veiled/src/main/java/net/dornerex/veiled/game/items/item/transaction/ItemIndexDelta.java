/*
 * Holds the index changes computed for one commit and writes them into index structures the caller
 * passes in. apply removes vacated occupancy keys before putting claims, so a location vacated and
 * claimed in the same commit ends up claimed. Bucket replacements overwrite whole sets, and the
 * replacement sets themselves are stored.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemLocation;

record ItemIndexDelta(Set<ItemLocation> vacated,
                      Map<ItemLocation, UUID> claims,
                      Map<UUID, Set<UUID>> containers,
                      Map<UUID, Set<UUID>> holders,
                      Set<UUID> removedDeliveries,
                      Set<UUID> addedDeliveries) {

    void apply(Map<ItemLocation, UUID> occupancy,
               Map<UUID, Set<UUID>> byContainer,
               Map<UUID, Set<UUID>> byHolder,
               Set<UUID> pendingDeliveries) {
        vacated.forEach(occupancy::remove);
        occupancy.putAll(claims);
        replaceBuckets(byContainer, containers);
        replaceBuckets(byHolder, holders);
        for (UUID id : removedDeliveries) {
            pendingDeliveries.remove(id);
        }
        pendingDeliveries.addAll(addedDeliveries);
    }

    private static void replaceBuckets(Map<UUID, Set<UUID>> index,
                                       Map<UUID, Set<UUID>> replacements) {
        replacements.forEach((key, bucket) -> {
            // An empty bucket removes its key, so an absent key and an empty bucket mean the same
            // thing.
            if (bucket.isEmpty()) {
                index.remove(key);
            } else {
                index.put(key, bucket);
            }
        });
    }
}
