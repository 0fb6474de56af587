/*
 * Holds the player count and the public roster scenarios, and answers whether a role can appear in
 * any of them.
 */
package net.dornerex.veiled.game.knowledge.information.publicmodel;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.game.content.role.roster.model.RosterScenario;

/**
 * The public roster space: the player count and the public roster scenarios.
 */
public record PublicRosterModel(int playerCount, List<RosterScenario> scenarios) {
    public PublicRosterModel {
        // Zero players is accepted; only negative counts are rejected.
        if (playerCount < 0) {
            throw new IllegalArgumentException("playerCount cannot be negative");
        }
        // A null list fails here rather than later.
        scenarios = List.copyOf(Objects.requireNonNull(scenarios));
    }

    public boolean roleCanAppear(String roleId) {
        // With no scenarios, no role can appear.
        return scenarios.stream().anyMatch(scenario -> scenario.canContain(roleId));
    }
}
