/*
 * Bundles what ItemService.commit applies after planning: writes, index delta, custody transfer
 * and companion.
 */
package net.dornerex.veiled.game.items.item.transaction;

record PreparedItemCommit(ItemChanges changes,
                          ItemIndexDelta indexes,
                          ItemCustodyService.PreparedTransfer custody,
                          PreparedItemCompanion companion) {
}
