/*
 * Registers two morning triggers for the provocateur that report on players who voted yes on the
 * provocateur's nominations in the previous round. Both first select that round's nominations of
 * the owner that the ledger does not mark as died after, then take each voter's yes vote on the
 * latest such nomination. The registration report sends, for each such voter, the role that voter
 * registered as to the provocateur at vote time. The copy report runs only when a role rule
 * enables it. It forwards each voter's night-resolution knowledge from that round, wrapped as
 * received information naming the voter. The helpers are shared, so a change to voter or
 * nomination selection affects both reports.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.history.information.ObserverRegistrationSnapshot;
import net.dornerex.veiled.game.history.information.RegistrationSnapshot;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.delivery.ReceivedInformationValue;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomain;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomains;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class ProvocateurInformation {
    private ProvocateurInformation() {}

    /**
     * Pairs a yes voter with the registration snapshot the provocateur saw for that voter on the
     * chosen vote.
     */
    private record ProvocateurYesVoter(UUID voterId, RegistrationSnapshot registration) {
    }

    public static void registerProvocateur() {
        // Fires only on a MorningStarted event for a living owner with at least one qualifying
        // nomination in the round before the morning's round; -1 and the policies are passed to
        // the builder as given.
        AbilityBuilders.eventTrigger("provocateur_registration_report", AbilityTrigger.ON_MORNING,
                (session, owner, ability, event) -> event instanceof GameEvent.MorningStarted morning
                        && (owner.alive()
                        && !qualifyingProvocateurNominations(session, owner.id(), morning.round() - 1).isEmpty()),
                OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, effects) -> {
                    // The effect derives the round from the session rather than the event,
                    // matching the condition only when the session round equals the morning's
                    // round.
                    int reportRound = context.session().round() - 1;
                    // Qualifying nominations are recomputed here, and each distinct yes voter
                    // yields one role observation.
                    for (ProvocateurYesVoter report : provocateurYesVoters(context.session(), intent.actorId(),
                            reportRound,
                            qualifyingProvocateurNominations(context.session(), intent.actorId(), reportRound))) {
                        // The value is the role id as registered to the provocateur, and the
                        // domain always includes that true value.
                        effects.observe(ObservationRequest.modifiable(intent.actorId(),
                                InformationSubject.of(report.voterId()), ObservationType.PLAYER_ROLE,
                                InformationValue.role(report.registration().roleId()),
                                InformationRecipientPolicy.ALIVE_ONLY, roleInformationDomain()));
                    }
                    return true;
                });
        // Same gating as the registration report, plus the PROVOCATEUR_COPIES_NIGHT_INFORMATION
        // role rule.
        AbilityBuilders.eventTrigger("provocateur_copy_report", AbilityTrigger.ON_MORNING,
                (session, owner, ability, event) -> event instanceof GameEvent.MorningStarted morning
                        && (owner.alive()
                        && session.matchParameters().roleRules()
                        .get(CoreRoleRuleSettings.PROVOCATEUR_COPIES_NIGHT_INFORMATION)
                        && !qualifyingProvocateurNominations(session, owner.id(), morning.round() - 1).isEmpty()),
                OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, effects) -> {
                    int reportRound = context.session().round() - 1;
                    for (ProvocateurYesVoter report : provocateurYesVoters(context.session(), intent.actorId(),
                            reportRound,
                            qualifyingProvocateurNominations(context.session(), intent.actorId(), reportRound))) {
                        GamePlayer voter = context.session().player(report.voterId());
                        // Only entries from the report round's night resolution are copied, and
                        // entries that already hold received information are dropped so copies
                        // never nest.
                        List<KnowledgeEntry> copiedInformation = voter.knowledge().entries().stream()
                                .filter(entry -> copyableProvocateurInformation(entry, reportRound)).toList();
                        for (KnowledgeEntry delivered : copiedInformation) {
                            // Each copied entry keeps its type, subject, value and source, and
                            // names the voter as its original recipient.
                            ReceivedInformationValue packet = new ReceivedInformationValue(report.voterId(),
                                    delivered.type(), delivered.subject(), delivered.value(), delivered.source());
                            InformationValue truth = InformationValue.receivedInformation(packet);
                            // Each forwarded packet gets its own domain built from the original
                            // entry's plausible values.
                            effects.observe(ObservationRequest.modifiable(intent.actorId(),
                                    InformationSubject.of(report.voterId()), ObservationType.CUSTOM, truth,
                                    InformationRecipientPolicy.ALIVE_ONLY,
                                    receivedInformationDomain(report.voterId(), delivered)));
                        }
                    }
                    return true;
                });
    }

    private static List<ProvocateurYesVoter> provocateurYesVoters(GameSession session, UUID provocateurId, int round,
            Set<Long> nominationIds) {
        // Insertion order keeps voters in the order of their first accepted yes vote, because
        // later puts for the same voter leave the key's position unchanged.
        Map<UUID, ProvocateurYesVoter> byVoter = new LinkedHashMap<>();
        Map<UUID, Long> latestVoteNomination = new LinkedHashMap<>();
        for (VoteRecord vote : session.ledger().votes()) {
            if (vote.round() == round && nominationIds.contains(vote.nominationId())
                    && vote.lockedIntent() == VoteIntent.YES) {
                // The snapshot is the one recorded for the provocateur as observer; a yes vote
                // without such a snapshot is skipped entirely.
                RegistrationSnapshot registration = vote.observerRegistrations().stream()
                        .filter(snapshot -> snapshot.observer().equals(provocateurId))
                        .map(ObserverRegistrationSnapshot::registration)
                        .findFirst().orElse(null);
                if (registration == null) {
                    continue;
                }
                // Keep only each voter's yes vote on the latest nomination.
                long priorNomination = latestVoteNomination.getOrDefault(vote.voter(), Long.MIN_VALUE);
                // Example: a voter's yes votes on nominations 4 then 7 keep the snapshot from 7;
                // if the vote on 4 appears after 7 in the ledger it is skipped, since 4 <= 7.
                if (vote.nominationId() <= priorNomination) {
                    continue;
                }
                latestVoteNomination.put(vote.voter(), vote.nominationId());
                byVoter.put(vote.voter(), new ProvocateurYesVoter(vote.voter(), registration));
            }
        }
        // Returns an unmodifiable copy, one entry per voter.
        return List.copyOf(byVoter.values());
    }

    private static Set<Long> qualifyingProvocateurNominations(GameSession session, UUID provocateur, int round) {
        // Keeps this round's nominations of the provocateur, drops any for which the ledger
        // reports a death after the nomination tick, and returns their ids.
        return session.ledger().nominations().stream()
                .filter(nomination -> nomination.round() == round)
                .filter(nomination -> nomination.nominee().equals(provocateur))
                .filter(nomination -> !session.ledger().diedAfter(provocateur, nomination.tick()))
                .map(NominationRecord::nominationId)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static boolean copyableProvocateurInformation(KnowledgeEntry entry, int reportRound) {
        return entry.round() == reportRound && entry.phase() == MatchPhase.NIGHT_RESOLUTION
                && entry.value().type() != InformationValueType.RECEIVED_INFORMATION;
    }

    /**
     * Candidates are public roles present in the session's possible role ids, with the true value
     * added by includingTruth.
     */
    private static InformationDomain roleInformationDomain() {
        return (session, request) -> InformationDomains.includingTruth(InformationDomains.publicRole(
                role -> session.possibleRoleIds().contains(role.id()))).candidates(session, request);
    }

    private static InformationDomain receivedInformationDomain(UUID originalRecipient, KnowledgeEntry original) {
        // Each non-received plausible value of the original entry is rewrapped with the same
        // recipient, type, subject and source. The request's mechanical value is added last so the
        // real packet is always a candidate, and LinkedHashSet removes duplicates while keeping
        // order.
        return (session, request) -> {
            LinkedHashSet<InformationValue> values = new LinkedHashSet<>();
            for (InformationValue candidate : original.plausibleValues()) {
                if (candidate.type() == InformationValueType.RECEIVED_INFORMATION) {
                    continue;
                }
                values.add(InformationValue.receivedInformation(new ReceivedInformationValue(originalRecipient,
                        original.type(), original.subject(), candidate, original.source())));
            }
            values.add(request.mechanicalValue());
            return List.copyOf(values);
        };
    }
}
