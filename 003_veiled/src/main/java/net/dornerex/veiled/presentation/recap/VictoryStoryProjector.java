/*
 * Builds the end-of-match victory story: the headline, subtitles, contribution graph and title
 * plan that explain why the decisive win claims prevailed. The two-argument project makes a bare
 * story from the decision alone. The four-argument overload starts from that story and scans
 * recorded facts up to an evaluation bound for successions, role swaps, win blocks and releases,
 * prevented executions and registrations. lineage chains succession candidates backward from a
 * claim owner, and interaction picks one named combination that can replace part of the title's
 * phrase chain. Synthetic claim events use negative ids (-1 - index, and -1000 - index for
 * borrowed rules), kept apart from the positive fact ids.
 */
package net.dornerex.veiled.presentation.recap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.information.RegistrationCheckRecord;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.outcome.VictoryClaimEvidence;
import net.dornerex.veiled.game.history.outcome.WinSuppressionRecord;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.history.role.PairedRoleTransitionRecord;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.history.role.SuccessionRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.ExecutionProtectionPrevented;
import net.dornerex.veiled.game.mechanics.win.model.WinClaim;
import net.dornerex.veiled.game.mechanics.win.model.WinDecision;
import net.dornerex.veiled.game.mechanics.win.model.WinTraceFact;
import net.dornerex.veiled.game.mechanics.win.rules.WinBlocker;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.recap.model.RecapSubtitle;
import net.dornerex.veiled.presentation.recap.model.ResultContribution;
import net.dornerex.veiled.presentation.recap.model.ResultEdge;
import net.dornerex.veiled.presentation.recap.model.VictoryStory;
import net.dornerex.veiled.presentation.recap.model.VictoryTitlePlan;

