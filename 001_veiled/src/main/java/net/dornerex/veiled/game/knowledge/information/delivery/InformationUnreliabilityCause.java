package net.dornerex.veiled.game.knowledge.information.delivery;

public enum InformationUnreliabilityCause {
    POISONED,
    DUD_ABILITY,
    DEVOURED,
    /**
     * Added only when a forced request carries no other cause.
     */
    FORCED
}
