/*
 * Per-player store that appends entries to its own delivery history and reads current entries back
 * from it. addOnce skips a delivery id it has already seen.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Mutable information store owned by one player.
 */
public final class PlayerKnowledge {
    private final KnowledgeDeliveryHistory history = new KnowledgeDeliveryHistory();
    private final Set<UUID> deliveryIds = new HashSet<>();

    public void add(KnowledgeEntry entry) {
        history.add(entry);
    }

    public List<KnowledgeEntry> entries() {
        return history.currentEntries();
    }

    public KnowledgeDeliveryHistory history() {
        return history;
    }

    public void addOnce(UUID deliveryId, KnowledgeEntry entry) {
        if (deliveryIds.contains(deliveryId)) {
            return;
        }
        // The id is recorded only after add returns, so if add throws, a retry with the same id is
        // still accepted.
        add(entry);
        deliveryIds.add(deliveryId);
    }
}
