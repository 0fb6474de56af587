/*
 * Ledger fact noting a player's previous and new role ids in a round.
 */
package net.dornerex.veiled.game.history.role;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record RoleChangeRecord(int round, UUID player, String previousRole, String newRole)
        implements HistoryFact {}
