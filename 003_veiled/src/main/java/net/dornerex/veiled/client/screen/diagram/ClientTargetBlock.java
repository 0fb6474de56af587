package net.dornerex.veiled.client.screen.diagram;

/**
 * UI-layer reason why a diagram player cannot be chosen as a target.
 */
enum ClientTargetBlock {
    /**
     * NONE is the only selectable value. The others name the first check that failed.
     */
    NONE,
    SELF_NOT_ALLOWED,
    PUBLICLY_DEAD,
    PUBLICLY_ALIVE,
    EXCLUDED,
    ALREADY_ON_EXECUTION_BOARD,
    NOMINATION_RULE_BLOCKED
}
