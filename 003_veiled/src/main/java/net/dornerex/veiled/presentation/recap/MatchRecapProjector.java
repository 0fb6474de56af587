/*
 * Turns a finished match's recorded history into a recap model: a per-player summary with personal
 * results, the role list, a victory story, and an ordered list of localized message rows. The full
 * projection first builds the summary from the final result snapshot. It then indexes the timeline
 * through RecapFactIndex and walks every fact in order. Each fact becomes at most one row, grouped
 * into a section by phase and round. Facts that belong to one ability execution (decision,
 * resolution, committed effects) are folded into a single row as details, and every row keeps the
 * ids of the facts it was drawn from as evidence. Messages are built as keys with typed arguments.
 */
package net.dornerex.veiled.presentation.recap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.PhaseTransitionRecord;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.action.ActionResolutionRecord;
import net.dornerex.veiled.game.history.action.AdminDecisionAccepted;
import net.dornerex.veiled.game.history.action.TerminalCancellationRecord;
import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.information.ObservationGeneratedRecord;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.life.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.life.NightProtectionRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.life.RevivalRecord;
import net.dornerex.veiled.game.history.meeting.BallotCheckpointRecord;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.output.FinalHistorySnapshot;
import net.dornerex.veiled.game.history.output.FinalResultSnapshot;
import net.dornerex.veiled.game.history.query.HistoryTiming;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.history.role.PairedRoleTransitionRecord;
import net.dornerex.veiled.game.history.role.PlayerInitialState;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardUpdate;
import net.dornerex.veiled.game.mechanics.win.model.WinTraceFact;
import net.dornerex.veiled.game.participant.admin.AdminRoleChangeRecord;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.presentation.recap.model.BallotEntryStatus;
import net.dornerex.veiled.presentation.recap.model.BallotTooltipView;
import net.dornerex.veiled.presentation.recap.model.BallotVoterView;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.PersonalResult;
import net.dornerex.veiled.presentation.recap.model.RecapBounds;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.recap.model.RecapPlayer;
import net.dornerex.veiled.presentation.recap.model.RecapRole;
import net.dornerex.veiled.presentation.recap.model.RecapRow;
import net.dornerex.veiled.presentation.recap.model.RecapSectionId;
import net.dornerex.veiled.presentation.recap.model.RecapSectionKind;

/**
 * Has no fields, and each call creates its own VictoryStoryProjector or RecapInformationProjector,
 * so no state carries over from one projection to the next.
 */
public final class MatchRecapProjector {
    /**
     * Convenience overload that projects the session's own history snapshot against the session's
     * content catalog.
     */
    public MatchRecap project(GameSession session) { return project(session.historySnapshot(), session.content()); }

    /**
     * Builds the summary first so its players, roles, bounds and settings can be reused. It then
     * replaces the summary's victory story with one built from the indexed timeline and fills in
     * the rows that the summary leaves empty.
     */
    public MatchRecap project(FinalHistorySnapshot snapshot, ContentCatalog content) {
        MatchRecap summary = summary(snapshot.result());
        RecapFactIndex facts = new RecapFactIndex(snapshot.timeline(), content);
        return new MatchRecap(
                summary.matchId(), summary.revision(), summary.bounds(), summary.winningTeam(), summary.aborted(),
                summary.players(), new VictoryStoryProjector().project(snapshot.result().decision(), facts.outcomeId(), facts, summary.bounds().outcomeEvaluatedAfterFactId()),
                rows(facts), summary.roles(), summary.settings()
        );
    }

    /**
     * Reads only the final result and not the timeline, so the returned recap always has an empty
     * row list.
     */
    public MatchRecap summary(GameSession session) {
        return summary(session.historySnapshot().result());
    }

    /**
     * Builds the recap header from the final result alone; the revision is fixed at 1 and the rows
     * are empty.
     */
    public MatchRecap summary(FinalResultSnapshot snapshot) {
        net.dornerex.veiled.game.mechanics.win.model.WinDecision decision = snapshot.decision();
        // A missing win decision is treated as an aborted match, and the winner is then reported
        // as NEUTRAL.
        boolean aborted = decision == null; Team winner = aborted ? Team.NEUTRAL : decision.outcome().winningTeam();
        var players = snapshot.players().stream().map(player -> {
            // WIN or LOSS is given only when the match finished, the winner is not NEUTRAL and the
            // player's own team is not NEUTRAL. For example, with winner X, a player on X wins and
            // a player on another non-neutral team loses, while a neutral player gets NO_CONTEST.
            PersonalResult result = !aborted && winner != Team.NEUTRAL && player.team() != Team.NEUTRAL ? player.team() == winner ? PersonalResult.WIN : PersonalResult.LOSS : PersonalResult.NO_CONTEST;
            return new RecapPlayer(player.id(), player.name(), player.seat(), player.startingRole(), player.finalRole(), player.team(), player.alive(), result);
        }).toList();
        var roles = snapshot.roles().stream().map(r -> new RecapRole(r.id(), r.nameKey(), r.timingKey(), r.abilityKey(), r.afterDeathKey(), r.team(), r.archetype(), r.displayedArchetype())).toList();
        // Bounds span from the fact after which the outcome was evaluated to the last fact
        // included in the snapshot.
        return new MatchRecap(snapshot.matchId(), 1, new RecapBounds(snapshot.evaluatedAfterFactId(), snapshot.throughFactId()),
                winner, aborted, players, new VictoryStoryProjector().project(decision, snapshot.outcomeFactId()),
                List.of(), roles, snapshot.settings());
    }

