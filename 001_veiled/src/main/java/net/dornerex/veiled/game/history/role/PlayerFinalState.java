/*
 * Ledger fact with a player's final alive flag and actual role snapshot.
 */
package net.dornerex.veiled.game.history.role;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record PlayerFinalState(
        UUID player,
        boolean alive,
        RoleSnapshot actualRole) implements HistoryFact {}
