/*
 * Applies a batch of ability resolutions to the session in a fixed order. Failed results get only
 * their private notices and a view refresh for the actor. Successful ones pass through
 * applyMechanicalEffects, where each effect category runs across the batch before the next starts:
 * status removal and application, commitment facts, suppressions, notices, nomination placements,
 * committed effects, role-state changes, knowledge, executions, and finally one lethal batch.
 * After that, observations run, AbilityResolved events are added, views are published and one
 * action-resolution record is written per result. The work is wrapped in ExactWork, which apply
 * finishes at once.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.action.ActionResolutionStatus;
import net.dornerex.veiled.game.history.information.RegistrationCheckRecord;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionPardonCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionRegistrationWinCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionWinCommitment;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.ScheduledLethalCommitment;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.effect.CommittedEffectExpiry;
import net.dornerex.veiled.game.mechanics.effect.CommittedEffectSource;
import net.dornerex.veiled.game.mechanics.effect.ExecutionPardonEffect;
import net.dornerex.veiled.game.mechanics.effect.ExecutionRegistrationWinEffect;
import net.dornerex.veiled.game.mechanics.effect.ExecutionWinEffect;
import net.dornerex.veiled.game.mechanics.effect.ScheduledLethalEffect;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.session.state.GameSession;

/** Applies resolved ability effects in a fixed order. */
public final class EffectResolver {
    private final GameSession session;
    private final StatusKnowledgeEffectApplier statusKnowledge;
    private final RoleStateEffectApplier roleState;
    private final LethalEffectResolver lethal;

    public EffectResolver(GameSession session) {
        this.session = session;
        this.statusKnowledge = new StatusKnowledgeEffectApplier(session);
        this.roleState = new RoleStateEffectApplier(session);
        this.lethal = new LethalEffectResolver(session);
    }

    /**
     * Each notice is shown to its recipient and audited. A result reaches this only once: failed
     * ones in beginApplication, successful ones in applyMechanicalEffects.
     */
    private void publishPrivateNotices(AbilityResolution result) {
        for (var notice : result.effects().notices()) {
            session.presentation().splash(notice.recipient(), "splash.veiled.ability_feedback.title", notice.translationKey());
            session.audit("private_ability_feedback", notice.toString());
        }
    }

    public EffectApplicationResult apply(List<AbilityResolution> results, DeathCause lethalCause) {
        return beginApplication(results, lethalCause).finish();
    }

    /**
     * The successful list is filtered when this is called; failed results are handled only when
     * the first stage runs.
     */
    public ExactWork<EffectApplicationResult> beginApplication(List<AbilityResolution> results, DeathCause lethalCause) {
        List<AbilityResolution> successful = results.stream().filter(AbilityResolution::successful).toList();
        return ExactWork.once(() -> {
            for (AbilityResolution result : results) {
                if (result.successful()) continue;
                publishPrivateNotices(result);
                session.views().publish(result.intent().actorId());
            }
            return applyMechanicalEffects(successful, lethalCause);
        }).then(events -> statusKnowledge.beginObservations(successful).map(ignored -> {
            addAbilityResolvedEvents(events, successful);
            publishEffects(successful);
            for (AbilityResolution result : results) {
                // Invalidation takes precedence over application, so an invalidated result that
                // still applied something is recorded as INVALIDATED. Failed results also get a
                // record.
                ActionResolutionStatus status = result.effects().invalidated()
                        ? ActionResolutionStatus.INVALIDATED
                        : result.effects().wasApplied() ? ActionResolutionStatus.APPLIED : ActionResolutionStatus.NO_EFFECT;
                session.ledger().actionResolution(session.factContext(), result.history(session, status, result.effects().committedFactIds()));
            }
            return new EffectApplicationResult(events);
        }));
    }

    /**
     * Passing one result at a time inside its own capture ties each fact committed during the
     * action to that result's effects; one call over the whole list would leave facts with no
     * single owner.
     */
    private void captureEach(List<AbilityResolution> results, Consumer<List<AbilityResolution>> action) {
        // Facts committed while applying each result are captured into that result's effects.
        for (AbilityResolution result : results) {
            try (MatchLedger.FactCapture capture = session.ledger().captureFacts(result.effects()::committedFact)) {
                action.accept(List.of(result));
            }
        }
    }

