/*
 * Validated request to create an item, whose definition id must resolve in the standard registry
 * to the same kind.
 */
package net.dornerex.veiled.game.items.item.model;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;

public record ItemCreation(UUID id, String definitionId, ItemKind kind, ItemLocation location,
                           int remainingUses) {
    /**
     * Uses the first definition registered for the kind, so LENS yields veiled:lens_standard.
     */
    public ItemCreation(UUID id, ItemKind kind, ItemLocation location, int remainingUses) {
        this(id, ItemDefinitionRegistry.standard().require(kind).id(), kind, location, remainingUses);
    }

    public ItemCreation {
        if (id == null || definitionId == null || definitionId.isBlank()
                || kind == null || location == null || remainingUses < 0) {
            throw new IllegalArgumentException("Invalid item creation");
        }
        // An unknown id throws inside require; a known id of another kind, such as veiled:crowbar
        // with LOCKPICK, throws here.
        if (ItemDefinitionRegistry.standard().require(definitionId).kind() != kind) {
            throw new IllegalArgumentException("Item definition does not match its kind");
        }
    }
}
