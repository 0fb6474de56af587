/*
 * Selects the scope of an item's use: the registry gives OBSERVER_REFERENCE to the grimoire and
 * MATCH_ITEM to every other definition.
 */
package net.dornerex.veiled.game.items.item.definitions;

public enum ItemUsageScope {
    MATCH_ITEM,
    OBSERVER_REFERENCE
}
