/*
 * Lists where a lunatic decision came from; each snapshot records one of these values.
 */
package net.dornerex.veiled.game.knowledge.information.lunatic;

public enum DecisionOrigin {
    PLAYER,
    FORCED,
    CONVERSION
}
