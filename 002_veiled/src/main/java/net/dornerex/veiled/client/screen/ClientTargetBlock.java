/*
 * Lists the reasons a player can't be picked as a target; NONE means the player is selectable.
 */
package net.dornerex.veiled.client.screen;

enum ClientTargetBlock {
    NONE,
    SELF_NOT_ALLOWED,
    PUBLICLY_DEAD,
    PUBLICLY_ALIVE,
    EXCLUDED,
    ALREADY_ON_EXECUTION_BOARD,
    NOMINATION_RULE_BLOCKED
}
