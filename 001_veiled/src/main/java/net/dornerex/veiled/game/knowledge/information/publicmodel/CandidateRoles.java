package net.dornerex.veiled.game.knowledge.information.publicmodel;

import java.util.List;
import java.util.TreeSet;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Role identities that can be true in a hypothesis.
 *
 * <p>The returned list is sorted and free of duplicates.
 */
public final class CandidateRoles {
    private CandidateRoles() {}

    /**
     * Returns the session's possible role ids, adding Lunatic when a Snake
     * Charmer and an Instigator role are both possible.
     */
    public static List<String> ids(GameSession session) {
        // A TreeSet keeps the ids in natural string order and drops duplicates, so the ids added
        // below never appear twice.
        TreeSet<String> result = new TreeSet<>(session.possibleRoleIds());
        // Every possible id is looked up through the session content to check its archetype, so
        // each one must resolve to a role.
        if (result.contains("snake_charmer")
            && result.stream().map(session.content()::role)
                .anyMatch(role -> role.archetype() == RoleArchetype.INSTIGATOR)) {
            result.add("lunatic");
        }
        // Any Goon variant makes the generic Goon id possible.
        if (result.stream().anyMatch(RoleFamilies.GOON::contains)) {
            result.add("goon");
        }
        // The result is an unmodifiable copy in sorted order.
        return List.copyOf(result);
    }

    /**
     * True when the role belongs to the team, or is a Goon variant, Apprentice or Heir.
     */
    public static boolean canRegisterAs(RoleDefinition role, Team team) {
        // Goon variants, Apprentice and Heir pass for every team.
        return role.team() == team
            || RoleFamilies.GOON.contains(role.id())
            || role.id().equals("apprentice")
            || role.id().equals("heir");
    }

    /**
     * Builds one two-role value per candidate that can register on the opposite team, skipping the
     * actual role itself.
     */
    public static List<InformationValue> dreamerPairs(GameSession session, String actual, Team actualTeam) {
        // Any team other than GOOD is treated as opposing GOOD.
        Team opposite = actualTeam == Team.GOOD ? Team.BAD : Team.GOOD;
        // The good-side role always comes first. Actual "a" on GOOD with candidate "b" gives [a,
        // b]; on any other team it gives [b, a].
        return ids(session).stream().map(session.content()::role)
            .filter(role -> canRegisterAs(role, opposite) && !role.id().equals(actual))
            .map(role -> InformationValue.roles(actualTeam == Team.GOOD
                ? List.of(actual, role.id()) : List.of(role.id(), actual)))
            .toList();
    }
}