public final class VictoryStoryProjector {
    /**
     * Deduplication key for claims. The generation is -1 when the claim has no owner identity, so
     * such claims with the same rule and owner collapse into one.
     */
    private record ClaimKey(String rule, UUID owner, int generation) {}
    /**
     * Keeps the first claim for each (rule, owner, generation), in the decision's order.
     * LinkedHashMap preserves that first-seen order, and the resulting positions drive the
     * synthetic ids -1, -2, ... in both project overloads. Example: two mayor_no_execution claims
     * by the same owner and generation leave one entry.
     */
    private static List<WinClaim> selectedClaims(WinDecision decision) {
        var byOwner = new LinkedHashMap<ClaimKey, WinClaim>();
        for (var claim : decision.decisiveClaims()) {
            byOwner.putIfAbsent(new ClaimKey(
                    claim.ruleId(),
                    claim.owner(),
                    claim.ownerIdentity() == null ? -1 : claim.ownerIdentity().roleGeneration()
            ), claim);
        }
        return List.copyOf(byOwner.values());
    }
    /**
     * Endings whose detailed subtitle takes only the owner as argument. detailedSubtitle checks
     * this set before any other rule.
     */
    private static final Set<String> OWNER_SUBTITLES = Set.of(
            "mayor_no_execution",
            "trap_maker_attacked",
            "saint_executed",
            "goblin_execution",
            "good_twin_executed",
            "general_deadline",
            "hitman_contract_complete",
            "plaguebearer_infection"
    );
    /**
     * Rule ids that have their own translation keys. endingKey maps every other rule id to the
     * unknown key.
     */
    private static final Set<String> ENDINGS = Set.of(
            "standard_good_no_instigator",
            "standard_bad_final_three",
            "mayor_no_execution",
            "trap_maker_attacked",
            "saint_executed",
            "heretic_execution",
            "goblin_execution",
            "fearmonger_execution",
            "prosecutor_execution",
            "martyr_executed",
            "demagogue_executions",
            "turncoat_execution",
            "klutz_chose_evil",
            "mastermind_execution",
            "good_twin_executed",
            "general_deadline",
            "hitman_contract_complete",
            "hunter_trophies",
            "devourer_threshold",
            "plaguebearer_infection"
    );
    /**
     * Builds the story from the decision alone. Titles come from distinct rule ids, so two claims
     * under one rule give a single title, while subtitles and contributions stay per claim.
     * Evidence lists cite outcomeFactId only when it is positive.
     */
    public VictoryStory project(WinDecision decision, long outcomeFactId) {
        // A missing decision yields the aborted message with no subtitles and no ending rules. The
        // four-argument overload returns this story unchanged.
        if (decision == null) return new VictoryStory(RecapMessage.of("result.veiled.winning.aborted"), List.of(), List.of());
        var claims = selectedClaims(decision);
        // Distinct rules in first-seen order. The detailed overload reuses this list through base
        // for its template choice, ending subjects and title plan.
        var endingRuleIds = claims.stream().map(WinClaim::ruleId).distinct().toList();
        var titles = endingRuleIds.stream().map(rule -> RecapMessage.of(endingKey(rule, "title"))).toList();
        // A single title stands alone; several titles are wrapped as a sequence in the
        // joint-decision message.
        var headline = titles.size() == 1
                ? titles.getFirst()
                : RecapMessage.of("result.veiled.chain.joint_decision", new RecapMessage.Sequence(titles));
        var subtitles = claims.stream().map(claim -> subtitle(claim, outcomeFactId)).filter(Objects::nonNull).toList();
        var contributions = new ArrayList<ResultContribution>();
        var edges = new ArrayList<ResultEdge>();
        for (int index = 0; index < claims.size(); index++) {
            // Each claim gets id -1 - index in selectedClaims order. The detailed overload
            // recreates its claims with the same ids instead of reusing these contributions.
            contributions.add(new ResultContribution(
                    -1L - index,
                    claims.get(index).ruleId(),
                    ResultContribution.Kind.DECISIVE_CLAIM,
                    null,
                    List.of(),
                    outcomeFactId > 0
                            ? List.of(outcomeFactId)
                            : List.of()
            ));
            // Every claim after the first is linked from id -1, the first claim, as jointly
            // decided.
            if (index > 0) {
                edges.add(new ResultEdge(
                        -1L,
                        -1L - index,
                        ResultEdge.Relationship.JOINTLY_DECIDED
                ));
            }
        }
        // The plan has an empty template and no phrase events. The detailed overload builds its
        // own plan and uses this story only for its title and ending rules.
        return new VictoryStory(headline, subtitles, endingRuleIds, contributions, edges, new VictoryTitlePlan(
                "",
                List.of(),
                endingRuleIds,
                outcomeFactId > 0 ? List.of(outcomeFactId) : List.of()
        ));
    }
    /**
     * Detailed story. Only facts with an id at or below outcomeEvaluatedAfterFactId take part, so
     * anything recorded after the outcome was evaluated is ignored. The headline is rebuilt from
     * lineage and modifier phrases, and subtitles are ordered by supporting fact. Generic claim
     * subtitles are replaced by evidence-specific ones where possible.
     */
    public VictoryStory project(WinDecision decision, long outcomeFactId, RecapFactIndex facts, long outcomeEvaluatedAfterFactId) {
        var base = project(decision, outcomeFactId);
        if (decision == null) return base;
        var claims = selectedClaims(decision);
        var candidates = new ArrayList<ResultContribution>();
        // Collects succession and snake-charmer swap candidates in fact order. In each candidate,
        // index 1 of subjects is the identity that now holds the role, which lineage and the edge
        // pass read as the event's result. The actor is the identity the role came from.
        for (var fact : facts.facts()) {
            if (fact.id() > outcomeEvaluatedAfterFactId) continue;
            if (fact.value() instanceof SuccessionRecord succession) {
                // Only redirections and the listed succession abilities get a presentation id. Any
                // other ability yields null and adds no candidate.
                var id = switch (succession.source()) {
                    case SuccessionRecord.PotentialManRedirection ignored -> "redirected_succession";
                    case SuccessionRecord.Ability ability -> switch (ability.id()) {
                        case "scarlet_woman_change" -> "scarlet_succession";
                        case "imp_succession" -> "imp_succession";
                        case "greater_imp_succession" -> "greater_imp_succession";
                        case "hydra_execution_succession" -> "hydra_succession";
                        case "fang_gu_kill" -> "fang_gu_jump";
                        default -> null;
                    };
                };
                if (id != null) {
                    // Evidence is the record's own supporting facts plus the succession fact
                    // itself.
                    var evidence = new ArrayList<>(succession.evidenceFactIds());
                    evidence.add(fact.id());
                    candidates.add(new ResultContribution(
                            fact.id(),
                            id,
                            ResultContribution.Kind.SUCCESSION,
                            succession.predecessor(),
                            List.of(succession.successorBefore(), succession.successorAfter()),
                            evidence
                    ));
                }
                // A succession fact is finished here, so the swap check below never sees it.
                continue;
            }
            // Only swaps from the snake charmer ability count. The actor is the second player's
            // prior identity, and subjects are first-before, first-after and second-after, so
            // index 1 is the first player's new identity.
            if (fact.value() instanceof PairedRoleTransitionRecord transfer
                    && transfer.sourceAbilityId().equals("snake_charmer_choose")) {
                var evidence = new ArrayList<>(transfer.roleChangeFactIds());
                evidence.add(fact.id());
                candidates.add(new ResultContribution(
                        fact.id(),
                        "snake_charm",
                        ResultContribution.Kind.TRANSFER,
                        transfer.secondBefore(),
                        List.of(transfer.firstBefore(), transfer.firstAfter(), transfer.secondAfter()),
                        evidence
                ));
            }
        }
        // For each claim, an evidence-backed subtitle replaces the generic one when possible. This
        // list stays in claim order and is appended after all sorted subtitles.
        var endingSubtitles = new ArrayList<RecapSubtitle>();
        for (var claim : claims) {
            var records = facts.claimEvidence(claim, outcomeEvaluatedAfterFactId);
            RecapSubtitle subtitle = null;
            // Exactly one evidence record is required. With several records the generic subtitle
            // is kept; with none, the martyr fallback below may apply.
            if (records.size() == 1) {
                var record = records.getFirst();
                var message = detailedSubtitle(claim, record.value());
                if (message != null) {
                    var evidence = new ArrayList<>(record.value().supportingFactIds());
                    evidence.add(record.id());
                    // Supporting ids plus the record id, deduplicated while keeping first-seen
                    // order.
                    subtitle = new RecapSubtitle(message, evidence.stream().distinct().toList());
                }
            } else if (records.isEmpty() && claim.ruleId().equals("martyr_executed") && claim.owner() != null) {
                var execution = facts.executions(claim.owner()).stream()
                        .filter(candidate -> candidate.id() <= outcomeEvaluatedAfterFactId
                                && candidate.value().died()
                                && candidate.value().executedRole() != null
                                && candidate.value().executedRole().roleId().equals("martyr"))
                        .reduce((first, second) -> second)
                        .orElse(null);
                if (execution != null) {
                    subtitle = new RecapSubtitle(RecapMessage.of(
                            endingKey(claim.ruleId(), "subtitle"),
                            new RecapMessage.Player(claim.owner()),
                            new RecapMessage.Number(execution.value().round())
                    ), List.of(execution.id()));
                }
            }
            // Falls back to the generic owner or claim subtitle whenever no detailed message was
            // built.
            endingSubtitles.add(subtitle == null ? subtitle(claim, outcomeFactId) : subtitle);
        }
        // The TreeMap keyed by event id merges the lineages of every traced player. It drops
        // duplicates and keeps ascending fact order, which the edge pass and phrase ordering
        // depend on. interactionEvidence gathers instigator deaths and mastermind suppressions for
        // the context projector.
        var selectedLineage = new TreeMap<Long, ResultContribution>();
        var interactionEvidence = new HashSet<Long>();
        for (var claim : claims) {
            // Claims without an owner have no lineage. Without an owner identity, the generation
            // is unknown (-1) and the claim's owner role id is used for matching.
            if (claim.owner() == null) continue;
            var claimedIdentity = claim.ownerIdentity();
            var lineage = lineage(
                    claim.owner(),
                    claimedIdentity == null ? -1 : claimedIdentity.roleGeneration(),
                    claimedIdentity == null ? claim.ownerRoleId() : claimedIdentity.actualRoleId(),
                    outcomeEvaluatedAfterFactId,
                    candidates,
                    facts);
            for (var value : lineage) selectedLineage.put(value.eventId(), value);
        }
        // For a good win by removing the instigator, every instigator who died in the last batch
        // containing an instigator death is traced, each only up to its own death fact. Example:
        // instigator deaths in batches 3, 7 and 7 trace both batch-7 victims.
        if (claims.stream().anyMatch(claim -> claim.ruleId().equals("standard_good_no_instigator"))) {
            var finalInstigatorDeaths = facts.facts().stream()
                    .filter(fact -> fact.id() <= outcomeEvaluatedAfterFactId
                            && fact.value() instanceof DeathRecord death
                            && death.victimRole() != null
                            && death.victimRole().archetype() == RoleArchetype.INSTIGATOR)
                    .toList();
            if (!finalInstigatorDeaths.isEmpty()) {
                // The batch of the last instigator death in fact order.
                var finalBatch = ((DeathRecord) finalInstigatorDeaths.getLast().value()).batchId();
                for (var fact : finalInstigatorDeaths) {
                    var death = (DeathRecord) fact.value();
                    if (death.batchId() == finalBatch) {
                        interactionEvidence.add(fact.id());
                        for (var value : lineage(death.victim(), -1, death.victimRole().roleId(), fact.id(), candidates, facts)) selectedLineage.put(value.eventId(), value);
                    }
                }
            }
        } else {
            // Otherwise every instigator still alive in the outcome record is traced. The step is
            // skipped when the outcome fact is missing or holds another type.
            var outcome = facts.fact(outcomeFactId)
                    .map(RecordedFact::value)
                    .filter(MatchOutcomeRecord.class::isInstance)
                    .map(MatchOutcomeRecord.class::cast)
                    .orElse(null);
            if (outcome != null) {
                for (var player : outcome.players()) {
                    if (!player.alive() || player.actualRole().archetype() != RoleArchetype.INSTIGATOR) continue;
                    var lineage = lineage(
                            player.player(),
                            -1,
                            player.actualRole().roleId(),
                            outcomeEvaluatedAfterFactId,
                            candidates,
                            facts
                    );
                    for (var value : lineage) selectedLineage.put(value.eventId(), value);
                }
            }
        }
        // An activated mastermind suppression tied to an execution batch adds that batch's
        // instigator victims, recorded at or before the suppression fact, to the lineage. Both
        // fact ids go into the interaction evidence.
        for (var fact : facts.suppressions()) {
            var suppression = fact.value();
            if (fact.id() <= outcomeEvaluatedAfterFactId
                    && suppression.state() == WinSuppressionRecord.State.ACTIVATED
                    && suppression.executionBatchId() != null
                    && suppression.roleId().equals("mastermind")) {
                var deathFacts = facts.deaths(suppression.executionBatchId());
                for (var deathFact : deathFacts) {
                    var death = deathFact.value();
                    if (deathFact.id() <= fact.id()
                            && death.victimRole() != null
                            && death.victimRole().archetype() == RoleArchetype.INSTIGATOR) {
                        interactionEvidence.add(fact.id());
                        interactionEvidence.add(deathFact.id());
                        var lineage = lineage(
                                death.victim(),
                                -1,
                                death.victimRole().roleId(),
                                deathFact.id(),
                                candidates,
                                facts);
                        for (var value : lineage) selectedLineage.put(value.eventId(), value);
                    }
                }
            }
        }
        // Derives PRESERVED_LINEAGE edges. Each event's result holder (player and generation at
        // subject index 1) is remembered with that event's id. A later event whose actor is that
        // holder links back to it. Example: event 10 hands the role to B generation 2, and event
        // 15 takes it from B generation 2, giving the edge 10 to 15.
        var lineage = new ArrayList<>(selectedLineage.values());
        var edges = new ArrayList<ResultEdge>();
        var latestByActor = new HashMap<RoleHolder, Long>();
        for (var value : lineage) {
            var previous = latestByActor.get(new RoleHolder(
                    value.actor().player(),
                    value.actor().roleGeneration()
            ));
            if (previous != null) {
                edges.add(new ResultEdge(previous, value.eventId(), ResultEdge.Relationship.PRESERVED_LINEAGE));
            }
            var actor = value.subjects().get(1);
            latestByActor.put(new RoleHolder(actor.player(), actor.roleGeneration()), value.eventId());
        }
        // contributions starts with the lineage events. Prevented executions, blocks, decisive
        // claims and context results are appended after them, in that order.
        var contributions = new ArrayList<ResultContribution>(lineage);
        var modifierSubtitles = new ArrayList<RecapSubtitle>();
        // Round of the outcome fact, or -1 when that fact is missing.
        var terminalRound = facts.fact(outcomeFactId)
                .map(fact -> fact.context().round())
                .orElse(-1);
        // A mayor ending is explained by the missing execution. Pardons and council vetoes
        // recorded in the outcome's round, up to the bound, become EXECUTION_PREVENTED
        // contributions with their own subtitles.
        var mayorEnding = claims.stream().anyMatch(claim -> claim.ruleId().equals("mayor_no_execution"));
        if (mayorEnding) {
            for (var fact : facts.facts()) {
                if (fact.id() > outcomeEvaluatedAfterFactId || fact.context().round() != terminalRound) continue;
                if (fact.value() instanceof ExecutionProtectionPrevented prevented
                        && prevented.ruleId().equals("pardoner_choose")) {
                    // A pardoned saint changes only the subtitle key. The contribution keeps the
                    // execution_pardon id, and interaction later finds the saint through its
                    // subjects.
                    var modifier = prevented.victimIdentity() != null
                            && prevented.victimIdentity().functionalRoleId().equals("saint")
                            ? "execution_pardon.blocked_saint"
                            : "execution_pardon";
                    contributions.add(new ResultContribution(
                            fact.id(),
                            "execution_pardon",
                            ResultContribution.Kind.EXECUTION_PREVENTED,
                            prevented.sourceIdentity(),
                            prevented.victimIdentity() == null ? List.of() : List.of(prevented.victimIdentity()),
                            List.of(fact.id())
                    ));
                    modifierSubtitles.add(new RecapSubtitle(
                            RecapMessage.of(
                                    "result.veiled.modifier." + modifier + ".subtitle",
                                    new RecapMessage.Player(prevented.source()),
                                    new RecapMessage.Player(prevented.victim())
                            ),
                            List.of(fact.id())
                    ));
                } else if (fact.value() instanceof SelectedRoleState.BoardVeto veto) {
                    contributions.add(new ResultContribution(
                            fact.id(),
                            "execution_veto",
                            ResultContribution.Kind.EXECUTION_PREVENTED,
                            veto.sourceIdentity(),
                            veto.targetIdentity() == null ? List.of() : List.of(veto.targetIdentity()),
                            List.of(fact.id())
                    ));
                    modifierSubtitles.add(new RecapSubtitle(
                            RecapMessage.of(
                                    "result.veiled.modifier.execution_veto.subtitle",
                                    new RecapMessage.Player(veto.councillor()),
                                    new RecapMessage.Player(veto.target())
                            ),
                            List.of(fact.id())
                    ));
                }
            }
        }
        // blockedOnce holds the blockers already shown with their role-specific block id since
        // their last claim-less release. withdrawals maps each blocker-and-claim pair to its
        // latest withdrawal fact, because later puts overwrite earlier ones.
        var blockedOnce = new HashSet<WinBlocker>();
        var withdrawals = new HashMap<BlockedClaim, Long>();
        for (var fact : facts.facts()) {
            if (fact.id() <= outcomeEvaluatedAfterFactId && fact.value() instanceof WinTraceFact trace
                    && trace.kind() == WinTraceFact.Kind.CLAIM_WITHDRAWN) {
                withdrawals.put(new BlockedClaim(trace.blocker(), trace.claim()), fact.id());
            }
        }
        // Turns blocks and releases by owned blockers into contributions and subtitles, in fact
        // order.
        for (var fact : facts.facts()) {
            if (fact.id() > outcomeEvaluatedAfterFactId || !(fact.value() instanceof WinTraceFact trace)
                    || trace.blocker().owner() == null) continue;
            // A release with no claim resets the blocker, so its next block shows the
            // role-specific id again.
            if (trace.kind() == WinTraceFact.Kind.RELEASED && trace.claim() == null) {
                blockedOnce.remove(trace.blocker());
            }
            if (trace.claim() == null) continue;
            // A pair that was never withdrawn reads 0, so the withdrawal test below never skips
            // it.
            var withdrawnAt = withdrawals.getOrDefault(new BlockedClaim(trace.blocker(), trace.claim()), 0L);
            // A block withdrawn later is dropped unless it shares a decisive claim's rule,
            // involves a decisive owner as claimant or blocker, or involves an identity already
            // present in the lineage.
            var directlyAffectsVictory = claims.stream().anyMatch(claim -> claim.ruleId().equals(trace.claim().ruleId())
                    || claim.owner() != null && (claim.owner().equals(trace.claim().owner())
                    || claim.owner().equals(trace.blocker().owner())));
            var alreadyInUnavoidablePlot = lineage.stream().anyMatch(event -> java.util.Objects.equals(event.actor(), trace.claim().ownerIdentity())
                    || trace.claim().ownerIdentity() != null && event.subjects().contains(trace.claim().ownerIdentity()));
            if (withdrawnAt > fact.id() && !directlyAffectsVictory && !alreadyInUnavoidablePlot) continue;
            // id is true for CLAIM_BLOCKED traces. Traces that are neither blocks nor releases add
            // nothing.
            var id = trace.kind() == WinTraceFact.Kind.CLAIM_BLOCKED;
            var release = trace.kind() == WinTraceFact.Kind.RELEASED;
            if (!id && !release) continue;
            var blocker = trace.blocker();
            // The presentation id comes from the blocker's functional role. A repeated block by
            // the same blocker before a claim-less release falls back to blocked_claim, so only
            // the first block shows the role phrase.
            var chosen = switch (blocker.functionalRoleId()) {
                case "mastermind" -> "mastermind_hold";
                case "mayor" -> "mayor_hold";
                case "evil_twin", "good_twin" -> "twin_bond";
                default -> "blocked_claim";
            };
            if (id && !blockedOnce.add(blocker)) chosen = "blocked_claim";
            contributions.add(new ResultContribution(
                    fact.id(),
                    chosen,
                    id ? ResultContribution.Kind.WIN_BLOCKED : ResultContribution.Kind.WIN_RELEASED,
                    blocker.ownerIdentity(),
                    trace.claim().ownerIdentity() == null ? List.of() : List.of(trace.claim().ownerIdentity()),
                    List.of(fact.id())
            ));
            modifierSubtitles.add(new RecapSubtitle(
                    RecapMessage.of(
                            id ? "result.veiled.modifier.blocked_claim.subtitle" : "result.veiled.modifier.released_claim.subtitle",
                            new RecapMessage.Player(blocker.owner()),
                            new RecapMessage.Nested(RecapMessage.of(endingKey(trace.claim().ruleId(), "title")))
                    ),
                    List.of(fact.id())
            ));
            // A release links back to every earlier block with the same presentation id and the
            // same acting identity. A block downgraded to blocked_claim is therefore not linked to
            // a role-specific release.
            if (release) {
                for (var previous : contributions) {
                    if (previous.kind() == ResultContribution.Kind.WIN_BLOCKED
                            && previous.presentationId().equals(chosen)
                            && java.util.Objects.equals(previous.actor(), blocker.ownerIdentity())) {
                        edges.add(new ResultEdge(previous.eventId(), fact.id(), ResultEdge.Relationship.RELEASED));
                    }
                }
            }
        }
        // Re-adds the decisive claims with the same ids as the base story, now carrying the owner
        // identity, and connects everything gathered so far to each claim.
        for (int index = 0; index < claims.size(); index++) {
            var claim = claims.get(index);
            var id = -1L - index;
            contributions.add(new ResultContribution(
                    id,
                    claim.ruleId(),
                    ResultContribution.Kind.DECISIVE_CLAIM,
                    claim.ownerIdentity(),
                    List.of(),
                    outcomeFactId > 0
                            ? List.of(outcomeFactId)
                            : List.of()
            ));
            // The last lineage event, the one with the highest id, precedes each claim.
            if (!lineage.isEmpty()) {
                edges.add(new ResultEdge(
                        lineage.getLast().eventId(),
                        id,
                        ResultEdge.Relationship.PRECEDED
                ));
            }
            // Every other positive-id contribution also precedes the claim. This includes
            // registrations added while handling earlier claims, which therefore also point at
            // later claims.
            for (var event : contributions) {
                if (event.eventId() > 0 && !lineage.contains(event)) {
                    edges.add(new ResultEdge(
                            event.eventId(),
                            id,
                            ResultEdge.Relationship.PRECEDED
                    ));
                }
            }
            if (index > 0) {
                edges.add(new ResultEdge(
                        -1,
                        id,
                        ResultEdge.Relationship.JOINTLY_DECIDED
                ));
            }
            // A mummer whose functional role differs from mummer won under a borrowed rule. An
            // OBJECTIVE_CHANGED event with id -1000 - index enables the claim, and a subtitle
            // names the borrowed role.
            var owner = claim.ownerIdentity();
            if (owner != null
                    && owner.actualRoleId().equals("mummer")
                    && !owner.functionalRoleId().equals("mummer")) {
                var borrowedEvent = -1000L - index;
                contributions.add(new ResultContribution(
                        borrowedEvent,
                        "borrowed_rule",
                        ResultContribution.Kind.OBJECTIVE_CHANGED,
                        owner,
                        List.of(),
                        outcomeFactId > 0
                                ? List.of(outcomeFactId)
                                : List.of()
                ));
                edges.add(new ResultEdge(
                        borrowedEvent,
                        id,
                        ResultEdge.Relationship.ENABLED
                ));
                modifierSubtitles.add(new RecapSubtitle(
                        RecapMessage.of(
                                "result.veiled.modifier.borrowed_rule.ending.subtitle",
                                new RecapMessage.Player(owner.player()),
                                new RecapMessage.Role(owner.functionalRoleId())
                        ),
                        outcomeFactId > 0 ? List.of(outcomeFactId) : List.of()
                ));
            }
            // For heretic and klutz endings, the registration checks cited by matching claim
            // evidence become REGISTRATION_USED contributions that caused the claim. Only checks
            // that changed the registered identity qualify, and each is added at most once.
            if (claim.ruleId().equals("heretic_execution")
                    || claim.ruleId().equals("klutz_chose_evil")) {
                for (var fact : facts.facts()) {
                    if (fact.id() > outcomeEvaluatedAfterFactId
                            || !(fact.value() instanceof VictoryClaimEvidence evidence)
                            || !evidence.ruleId().equals(claim.ruleId())
                            || !Objects.equals(evidence.owner(), claim.owner())) continue;
                    for (long registrationId : evidence.supportingFactIds()) {
                        var registrationFact = facts.fact(registrationId).orElse(null);
                        if (registrationFact == null
                                || !(registrationFact.value() instanceof RegistrationCheckRecord registration)
                                || !registration.resolution().changed()
                                || contributions.stream().anyMatch(event -> event.eventId() == registrationId)) continue;
                        var before = registration.resolution().actualIdentity();
                        var after = registration.resolution().registeredIdentity();
                        // A heretic ending needs a changed role; a klutz ending needs a non-bad
                        // actual identity registered as bad. Because heretic cases always change
                        // role, the team-only subtitle below can only be produced for a klutz
                        // ending.
                        if (claim.ruleId().equals("heretic_execution")
                                && before.roleId().equals(after.roleId())) continue;
                        if (claim.ruleId().equals("klutz_chose_evil")
                                && (before.team() == Team.BAD || after.team() != Team.BAD)) continue;
                        contributions.add(new ResultContribution(
                                registrationId,
                                "decisive_registration",
                                ResultContribution.Kind.REGISTRATION_USED,
                                claim.ownerIdentity(),
                                List.of(),
                                List.of(registrationId)
                        ));
                        edges.add(new ResultEdge(
                                registrationId,
                                id,
                                ResultEdge.Relationship.CAUSED
                        ));
                        var subtitle = before.roleId().equals(after.roleId())
                                ? RecapMessage.of(
                                        "result.veiled.modifier.decisive_registration.team.subtitle",
                                        new RecapMessage.Player(registration.subject()),
                                        new RecapMessage.TeamRef(after.team()),
                                        new RecapMessage.Player(claim.owner())
                                )
                                : RecapMessage.of(
                                        "result.veiled.modifier.decisive_registration.subtitle",
                                        new RecapMessage.Player(registration.subject()),
                                        new RecapMessage.Role(after.roleId()),
                                        new RecapMessage.Player(claim.owner())
                                );
                        modifierSubtitles.add(new RecapSubtitle(subtitle, List.of(registrationId)));
                    }
                }
            }
        }
        // The context projector receives the contributions, ending subtitles and interaction
        // evidence gathered so far. Its contributions, subtitles and edges are appended as they
        // are.
        var contextual = new ResultContextProjector().project(
                decision,
                facts,
                outcomeEvaluatedAfterFactId,
                contributions,
                endingSubtitles,
                interactionEvidence
        );
        contributions.addAll(contextual.contributions());
        modifierSubtitles.addAll(contextual.subtitles());
        edges.addAll(contextual.edges());
        // lineage sequence, then non-lineage modifier subtitles.
        var subtitles = new ArrayList<RecapSubtitle>();
        // Each lineage event's subtitle names its actor and its first subject. For a succession
        // that subject is the successor's prior identity; for a snake charm it is the first
        // player's prior identity.
        for (var event : lineage) {
            var before = event.actor();
            var after = event.subjects().getFirst();
            var message = switch (event.presentationId()) {
                case "redirected_succession" -> {
                    // A candidate's event id is its fact id, so the record is read back to find
                    // the redirected player. If that player is null, the fallback key with two
                    // players is used.
                    var redirection = ((SuccessionRecord.PotentialManRedirection) ((SuccessionRecord) facts.fact(event.eventId()).orElseThrow().value()).source());
                    var redirected = redirection.redirectedPlayer();
                    yield redirected == null
                            ? RecapMessage.of(
                                    "result.veiled.modifier.redirected_succession.fallback.subtitle",
                                    new RecapMessage.Player(before.player()),
                                    new RecapMessage.Player(after.player())
                            )
                            : RecapMessage.of(
                                    "result.veiled.modifier.redirected_succession.subtitle",
                                    new RecapMessage.Player(redirected.player()),
                                    new RecapMessage.Player(before.player()),
                                    new RecapMessage.Player(after.player())
                            );
                }
                // These two subtitles also name the role received, taken from subject index 1.
                case "scarlet_succession", "snake_charm" -> RecapMessage.of(
                        "result.veiled.modifier." + event.presentationId() + ".subtitle",
                        new RecapMessage.Player(after.player()),
                        new RecapMessage.Role(event.subjects().get(1).actualRoleId()),
                        new RecapMessage.Player(before.player())
                );
                default -> RecapMessage.of(
                        "result.veiled.modifier." + event.presentationId() + ".subtitle",
                        new RecapMessage.Player(before.player()),
                        new RecapMessage.Player(after.player())
                );
            };
            subtitles.add(new RecapSubtitle(message, event.evidenceFactIds()));
        }
        subtitles.addAll(modifierSubtitles);
        // Lineage and modifier subtitles are ordered by their highest supporting fact id, with an
        // empty list counting as 0. List.sort is stable, so ties keep lineage before modifiers.
        // Ending subtitles are appended after sorting and always come last.
        subtitles.sort(Comparator.comparingLong(subtitle -> subtitle.supportingFactIds().stream().mapToLong(Long::longValue).max().orElse(0)));
        subtitles.addAll(endingSubtitles);
        // Modifier events that get a phrase: role-specific blocks (not blocked_claim), prevented
        // executions, registrations, deferred actions and changed objectives.
        var phraseSources = contributions.stream()
                .filter(event -> (event.kind() == ResultContribution.Kind.WIN_BLOCKED
                        && !event.presentationId().equals("blocked_claim"))
                        || event.kind() == ResultContribution.Kind.EXECUTION_PREVENTED
                        || event.kind() == ResultContribution.Kind.REGISTRATION_USED
                        || event.kind() == ResultContribution.Kind.ACTION_DEFERRED
                        || event.kind() == ResultContribution.Kind.OBJECTIVE_CHANGED)
                .toList();
        var orderedPhraseEvents = new ArrayList<ResultContribution>(lineage);
        orderedPhraseEvents.addAll(phraseSources);
        // Negative synthetic ids sort as if they were outcomeFactId. Example: with outcome fact
        // 50, a borrowed_rule event with id -1000 sorts after fact 40. The stable sort keeps
        // lineage events ahead of modifiers with equal keys.
        orderedPhraseEvents.sort(Comparator.comparingLong(event ->
                event.eventId() < 0 ? outcomeFactId : event.eventId()));
        // phrases stays index-aligned with orderedPhraseEvents, and the interaction branch below
        // depends on that alignment to drop consumed entries.
        var phrases = new ArrayList<RecapMessage>(orderedPhraseEvents.stream()
                .map(event -> RecapMessage.of("result.veiled.modifier." + event.presentationId() + ".chain_after"))
                .toList());
        var interaction = interactionMatch(
                decision,
                orderedPhraseEvents,
                facts,
                outcomeEvaluatedAfterFactId
        );
        // An interaction supplies its own title key. Otherwise the sequence template is used, in
        // its joint form when the base story has several ending rules.
        var template = interaction == null
                ? base.endingRuleIds().size() > 1
                ? "result.veiled.chain.sequence_joint"
                : "result.veiled.chain.sequence"
                : "result.veiled.interaction." + interaction.translationId() + ".title";
        var endingSubjects = base.endingRuleIds().stream()
                .map(rule -> RecapMessage.of(endingKey(rule, "chain_subject")))
                .toList();
        var ending = endingSubjects.size() == 1
                ? endingSubjects.getFirst()
                : RecapMessage.of("result.veiled.value.list", new RecapMessage.Sequence(endingSubjects));
        RecapMessage title;
        if (interaction == null) {
            // With no phrases, the base headline is kept.
            title = phrases.isEmpty() ? base.title() : RecapMessage.of(
                    template,
                    new RecapMessage.Sequence(phrases),
                    new RecapMessage.Nested(ending));
        } else {
            // Phrases of the events the interaction consumes are removed. If nothing remains, the
            // interaction title stands alone; otherwise the remaining phrases lead into the
            // interaction clause.
            var consumed = interaction.consumedEventIds();
            var remaining = new ArrayList<RecapMessage>();
            for (int index = 0; index < orderedPhraseEvents.size(); index++) {
                if (!consumed.contains(orderedPhraseEvents.get(index).eventId())) {
                    remaining.add(phrases.get(index));
                }
            }
            title = remaining.isEmpty()
                    ? RecapMessage.of(template)
                    : RecapMessage.of(
                            "result.veiled.chain.before_interaction",
                            new RecapMessage.Sequence(remaining),
                            new RecapMessage.Nested(RecapMessage.of(
                                    "result.veiled.interaction."
                                            + interaction.translationId()
                                            + ".clause"))
                    );
        }
        // The plan records the template, the phrase event ids in title order, the ending rules,
        // and every distinct evidence fact id across all contributions.
        var titlePlan = new VictoryTitlePlan(
                template,
                orderedPhraseEvents.stream().map(ResultContribution::eventId).toList(),
                base.endingRuleIds(),
                contributions.stream().flatMap(event -> event.evidenceFactIds().stream()).distinct().toList()
        );
        return new VictoryStory(title, subtitles, base.endingRuleIds(), contributions, edges, titlePlan);
    }
    /**
     * Traces a role backward through the candidates to the events that brought it to the given
     * player, considering only events at or below maxEventId. The result is in chronological
     * order.
     */
    private List<ResultContribution> lineage(
            UUID player,
            int generation,
            String roleId,
            long maxEventId,
            List<ResultContribution> candidates,
            RecapFactIndex facts
    ) {
        var ordered = new ArrayList<ResultContribution>();
        // Null until the first match. After that, it is the identity the next earlier event must
        // have handed the role to.
        HistoricalIdentity expectedSource = null;
        for (int index = candidates.size() - 1; index >= 0; index--) {
            var candidate = candidates.get(index);
            if (candidate.eventId() > maxEventId) continue;
            var result = candidate.subjects().get(1);
            // The first match needs the sought player and actual role, plus the generation when it
            // is known. Each later match needs only the player and generation of the previous
            // match's actor.
            boolean matches = expectedSource == null
                    ? result.player().equals(player)
                            && result.actualRoleId().equals(roleId)
                            && (generation < 0 || result.roleGeneration() == generation)
                    : result.player().equals(expectedSource.player())
                            && result.roleGeneration() == expectedSource.roleGeneration();
            if (matches && expectedSource == null && generation < 0) {
                // without a known generation, a later role change of the player supersedes this event
                matches = facts.facts().stream().noneMatch(fact -> fact.id() > candidate.eventId()
                        && fact.id() <= maxEventId
                        && fact.value() instanceof RoleChangeRecord change
                        && change.player().equals(player));
            }
            if (!matches) continue;
            ordered.add(candidate);
            expectedSource = candidate.actor();
        }
        // The matches are reversed into chronological order. Example: tracing Z through candidates
        // 5 (X to Y) and 9 (Y to Z) accepts 9 and then 5, whose result is Y, and returns [5, 9].
        Collections.reverse(ordered);
        return List.copyOf(ordered);
    }
    /**
     * The chosen interaction, the phrase events it replaces and their evidence. The compact
     * constructor stores immutable copies.
     */
    private record InteractionMatch(
            String translationId,
            Set<Long> consumedEventIds,
            List<Long> evidenceFactIds
    ) {
        private InteractionMatch {
            consumedEventIds = Set.copyOf(consumedEventIds);
            evidenceFactIds = List.copyOf(evidenceFactIds);
        }
    }
    /**
     * Combines interaction with the event it consumes to decide whether the title uses the
     * interaction.
     */
    private InteractionMatch interactionMatch(
            WinDecision decision,
            List<ResultContribution> orderedEvents,
            RecapFactIndex facts,
            long maxEventId
    ) {
        var interaction = interaction(decision, orderedEvents, facts, maxEventId);
        if (interaction == null) return null;
        var contribution = interactionContribution(interaction, orderedEvents, decision);
        // heretic_saint comes from claim evidence rather than a phrase event, so it survives with
        // nothing consumed. Any other interaction whose event was not found is dropped.
        if (contribution < 0) {
            return interaction.equals("heretic_saint")
                    ? new InteractionMatch(interaction, java.util.Set.of(), List.of())
                    : null;
        }
        var source = orderedEvents.get(contribution);
        // scarlet_martyr and scarlet_general are not turned into a match even when their event is
        // found, so the title keeps the plain phrase sequence.
        if (interaction.equals("scarlet_martyr") || interaction.equals("scarlet_general")) {
            return null;
        }
        // A match consumes exactly the one located event and carries that event's evidence.
        return new InteractionMatch(
                interaction,
                java.util.Set.of(source.eventId()),
                source.evidenceFactIds()
        );
    }
    /**
     * Checks combinations in a fixed order and returns the first interaction id that applies, or
     * null. Two-ending pairs are tested first; every other check requires exactly one distinct
     * decisive rule. Presentation ids are read from the ordered phrase events only.
     */
    private String interaction(
            WinDecision decision,
            List<ResultContribution> events,
            RecapFactIndex facts,
            long maxEventId
    ) {
        var claims = decision.decisiveClaims().stream().map(WinClaim::ruleId).distinct().toList();
        var contributions = events.stream().map(ResultContribution::presentationId).collect(Collectors.toSet());
        if (claims.size() == 2
                && claims.contains("heretic_execution")
                && claims.contains("saint_executed")) {
            // Heretic and saint match when one heretic evidence and one saint evidence name the
            // same target and share at least one supporting fact.
            var evidence = decision.decisiveClaims().stream()
                    .flatMap(claim -> facts.claimEvidence(claim, maxEventId).stream())
                    .map(RecordedFact::value)
                    .toList();
            for (var heretic : evidence) {
                if (!heretic.ruleId().equals("heretic_execution")) continue;
                for (var saint : evidence) {
                    if (saint.ruleId().equals("saint_executed")
                            && heretic.target() != null
                            && heretic.target().equals(saint.target())
                            && heretic.supportingFactIds().stream()
                                    .anyMatch(saint.supportingFactIds()::contains)) {
                        return "heretic_saint";
                    }
                }
            }
        }
        if (claims.size() == 2
                && claims.contains("saint_executed")
                && claims.contains("mastermind_execution")
                && contributions.contains("mastermind_hold")) {
            return "mastermind_saint";
        }
        if (claims.size() != 1) return null;
        var claim = claims.getFirst();
        if (contributions.contains("decisive_registration")) {
            if (claim.equals("klutz_chose_evil")) return "registration_klutz";
            if (claim.equals("heretic_execution")) return "registration_heretic";
        }
        // Any mayor block of a general_deadline claim, up to the bound, makes this mayor_general.
        if (claim.equals("mayor_no_execution")) {
            for (var fact : facts.facts()) {
                if (fact.id() > maxEventId || !(fact.value() instanceof WinTraceFact trace)) continue;
                if (trace.kind() == WinTraceFact.Kind.CLAIM_BLOCKED
                        && trace.blocker().functionalRoleId().equals("mayor")
                        && trace.claim() != null
                        && trace.claim().ruleId().equals("general_deadline")) {
                    return "mayor_general";
                }
            }
        }
        if (claim.equals("mayor_no_execution")) {
            // The latest pardon or veto decides the interaction. A pardon whose subjects include a
            // saint picks the saint variant.
            for (int index = events.size() - 1; index >= 0; index--) {
                var event = events.get(index);
                if (event.presentationId().equals("execution_pardon")) {
                    var saint = event.subjects().stream().anyMatch(role -> role.functionalRoleId().equals("saint"));
                    return saint ? "pardon_saint_mayor" : "pardon_mayor";
                }
                if (event.presentationId().equals("execution_veto")) return "veto_mayor";
            }
        }
        if (contributions.contains("mastermind_hold")) {
            if (claim.equals("mastermind_execution")) return "mastermind_execution";
            if (claim.equals("standard_good_no_instigator")) return "mastermind_no_execution";
        }
        if (contributions.contains("scarlet_succession")) {
            var matched = switch (claim) {
                case "martyr_executed" -> "scarlet_martyr";
                case "saint_executed" -> "scarlet_saint";
                case "heretic_execution" -> "scarlet_heretic";
                case "standard_good_no_instigator" -> "scarlet_good";
                default -> null;
            };
            if (matched != null) return matched;
            // Hitman and general endings need a scarlet succession whose new holder's actual role
            // matches the ending.
            for (var event : events) {
                if (event.presentationId().equals("scarlet_succession")
                        && event.subjects().get(1).actualRoleId().equals("hitman")
                        && claim.equals("hitman_contract_complete")) {
                    return "scarlet_hitman";
                }
            }
            for (var event : events) {
                if (event.presentationId().equals("scarlet_succession")
                        && event.subjects().get(1).actualRoleId().equals("general")
                        && claim.equals("general_deadline")) {
                    return "scarlet_general";
                }
            }
        }
        if (contributions.contains("hydra_succession") && claim.equals("standard_good_no_instigator")) {
            return "hydra_good";
        }
        if (contributions.contains("imp_succession") && claim.equals("standard_bad_final_three")) {
            return "imp_evil";
        }
        return null;
    }
    // index of the latest event the interaction consumes, or -1
    private int interactionContribution(
            String interaction,
            List<ResultContribution> events,
            WinDecision decision
    ) {
        // Maps the interaction to the presentation id of the phrase it consumes. heretic_saint
        // falls to the default, and interactionMatch accepts it even when -1 comes back.
        var wanted = interaction.startsWith("scarlet_") ? "scarlet_succession"
                : interaction.startsWith("mastermind_") ? "mastermind_hold"
                : interaction.startsWith("pardon_") ? "execution_pardon"
                : interaction.equals("veto_mayor") ? "execution_veto"
                : interaction.startsWith("registration_") ? "decisive_registration"
                : interaction.equals("mayor_general") ? "mayor_hold"
                : interaction.equals("hydra_good") ? "hydra_succession"
                : interaction.equals("imp_evil") ? "imp_succession"
                : "";
        for (int index = events.size() - 1; index >= 0; index--) {
            var event = events.get(index);
            if (event.presentationId().equals(wanted)) {
                // For scarlet_hitman and scarlet_general, the succession must hand the role to a
                // decisive claim owner with the same player, generation and actual role. Otherwise
                // the search moves on to earlier events.
                if ((interaction.equals("scarlet_hitman") || interaction.equals("scarlet_general"))) {
                    var incoming = event.subjects().get(1);
                    var selectedHolder = decision.decisiveClaims().stream().anyMatch(claim -> claim.ownerIdentity() != null
                            && claim.ownerIdentity().player().equals(incoming.player())
                            && claim.ownerIdentity().roleGeneration() == incoming.roleGeneration()
                            && claim.ownerIdentity().actualRoleId().equals(incoming.actualRoleId()));
                    if (!selectedHolder) continue;
                }
                return index;
            }
        }
        return -1;
    }
    /**
     * Chooses the subtitle arguments by rule: owner only, owner and role, owner and quantity,
     * owner with named role and target, or owner and target. Returns null when the owner, a needed
     * target or the rule's form is missing, and the caller then keeps the generic subtitle. A
     * quantity rule with no quantity also ends in null.
     */
    private RecapMessage detailedSubtitle(WinClaim claim, VictoryClaimEvidence evidence) {
        if (claim.owner() == null) return null;
        var owner = new RecapMessage.Player(claim.owner());
        var key = endingKey(claim.ruleId(), "subtitle");
        if (OWNER_SUBTITLES.contains(claim.ruleId())) {
            return RecapMessage.of(key, owner);
        }
        if (claim.ruleId().equals("standard_bad_final_three")
                && claim.ownerRoleId() != null) {
            return RecapMessage.of(key, owner, new RecapMessage.Role(claim.ownerRoleId()));
        }
        if ((claim.ruleId().equals("hunter_trophies")
                || claim.ruleId().equals("devourer_threshold")
                || claim.ruleId().equals("martyr_executed"))
                && evidence.quantity() != null) {
            return RecapMessage.of(key, owner, new RecapMessage.Number(evidence.quantity()));
        }
        if (evidence.target() == null) return null;
        var target = new RecapMessage.Player(evidence.target());
        if (claim.ruleId().equals("heretic_execution")
                && evidence.namedRoleId() != null) {
            return RecapMessage.of(
                    key, owner, new RecapMessage.Role(evidence.namedRoleId()), target
            );
        }
        if (claim.ruleId().equals("fearmonger_execution")
                || claim.ruleId().equals("prosecutor_execution")
                || claim.ruleId().equals("demagogue_executions")
                || claim.ruleId().equals("turncoat_execution")
                || claim.ruleId().equals("klutz_chose_evil")
                || claim.ruleId().equals("mastermind_execution")) {
            return RecapMessage.of(key, owner, target);
        }
        return null;
    }
    /**
     * Generic subtitle. The standard good ending takes no arguments, an owner with a role uses the
     * owner-and-role key, and anything else uses the plain claim key. The fact is cited only when
     * its id is positive.
     */
    private RecapSubtitle subtitle(WinClaim claim, long factId) {
        RecapMessage message;
        if (claim.ruleId().equals("standard_good_no_instigator")) {
            message = RecapMessage.of(endingKey(claim.ruleId(), "subtitle"));
        } else if (claim.owner() != null && claim.ownerRoleId() != null) {
            message = RecapMessage.of(
                    "result.veiled.ending.claim_owner.subtitle",
                    new RecapMessage.Player(claim.owner()),
                    new RecapMessage.Role(claim.ownerRoleId())
            );
        } else {
            message = RecapMessage.of("result.veiled.ending.claim.subtitle");
        }
        return new RecapSubtitle(message, factId > 0 ? List.of(factId) : List.of());
    }
    /**
     * Example: endingKey("saint_executed", "title") gives
     * result.veiled.ending.saint_executed.title, while a rule outside ENDINGS gives
     * result.veiled.ending.unknown.title.
     */
    private String endingKey(String ruleId, String part) {
        return "result.veiled.ending."
                + (ENDINGS.contains(ruleId) ? ruleId : "unknown")
                + "." + part;
    }
}
