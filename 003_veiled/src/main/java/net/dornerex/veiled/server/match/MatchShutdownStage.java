package net.dornerex.veiled.server.match;

/** Ordered checkpoints of match shutdown. */
public enum MatchShutdownStage {
    /**
     * Declaration order is the shutdown order, ending with COMPLETE.
     */
    SESSION_RELEASE,
    OBSERVER_EVACUATION,
    PORTAL_RELEASE,
    LOCATOR_RESTORE,
    WORLD_RELEASE,
    LOBBY_PUBLICATION,
    COMPLETE
}
