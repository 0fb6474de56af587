/*
 * Who a role win rule awards: a fixed team, or a team relative to its owner.
 */
package net.dornerex.veiled.game.mechanics.win.model;

public enum WinRecipient {
    OWNER_TEAM,
    OPPOSING_TEAM,
    GOOD,
    BAD
}
