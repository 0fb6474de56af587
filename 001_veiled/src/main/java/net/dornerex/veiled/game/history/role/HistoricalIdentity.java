/*
 * Ledger fact freezing a player's role generation, their actual, functional and apparent role ids,
 * and their effective team at one moment.
 */
package net.dornerex.veiled.game.history.role;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.participant.player.GamePlayer;

/** Actual, functional and apparent role identity of a player at one point in time. */
public record HistoricalIdentity(
        UUID player,
        int roleGeneration,
        String actualRoleId,
        String functionalRoleId,
        String apparentRoleId,
        Team effectiveTeam) implements HistoryFact {
    /**
     * Reads every field from the player's current role state, so the result reflects the player
     * only at the moment of the call.
     */
    public static HistoricalIdentity from(GamePlayer player) {
        return new HistoricalIdentity(
                player.id(),
                player.roleGeneration(),
                player.role().definition().id(),
                player.role().functionalDefinition().id(),
                player.role().apparentDefinition().id(),
                player.effectiveTeam());
    }
}
