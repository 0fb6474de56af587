/*
 * Classifies how a lethal attack was made; DEMON_NIGHT_KILL marks a death as an Instigator kill.
 */
package net.dornerex.veiled.game.death;

public enum AttackKind {
    DEMON_NIGHT_KILL, ABILITY_KILL, SPECIAL
}
