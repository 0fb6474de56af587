/*
 * Static helpers that turn game facts into InformationValues. The registeredRole, registeredTeam
 * and registeredArchetype helpers ask the session's registration resolver how a target registers
 * for an observer, then keep only the role id, team name or archetype name. The remaining helpers
 * pass their arguments straight to the matching InformationValue factory.
 */
package net.dornerex.veiled.game.information;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.information.registration.RegistrationQueryScope;

public final class InformationQueries {

    private InformationQueries() {
    }

    /**
     * Resolves afresh on each call, so the answer follows the registration state at that moment.
     */
    public static InformationValue registeredRole(GameSession session, UUID observer, UUID target) {
        return InformationValue.role(session.registration().resolve(observer, target).roleId());
    }

    /**
     * Takes no observer; the scope's resolve call decides whose view is used.
     */
    public static InformationValue registeredRole(RegistrationQueryScope scope, UUID target) {
        return InformationValue.role(scope.resolve(target).roleId());
    }

    public static InformationValue registeredTeam(GameSession session, UUID observer, UUID target) {
        // The team is carried as its enum constant name string, not as the enum itself.
        return InformationValue.team(session.registration().resolve(observer, target).team().name());
    }

    public static InformationValue registeredArchetype(GameSession session, UUID observer, UUID target) {
        return InformationValue.archetype(session.registration().resolve(observer, target).archetype()
                .name());
    }

    public static InformationValue candidateRole(List<UUID> players, String roleId) {
        return InformationValue.candidateRole(players, roleId);
    }

    public static InformationValue booleanValue(boolean value) {
        return InformationValue.yesNo(value);
    }

    public static InformationValue integerValue(int value) {
        return InformationValue.integer(value);
    }

    /**
     * The list is passed to InformationValue.roles unchanged, with no check on its length.
     */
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
