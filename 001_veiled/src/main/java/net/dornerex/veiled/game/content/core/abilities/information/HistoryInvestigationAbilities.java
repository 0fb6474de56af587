/*
 * Registers three required night information abilities. Each targets another living player once
 * per night and reports one modifiable observation under the ALIVE_ONLY recipient policy and the
 * UNRELIABLE_INFORMATION dysfunction policy. Each resolver reads the true result from the
 * session's statuses or match ledger. It pairs that result with a domain from
 * InvestigationInformationDomains, built from the same target, listing other values that may be
 * shown in its place.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.UUID;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.history.meeting.VoteAuditResult;
import net.dornerex.veiled.game.history.query.MatchHistoryQueries;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class HistoryInvestigationAbilities {
    private HistoryInvestigationAbilities() {}

    public static void registerAuditor() {
        // The auditor is unavailable on the first night and reports the audit of the target's
        // votes in the selected round.
        AbilityBuilders.requiredNightAction("auditor_info",
                TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false),
                AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
                ActionPolicy.lockedInformation(), DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (c, intent, out) -> {
                    // The cast depends on the player-only TargetSpec declared above; any other
                    // target kind would throw ClassCastException.
                    UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // voteAudit repeats this ledger query when its domain is built, so the truth
                    // and the domain describe the same round and target.
                    var votes = new MatchHistoryQueries(c.session().ledger())
                            .votesBy(c.selectedRound(), target);
                    out.observe(ObservationRequest.modifiable(intent.actorId(),
                            InformationSubject.player(target), ObservationType.CUSTOM,
                            VoteAuditResult.audit(votes).value(), InformationRecipientPolicy.ALIVE_ONLY,
                            InvestigationInformationDomains.voteAudit(target, c.selectedRound())));
                    return true;
                });
    }

    public static void registerApothecary() {
        AbilityBuilders.requiredNightAction("apothecary_info",
                TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false),
                AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ActionPolicy.lockedInformation(),
                DysfunctionPolicy.UNRELIABLE_INFORMATION, (c, intent, out) -> {
                    UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    GamePlayer victim = c.session().player(target);
                    // The answer is yes when the target carries POISONED or DEVOURED at the moment
                    // this ability resolves.
                    boolean affected = c.session().statuses().find(victim, CoreStatuses.POISONED).isPresent()
                            || c.session().statuses().find(victim, CoreStatuses.DEVOURED).isPresent();
                    // BOOLEAN_RESULT matches the yes/no values offered by the apothecary() domain.
                    out.observe(ObservationRequest.modifiable(intent.actorId(), InformationSubject.player(target),
                            ObservationType.BOOLEAN_RESULT, InformationValue.yesNo(affected),
                            InformationRecipientPolicy.ALIVE_ONLY, InvestigationInformationDomains.apothecary()));
                    return true;
                });
    }

    public static void registerInfiltrator() {
        AbilityBuilders.requiredNightAction("infiltrator_info",
                TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false),
                AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
                ActionPolicy.lockedInformation(), DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (c, intent, out) -> {
                    UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // The players the target selected at night in the selected round become the
                    // shown players value.
                    var players = new MatchHistoryQueries(c.session().ledger())
                            .selectedNightPlayers(c.selectedRound(), target);
                    // Only the target reaches this domain; infiltrator() reads the session's
                    // current round itself rather than c.selectedRound().
                    out.observe(ObservationRequest.modifiable(intent.actorId(), InformationSubject.player(target),
                            ObservationType.CUSTOM, InformationValue.players(players),
                            InformationRecipientPolicy.ALIVE_ONLY,
                            InvestigationInformationDomains.infiltrator(target)));
                    return true;
                });
    }
}
