/*
 * History fact for an admin role change, linking the role-change fact id to the actor, player,
 * role and team before and after, policy and reason.
 */
package net.dornerex.veiled.game.participant.admin;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;

public record AdminRoleChangeRecord(
        long roleChangeFactId,
        AdminActor actor,
        UUID player,
        String previousRole,
        String newRole,
        Team previousTeam,
        Team newTeam,
        TeamPolicy teamPolicy,
        String reason
) implements HistoryFact {
}