    /**
     * Walks the indexed facts in order and emits one row per fact that has a sentence. It also
     * carries the current section kind, round and an occurrence counter across iterations so that
     * rows can be grouped into sections.
     */
    private List<RecapRow> rows(RecapFactIndex index) {
        // The occurrence counter numbers section openings. It rises on the first fact and on each
        // phase transition that lands in a different section kind or round. For example, night
        // round 1 facts get 1, and a transition to morning round 1 moves later rows to 2; a
        // transition that stays in the same kind and round keeps the count.
        List<RecapRow> rows = new ArrayList<>(); RecapSectionKind previous = null; int previousRound = -1; long occurrence = 0;
        // The outcome fact may be absent, for instance when no outcome was recorded; the game-end
        // transition then falls back to the aborted message.
        RecordedFact<?> terminalOutcomeFact = index.fact(index.outcomeId()).orElse(null);
        for (var source : index.facts()) {
            // Outcome records are not shown where they were recorded; their content is shown at
            // the GAME_END transition instead.
            if (source.value() instanceof MatchOutcomeRecord) continue;
            boolean end = source.value() instanceof PhaseTransitionRecord transition && transition.next() == MatchPhase.GAME_END;
            // The game-end transition is replaced by a fact carrying the outcome's id and value
            // but the transition's context. The outcome row therefore appears in the match-end
            // section at the transition's place, and both ids end up in the evidence.
            var fact = end && terminalOutcomeFact != null ? new RecordedFact<>(terminalOutcomeFact.id(), source.context(), terminalOutcomeFact.value()) : source;
            RecapSectionKind kind = section(fact.context().phase());
            if (previous == null || source.value() instanceof PhaseTransitionRecord
                    && (kind != previous || fact.context().round() != previousRound)) { occurrence++; previous = kind; previousRound = fact.context().round(); }
            // Facts whose sentence is null are dropped here, before any grouping or detail work,
            // so they never produce a row or add evidence.
            RecapMessage message = end && terminalOutcomeFact == null
                    ? RecapMessage.of("result.veiled.history.aborted") : sentence(fact, index); if (message == null) continue; List<Long> evidence = new ArrayList<>(List.of(fact.id()));
            // The ids differ only for the substituted game-end row, which then cites the
            // transition as well as the outcome.
            if (source.id() != fact.id()) evidence.add(source.id());
            List<RecapMessage> details = new ArrayList<>();
            // An execution row also cites the ballot fact that led to it, when the index can find
            // one.
            if (fact.value() instanceof ExecutionRecord execution) index.executionBallotFactId(execution).ifPresent(evidence::add);
            ActionExecutionId grouped = null;
            // A decision takes over its resolution only when both fall in the same round and
            // section kind; otherwise the resolution gets a row of its own.
            if (fact.value() instanceof AbilityDecisionRecord decision && decision.executionId() != null) {
                RecordedFact<?> resolution = index.resolution(decision.executionId()).orElse(null);
                if (resolution != null && sameSection(fact, resolution)) grouped = decision.executionId();
            }
            if (fact.value() instanceof ActionResolutionRecord resolution && resolution.executionId() != null) {
                RecordedFact<?> decisionFact = index.decision(resolution.executionId()).orElse(null);
                // A resolution in the same section as its decision is shown under that decision;
                // otherwise it gets its own row that groups its effects.
                if (decisionFact != null && sameSection(fact, decisionFact)) continue;
                grouped = resolution.executionId();
            }
            // A committed effect is skipped when it would appear under its execution's anchor in
            // the same section. The anchor is the decision if the decision and resolution share a
            // section, and the resolution otherwise. For example, an effect, a decision and a
            // resolution all in night round 2 are shown under the decision row. Observations are
            // excluded from this folding and always get their own rows.
            ActionExecutionId effect = index.effectExecution(fact.id());
            if (effect != null && !(fact.value() instanceof Observation)) {
                RecordedFact<?> resolutionFact = index.resolution(effect).orElse(null);
                RecordedFact<?> decisionFact = index.decision(effect).orElse(null);
                RecordedFact<?> anchor = decisionFact != null && resolutionFact != null && sameSection(decisionFact, resolutionFact)
                        ? decisionFact : resolutionFact;
                if (anchor != null && sameSection(fact, anchor)) continue;
            }
            // Adds the grouped resolution's sentence as a detail unless the row is that
            // resolution. It then adds each committed effect that passes the same filter used
            // above (not an observation, has an execution, same section), so the effects skipped
            // earlier reappear here as details.
            if (grouped != null) index.resolution(grouped).ifPresent(groupedResolution -> {
                RecapMessage result = sentence(groupedResolution, index);
                if (result != null && groupedResolution.id() != fact.id()) details.add(result);
                // The resolution id is cited even when its sentence is null.
                evidence.add(groupedResolution.id());
                var record = (ActionResolutionRecord) groupedResolution.value();
                for (long id : record.committedEffectFactIds()) index.fact(id).ifPresent(child -> {
                    if (child.value() instanceof Observation || index.effectExecution(child.id()) == null) return;
                    if (!sameSection(fact, child)) return;
                    RecapMessage detail = sentence(child, index); if (detail != null) { details.add(detail); evidence.add(child.id()); }
                });
            });
            // Unreliable readings list a general note, then one note per cause in natural sort
            // order so the detail order is stable, and then the mechanical value when it can be
            // rendered.
            if (fact.value() instanceof Observation observation && observation.unreliable()) {
                details.add(RecapMessage.of("result.veiled.history.information.unreliable"));
                observation.provenance().unreliabilityCauses().stream().sorted().forEach(cause -> details.add(RecapMessage.of("result.veiled.history.information.unreliable." + cause.name().toLowerCase(Locale.ROOT))));
                RecapMessage mechanical = reading(observation.mechanicalValue(), observation.sourceAbilityId(), observation.subject(), observation.sourceRound());
                if (mechanical != null) details.add(RecapMessage.of("result.veiled.history.information.mechanical", new RecapMessage.Nested(mechanical)));
            }
            // Points back to where the information came from when its source phase maps to a
            // different section kind or round than the row it is shown in.
            if (fact.value() instanceof Observation observation) {
                RecapSectionKind sourceKind = section(observation.sourcePhase());
                if (sourceKind != kind || observation.sourceRound() != fact.context().round())
                    details.add(RecapMessage.of("result.veiled.history.information.source_" + sourceKind.name().toLowerCase(Locale.ROOT), new RecapMessage.Number(displayRound(observation.sourceRound(), sourceKind))));
            }
            // For each registration, role, team and archetype are checked separately, so one
            // subject can add up to three details.
            if (fact.value() instanceof Observation observation) {
                for (RegistrationResolution registration : observation.provenance().registrations()) {
                    RegistrationIdentity actual = registration.actualIdentity(), registered = registration.registeredIdentity();
                    if (!actual.roleId().equals(registered.roleId())) details.add(RecapMessage.of("result.veiled.history.information.registration", new RecapMessage.Player(registration.subject()), new RecapMessage.Role(actual.roleId()), new RecapMessage.Role(registered.roleId())));
                    if (actual.team() != registered.team()) details.add(RecapMessage.of("result.veiled.history.information.registration_team", new RecapMessage.Player(registration.subject()), new RecapMessage.TeamRef(actual.team()), new RecapMessage.TeamRef(registered.team())));
                    if (actual.archetype() != registered.archetype()) details.add(RecapMessage.of("result.veiled.history.information.registration_archetype", new RecapMessage.Player(registration.subject()), new RecapMessage.ArchetypeRef(actual.archetype()), new RecapMessage.ArchetypeRef(registered.archetype())));
                }
                // Readings recorded after the match outcome are marked as such.
                if (index.outcomeId() != 0 && index.outcomeId() < fact.id()) details.add(RecapMessage.of("result.veiled.history.information.after_outcome"));
            }
            // Nomination rows cite the checkpoint, close and vote outcome facts when they exist.
            // The ballot tooltip is only built when a checkpoint exists.
            Optional<BallotTooltipView> ballot = Optional.empty(); if (fact.value() instanceof NominationRecord nomination) {
                var checkpoint = index.checkpoint(nomination.nominationId()); var close = index.close(nomination.nominationId()); checkpoint.ifPresent(value -> evidence.add(value.id())); close.ifPresent(value -> evidence.add(value.id())); ballot = checkpoint.map(value -> ballot(value.value(), index));
                index.voteOutcome(nomination.nominationId()).ifPresent(value -> { evidence.add(value.id()); var outcome = value.value();
                    // A null required score means no score requirement was recorded for this vote,
                    // so no score detail is added.
                    if (outcome.scoreRequiredForBoard() != null) details.add(RecapMessage.of("result.veiled.history.board.score_required", new RecapMessage.Number(outcome.placementScore()), new RecapMessage.Number(outcome.scoreRequiredForBoard())));
                    if (outcome.thresholdBypassed()) details.add(RecapMessage.of("result.veiled.history.board.threshold_bypassed"));
                    // Qualification blocks that lack either a source actor or a source role are
                    // left out of the details.
                    for (var block : outcome.qualificationBlocks()) if (block.sourceActor() != null && block.sourceRoleId() != null) details.add(RecapMessage.of("result.veiled.history.board.qualification_block", new RecapMessage.Player(block.sourceActor()), new RecapMessage.Role(block.sourceRoleId())));
                }); }
            // The row takes the id of the shown fact, which is the outcome's id for the
            // substituted game-end row, and a section id made from display round, section kind and
            // occurrence.
            rows.add(new RecapRow(fact.id(), new RecapSectionId(displayRound(fact.context().round(), kind), kind, occurrence), message, details, ballot, evidence));
        }
        // Returns an unmodifiable copy so callers cannot change the projected rows.
        return List.copyOf(rows);
    }

