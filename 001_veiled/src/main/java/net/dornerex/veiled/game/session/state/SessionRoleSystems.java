/*
 * Builds and holds the role-related services of one GameSession as package-visible final fields,
 * each constructed with the session. The admin role service is built after the acquisition service
 * and receives it, so construction order matters for that pair; every other service needs only the
 * session.
 */
package net.dornerex.veiled.game.session.state;

import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.content.role.apparent.ApparentRoleService;
import net.dornerex.veiled.game.content.role.transition.AbsentGoodRoleReservations;
import net.dornerex.veiled.game.content.role.transition.RoleAcquisitionService;
import net.dornerex.veiled.game.content.role.transition.RoleTransitionService;
import net.dornerex.veiled.game.knowledge.information.lunatic.LunaticObservationService;
import net.dornerex.veiled.game.participant.admin.AdminRoleService;

final class SessionRoleSystems {
    final RoleAcquisitionService acquisitions;
    final AdminRoleService adminRoles;
    final SelectedRoleState selectedRoles;
    final LunaticObservationService lunaticObservations;
    final RoleTransitionService roleTransitions;
    final ApparentRoleService apparentRoles;
    final AbsentGoodRoleReservations absentGoodRoles;

    SessionRoleSystems(GameSession session) {
        this.acquisitions = new RoleAcquisitionService(session);
        // Must follow acquisitions, because it is given that instance.
        this.adminRoles = new AdminRoleService(session, acquisitions);
        this.selectedRoles = new SelectedRoleState(session);
        this.lunaticObservations = new LunaticObservationService(session);
        this.roleTransitions = new RoleTransitionService(session);
        this.apparentRoles = new ApparentRoleService(session);
        this.absentGoodRoles = new AbsentGoodRoleReservations(session);
    }
}