    private List<GameEvent> applyMechanicalEffects(List<AbilityResolution> results, DeathCause lethalCause) {
        List<GameEvent> events = new ArrayList<>();
        // Source roles and teams are read before any effect runs, so transforms or team changes in
        // this same batch do not alter the attacker data the lethal batch sees. distinct is needed
        // because toMap throws on duplicate keys.
        Map<UUID, LethalAttempt.SourceRole> sourceRoles = results.stream().flatMap(result -> result.effects().lethalAttempts().stream())
                .map(LethalAttempt::source).distinct().collect(Collectors.toMap(source -> source, source -> {
                    var role = session.player(source).role().definition();
                    return new LethalAttempt.SourceRole(role.id(), session.player(source).effectiveTeam(), role.archetype());
                }));
        captureEach(results, statusKnowledge::removeStatuses);
        // Unlike removal, status application runs over the whole batch outside any per-result
        // capture.
        statusKnowledge.applyStatuses(results);
        for (AbilityResolution result : results) {
            try (MatchLedger.FactCapture capture = session.ledger().captureFacts(result.effects()::committedFact)) {
                // Every emission becomes a causal fact and marks the result applied. Borrows and
                // vetoes also change selected-role state right after their fact is written.
                for (CommitmentEmission emission : result.effects().commitmentEmissions()) {
                    HistoryFact fact = switch (emission) {
                        case CommitmentEmission.Fact value -> value.value();
                        case CommitmentEmission.Borrow value -> new SelectedRoleState.Borrow(value.effect().owner(), value.effect().copiedRoleId(),
                                value.effect().abilityId(), value.effect().selectedRound());
                        case CommitmentEmission.Veto value -> new SelectedRoleState.BoardVeto(value.effect().councillor(), value.effect().target(),
                                value.effect().nominationId(), value.effect().sourceIdentity(), value.effect().targetIdentity());
                    };
                    session.ledger().causalFact(session.factContext(), fact);
                    // The fact built by the Borrow arm above is a SelectedRoleState.Borrow, so
                    // this cast matches the switch.
                    if (emission instanceof CommitmentEmission.Borrow) session.selectedRoles().applyBorrow(
                            (SelectedRoleState.Borrow) fact);
                    if (emission instanceof CommitmentEmission.Veto) session.selectedRoles().applyVeto((SelectedRoleState.BoardVeto) fact);
                    result.effects().applied();
                }
                // Registration checks are written as facts only when the result has no
                // observations.
                if (result.effects().observations().isEmpty()) for (var check : result.effects().registrationTrace()) {
                    session.ledger()
                            .causalFact(session.factContext(), new RegistrationCheckRecord(result.intent().actorId(), result.ability().instanceId(),
                                    result.ability().definition().id(), check.subject(), check));
                }
                for (var suppression : result.effects().suppressions()) {
                    session.suppressions().apply(suppression);
                    result.effects().applied();
                    session.ledger().causalFact(session.factContext(), new net.dornerex.veiled.game.history.action.AbilitySuppressionRecord(
                            session.round(), result.intent().actorId(), result.ability().definition().id(), suppression.target(),
                            suppression.abilityInstanceIds(), suppression.expiry()));
                }
                publishPrivateNotices(result);
                // Each public notice is recorded as a declaration, announced to all players and
                // audited by ability ID.
                for (var notice : result.effects().publicNotices()) {
                    result.effects().applied();
                    session.recordPublicDeclaration(notice);
                    session.presentation().noticeAll(new net.dornerex.veiled.game.session.contract.MatchNotice(
                            net.dornerex.veiled.game.session.contract.MatchNotice.Kind.PUBLIC_DECLARATION,
                            notice.titleTranslationKey(), notice.subtitleTranslationKey(), notice.argument(), "declaration"));
                    session.audit("public_ability_feedback", result.ability().definition().id());
                }
            }
        }
        // From here each category runs across all results before the next begins. For example,
        // every transform in the batch is applied before any team change, and every team change
        // before any revival.
        captureEach(results, this::applyNominationPlacementEffects);
        captureEach(results, this::applyCommittedEffects);
        captureEach(results, single -> roleState.applyTransforms(single, events));
        captureEach(results, roleState::applyTeamChanges);
        captureEach(results, single -> roleState.applyRevivals(single, events));
        captureEach(results, roleState::applyRoleMemory);
        captureEach(results, roleState::applyMatchMemory);
        captureEach(results, statusKnowledge::applyKnowledge);
        captureEach(results, single -> lethal.applyExecutions(single, events));
        // Lethal attempts are resolved once for the whole batch, outside per-result capture, using
        // the source snapshot taken at the start.
        events.addAll(lethal.resolveLethalBatch(results, lethalCause, sourceRoles));
        return events;
    }

