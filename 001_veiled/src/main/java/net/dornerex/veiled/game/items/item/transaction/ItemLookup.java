/*
 * Resolves an item id to a record; callers treat null as missing.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.MatchItem;

@FunctionalInterface
interface ItemLookup {

    MatchItem find(UUID itemId);
}
