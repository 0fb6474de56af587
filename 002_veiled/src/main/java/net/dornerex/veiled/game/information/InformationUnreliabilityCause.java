/*
 * Reasons an observation's value may be unreliable; InformationService adds FORCED itself.
 */
package net.dornerex.veiled.game.information;

public enum InformationUnreliabilityCause {
    POISONED,
    DUD_ABILITY,
    DEVOURED,
    FORCED
}