    /**
     * Any shared view effect refreshes every view. Otherwise only actors, knowledge recipients and
     * observers are refreshed, deduplicated in first-seen order. For example, actor A granting
     * knowledge to B and observing as A gives {A, B}.
     */
    private void publishEffects(List<AbilityResolution> results) {
        if (results.stream().anyMatch(it -> it.effects().hasSharedViewEffects())) session.views().publishAll();
        else {
            Set<UUID> recipients = new LinkedHashSet<>();
            for (AbilityResolution result : results) {
                recipients.add(result.intent().actorId());
                result.effects().knowledgeGrants().forEach(grant -> recipients.add(grant.recipient()));
                result.effects().observations().forEach(request -> recipients.add(request.observer()));
            }
            session.views().publishAffected(recipients);
        }
    }

    /**
     * Intent targets come first, then effect targets, without repeats. Intent [P1, P2] with effect
     * targets [P2, P3] gives [P1, P2, P3]. APPARENT abilities emit no event.
     */
    private void addAbilityResolvedEvents(List<GameEvent> events, List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            if (!result.successful() || result.ability().nature() == AbilityNature.APPARENT) continue;
            LinkedHashSet<UUID> targets = new LinkedHashSet<>(result.intent().target().explicitPlayers());
            targets.addAll(result.effects().explicitTargets());
            events.add(new GameEvent.AbilityResolved(result.intent().actorId(), result.ability().instanceId(),
                    result.ability().definition().id(), List.copyOf(targets)));
        }
    }

    private void applyCommittedEffects(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            if (!result.successful()) continue;
            var source = CommittedEffectSource.from(session, result);
            // Win, registration-win and pardon commitments mark the result applied once if any
            // exist, while each scheduled lethal marks it applied only when actually scheduled.
            if (!result.effects().executionWins().isEmpty() || !result.effects().executionRegistrationWins().isEmpty()
                    || !result.effects().executionPardons().isEmpty())
                result.effects().applied();
            for (ScheduledLethalCommitment effect : result.effects().scheduledLethals()) {
                // A scheduled lethal with a prerequisite is skipped unless that status was applied
                // by this same result.
                if (effect.prerequisite() != null && !result.effects().wasStatusApplied(effect.prerequisite())) continue;
                session.committedEffects().schedule(new ScheduledLethalEffect(source, effect.target(), effect.resolveRound(),
                        effect.resolveStep(), effect.attackKind(), effect.policy()));
                result.effects().applied();
            }
            for (ExecutionWinCommitment effect : result.effects().executionWins()) {
                session.committedEffects().addWinEffect(new ExecutionWinEffect(source, effect.executionTarget(),
                        effect.nominationId(), effect.expiresAfterRound(), effect.winningTeam(), effect.priority(), effect.ruleId(),
                        effect.descriptionTranslationKey(), effect.ownerDeathExpiryAfterTick()));
            }
            for (ExecutionRegistrationWinCommitment effect : result.effects().executionRegistrationWins()) {
                session.committedEffects().addExecutionRegistrationWin(new ExecutionRegistrationWinEffect(source, effect.registeredRoleId(),
                        effect.winningTeam(), effect.priority(), effect.ruleId(), effect.descriptionTranslationKey(), effect.expiry(),
                        effect.expiry() == CommittedEffectExpiry.END_OF_ROUND ? session.round() : Integer.MAX_VALUE, session.currentTick()));
            }
            for (ExecutionPardonCommitment effect : result.effects().executionPardons()) {
                session.committedEffects().addPardon(new ExecutionPardonEffect(source, effect.target(), effect.expiresAfterRound()));
            }
        }
    }

    /**
     * Every placement effect is applied to the meeting, and each one marks its result applied.
     */
    private void applyNominationPlacementEffects(List<AbilityResolution> results) {
        for (AbilityResolution result : results) for (var effect : result.effects().nominationPlacementEffects()) {
            session.meeting().applyPlacementEffect(effect);
            result.effects().applied();
        }
    }
}
