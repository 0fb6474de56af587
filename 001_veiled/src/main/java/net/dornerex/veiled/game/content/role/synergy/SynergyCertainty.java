package net.dornerex.veiled.game.content.role.synergy;

/** Whether a warned role combination is guaranteed or only one possible consequence. */
public enum SynergyCertainty {
    /**
     * Every issue found on a concrete selected roster is GUARANTEED.
     */
    GUARANTEED,
    POSSIBLE
}
