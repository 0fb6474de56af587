/*
 * Extra work committed with item changes, validated before writes and applied after custody.
 */
package net.dornerex.veiled.game.items.item.transaction;

public interface PreparedItemCompanion {
    void validateCurrent();

    void applyPrepared();

}