    /**
     * Maps each section kind to a representative phase for round display. NIGHT uses
     * NIGHT_SELECTION, so both night phases display the same round.
     */
    private int displayRound(int round, RecapSectionKind kind) {
        return switch (kind) {
            case STARTING -> HistoryTiming.displayRound(round, MatchPhase.STARTING);
            case NIGHT -> HistoryTiming.displayRound(round, MatchPhase.NIGHT_SELECTION);
            case MORNING -> HistoryTiming.displayRound(round, MatchPhase.MORNING);
            case FREE_DAY -> HistoryTiming.displayRound(round, MatchPhase.FREE_DAY);
            case MEETING -> HistoryTiming.displayRound(round, MatchPhase.MEETING);
            case RETURN_HOME -> HistoryTiming.displayRound(round, MatchPhase.RETURN_HOME);
            case MATCH_END -> HistoryTiming.displayRound(round, MatchPhase.GAME_END);
        };
    }

    /**
     * Two facts share a section when they have the same round and their phases map to the same
     * section kind. NIGHT_SELECTION and NIGHT_RESOLUTION in one round therefore count as one
     * section.
     */
    private boolean sameSection(RecordedFact<?> first, RecordedFact<?> second) {
        return first.context().round() == second.context().round() && section(first.context().phase()) == section(second.context().phase());
    }

