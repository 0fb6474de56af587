/*
 * Ledger fact with a player's username, seat, and actual and apparent role snapshots.
 */
package net.dornerex.veiled.game.history.role;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record PlayerInitialState(
        UUID player,
        String username,
        int seat,
        RoleSnapshot actualRole,
        RoleSnapshot apparentRole) implements HistoryFact {}
