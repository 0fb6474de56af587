/*
 * Rejects illegal changes to items whose definition has the observer-reference scope, checking the
 * previous and next definitions alike. Items that are references on neither side pass without
 * further checks.
 */
package net.dornerex.veiled.game.items.item.transaction;

import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.definitions.ItemUsageScope;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.MatchItem;

/// Keeps observer references as non-transferable identities.
final class ItemReferenceTransitionPolicy {

    private ItemReferenceTransitionPolicy() {}

    static void validate(ItemDefinitionRegistry definitions,
                         MatchItem previous, MatchItem next) {
        boolean reference = definitions.require(next.definitionId()).scope()
                == ItemUsageScope.OBSERVER_REFERENCE;
        boolean wasReference = previous != null
                && definitions.require(previous.definitionId()).scope()
                == ItemUsageScope.OBSERVER_REFERENCE;
        if (!reference && !wasReference) {
            return;
        }
        // A new reference must start in a Held location.
        if (previous == null) {
            if (!(next.location() instanceof ItemLocation.Held)) {
                throw new IllegalArgumentException("Reference must be issued to a holder");
            }
            return;
        }
        // Once issued, a reference keeps its definition and remaining uses, and an item can
        // neither become a reference nor stop being one.
        if (!reference || !wasReference
                || !next.definitionId().equals(previous.definitionId())
                || next.remainingUses() != previous.remainingUses()) {
            throw new IllegalArgumentException("Reference identity cannot be transformed");
        }
        // A reference may only stay where it is or go from Held to Consumed; for example, moving
        // from Held to Contained throws.
        boolean unchanged = next.location().equals(previous.location());
        boolean retiring = previous.location() instanceof ItemLocation.Held
                && next.location() instanceof ItemLocation.Consumed;
        if (!unchanged && !retiring) {
            throw new IllegalArgumentException("Reference cannot be transferred");
        }
    }
}