    /**
     * Returns the main message for a fact, or null when the fact should not have a row of its own;
     * callers treat null as skip.
     */
    private RecapMessage sentence(RecordedFact<?> fact, RecapFactIndex index) {
        // Admin decisions are matched before the switch and name both the administrator and the
        // player who owned the decision.
        if (fact.value() instanceof AdminDecisionAccepted accepted) return RecapMessage.of("result.veiled.history.admin_input", new RecapMessage.Text(accepted.administrator().name()), new RecapMessage.Player(accepted.decision().owner()));
        return switch (fact.value()) {
            // The apparent role is mentioned only when one is recorded and its role id differs
            // from the actual role.
            case PlayerInitialState player -> player.apparentRole() != null && !player.apparentRole().roleId().equals(player.actualRole().roleId()) ? RecapMessage.of("result.veiled.history.start.apparent", new RecapMessage.Player(player.player()), new RecapMessage.Role(player.actualRole().roleId()), new RecapMessage.Role(player.apparentRole().roleId())) : RecapMessage.of("result.veiled.history.start.actual", new RecapMessage.Player(player.player()), new RecapMessage.Role(player.actualRole().roleId()));
            case ExecutionRecord execution -> RecapMessage.of(execution.died() ? "result.veiled.history.execution.died" : "result.veiled.history.execution.survived", new RecapMessage.Player(execution.player()));
            case DeathRecord death -> {
                // Deaths caused by an execution return null because the execution row already says
                // whether the player died.
                boolean executionDeath = index.isExecutionDeath(death.victim(), death.batchId());
                yield executionDeath ? null : RecapMessage.of("result.veiled.history.death", new RecapMessage.Player(death.victim()));
            }
            case RevivalRecord revival -> RecapMessage.of("result.veiled.history.revival", new RecapMessage.Player(revival.target()));
            // A NEUTRAL winning team is rendered with the aborted key; any other team uses its
            // lower-cased enum name as the key suffix.
            case MatchOutcomeRecord outcome -> RecapMessage.of("result.veiled.history.outcome", new RecapMessage.Nested(RecapMessage.of("result.veiled.winning." + (outcome.outcome().winningTeam() == Team.NEUTRAL ? "aborted" : outcome.outcome().winningTeam().name().toLowerCase(Locale.ROOT)))));
            // Only traces with a claim and a blocker owner are shown; ACTIVATED traces return null
            // and get no row.
            case WinTraceFact trace when trace.claim() != null && trace.blocker().owner() != null -> {
                String state = switch (trace.kind()) { case CLAIM_BLOCKED -> "blocked"; case RELEASED -> "released"; case CLAIM_WITHDRAWN -> "withdrawn"; case ACTIVATED -> null; };
                yield state == null ? null : RecapMessage.of("result.veiled.history.win_" + state, new RecapMessage.Player(trace.blocker().owner()), new RecapMessage.Nested(RecapPresentationRegistry.endingTitle(trace.claim().ruleId())));
            }
            case NightStatusApplicationRecord status -> RecapMessage.of("result.veiled.history.status", new RecapMessage.Player(status.target()), new RecapMessage.Nested(RecapPresentationRegistry.statusName(status.statusId())));
            case NightProtectionRecord protection -> RecapMessage.of("result.veiled.history.protected", new RecapMessage.Player(protection.target()));
            case NightLethalAttemptRecord attempt -> RecapMessage.of("result.veiled.history.attacked", new RecapMessage.Player(attempt.target()));
            // Only effective team changes are listed. If neither player's team changed, the
            // transition produces no row.
            case PairedRoleTransitionRecord transition -> { List<RecapMessage> changes=new ArrayList<>(); addTeamChange(changes,transition.firstBefore(),transition.firstAfter()); addTeamChange(changes,transition.secondBefore(),transition.secondAfter()); yield changes.isEmpty()?null:RecapMessage.of("result.veiled.value.list",new RecapMessage.Sequence(changes)); }
            // The key records whether the index saw this generated observation delivered. A
            // reading that cannot be rendered suppresses the row.
            case ObservationGeneratedRecord generated -> { Observation observation=generated.observation(); RecapMessage reading=reading(observation.deliveredValue(),observation.sourceAbilityId(),observation.subject(),observation.sourceRound()); yield reading==null?null:RecapMessage.of(index.wasDelivered(fact.id())?"result.veiled.history.information.generated":"result.veiled.history.information.generated_undelivered",new RecapMessage.Player(generated.observation().observer()),new RecapMessage.Nested(reading)); }
            // When an admin role change points at this fact, the administrator's name is appended
            // to the role change message.
            case RoleChangeRecord change -> { var cause=index.adminRoleChange(fact.id());
                yield cause.isPresent()?RecapMessage.of("result.veiled.history.role_change.admin",new RecapMessage.Player(change.player()),new RecapMessage.Role(change.previousRole()),new RecapMessage.Role(change.newRole()),new RecapMessage.Text(cause.get().actor().name())):RecapMessage.of("result.veiled.history.role_change", new RecapMessage.Player(change.player()), new RecapMessage.Role(change.previousRole()), new RecapMessage.Role(change.newRole())); }
            // The admin cause is shown on the matching RoleChangeRecord row instead.
            case AdminRoleChangeRecord cause -> null;
            // A pass names only the actor and ability. A choice lists the rendered targets unless
            // the target is absent or an explicit NoTarget, which falls back to the no-target
            // wording.
            case AbilityDecisionRecord decision -> { var actor = new RecapMessage.Player(decision.actor()); var ability = ability(index, decision.abilityId()); if (decision.kind() == AbilityDecisionRecord.DecisionKind.PASSED) yield RecapMessage.of("result.veiled.history.pass", actor, ability); if (decision.target() != null && !(decision.target() instanceof AbilityTarget.NoTarget)) { var targets = targets(decision.target()); yield RecapMessage.of("result.veiled.history.choice", actor, new RecapMessage.Sequence(targets), ability); } yield RecapMessage.of("result.veiled.history.choice_without_target", actor, ability); }
            // The key suffix is the lower-cased resolution status. When an admin triggered the
            // execution, the message is wrapped so it also names the administrator.
            case ActionResolutionRecord resolution when resolution.actor() != null && resolution.abilityId() != null -> { var message=RecapMessage.of("result.veiled.history.resolution." + resolution.status().name().toLowerCase(Locale.ROOT), new RecapMessage.Player(resolution.actor()), ability(index, resolution.abilityId())); var cause=index.adminExecution(resolution.executionId()); yield cause.isEmpty()?message:RecapMessage.of("result.veiled.history.admin_execution",new RecapMessage.Nested(message),new RecapMessage.Text(cause.get().administrator().name())); }
            // Picks the most specific wording available: subjects and a named source ability, then
            // source only, then subjects only, and finally a plain delivered or after-outcome
            // line. Ability ids starting with collector_copy/ are reduced to collector_copy before
            // the name lookup. The after-outcome wording is used only when an outcome exists and
            // precedes this fact.
            case Observation observation -> { RecapMessage reading = reading(observation.deliveredValue(), observation.sourceAbilityId(), observation.subject(), observation.sourceRound()); if (reading == null) yield null; boolean terminal=index.outcomeId()!=0&&index.outcomeId()<fact.id(); var subjects=observation.subject().players().stream().map(id->RecapMessage.of("result.veiled.value.player",new RecapMessage.Player(id))).toList(); String abilityId=observation.sourceAbilityId(); if(abilityId!=null&&abilityId.startsWith("collector_copy/")) abilityId="collector_copy"; if(abilityId!=null&&index.abilityName(abilityId)!=null&&!subjects.isEmpty()) yield RecapMessage.of("result.veiled.history.information.subject",new RecapMessage.Player(observation.observer()),new RecapMessage.Sequence(subjects),ability(index,abilityId),new RecapMessage.Nested(reading)); if(abilityId!=null&&index.abilityName(abilityId)!=null) yield RecapMessage.of("result.veiled.history.information.source",new RecapMessage.Player(observation.observer()),ability(index,abilityId),new RecapMessage.Nested(reading)); if(!subjects.isEmpty()) yield RecapMessage.of("result.veiled.history.information.subject_unknown_source",new RecapMessage.Player(observation.observer()),new RecapMessage.Sequence(subjects),new RecapMessage.Nested(reading)); yield RecapMessage.of(terminal?"result.veiled.history.information.terminal":"result.veiled.history.information.delivered", new RecapMessage.Player(observation.observer()), new RecapMessage.Nested(reading)); }
            // Granted knowledge is rendered with the entry's own subject and round and attributed
            // to the recipient.
            case KnowledgeGrantRecord grant -> { RecapMessage reading = reading(grant.entry().value(), grant.sourceAbilityId(), grant.entry().subject(), grant.entry().round()); yield reading == null ? null : RecapMessage.of("result.veiled.history.information.delivered", new RecapMessage.Player(grant.recipient()), new RecapMessage.Nested(reading)); }
            // Cancellations without an actor or ability id fall through to default and produce no
            // row.
            case TerminalCancellationRecord cancellation when cancellation.actor() != null && cancellation.abilityId() != null -> RecapMessage.of("result.veiled.history.action.cancelled", new RecapMessage.Player(cancellation.actor()), ability(index, cancellation.abilityId()));
            // The full vote line needs both a checkpoint and a close with status COMPLETED.
            // Otherwise the nomination is reported as interrupted when the match end cut the
            // ballot short, or as unavailable. Yes and required counts prefer the vote outcome
            // record over the checkpoint's counts.
            case NominationRecord nomination -> { var checkpoint = index.checkpoint(nomination.nominationId()); var close = index.close(nomination.nominationId()); if (checkpoint.isEmpty() || close.isEmpty() || close.get().value().status() != net.dornerex.veiled.game.history.meeting.BallotCloseRecord.Status.COMPLETED) yield RecapMessage.of(close.isPresent() && close.get().value().status() == net.dornerex.veiled.game.history.meeting.BallotCloseRecord.Status.INTERRUPTED_BY_MATCH_END ? "result.veiled.history.nomination_interrupted" : "result.veiled.history.nomination_unavailable", new RecapMessage.Player(nomination.nominator()), new RecapMessage.Player(nomination.nominee())); var count = checkpoint.get().value(); var voteOutcome = index.voteOutcome(nomination.nominationId()).map(RecordedFact::value).orElse(null); yield RecapMessage.of("result.veiled.history.nomination", new RecapMessage.Player(nomination.nominator()), new RecapMessage.Player(nomination.nominee()), new RecapMessage.Number(voteOutcome == null ? count.yesCount() : voteOutcome.yesVotes()), new RecapMessage.Number(voteOutcome == null ? count.requiredCount() : voteOutcome.requiredVotes()), new RecapMessage.Nested(board(close.get().value().boardUpdate()))); }
            // Any other fact type, and any guarded case whose guard fails, yields null and is
            // skipped by the row builder.
            default -> null;
        };
    }

