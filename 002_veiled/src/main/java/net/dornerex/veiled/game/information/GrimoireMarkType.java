/*
 * Kinds of grimoire mark; their ordinal order sets the order of marks within an entry.
 */
package net.dornerex.veiled.game.information;

public enum GrimoireMarkType {
    STATUS,
    PROTECTED,
    MURDER_TARGET
}
