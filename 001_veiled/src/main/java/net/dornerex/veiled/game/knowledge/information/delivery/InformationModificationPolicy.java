package net.dornerex.veiled.game.knowledge.information.delivery;

/** Whether legitimate effects may alter an exact observation. */
public enum InformationModificationPolicy {
    /**
     * MODIFIABLE prepares a plausible domain; FIXED offers only the mechanical value.
     */
    MODIFIABLE,
    FIXED
}