    /**
     * Adds a team-change line for the player after the transition only when the effective team
     * differs; role-only changes add nothing.
     */
    private void addTeamChange(List<RecapMessage> changes, HistoricalIdentity before, HistoricalIdentity after) { if(before.effectiveTeam()!=after.effectiveTeam()) changes.add(RecapMessage.of("result.veiled.history.team_change", new RecapMessage.Player(after.player()), new RecapMessage.TeamRef(before.effectiveTeam()), new RecapMessage.TeamRef(after.effectiveTeam()))); }

    /**
     * Generic rendering of an information value by its type, returning null for a null value. TEAM
     * and ARCHETYPE parse the stored role id with valueOf after upper-casing, which throws if the
     * text matches no constant. RECEIVED_INFORMATION renders the inner value through reading with
     * round -1.
     */
    private RecapMessage information(InformationValue value) {
        if (value == null) return null;
        return switch (value.type()) {
            case BOOLEAN -> RecapMessage.of(Boolean.TRUE.equals(value.booleanValue()) ? "result.veiled.vote.yes" : "result.veiled.vote.no");
            case INTEGER -> RecapMessage.of("result.veiled.value.number", new RecapMessage.Number(value.integerValue()));
            case TEXT -> RecapMessage.of("result.veiled.value.text", new RecapMessage.Text(value.textValue()));
            case ROLE -> RecapMessage.of("result.veiled.value.role", new RecapMessage.Role(value.roleId()));
            case PLAYER -> RecapMessage.of("result.veiled.value.player", new RecapMessage.Player(value.player()));
            case PLAYERS -> RecapMessage.of("result.veiled.value.list", new RecapMessage.Sequence(value.players().stream().map(id -> RecapMessage.of("result.veiled.value.player", new RecapMessage.Player(id))).toList()));
            case ROLES -> RecapMessage.of("result.veiled.value.list", new RecapMessage.Sequence(value.roleIds().stream().map(id -> RecapMessage.of("result.veiled.value.role", new RecapMessage.Role(id))).toList()));
            case PLAYER_ROLE_PAIRS -> RecapMessage.of("result.veiled.value.list", new RecapMessage.Sequence(value.playerRoles().stream().map(pair -> RecapMessage.of("result.veiled.value.player_role", new RecapMessage.Player(pair.player()), new RecapMessage.Role(pair.roleId()))).toList()));
            case CANDIDATE_ROLE -> value.candidateRole().noMatchingRegistration() ? RecapMessage.of("result.veiled.value.no_match") : RecapMessage.of("result.veiled.value.candidates", new RecapMessage.Sequence(value.candidateRole().players().stream().map(id -> RecapMessage.of("result.veiled.value.player", new RecapMessage.Player(id))).toList()), new RecapMessage.Role(value.candidateRole().roleId()));
            case RECEIVED_INFORMATION -> RecapMessage.of("result.veiled.value.received", new RecapMessage.Player(value.receivedInformation().recipient()), new RecapMessage.Nested(reading(value.receivedInformation().deliveredValue(), value.receivedInformation().sourceId(),value.receivedInformation().originalSubject(),-1)));
            case TEAM -> RecapMessage.of("result.veiled.value.team", new RecapMessage.TeamRef(Team.valueOf(value.roleId().toUpperCase(Locale.ROOT))));
            case ARCHETYPE -> RecapMessage.of("result.veiled.value.archetype", new RecapMessage.ArchetypeRef(RoleArchetype.valueOf(value.roleId().toUpperCase(Locale.ROOT))));
            case GRIMOIRE -> RecapMessage.of("result.veiled.value.list", new RecapMessage.Sequence(value.grimoire().stream().map(entry -> RecapMessage.of("result.veiled.value.player_role", new RecapMessage.Player(entry.player()), new RecapMessage.Role(entry.roleId()))).toList()));
        };
    }

