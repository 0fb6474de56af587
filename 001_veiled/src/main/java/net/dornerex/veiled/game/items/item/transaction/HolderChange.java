/*
 * One item's effective holder before and after a commit; either side may be null.
 */
package net.dornerex.veiled.game.items.item.transaction;

import java.util.UUID;

record HolderChange(UUID itemId,
                    UUID previousHolder,
                    UUID nextHolder) {}
