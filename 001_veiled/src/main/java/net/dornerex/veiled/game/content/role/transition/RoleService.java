/*
 * Changes player roles by two paths. `transform` runs the session's role acquisition service
 * through prepare, commit and information delivery, then sends the player a notice.
 * `transformWithHistory` wraps it and writes ledger facts for the cause and the succession.
 * Prepared changes are split into `installPrepared`, which checks the role generation and swaps
 * role, team override and abilities, and `finishPrepared`, which refreshes derived state and
 * records the change; callers run them in that order.
 */
package net.dornerex.veiled.game.content.role.transition;

import java.util.ArrayList;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.roles.state.GrantedInstigatorAbilities;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.transition.policy.AcquisitionDescriptor;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.history.role.RoleChangeCauseRecord;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.history.role.SuccessionRecord;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.action.effect.role.RoleTransformEffect;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.admin.TeamPolicy;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Role transformations and installation of prepared role changes for a session.
 */
public final class RoleService {
    private final GameSession session;

    public RoleService(GameSession session) {
        this.session = session;
    }

    /**
     * With no self-appearance the acquisition is natural.
     */
    public GameEvent.RoleChanged transform(UUID playerId, RoleDefinition newRole) {
        return transform(playerId, newRole, null);
    }

    /**
     * Transforms through the role acquisition service. A non-null selfAppearance makes the acquisition apparent
     * rather than natural.
     */
    public GameEvent.RoleChanged transform(UUID playerId, RoleDefinition newRole, RoleDefinition selfAppearance) {
        GamePlayer player = session.player(playerId);
        // Keep an existing team override; otherwise the new role's default team applies.
        TeamPolicy teamPolicy =
                player.teamOverride() == null
                ? TeamPolicy.ROLE_DEFAULT
                : TeamPolicy.KEEP_EFFECTIVE;
        var request = new RoleAcquisitionService.AcquisitionRequest(
                selfAppearance == null
                        ? AcquisitionDescriptor.Kind.NATURAL
                        : AcquisitionDescriptor.Kind.APPARENT,
                teamPolicy, selfAppearance);
        var acquisitions = session.roleAcquisitions();
        // Plan, commit and delivery run in sequence. Information goes out only after the change is
        // committed.
        var plan = acquisitions.prepare(playerId, newRole, request);
        var committed = acquisitions.commit(plan);
        acquisitions.deliverInformation(plan);
        // The notice is sent last, so it reads the newly committed apparent role.
        announce(playerId);
        return committed.event();
    }

    /**
     * Applies a role transform and records its cause and, when there is a predecessor, a succession fact with the
     * triggering death, execution, or potential-Man redirection as evidence.
     */
    public GameEvent.RoleChanged transformWithHistory(RoleTransformEffect transform,
            SuccessionRecord.Source source, UUID abilityInstanceId) {
        GamePlayer player = session.player(transform.target());
        HistoricalIdentity before =
                HistoricalIdentity.from(player);
        // Remembers the newest fact id before the transform. Redirection evidence can then pick
        // out role-change facts written by this transform.
        long beforeChange = session.ledger().latestFactId();
        GameEvent.RoleChanged event = transform(player.id(), session.content().role(transform.newRoleId()));
        // A cause id of 0 means no cause fact; only ability sources record one.
        long causeId = 0;
        if (source instanceof SuccessionRecord.Ability ability) {
            causeId = session.ledger().recordFact(session.factContext(),
                    new RoleChangeCauseRecord(session.round(),
                    session.currentTick(), player.id(), transform.source(), abilityInstanceId,
                    ability.id(), before.actualRoleId(), transform.newRoleId())).id();
        }
        if (transform.predecessor() != null) {
            ArrayList<Long> evidence = new ArrayList<>();
            boolean redirected = source instanceof SuccessionRecord.PotentialManRedirection;
            if (source instanceof SuccessionRecord.PotentialManRedirection redirection
                    && redirection.redirectFactId() > 0) evidence.add(redirection.redirectFactId());
            for (var fact : session.ledger().timeline()) {
                // The whole timeline is scanned. A fact counts if its value equals the triggering
                // death or execution. For a redirection, any role-change fact for this player with
                // an id above `beforeChange` also counts.
                if ((transform.triggeringDeath() != null && transform.triggeringDeath().equals(fact.value())) ||
                        (transform.triggeringExecution() != null && transform.triggeringExecution().equals(fact.value()))
                        || (redirected && fact.id() > beforeChange && fact.value()
                        instanceof RoleChangeRecord change
                        && change.player().equals(player.id()))) evidence.add(fact.id());
            }
            // The cause fact, when present, is appended after the timeline matches.
            if (causeId > 0) evidence.add(causeId);
            // `before` is the identity snapshot taken before the transform;
            // `HistoricalIdentity.from(player)` here captures the identity after it.
            session.ledger().causalFact(session.factContext(),
                    new SuccessionRecord(source,
                    transform.predecessor(), before,
                    HistoricalIdentity.from(player),
                    transform.triggeringDeath(), transform.triggeringExecution(), evidence));
        }
        return event;
    }

    private void announce(UUID playerId) {
        // The notice names the apparent role, so a player sees the identity they appear to hold.
        session.presentation().notice(playerId, new MatchNotice(MatchNotice.Kind.LIFE_EVENT,
                "feedback.veiled.role_changed", "", session.player(playerId).role().apparentDefinition()
                .nameTranslationKey(), "life"));
    }

    /**
     * Installs a prepared role change, provided the player's role generation has not changed since it was prepared.
     */
    public void installPrepared(PreparedRoleChange plan, Team teamOverride) {
        GamePlayer player = session.player(plan.player());
        // For example, a plan prepared at generation 3 is refused once any other install has moved
        // the player to 4.
        if (player.roleGeneration() != plan.expectedGeneration()) throw new IllegalStateException("Role generation changed");
        // Observers are told the old role is leaving before it is replaced.
        session.lunaticObservations().roleLeaving(player.id(), false);
        // Invalidate the replaced role's abilities before swapping in the new ones.
        for (AbilityInstance ability : player.abilities()) session.actions().invalidateAbility(ability.instanceId());
        player.setRole(plan.role());
        // Raising the generation makes every other outstanding plan for this player stale.
        player.nextRoleGeneration();
        // The override is always replaced, so passing null clears any previous one.
        player.setTeamOverride(teamOverride);
        player.abilities().clear(); player.abilities().addAll(plan.abilities());
    }

    /**
     * Refreshes grants, permissions and identity knowledge after an installed change, then records the role change.
     */
    public RecordedFact<RoleChangeRecord> finishPrepared(UUID id, String previous) {
        // Runs after `installPrepared`. The caller passes the previous role id because the player
        // already holds the new role.
        session.selectedRoles().expireGrants();
        GrantedInstigatorAbilities.refreshPermissions(session);
        session.selectedRoles().refreshIdentityKnowledge();
        // Records the actual role's id, not the apparent one.
        return session.ledger().roleChanged(session.factContext(), new RoleChangeRecord(session.round(), id,
                previous, session.player(id).role().definition().id()));
    }
}