    /**
     * Tries the specialized information projector first and uses the generic rendering only when
     * that returns null.
     */
    private RecapMessage reading(InformationValue value,String source,InformationSubject subject,int round){ RecapMessage specialized=new RecapInformationProjector().project(value,source,subject,round); return specialized==null?information(value):specialized; }

    /**
     * Added and replaced updates name the nominees, and rejections map each reason to its own key.
     * Any other update, including null since instanceof fails on null, is reported as not placed.
     */
    private RecapMessage board(BoardUpdate update) {
        if (update instanceof BoardUpdate.Added added) return RecapMessage.of("result.veiled.history.board.added", new RecapMessage.Player(added.entry().nominee()));
        if (update instanceof BoardUpdate.Replaced replaced) return RecapMessage.of("result.veiled.history.board.replaced", new RecapMessage.Player(replaced.added().nominee()), new RecapMessage.Player(replaced.removed().nominee()));
        if (update instanceof BoardUpdate.Rejected rejected) return RecapMessage.of(switch (rejected.reason()) {
            case PLACEMENT_SCORE_TOO_LOW -> "result.veiled.history.board.score_too_low";
            case PASSING_THRESHOLD_NOT_MET -> "result.veiled.history.board.threshold_failed";
            case NOMINEE_NOT_LIVING -> "result.veiled.history.board.nominee_dead";
            case ALREADY_ON_BOARD -> "result.veiled.history.board.already_on_board";
            case QUALIFICATION_BLOCKED -> "result.veiled.history.board.qualification_blocked";
        });
        return RecapMessage.of("result.veiled.history.board.not_placed");
    }

