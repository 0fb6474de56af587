/*
 * Kinds of grimoire mark; declaration order decides how GrimoireEntry sorts marks.
 */
package net.dornerex.veiled.game.knowledge.information.grimoire;

public enum GrimoireMarkType {
    STATUS,
    PROTECTED,
    MURDER_TARGET,
    BADGE
}
