/*
 * Unmodifiable state of one item in a match, bound to a standard-registry definition whose kind
 * must match its own. Each with-method and transform returns a new copy with the revision raised
 * by one, so the revision counts how many changes produced the current state.
 */
package net.dornerex.veiled.game.items.item.model;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;

public record MatchItem(UUID id, String definitionId, ItemKind kind, UUID matchId,
                        ItemLocation location, long revision, int remainingUses) {

    /**
     * Derives the definition id from the first definition registered for the kind.
     */
    public MatchItem(UUID id, ItemKind kind, UUID matchId,
                            ItemLocation location, long revision, int remainingUses) {
        this(id, ItemDefinitionRegistry.standard().require(kind).id(), kind, matchId,
                location, revision, remainingUses);
    }

    public MatchItem {
        if (id == null || definitionId == null || definitionId.isBlank()
                || kind == null || matchId == null || location == null) {
            throw new IllegalArgumentException("Item identity fields cannot be null");
        }
        // An unknown id throws inside require, before this kind comparison is made.
        if (ItemDefinitionRegistry.standard().require(definitionId).kind() != kind) {
            throw new IllegalArgumentException("Item definition does not match its kind");
        }
        if (revision < 0 || remainingUses < 0) throw new IllegalArgumentException("Invalid item state");
    }

    public MatchItem withLocation(ItemLocation next) {
        return new MatchItem(id, definitionId, kind, matchId, next, revision + 1, remainingUses);
    }

    /**
     * Picks the first definition of the new kind, so changing to LENS always lands on
     * lens_standard.
     */
    public MatchItem withKind(ItemKind next) {
        return new MatchItem(id, ItemDefinitionRegistry.standard().require(next).id(), next, matchId,
                location, revision + 1, remainingUses);
    }

    /**
     * A negative count is rejected by the compact constructor, not here.
     */
    public MatchItem withRemainingUses(int uses) {
        return new MatchItem(id, definitionId, kind, matchId, location, revision + 1, uses);
    }

    /**
     * Keeps the given definition's exact id, for example lens_long, unlike withKind. The compact
     * constructor still looks the id up, so a definition missing from the standard registry is
     * rejected.
     */
    public MatchItem transform(ItemDefinitionRegistry.ItemDefinition definition) {
        if (definition == null) throw new IllegalArgumentException("Invalid item definition");
        return new MatchItem(id, definition.id(), definition.kind(), matchId, location,
                revision + 1, remainingUses);
    }
}