    /**
     * Builds the ballot tooltip in the checkpoint's voter order. Votes are keyed by voter, so a
     * later row for the same voter replaces an earlier one. A voter in the order with no row is
     * shown as NOT_REACHED, a vote still PENDING when counted is shown as PENDING_AT_CLOSE, and
     * every other vote is LOCKED.
     */
    private BallotTooltipView ballot(BallotCheckpointRecord checkpoint, RecapFactIndex index) {
        Map<UUID,BallotCheckpointRecord.Row> votes=new HashMap<>(); checkpoint.votes().forEach(row->votes.put(row.voter(),row));
        var voters=checkpoint.order().stream().map(id->{ var vote=votes.get(id); if(vote==null) return new BallotVoterView(id,BallotEntryStatus.NOT_REACHED,null,null,List.of()); BallotEntryStatus status=vote.counted()==net.dornerex.veiled.game.mechanics.meeting.voting.state.EffectiveVoteState.PENDING?BallotEntryStatus.PENDING_AT_CLOSE:BallotEntryStatus.LOCKED; List<RecapMessage> reasons=new ArrayList<>();
            // Reasons are added only when the counted and shown states differ by name. If the vote
            // has recorded changes, only the last change's cause is explained: attributed keys
            // need a source player, and some also need a source role or ability, otherwise
            // devoured and first_yes_cancelled fall back to unattributed keys. Without changes,
            // the base cause explains a missing ghost vote, or a devoured vote attributed through
            // the locked vote's base cause source when one is recorded.
            if(!vote.counted().name().equals(vote.shown().name())) { if(!vote.changes().isEmpty()) { var cause=vote.changes().getLast().cause(); if(cause.sourcePlayer()!=null&&(cause.reasonId().equals("master_unlocked")||cause.reasonId().equals("master_without_base_yes"))) reasons.add(RecapMessage.of("result.veiled.ballot.reason."+cause.reasonId(),new RecapMessage.Player(cause.sourcePlayer()))); else if(cause.reasonId().equals("devoured")&&cause.sourcePlayer()!=null) reasons.add(RecapMessage.of("result.veiled.ballot.reason.devoured",new RecapMessage.Player(cause.sourcePlayer()))); else if(cause.reasonId().equals("forced_yes")&&cause.sourcePlayer()!=null&&cause.sourceRoleId()!=null) reasons.add(RecapMessage.of("result.veiled.ballot.reason.forced_yes_rule",new RecapMessage.Player(cause.sourcePlayer()),new RecapMessage.Role(cause.sourceRoleId()))); else if((cause.reasonId().equals("first_yes_cancelled")||cause.reasonId().equals("forced_yes"))&&cause.sourcePlayer()!=null&&cause.sourceAbilityId()!=null) reasons.add(RecapMessage.of("result.veiled.ballot.reason."+cause.reasonId(),new RecapMessage.Player(cause.sourcePlayer()),ability(index,cause.sourceAbilityId()))); else if(cause.reasonId().equals("devoured")||cause.reasonId().equals("first_yes_cancelled")) reasons.add(RecapMessage.of("result.veiled.ballot.reason."+cause.reasonId()+"_unattributed")); } else if(vote.baseCause()==net.dornerex.veiled.game.mechanics.meeting.voting.state.BaseVoteCause.NO_GHOST_VOTES) reasons.add(RecapMessage.of("result.veiled.ballot.reason.no_ghost_vote")); else if(vote.baseCause()==net.dornerex.veiled.game.mechanics.meeting.voting.state.BaseVoteCause.DEVOURED) { var locked=index.lockedVote(checkpoint.nominationId(),id); var source=locked==null?null:locked.baseCauseSource(); reasons.add(source==null||source.sourcePlayer()==null?RecapMessage.of("result.veiled.ballot.reason.devoured_unattributed"):RecapMessage.of("result.veiled.ballot.reason.devoured",new RecapMessage.Player(source.sourcePlayer()))); } }
            return new BallotVoterView(id,status,vote.shown(),vote.counted(),reasons); }).toList();
        // The tooltip keeps the nomination id so it can be tied back to its nomination row.
        return new BallotTooltipView(checkpoint.nominationId(),voters);
    }

