/*
 * Thin static helpers that turn game facts into InformationValue objects. The registered role,
 * team and archetype queries resolve the target through the session's registration, given the
 * observer, or through a supplied RegistrationQueryScope, then wrap one field of the result. The
 * remaining helpers only forward to the matching InformationValue factory.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireEntry;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationQueryScope;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Small stateless queries that build information values.
 */
public final class InformationQueries {
    private InformationQueries() {
    }

    public static InformationValue registeredRole(GameSession session, UUID observer, UUID target) {
        return InformationValue.role(session.registration().resolve(observer, target).roleId());
    }

    /**
     * Takes a prepared scope in place of the session and observer and wraps the resolved role id
     * the same way.
     */
    public static InformationValue registeredRole(RegistrationQueryScope scope, UUID target) {
        return InformationValue.role(scope.resolve(target).roleId());
    }

    public static InformationValue registeredTeam(GameSession session, UUID observer, UUID target) {
        // Team is passed by its enum constant name, so Team.GOOD becomes the text GOOD; archetype
        // below works the same way.
        return InformationValue.team(session.registration().resolve(observer, target).team().name());
    }

    public static InformationValue registeredArchetype(GameSession session, UUID observer, UUID target) {
        return InformationValue.archetype(session.registration().resolve(observer, target).archetype().name());
    }

    /**
     * Neither the player list nor the role id is checked here; both go to InformationValue
     * unchanged.
     */
    public static InformationValue candidateRole(List<UUID> players, String roleId) {
        return InformationValue.candidateRole(players, roleId);
    }

    public static InformationValue booleanValue(boolean value) {
        return InformationValue.yesNo(value);
    }

    public static InformationValue integerValue(int value) {
        return InformationValue.integer(value);
    }

    public static InformationValue rolePair(List<String> roles) {
        return InformationValue.roles(roles);
    }

    public static InformationValue playerPair(List<UUID> players) {
        return InformationValue.players(players);
    }

    public static InformationValue grimoire(List<GrimoireEntry> entries) {
        return InformationValue.grimoire(entries);
    }
}
