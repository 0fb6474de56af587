/*
 * Chooses random roles from the session's possible roles that pass a given filter and are neither
 * selected for the roster nor shown as any player's apparent role, and fails when too few qualify.
 */
package net.dornerex.veiled.game.role;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.GameRandom;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;

/** Picks random roles that are neither selected for the roster nor shown by any player. */
public final class RoleKnowledgeService {
    private final GameSession session;

    public RoleKnowledgeService(GameSession session) {
        this.session = session;
    }

    /**
     * Safe claims are GOOD VILLAGER roles other than the one with id drunk.
     */
    public List<RoleDefinition> randomSafeClaimRoles(int amount, GameRandom random) {
        return randomAbsentRoles(
                amount,
                role -> role.team() == Team.GOOD
                        && role.archetype() == RoleArchetype.VILLAGER
                        && !role.id().equals("drunk"),
                random
        );
    }

    public List<RoleDefinition> randomAbsentRoles(
            int amount,
            Predicate<RoleDefinition> eligible,
            GameRandom random
    ) {
        // The set starts with the roster's selected role IDs and then gains each apparent role ID;
        // players without a role are skipped.
        Set<String> unavailable = session.roster().selectedRoles().stream()
                .map(RoleDefinition::id)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        for (GamePlayer player : session.players()) {
            if (player.role() != null) {
                unavailable.add(player.role().apparentDefinition().id());
            }
        }
        // Possible role IDs are resolved through the session content before they are filtered.
        List<RoleDefinition> candidates = session.possibleRoleIds().stream()
                .map(session.content()::role)
                .filter(eligible)
                .filter(role -> !unavailable.contains(role.id()))
                .toList();
        // With 3 eligible absent roles, a request for 4 throws instead of returning fewer.
        if (candidates.size() < amount) {
            throw new IllegalStateException(
                    "Roster configuration cannot provide " + amount
                            + " socially safe absent roles"
            );
        }
        // Shuffles the candidates, then takes the first amount of them; an amount of 0 gives an
        // empty list.
        return random.shuffled(candidates).subList(0, amount);
    }
}
