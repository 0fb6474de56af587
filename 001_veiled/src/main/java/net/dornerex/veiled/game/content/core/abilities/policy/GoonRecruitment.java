/*
 * When a player locks an active night ability, this code converts each goon among that ability's
 * explicit targets to the actor's effective team, at most once per goon for the whole game.
 * Control enters only through locked(). It first filters by trigger and ability nature, then for
 * each eligible target changes the team, records a GoonRecruited fact in the session ledger,
 * applies poison until the next day ends, tells the goon its new allegiance, and republishes
 * views. The ledger fact is the only record that blocks a second recruitment.
 */
package net.dornerex.veiled.game.content.core.abilities.policy;

import java.util.UUID;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.effect.role.TeamChangeEffect;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.action.resolution.EffectProvenance;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Goon recruitment applied when an active night ability is locked. */
public final class GoonRecruitment {
    private GoonRecruitment() {
    }

    /** Historical fact for a goon that has already changed allegiance. */
    public record GoonRecruited(UUID goon, UUID actor, Team team, int round) implements HistoryFact {
    }

    /** Converts valid explicit targets after an ability has been locked. */
    public static void locked(GameSession session, UUID actorId, UUID abilityInstance, String abilityId, AbilityTrigger trigger, AbilityTarget target) {
        // Passive or triggered uses, and locks without a target, leave goons unchanged.
        if (trigger != AbilityTrigger.ACTIVE_NIGHT || target == null) return;
        GamePlayer actor = session.player(actorId);
        // Nobody is recruited if the locked instance is one of the actor's APPARENT abilities. An
        // instance id not found among the actor's abilities does not stop recruitment.
        if (actor.abilities().stream().anyMatch(ability -> ability.instanceId().equals(abilityInstance) && ability.nature() == AbilityNature.APPARENT)) return;
        for (UUID id : target.explicitPlayers()) {
            GamePlayer goon = session.player(id);
            // This skips the actor itself, dead players, roles outside the goon family, and goons
            // whose abilities are duds.
            if (id.equals(actorId) || !goon.alive() || !RoleFamilies.GOON.contains(goon.role().definition().id()) || session.statuses().hasFlag(goon, StatusFlag.DUD_ABILITIES))
                continue;
            // The whole ledger timeline is scanned, so a goon recruited in any earlier round, by
            // any actor, is never converted again.
            boolean recruited = session.ledger().timeline().stream().map(RecordedFact::value)
                    .anyMatch(fact -> fact instanceof GoonRecruited recruitment && recruitment.goon().equals(id));
            if (recruited) continue;
            Team team = actor.effectiveTeam();
            // A neutral team is stored as an override on the goon itself. Every other team goes
            // through the selected-roles team change instead.
            if (team == Team.NEUTRAL) {
                goon.setTeamOverride(team);
            } else {
                session.selectedRoles().changeTeam(new TeamChangeEffect(actorId, id, team, "goon"));
            }
            // This is the fact the check above reads; without it the same goon could be recruited
            // on every later lock.
            session.ledger().causalFact(session.factContext(), new GoonRecruited(id, actorId, team, session.round()));
            // The poison lasts through the day after the lock: a lock in round 3 gives
            // EndOfDay(4).
            session.statuses().apply(new StatusApplication(id, actorId, CoreStatuses.POISONED, 1, new StatusLifetime.EndOfDay(session.round() + 1)),
                new EffectProvenance(id, abilityInstance, "goon_recruit"));
            // The goon learns its new team by name, with no subject, stamped with the current
            // round and phase.
            goon.knowledge().add(new KnowledgeEntry(ObservationType.CUSTOM, InformationSubject.none(), InformationValue.team(team.name()), "goon_allegiance", session.round(), session.phase()));
            // Views are published once per converted goon, so recruiting two targets publishes
            // twice.
            session.views().publishAll();
        }
    }
}
