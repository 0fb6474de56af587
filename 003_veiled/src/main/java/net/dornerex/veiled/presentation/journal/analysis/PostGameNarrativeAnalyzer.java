/*
 * Turns a game's history ledger into the StoryThread hints that narrate a finished game. Advocate
 * blocks are gathered first into chain threads, and the vote outcome fact ids they consume are
 * recorded so the single timeline pass below skips those outcomes. That pass then handles each
 * fact by its type: causal descriptions win first, then observations, vote outcomes, deaths, role
 * changes, protections and match outcomes. A match outcome evaluated right after a death is merged
 * into that death's thread. Contextual threads that pair an earlier observation with a later kill
 * or execution come last. One NarrativeFactIndex is built per call and shared by every step to map
 * records to fact ids.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryView;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.life.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.life.NightProtectionRecord;
import net.dornerex.veiled.game.history.meeting.BallotRef;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.QualificationBlockRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.role.PlayerFinalState;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.PlayerRoleValue;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.presentation.journal.model.StoryThread;
import net.dornerex.veiled.presentation.journal.render.EnglishCatalog;
import net.dornerex.veiled.presentation.journal.render.JournalFormatter;
import net.dornerex.veiled.presentation.journal.render.JournalInformationRenderer;
import net.dornerex.veiled.presentation.journal.render.NarrativeUnreliabilityRenderer;
import net.dornerex.veiled.presentation.journal.render.QualificationNarrativeFormatter;
import net.dornerex.veiled.presentation.text.GameTerm;

public final class PostGameNarrativeAnalyzer {

    private final JournalFormatter format;
    /**
     * May be null when the public constructor is used; it is only passed on to
     * NarrativeDeathAnalyzer.
     */
    private final NarrativeSourceLabeler labels;

    public PostGameNarrativeAnalyzer(JournalFormatter format) {
        this(format, null);
    }

    /**
     * Package-private so code in this package can supply a source labeler.
     */
    PostGameNarrativeAnalyzer(JournalFormatter format, NarrativeSourceLabeler labels) {
        this.format = format;
        this.labels = labels;
    }

    /**
     * The returned list is unmodifiable. Advocate chain threads come first, then threads in
     * timeline order, then contextual threads.
     */
    public List<StoryThread> analyze(HistoryView ledger) {
        List<StoryThread> threads = new ArrayList<>();
        NarrativeFactIndex index = new NarrativeFactIndex(ledger);
        var deaths = new NarrativeDeathAnalyzer(format, labels);
        var information = new JournalInformationRenderer(format);
        // advocateBlockThreads fills this set as a side effect, so it must run before the timeline
        // loop reads the set.
        var handledAdvocateOutcomes = new HashSet<Long>();
        var advocateThreads = advocateBlockThreads(ledger, index, handledAdvocateOutcomes);
        threads.addAll(List.of(advocateThreads));
        // Victory evaluations keyed by the fact they immediately followed
        Map<Long, MatchOutcomeRecord> outcomesByBoundaryId = ledger.outcome()
                .filter(outcome -> outcome.evaluatedAfterFactId() > 0)
                .map(outcome -> Map.entry(outcome.evaluatedAfterFactId(), outcome))
                .stream().collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue));

        // Each fact is matched by at most one branch below, and facts of any other type produce no
        // thread.
        for (RecordedFact<?> rawFact : ledger.timeline()) {
            // A fact that CausalFactDescriptions can describe gets a single CAUSAL thread and
            // skips every type branch below, even when it is an Observation or a death.
            var description = CausalFactDescriptions.describe(rawFact.value(), format);
            if (description != null) {
                threads.add(new StoryThread(
                        description.kind(), StoryThread.Relationship.CAUSAL, StoryThread.Importance.NOTABLE,
                        List.of(rawFact.id()), description.text(), description.terms()));
                continue;
            }

            if (rawFact.value() instanceof Observation observation) {
                // Only registrations flagged as changed are narrated; unchanged ones are dropped.
                var changedRegistrations = observation.provenance().registrations().stream()
                        .filter(RegistrationResolution::changed)
                        .toList();
                boolean differentValue = !observation.mechanicalValue().equals(observation.deliveredValue());
                // A thread needs a changed registration or the unreliable flag. A delivered value
                // that differs from the mechanical value, with neither of those, yields no thread.
                if (!changedRegistrations.isEmpty() || observation.unreliable()) {
                    // The hint opens like "Ann received <delivered value>." and adds one sentence
                    // for each changed registration.
                    StringBuilder hint = new StringBuilder(format.player(observation.observer())).append(" received ")
                            .append(information.render(observation, observation.deliveredValue()))
                            .append('.');
                    for (var registration : changedRegistrations) {
                        hint.append(' ').append(format.player(registration.subject()))
                                .append(" was actually ")
                                .append(format.role(registration.actualIdentity().roleId()))
                                .append(" and registered as ")
                                .append(format.role(registration.registeredIdentity().roleId()))
                                .append(" for this query.");
                    }
                    // The undistorted value is mentioned only when it differs from the delivered
                    // one.
                    if (differentValue) {
                        hint.append(" The undistorted mechanical result was ")
                                .append(information.render(observation, observation.mechanicalValue()))
                                .append('.');
                    }
                    var reliabilityRenderer = new NarrativeUnreliabilityRenderer();
                    String reliabilityContext = reliabilityRenderer.describe(observation);
                    // When the renderer has no cause to describe, a fixed fallback sentence is
                    // used instead.
                    if (observation.unreliable()) {
                        hint.append(" Reliability context: ")
                                .append(reliabilityContext == null ? "the recorded information was unreliable; no cause was recorded" : reliabilityContext)
                                .append('.');
                    }
                    // LinkedHashSet keeps the renderer's terms first, then the unreliable term,
                    // then the registration terms; Set.of gives no fixed order between the last
                    // two.
                    var terms = new LinkedHashSet<>(reliabilityRenderer.terminology(observation.provenance().unreliabilityCauses()));
                    if (observation.unreliable()) terms.add(GameTerm.UNRELIABLE_INFORMATION);
                    if (!changedRegistrations.isEmpty()) terms.addAll(Set.of(GameTerm.REGISTRATION, GameTerm.TRUE_IDENTITY));
                    threads.add(new StoryThread(
                            StoryThread.Kind.INFORMATION_INTERACTION, StoryThread.Relationship.EXPLANATORY,
                            StoryThread.Importance.NOTABLE, List.of(rawFact.id()), hint.toString(), terms));
                }
            } else if (rawFact.value() instanceof VoteOutcomeRecord outcome) {
                // An outcome already narrated in an Advocate chain is skipped whole, so no other
                // block or ghost-vote thread is made for it either.
                if (handledAdvocateOutcomes.contains(rawFact.id())) {
                    continue;
                }
                analyzeVote(ledger, index, rawFact, outcome, threads);
            } else if (rawFact.value() instanceof DeathRecord death) {
                // The death thread is always built. It is added unchanged unless a victory
                // evaluation followed this exact fact id.
                var base = deaths.analyze(ledger, index, rawFact, death);
                // The map holds only outcomes with a positive evaluatedAfterFactId, so a death can
                // match only through a real boundary fact id.
                MatchOutcomeRecord boundaryOutcome = outcomesByBoundaryId.get(rawFact.id());
                if (boundaryOutcome == null) {
                    threads.add(base);
                    continue;
                }
                // Living players are listed with their role in parentheses when one is recorded,
                // for example "Ann (Imp), Bo".
                String livingPlayers = boundaryOutcome.players().stream()
                        .filter(PlayerFinalState::alive)
                        .map(player -> format.player(player.player()) + (player.actualRole() == null ? "" : " (" + format.role(player.actualRole().roleId()) + ")"))
                        .collect(Collectors.joining(", "));
                // A BAD win gets a fixed sentence instead of format.team. The reason text is
                // appended only when a translation key is present.
                String outcomeText = " Victory was evaluated immediately after this death. The living players were "
                        + livingPlayers + ". "
                        + (boundaryOutcome.outcome().winningTeam() == Team.BAD
                            ? "The recorded Evil victory condition was satisfied."
                            : format.team(boundaryOutcome.outcome().winningTeam()) + " won.")
                        + (boundaryOutcome.outcome().reasonTranslationKey() == null ? "" : " "
                            + EnglishCatalog.plainText(boundaryOutcome.outcome().reasonTranslationKey()));
                // The merged thread keeps the death's hint and terms, is retitled as a turning
                // point, and cites both the death fact and the outcome fact.
                threads.add(new StoryThread(StoryThread.Kind.NIGHT_DEATH, StoryThread.Relationship.OUTCOME_BOUNDARY,
                        StoryThread.Importance.TURNING_POINT, "Final death triggers victory",
                        List.of(rawFact.id(), index.requireId(boundaryOutcome)), base.narratorHint() + outcomeText, base.terminology()));
            } else if (rawFact.value() instanceof RoleChangeRecord change) {
                // No terminology is passed for role changes.
                threads.add(new StoryThread(StoryThread.Kind.ROLE_CHANGE, StoryThread.Relationship.CAUSAL,
                        StoryThread.Importance.NOTABLE, List.of(rawFact.id()),
                        format.player(change.player()) + " changed from " + format.role(change.previousRole())
                                + " to " + format.role(change.newRole()) + "."));
            } else if (rawFact.value() instanceof NightProtectionRecord protection) {
                threads.add(new StoryThread(StoryThread.Kind.PROTECTION, StoryThread.Relationship.EXPLANATORY,
                        StoryThread.Importance.NOTABLE, List.of(rawFact.id()),
                        format.player(protection.target()) + " received protection from "
                                + format.player(protection.actor()) + ".", Set.of(GameTerm.SAFE)));
            } else if (rawFact.value() instanceof MatchOutcomeRecord outcome
                    && (outcome.evaluatedAfterFactId() <= 0 || !(index.requireFact(outcome.evaluatedAfterFactId()).value() instanceof DeathRecord))) {
                // Outcomes that follow a death are already merged into that death's thread
                threads.add(new StoryThread(StoryThread.Kind.OUTCOME, StoryThread.Relationship.OUTCOME_BOUNDARY,
                        StoryThread.Importance.TURNING_POINT, List.of(rawFact.id()),
                        "Victory was evaluated after fact #" + outcome.evaluatedAfterFactId()
                                + " and awarded "
                                + (outcome.outcome().winningTeam() == Team.BAD ? "Evil" : format.team(outcome.outcome().winningTeam()))
                                + " the win."
                                + (outcome.outcome().reasonTranslationKey() == null ? "" : " "
                                + EnglishCatalog.plainText(outcome.outcome().reasonTranslationKey()))));
            }
        }
        // Contextual threads look across the whole ledger rather than at one fact, so they are
        // appended after the timeline pass.
        threads.addAll(contextualInformationThreads(ledger, index));
        return List.copyOf(threads);
    }

    /**
     * Two pairings are made. A lethal attempt that killed its target is paired with the earliest
     * earlier observation the actor received naming that target. A nomination whose nominee died
     * by execution from that same ballot is paired with the nominator's earliest earlier
     * observation naming the nominee.
     */
    private List<StoryThread> contextualInformationThreads(HistoryView ledger, NarrativeFactIndex index) {
        var result = new ArrayList<StoryThread>();
        // Observations are kept in timeline order; the earliest one is chosen below by fact id.
        var observations = ledger.timeline().stream()
                .filter(fact -> fact.value() instanceof Observation)
                .map(fact -> (Observation) fact.value())
                .toList();
        for (NightLethalAttemptRecord attempt : ledger.lethalAttempts()) {
            // A death matches when its victim is the target and some source has the same actor and
            // ability id. The first such death in ledger order is used, and attempts with no
            // matching death are skipped.
            var death = ledger.deaths().stream()
                    .filter(record -> record.victim().equals(attempt.target()))
                    .filter(record -> record.sources().stream().anyMatch(source ->
                            source.actor().equals(attempt.actor()) && source.abilityId().equals(attempt.abilityId())))
                    .findFirst().orElse(null);
            if (death == null) continue;
            // The attempt's fact id is the upper bound: an observation only counts if it was
            // recorded strictly before the attempt.
            long attemptId = index.requireId(attempt);
            // Picks the smallest qualifying fact id. With observations at 4 and 9 naming the
            // target and the attempt at 12, fact 4 is chosen; an observation at 12 or later is
            // ignored.
            var observation = observations.stream()
                    .filter(candidate -> candidate.observer().equals(attempt.actor()))
                    .filter(candidate -> identifiedPlayers(candidate.deliveredValue()).contains(attempt.target()))
                    .filter(candidate -> index.requireId(candidate) < attemptId)
                    .min(Comparator.comparingLong(index::requireId)).orElse(null);
            if (observation == null) continue;
            // The text states the sequence of events and explicitly disclaims any motive.
            String text = format.player(attempt.actor()) + " had earlier received "
                    + new JournalInformationRenderer(format).render(observation, observation.deliveredValue())
                    + ". Later, " + format.player(attempt.actor()) + " targeted "
                    + format.player(attempt.target()) + " with "
                    + EnglishCatalog.abilityName(attempt.abilityId())
                    + ", and the target died. The ledger does not record why the actor chose that target.";
            // Supporting ids are ordered observation, attempt, death.
            result.add(new StoryThread(StoryThread.Kind.INFORMATION_INTERACTION,
                    StoryThread.Relationship.CONTEXTUAL, StoryThread.Importance.NOTABLE,
                    "Earlier information and a later lethal action", List.of(index.requireId(observation), attemptId, index.requireId(death)),
                    text, Set.of(GameTerm.ACTIVE_NIGHT_ABILITY, GameTerm.DEAD)));
        }
        for (NominationRecord nomination : ledger.nominations()) {
            // The execution must have killed the nominee and must come from a ballot equal to this
            // nomination's round and id. An execution from another nomination of the same player
            // does not match.
            var execution = ledger.executions().stream()
                    .filter(ExecutionRecord::died)
                    .filter(record -> record.player().equals(nomination.nominee()))
                    .filter(record -> new BallotRef(nomination.round(), nomination.nominationId()).equals(record.origin().ballot()))
                    .findFirst().orElse(null);
            if (execution == null) continue;
            // Same earliest-prior-observation rule, bounded by the nomination's fact id.
            var observation = observations.stream()
                    .filter(candidate -> candidate.observer().equals(nomination.nominator()))
                    .filter(candidate -> identifiedPlayers(candidate.deliveredValue()).contains(nomination.nominee()))
                    .filter(candidate -> index.requireId(candidate) < index.requireId(nomination))
                    .min(Comparator.comparingLong(index::requireId)).orElse(null);
            if (observation == null) continue;
            String text = format.player(nomination.nominator()) + " had earlier received "
                    + new JournalInformationRenderer(format).render(observation, observation.deliveredValue())
                    + ". Later, " + format.player(nomination.nominator()) + " nominated "
                    + format.player(nomination.nominee()) + ", who was executed. The ledger does not record why the nomination was made.";
            result.add(new StoryThread(StoryThread.Kind.INFORMATION_INTERACTION,
                    StoryThread.Relationship.CONTEXTUAL, StoryThread.Importance.NOTABLE,
                    "Earlier information and an executed nominee", List.of(index.requireId(observation), index.requireId(nomination), index.requireId(execution)),
                    text, Set.of(GameTerm.NOMINATION, GameTerm.EXECUTION)));
        }
        return result;
    }

    /**
     * Returns the players a delivered value names. Types not listed give an empty set, so such
     * observations never match a target.
     */
    private Set<UUID> identifiedPlayers(InformationValue value) {
        return switch (value.type()) {
            case PLAYER -> Set.of(value.player());
            case PLAYERS -> Set.copyOf(value.players());
            case PLAYER_ROLE_PAIRS -> value.playerRoles().stream().map(PlayerRoleValue::player).collect(Collectors.toUnmodifiableSet());
            case GRIMOIRE -> value.grimoire().stream().map(entry -> entry.player()).collect(Collectors.toUnmodifiableSet());
            default -> Set.of();
        };
    }

    /**
     * Builds one thread per chain of "advocate_requires_base_yes" blocks and adds every outcome
     * fact id it narrates to handledOutcomes.
     */
    private StoryThread[] advocateBlockThreads(HistoryView ledger, NarrativeFactIndex index,
                                               Set<Long> handledOutcomes) {
        // Blocks grouped by protector, nominee and rule so repeated blocks form one thread
        var contextsByChain = new LinkedHashMap<AdvocateBlockKey, List<AdvocateBlockContext>>();
        // Vote outcomes are visited in timeline order, which sets the first-seen order of the
        // chains.
        for (RecordedFact<?> fact : ledger.timeline()) {
            if (!(fact.value() instanceof VoteOutcomeRecord outcome)) continue;
            // The nomination is found by nominationId alone, taking the first match. An outcome
            // with no matching nomination is skipped.
            NominationRecord nomination = ledger.nominations().stream()
                    .filter(candidate -> candidate.nominationId() == outcome.nominationId())
                    .findFirst().orElse(null);
            if (nomination == null) continue;
            for (QualificationBlockRecord block : outcome.qualificationBlocks()) {
                // Blocks under any other rule are left to analyzeVote.
                if (!block.ruleId().equals("advocate_requires_base_yes")) continue;
                // A missing status application, a missing source vote, or a base YES vote each
                // throw IllegalStateException and abort the whole analysis.
                var application = index.statusApplication(block, nomination.nominee())
                        .orElseThrow(() -> new IllegalStateException(
                                "Advocate block has no matching status application"));
                VoteRecord vote = index.vote(outcome.nominationId(), block.sourceActor())
                        .orElseThrow(() -> new IllegalStateException(
                                "Advocate block has no recorded source vote"));
                if (vote.baseYes()) {
                    throw new IllegalStateException("Advocate block exists despite base YES");
                }
                // LinkedHashMap keeps chains in first-seen order, and computeIfAbsent appends
                // repeated blocks to the same chain.
                contextsByChain.computeIfAbsent(new AdvocateBlockKey(
                        block.sourceActor(), nomination.nominee(), block.ruleId()), any -> new ArrayList<>())
                        .add(new AdvocateBlockContext(nomination, outcome, block, application, vote, fact.id()));
            }
        }
        var result = new ArrayList<StoryThread>();
        for (var entry : contextsByChain.entrySet()) {
            // Sorting by outcome fact id puts the blocks of a chain in chronological order.
            var contexts = entry.getValue().stream()
                    .sorted(Comparator.comparingLong(AdvocateBlockContext::outcomeFactId))
                    .toList();
            // Every outcome in the chain is marked handled, so the timeline pass skips all of
            // them, not just the first.
            contexts.forEach(context -> handledOutcomes.add(context.outcomeFactId()));
            var supporting = new ArrayList<Long>();
            // Each list gets an element when it is created, so getFirst always succeeds; the first
            // context supplies the opening sentences.
            var first = contexts.getFirst();
            var text = new StringBuilder(format.player(first.nomination().nominator())).append(" nominated ")
                    .append(format.player(first.nomination().nominee())).append(". ")
                    .append(format.player(first.block().sourceActor())).append(" had protected ")
                    .append(format.player(first.nomination().nominee())).append(" with Advocate protection. ");
            for (int i = 0; i < contexts.size(); i++) {
                var context = contexts.get(i);
                // For later blocks, a death of the protector recorded after this block's
                // application and before this outcome is cited. With the application at 5, the
                // death at 8 and the outcome at 11, fact 8 is added along with a sentence saying
                // the protection stayed active.
                if (i > 0) {
                    long applicationId = index.requireId(context.application());
                    ledger.deaths().stream()
                            .filter(death -> death.victim().equals(context.block().sourceActor()))
                            .filter(death -> index.requireId(death) > applicationId
                                    && index.requireId(death) < context.outcomeFactId())
                            .findFirst()
                            .ifPresent(death -> {
                                supporting.add(index.requireId(death));
                                text.append(format.player(context.block().sourceActor()))
                                        .append(" died after selecting protection, but that protection remained active. ");
                            });
                    text.append(format.player(context.nomination().nominator())).append(" later nominated ")
                            .append(format.player(context.nomination().nominee())).append(". ");
                }
                // Ids are collected per block and deduplicated below, keeping first-occurrence
                // order, so an application shared by several blocks is cited once.
                supporting.add(index.requireId(context.application()));
                supporting.add(index.requireId(context.nomination()));
                supporting.add(index.requireId(context.vote()));
                supporting.add(context.outcomeFactId());
                text.append("The vote recorded ").append(context.outcome().yesVotes())
                        .append(" effective YES votes, but ")
                        .append(format.player(context.block().sourceActor()))
                        .append(" did not cast the required valid base YES vote, so the nomination could not qualify.");
                // A space separates the sentences of consecutive blocks but is not added after the
                // last one.
                if (i + 1 < contexts.size()) text.append(' ');
            }
            // A chain of two or more blocks is a turning point. The title pluralises, e.g.
            // "Advocate protection blocks 1 nomination" versus "2 nominations".
            result.add(new StoryThread(StoryThread.Kind.VOTE_QUALIFICATION, StoryThread.Relationship.CAUSAL,
                    contexts.size() > 1 ? StoryThread.Importance.TURNING_POINT : StoryThread.Importance.NOTABLE,
                    "Advocate protection blocks " + contexts.size() + " nomination" + (contexts.size() == 1 ? "" : "s"),
                    supporting.stream().distinct().toList(), text.toString(),
                    Set.of(GameTerm.NOMINATION, GameTerm.BASE_VOTE,
                            GameTerm.EFFECTIVE_VOTE, GameTerm.EXECUTION_BOARD)));
        }
        // analyze spreads this array into List.of.
        return result.toArray(StoryThread[]::new);
    }

    /**
     * Emits up to two threads. An explanatory one is made when the outcome was rejected, bypassed,
     * blocked, or placed with a score that is not its YES total. Then, for a qualified outcome, at
     * most one of three threads follows: ghost vote, exact board score, or existing placement
     * score.
     */
    private void analyzeVote(HistoryView ledger, NarrativeFactIndex index, RecordedFact<?> fact,
                             VoteOutcomeRecord outcome, List<StoryThread> threads) {
        // Votes are matched by nominationId only.
        List<VoteRecord> votes = ledger.votes().stream()
                .filter(vote -> vote.nominationId() == outcome.nominationId())
                .toList();
        // Ghost YES votes are those that consumed a dead player's YES and still counted as
        // effective.
        var ghostYes = votes.stream()
                .filter(VoteRecord::consumedDeadYes)
                .filter(VoteRecord::effectiveYes)
                .toList();
        // True only when there was no bypass, there were no blocks, and the placement score equals
        // the effective YES total; each qualified-outcome branch below requires it.
        boolean singleGhostQualification = !outcome.thresholdBypassed()
                && outcome.qualificationBlocks().isEmpty()
                && outcome.placementScore() == outcome.yesVotes();
        var relatedTerms = Set.of(GameTerm.EFFECTIVE_VOTE, GameTerm.PASSING_THRESHOLD, GameTerm.NOMINATION);
        // Rejection alone also triggers this thread, since a rejection can occur while
        // singleGhostQualification is true.
        if (outcome.rejectionReason() != null || outcome.thresholdBypassed()
                || !outcome.qualificationBlocks().isEmpty() || outcome.placementScore() != outcome.yesVotes()) {
            var nomination = index.requireNomination(outcome.nominationId());
            String nominator = format.player(nomination.nominator());
            String nominee = format.player(nomination.nominee());
            // The reason is chosen in priority order: rejection reason, then bypass, then every
            // block described and joined with spaces, and otherwise the score mismatch.
            String reason = outcome.rejectionReason() != null ? switch (outcome.rejectionReason()) {
                case NOMINEE_NOT_LIVING -> "The nominee was no longer living.";
                case PASSING_THRESHOLD_NOT_MET -> "The vote did not reach the passing threshold.";
                case QUALIFICATION_BLOCKED -> "A qualification rule blocked the nomination.";
                case ALREADY_ON_BOARD -> "The nominee was already on the Execution Board.";
                case PLACEMENT_SCORE_TOO_LOW -> "The placement score was below the board's required score.";
            } : outcome.thresholdBypassed() ? "The nomination bypassed the passing threshold."
                    : !outcome.qualificationBlocks().isEmpty()
                    ? outcome.qualificationBlocks().stream()
                            .map(block -> QualificationNarrativeFormatter.describeBlock(format, block, nomination.nominee()))
                            .collect(Collectors.joining(" "))
                    : "The nomination used a placement score different from its effective YES total.";
            String text = nominator + " nominated " + nominee + ". " + reason;
            threads.add(new StoryThread(StoryThread.Kind.VOTE_QUALIFICATION, StoryThread.Relationship.EXPLANATORY,
                    StoryThread.Importance.NOTABLE, List.of(fact.id()), text, relatedTerms));
        }
        // Unqualified outcomes end after the explanatory thread, if any.
        if (!outcome.qualified()) {
            return;
        }
        // Requires at least one effective ghost YES on an unremarkable qualification.
        if (!ghostYes.isEmpty() && singleGhostQualification) {
            // orElseThrow requires the counterfactual to produce an answer. If the nomination
            // would still qualify, the thread is a NOTABLE coincidence; otherwise it is a causal
            // turning point.
            boolean wouldQualifyWithoutGhostVotes = VoteCounterfactuals.wouldQualifyWithout(ghostYes, outcome).orElseThrow();
            var nomination = index.requireNomination(outcome.nominationId());
            String voters = JournalFormatter.join(ghostYes.stream()
                    .map(vote -> format.player(vote.voter())).toList());
            String text = voters + " spent a ghost YES on the nomination by " + format.player(nomination.nominator())
                    + " of " + format.player(nomination.nominee()) + ", "
                    + (wouldQualifyWithoutGhostVotes
                        ? "but it would still have qualified without it."
                        : "and ghost voting was required for qualification.");
            // Cites the outcome fact first, then each ghost vote's fact id.
            threads.add(new StoryThread(StoryThread.Kind.GHOST_VOTE,
                    wouldQualifyWithoutGhostVotes ? StoryThread.Relationship.COINCIDENCE : StoryThread.Relationship.CAUSAL,
                    wouldQualifyWithoutGhostVotes ? StoryThread.Importance.NOTABLE : StoryThread.Importance.TURNING_POINT,
                    Stream.concat(Stream.of(fact.id()), ghostYes.stream().map(index::requireId)).toList(),
                    text, relatedTerms));
        } else if (singleGhostQualification && outcome.scoreRequiredForBoard() != null
                && outcome.yesVotes() == outcome.scoreRequiredForBoard()) {
            // This branch covers a YES total exactly equal to the board's required score, for
            // example 5 of 5. The thread is skipped if the nominee died by execution from this
            // same ballot.
            boolean executed = ledger.executions().stream()
                    .filter(ExecutionRecord::died)
                    .anyMatch(record -> record.player().equals(outcome.nominee())
                            && new BallotRef(outcome.round(), outcome.nominationId()).equals(record.origin().ballot()));
            if (executed) return;
            threads.add(new StoryThread(StoryThread.Kind.VOTE_QUALIFICATION, StoryThread.Relationship.CAUSAL,
                    StoryThread.Importance.TURNING_POINT, List.of(fact.id()),
                    format.player(index.requireNomination(outcome.nominationId()).nominator())
                            + "'s nomination of " + format.player(outcome.nominee())
                            + " qualified with exactly " + outcome.yesVotes() + " effective YES votes.", relatedTerms));
        } else if (singleGhostQualification && outcome.scoreRequiredForBoard() != null
                && outcome.scoreRequiredForBoard() > outcome.requiredVotes()) {
            // Reached only when the YES total differs from a non-null board score that is above
            // requiredVotes. For example, with 4 required votes and a board score of 6, qualifying
            // meant matching the existing placement rather than the passing threshold.
            threads.add(new StoryThread(StoryThread.Kind.VOTE_QUALIFICATION, StoryThread.Relationship.EXPLANATORY,
                    StoryThread.Importance.NOTABLE, List.of(fact.id()),
                    format.player(index.requireNomination(outcome.nominationId()).nominator())
                            + "'s nomination of " + format.player(outcome.nominee())
                            + " qualified against an existing execution-board placement score.",
                    Set.of(GameTerm.NOMINATION, GameTerm.EXECUTION_BOARD, GameTerm.PLACEMENT_SCORE)));
        }
    }
}
