package net.dornerex.veiled.game.knowledge.information.delivery;

/** Living-state requirement evaluated from the same recipient record whose knowledge store receives it. */
public enum InformationRecipientPolicy {
    /**
     * Checked when the request resolves, again after preparation, and again at delivery.
     */
    ALIVE_ONLY,
    DEAD_ONLY,
    ALIVE_OR_DEAD
}
