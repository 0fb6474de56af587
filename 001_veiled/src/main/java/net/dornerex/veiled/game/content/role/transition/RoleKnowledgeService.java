/*
 * Picks random roles from the session's possible roles, leaving out roles selected in the roster
 * and any role a player currently appears as. `randomSafeClaimRoles` narrows the pick to Good
 * Villagers other than drunk.
 */
package net.dornerex.veiled.game.content.role.transition;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.GameRandom;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Draws absent roles from the session's possible-role pool, excluding selected roles and players' apparent roles.
 */
public final class RoleKnowledgeService {
    private final GameSession session;

    public RoleKnowledgeService(GameSession session) {
        this.session = session;
    }

    public List<RoleDefinition> randomSafeClaimRoles(int amount,
            GameRandom random) {
        return randomAbsentRoles(amount, role -> role.team() == Team.GOOD
                && role.archetype() == RoleArchetype.VILLAGER
                && !role.id().equals("drunk"), random);
    }

    public List<RoleDefinition> randomAbsentRoles(int amount,
            Predicate<RoleDefinition> eligible,
            GameRandom random) {
        // The unavailable set joins roster selections with every player's apparent role. A role
        // someone appears to hold is never offered as absent.
        Set<String> unavailable = session.roster().selectedRoles().stream()
                .map(RoleDefinition::id)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        for (GamePlayer player : session.players()) {
            // Players without a role add nothing.
            if (player.role() != null) unavailable.add(player.role().apparentDefinition().id());
        }
        // Candidates keep the order of `possibleRoleIds`; no sorting is done here.
        List<RoleDefinition> candidates = session.possibleRoleIds().stream()
                .map(session.content()::role).filter(eligible).filter(role -> !unavailable.contains(role.id())).toList();
        // Asking for more than the filtered pool holds throws. An amount of 0 yields an empty
        // list.
        if (candidates.size() < amount) {
            throw new IllegalStateException("Roster configuration cannot provide " + amount + " socially safe absent roles");
        }
        // Shuffling and then taking the first `amount` gives a random selection without repeating
        // any candidate position.
        return random.shuffled(candidates).subList(0, amount);
    }
}
