/*
 * Validates and performs an administrative role change for a match participant. It rejects a
 * missing player or role, an unknown destination, the role already held, a session boundary
 * rejection and a role outside the match pool. It then prepares an acquisition plan and advances
 * that preparation with one tick's work budget. A plan finished in that tick is installed at once
 * inside a view mutation; otherwise the rest of the preparation is queued as resolution work whose
 * completion installs the plan. The one-slot outcome array is shared with those callbacks, and
 * settle fills it, so the caller gets the final result, a failure, or a PENDING code carrying the
 * change id.
 */
package net.dornerex.veiled.game.participant.admin;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.transition.RoleAcquisitionService;
import net.dornerex.veiled.game.content.role.transition.policy.AcquisitionDescriptor;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Preparation-first administrative role changes. */
public final class AdminRoleService {
	private final GameSession session;
	private final RoleAcquisitionService acquisitions;

	public AdminRoleService(GameSession session, RoleAcquisitionService acquisitions) {
		this.session = session;
		this.acquisitions = acquisitions;
	}

	public AdminResult set(UUID participant, String destinationId, TeamPolicy teamPolicy, AdminActor actor, String reason) {
		Objects.requireNonNull(teamPolicy, "policy");
		Objects.requireNonNull(actor, "actor");
		Objects.requireNonNull(reason, "reason");
		GamePlayer player = session.findPlayer(participant);
		if (player == null || player.role() == null) {
			return AdminResult.rejected(AdminResult.Code.INVALID, "MATCH_PARTICIPANT_REQUIRED");
		}
		RoleDefinition destination = session.content().roles().get(destinationId);
		if (destination == null) return AdminResult.rejected(AdminResult.Code.INVALID, "UNKNOWN_ROLE");
		// An unchanged result is returned before the boundary and pool checks, so re-setting the
		// current role succeeds even when a change would be refused.
		if (player.role().definition().id().equals(destinationId)) return AdminResult.unchanged("ROLE_ALREADY_CURRENT");
		Optional<AdminResult> boundary = AdminRoleBoundary.rejection(session);
		if (boundary.isPresent()) return boundary.get();
		if (!session.possibleRoleIds().contains(destinationId)) {
			return AdminResult.rejected(AdminResult.Code.INVALID, "ROLE_OUTSIDE_MATCH_POOL");
		}

		ExactWork<RoleAcquisitionService.Plan> preparation;
		try {
			preparation = acquisitions.beginPrepare(participant, destination, new RoleAcquisitionService.AcquisitionRequest(
					AcquisitionDescriptor.Kind.ADMINISTRATIVE, teamPolicy, null));
		} catch (RoleAcquisitionService.AcquisitionRejected rejected) {
			return AdminResult.rejected(AdminResult.Code.UNAVAILABLE, rejected.reason());
		}

		// The previous role and team are captured before any commit so the ledger record can
		// report both before and after values.
		String previousRole = player.role().definition().id();
		Team previousTeam = player.effectiveTeam();
		UUID changeId = UUID.randomUUID();
		// Stays null until settle runs; a null slot after pumping means the change is still
		// pending.
		AdminResult[] outcome = new AdminResult[1];
		boolean prepared;
		try {
			// True means the plan finished within this tick's budget and can be installed during
			// the mutation below.
			prepared = preparation.advance(session.resolution().workBudgetForTick(session.currentTick()));
		} catch (RoleAcquisitionService.AcquisitionRejected rejected) {
			// Preparation is cancelled on rejection so partial work does not stay registered.
			preparation.cancel();
			return AdminResult.rejected(AdminResult.Code.UNAVAILABLE, rejected.reason());
		}
		// Session state may have moved while preparing; a plan that is no longer current is
		// reported as STALE instead of committed.
		if (prepared && !acquisitions.current(preparation.completedValue())) {
			return AdminResult.rejected(AdminResult.Code.STALE, "ROLE_ACQUISITION_CHANGED");
		}
		// Commit comes first because the record needs the committed fact id and the effective team
		// after the change. Publishing views and settling APPLIED wait until information delivery,
		// queued as choice work, has finished.
		Consumer<RoleAcquisitionService.Plan> install = plan -> {
			try {
				RoleAcquisitionService.Committed committed = acquisitions.commit(plan);
				session.ledger().causalFact(session.factContext(), new AdminRoleChangeRecord(committed.roleChangeFactId(),
						actor, participant, previousRole, destinationId, previousTeam, player.effectiveTeam(),
						teamPolicy, reason));
				session.resolution().enqueueChoiceEvaluation(
						acquisitions.beginDeliverInformation(plan).map(ignored -> List.of()),
						() -> {
							session.resolveEvent(committed.event());
							session.views().refreshActionBindings(Set.of(participant));
							session.views().publishAll();
							settle(changeId, outcome, AdminResult.applied("ROLE_CHANGED"));
						});
			} catch (RuntimeException failure) {
				// The failure is recorded on the resolution and then rethrown, so the status check
				// after the mutation sees FAILED.
				session.resolution().failAdministrativeMutation(failure);
				throw failure;
			}
		};
		session.views().mutate(() -> {
			if (prepared) {
				install.accept(preparation.completedValue());
			} else {
				// When remaining settles UNAVAILABLE on a rejection, it also reports completion,
				// so this callback runs with the outcome already set and must return without
				// installing.
				session.resolution().enqueueChoiceEvaluation(remaining(preparation, changeId, outcome), () -> {
					if (outcome[0] != null) return;
					RoleAcquisitionService.Plan plan = preparation.completedValue();
					if (acquisitions.current(plan)) install.accept(plan);
					else settle(changeId, outcome, AdminResult.rejected(AdminResult.Code.STALE, "ROLE_ACQUISITION_CHANGED"));
				});
			}
			// Pumping may run all the queued work at once, in which case the outcome is already
			// settled when this method returns.
			session.resolution().pump();
		});
		if (session.resolution().status() == ResolutionStatus.FAILED) {
			// The changed flag compares role ids, so it is true when the commit happened before
			// resolution failed.
			return new AdminResult(AdminResult.Code.FAILED,
					!player.role().definition().id().equals(previousRole), "ROLE_CHANGED_RESOLUTION_FAILED");
		}
		return outcome[0] != null
				? outcome[0]
				: new AdminResult(AdminResult.Code.PENDING, false, "ROLE_CHANGE_PENDING:" + changeId);
	}

	/**
	 * Adapts preparation to the queue's work type: completion yields an empty ability list, and a
	 * rejection is settled and reported as finished so the queue stops advancing it.
	 */
	private ExactWork<java.util.List<AbilityResolution>> remaining(
			ExactWork<RoleAcquisitionService.Plan> preparation, UUID changeId, AdminResult[] outcome) {
		return new ExactWork<>() {
			@Override public boolean advance(ResolutionWorkBudget budget) {
				try { return preparation.advance(budget); }
				catch (RoleAcquisitionService.AcquisitionRejected rejected) {
					settle(changeId, outcome, AdminResult.rejected(AdminResult.Code.UNAVAILABLE, rejected.reason()));
					return true;
				}
			}
			@Override public java.util.List<AbilityResolution> completedValue() { return java.util.List.of(); }
			@Override public void cancel() { preparation.cancel(); }
		};
	}

	private void settle(UUID changeId, AdminResult[] outcome, AdminResult result) {
		outcome[0] = result;
		// Audit detail has the form changeId:CODE:detail, e.g. "…:STALE:ROLE_ACQUISITION_CHANGED".
		session.audit("admin_role_change", changeId + ":" + result.code() + ":" + result.detail());
	}
}