    /**
     * Folds both night phases into one NIGHT section and maps GAME_END to MATCH_END; every other
     * phase has its own section.
     */
    private RecapSectionKind section(MatchPhase phase) {
        return switch (phase) { case STARTING -> RecapSectionKind.STARTING; case NIGHT_SELECTION, NIGHT_RESOLUTION -> RecapSectionKind.NIGHT; case MORNING -> RecapSectionKind.MORNING; case FREE_DAY -> RecapSectionKind.FREE_DAY; case MEETING -> RecapSectionKind.MEETING; case RETURN_HOME -> RecapSectionKind.RETURN_HOME; case GAME_END -> RecapSectionKind.MATCH_END; };
    }

    /**
     * Looks up the ability's name key through the index and wraps the registry's display name as a
     * nested message.
     */
    private RecapMessage.Nested ability(RecapFactIndex index, String id) { String key=index.abilityName(id); return new RecapMessage.Nested(RecapPresentationRegistry.abilityName(key)); }

    /**
     * Renders a decision's target as a list of values. A player-direction target gives two
     * entries, the player and the direction. Any other target type falls back to its explicit
     * players.
     */
    private List<RecapMessage> targets(AbilityTarget target) {
        return switch (target) {
            case AbilityTarget.PlayerRoleGuessTarget guess -> List.of(RecapMessage.of("result.veiled.value.player_role", new RecapMessage.Player(guess.player()), new RecapMessage.Role(guess.roleId())));
            case AbilityTarget.GuessListTarget guesses -> guesses.guesses().stream().map(guess -> RecapMessage.of("result.veiled.value.player_role", new RecapMessage.Player(guess.player()), new RecapMessage.Role(guess.roleId()))).toList();
            case AbilityTarget.RoleTarget role -> List.of(RecapMessage.of("result.veiled.value.role", new RecapMessage.Role(role.roleId())));
            case AbilityTarget.TextTarget text -> List.of(RecapMessage.of("result.veiled.value.text", new RecapMessage.Text(text.text())));
            case AbilityTarget.PlayerDirectionTarget direction -> List.of(RecapMessage.of("result.veiled.value.player", new RecapMessage.Player(direction.playerId())), RecapMessage.of("result.veiled.value.direction." + direction.direction().name().toLowerCase(Locale.ROOT)));
            default -> target.explicitPlayers().stream().map(id -> RecapMessage.of("result.veiled.value.player", new RecapMessage.Player(id))).toList();
        };
    }
}
