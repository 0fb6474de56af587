/*
 * Turns a finished match's ledger into a list of StoryThread hints for a post-game narrative.
 * analyze drives the work: it first collects Advocate block threads and remembers which vote
 * outcomes they cover, then walks the timeline once, choosing one branch per fact, and finally
 * appends contextual threads that link earlier information to later lethal actions or executed
 * nominations. A NarrativeFactIndex built per call maps records to fact ids, which both order
 * facts and are cited as evidence. Vote outcomes are split further by analyzeVote into
 * explanatory, ghost-vote, exact-threshold and existing-board threads.
 */
package net.dornerex.veiled.journal;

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

import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.history.ExecutionRecord;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.NightProtectionRecord;
import net.dornerex.veiled.game.history.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.NominationRecord;
import net.dornerex.veiled.game.history.PlayerFinalState;
import net.dornerex.veiled.game.history.QualificationBlockRecord;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.RoleChangeRecord;
import net.dornerex.veiled.game.history.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.VoteRecord;
import net.dornerex.veiled.game.information.GrimoireEntry;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.Observation;
import net.dornerex.veiled.game.information.PlayerRoleValue;
import net.dornerex.veiled.game.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.text.GameTerm;

/**
 * Holds no per-match state in fields; each analyze call builds its own index, renderers and sets.
 */
public final class PostGameNarrativeAnalyzer {
    private final JournalFormatter format;
    /**
     * Null when built through the public constructor; it is only handed on to
     * NarrativeDeathAnalyzer.
     */
    private final NarrativeSourceLabeler labels;

    /**
     * Public entry point that leaves the source labeler unset.
     */
    public PostGameNarrativeAnalyzer(JournalFormatter format) {
        this(format, null);
    }

    /**
     * Package-private constructor that also takes a source labeler, which may be null.
     */
    PostGameNarrativeAnalyzer(JournalFormatter format, NarrativeSourceLabeler labels) {
        this.format = format;
        this.labels = labels;
    }

    /**
     * The result holds Advocate block threads first, then timeline threads in timeline order, then
     * contextual threads, and is returned as an unmodifiable copy.
     */
    public List<StoryThread> analyze(MatchLedger log) {
        List<StoryThread> threads = new ArrayList<>();
        NarrativeFactIndex index = new NarrativeFactIndex(log);
        NarrativeDeathAnalyzer deaths = new NarrativeDeathAnalyzer(format, labels);
        JournalInformationRenderer information = new JournalInformationRenderer(format);
        // Filled by advocateBlockThreads with the outcome fact ids already told inside an Advocate
        // series, so it must be filled before the timeline loop, which skips those outcomes to
        // avoid telling one vote twice.
        Set<Long> blockedVoteIds = new HashSet<>();
        threads.addAll(List.of(advocateBlockThreads(log, index, blockedVoteIds)));
        // Outcomes keyed by the fact after which victory was evaluated
        Map<Long, MatchOutcomeRecord> outcomesByBoundary = log.outcome().stream()
                .filter(value -> value.evaluatedAfterFactId() > 0L)
                .collect(Collectors.toMap(MatchOutcomeRecord::evaluatedAfterFactId, value -> value));
        // Collectors.toMap above throws IllegalStateException if two outcomes share an
        // evaluated-after fact id; outcomes with an id of 0 or below never enter the map and are
        // left to the standalone outcome branch.
        for (RecordedFact<?> recorded : log.timeline()) {
            // A causal description takes precedence over every instanceof branch below, so a fact
            // that CausalFactDescriptions describes never reaches the observation, vote, death,
            // role change, protection or outcome handling.
            CausalFactDescriptions.Description causal = CausalFactDescriptions.describe(recorded.value(), format);
            if (causal != null) {
                threads.add(new StoryThread(
                        causal.kind(),
                        StoryThread.Relationship.CAUSAL,
                        StoryThread.Importance.NOTABLE,
                        List.of(recorded.id()),
                        causal.text(),
                        causal.terms()
                ));
            } else if (recorded.value() instanceof Observation observation) {
                // Keeps only registrations flagged as changed; each later becomes an
                // actual-versus-registered sentence.
                List<RegistrationResolution> alteredRegistrations = observation.provenance().registrations().stream()
                        .filter(RegistrationResolution::changed)
                        .toList();
                // Compared by equals, so any difference between the computed and the delivered
                // value counts as distortion.
                boolean distorted = !observation.mechanicalValue().equals(observation.deliveredValue());
                // A thread needs a changed registration or the unreliable flag; a distorted
                // observation with neither is skipped, so distortion only adds a sentence to
                // observations that pass this test.
                if (alteredRegistrations.isEmpty() && !observation.unreliable()) {
                    continue;
                }
                StringBuilder hint = new StringBuilder();
                hint.append(format.player(observation.observer())).append(" received ")
                        .append(information.render(observation, observation.deliveredValue())).append('.');
                // One sentence per changed registration, naming the subject's actual role and the
                // role it registered as for this query.
                for (RegistrationResolution resolution : alteredRegistrations) {
                    hint.append(' ').append(format.player(resolution.subject()))
                            .append(" was actually ").append(format.role(resolution.actualIdentity().roleId()))
                            .append(" and registered as ")
                            .append(format.role(resolution.registeredIdentity().roleId()))
                            .append(" for this query.");
                }
                if (distorted) {
                    hint.append(" The undistorted mechanical result was ")
                            .append(information.render(observation, observation.mechanicalValue()))
                            .append('.');
                }
                // describe may return null; a fixed sentence then stands in when the observation
                // is unreliable, and the context is not used at all when it is reliable.
                NarrativeUnreliabilityRenderer unreliability = new NarrativeUnreliabilityRenderer();
                String reliabilityContext = unreliability.describe(observation);
                if (observation.unreliable()) {
                    hint.append(" Reliability context: ")
                            .append(reliabilityContext == null
                                    ? "the recorded information was unreliable; no cause was recorded"
                                    : reliabilityContext)
                            .append('.');
                }
                // Insertion-ordered, so the unreliability cause terms come first and the flag and
                // registration terms follow.
                LinkedHashSet<GameTerm> terms = new LinkedHashSet<>(unreliability.terminology(
                        observation.provenance().unreliabilityCauses()));
                if (observation.unreliable()) {
                    terms.add(GameTerm.UNRELIABLE_INFORMATION);
                }
                if (!alteredRegistrations.isEmpty()) {
                    terms.addAll(Set.of(GameTerm.REGISTRATION, GameTerm.TRUE_IDENTITY));
                }
                threads.add(new StoryThread(
                        StoryThread.Kind.INFORMATION_INTERACTION,
                        StoryThread.Relationship.EXPLANATORY,
                        StoryThread.Importance.NOTABLE,
                        List.of(recorded.id()),
                        hint.toString(),
                        terms
                ));
            } else if (recorded.value() instanceof VoteOutcomeRecord outcome) {
                // Outcomes already narrated inside an Advocate series get no second thread here.
                if (blockedVoteIds.contains(recorded.id())) {
                    continue;
                }
                analyzeVote(log, index, recorded, outcome, threads);
            } else if (recorded.value() instanceof DeathRecord death) {
                // Built even when it is merged below, since the merged thread reuses its hint and
                // terms.
                StoryThread deathThread = deaths.analyze(log, index, recorded, death);
                // A non-null boundary means victory was checked right after this death, so the
                // death and the outcome become one turning-point thread, and the outcome branch
                // below leaves that outcome out.
                MatchOutcomeRecord boundary = outcomesByBoundary.get(recorded.id());
                if (boundary == null) {
                    threads.add(deathThread);
                } else {
                    // Lists each living player from the outcome's final states, adding the actual
                    // role in parentheses only when one is recorded; two living players where only
                    // the first has a role give "A (R), B".
                    String living = boundary.players().stream()
                            .filter(PlayerFinalState::alive)
                            .map(state -> format.player(state.player())
                                    + (state.actualRole() == null
                                    ? ""
                                    : " (" + format.role(state.actualRole().roleId()) + ")"))
                            .collect(java.util.stream.Collectors.joining(", "));
                    // Evil wins are phrased as a satisfied victory condition rather than through
                    // format.team; a reason translation key, when present, appends its plain
                    // English text.
                    String outcomeText = " Victory was evaluated immediately after this death. The living players were "
                            + living
                            + ". "
                            + (boundary.outcome().winningTeam() == Team.BAD
                            ? "The recorded Evil victory condition was satisfied."
                            : format.team(boundary.outcome().winningTeam()) + " won.")
                            + (boundary.outcome().reasonTranslationKey() == null
                            ? ""
                            : " " + EnglishCatalog.plainText(boundary.outcome().reasonTranslationKey()));
                    // Cites both the death and the outcome while keeping the death thread's terms.
                    threads.add(new StoryThread(
                            StoryThread.Kind.NIGHT_DEATH,
                            StoryThread.Relationship.OUTCOME_BOUNDARY,
                            StoryThread.Importance.TURNING_POINT,
                            "Final death triggers victory",
                            List.of(recorded.id(), index.requireId(boundary)),
                            deathThread.narratorHint() + outcomeText,
                            deathThread.terminology()
                    ));
                }
            } else if (recorded.value() instanceof RoleChangeRecord change) {
                threads.add(new StoryThread(
                        StoryThread.Kind.ROLE_CHANGE,
                        StoryThread.Relationship.CAUSAL,
                        StoryThread.Importance.NOTABLE,
                        List.of(recorded.id()),
                        format.player(change.player()) + " changed from "
                                + format.role(change.previousRole()) + " to "
                                + format.role(change.newRole()) + "."
                ));
            } else if (recorded.value() instanceof NightProtectionRecord protection) {
                threads.add(new StoryThread(
                        StoryThread.Kind.PROTECTION,
                        StoryThread.Relationship.EXPLANATORY,
                        StoryThread.Importance.NOTABLE,
                        List.of(recorded.id()),
                        format.player(protection.target()) + " received protection from "
                                + format.player(protection.actor()) + ".",
                        Set.of(GameTerm.SAFE)
                ));
            } else if (recorded.value() instanceof MatchOutcomeRecord outcome
                    && (outcome.evaluatedAfterFactId() <= 0L
                    || !(index.requireFact(outcome.evaluatedAfterFactId()).value() instanceof DeathRecord))) {
                // Reached only for outcomes not merged into a death thread: either no
                // evaluated-after fact is set (id 0 or below) or that fact is not a death.
                threads.add(new StoryThread(
                        StoryThread.Kind.OUTCOME,
                        StoryThread.Relationship.OUTCOME_BOUNDARY,
                        StoryThread.Importance.TURNING_POINT,
                        List.of(recorded.id()),
                        "Victory was evaluated after fact #" + outcome.evaluatedAfterFactId()
                                + " and awarded "
                                + (outcome.outcome().winningTeam() == Team.BAD
                                ? "Evil"
                                : format.team(outcome.outcome().winningTeam()))
                                + " the win."
                                + (outcome.outcome().reasonTranslationKey() == null
                                ? ""
                                : " " + EnglishCatalog.plainText(outcome.outcome().reasonTranslationKey()))
                ));
            }
        }
        // Contextual threads search across the whole timeline of observations, so they are
        // appended after the loop.
        threads.addAll(contextualInformationThreads(log, index));
        return List.copyOf(threads);
    }

    /**
     * Links information an actor held to a later consequence in two passes: lethal night attempts
     * whose target died from them, and nominations whose nominee was executed. Each thread cites
     * the earliest matching observation, and its text states that the ledger records no motive.
     */
    private List<StoryThread> contextualInformationThreads(MatchLedger log, NarrativeFactIndex index) {
        List<StoryThread> result = new ArrayList<>();
        // Collected once in timeline order and reused by both passes.
        List<Observation> observations = log.timeline().stream()
                .filter(fact -> fact.value() instanceof Observation)
                .map(fact -> (Observation) fact.value())
                .toList();
        for (NightLethalAttemptRecord attempt : log.lethalAttempts()) {
            // Pairs the attempt with a death of its target that lists a source with the same actor
            // and ability; the first such death in log.deaths() order is used, and an attempt with
            // no match adds nothing.
            DeathRecord death = log.deaths().stream()
                    .filter(value -> value.victim().equals(attempt.target()))
                    .filter(value -> value.sources().stream()
                            .anyMatch(source -> source.actor().equals(attempt.actor())
                                    && source.abilityId().equals(attempt.abilityId())))
                    .findFirst().orElse(null);
            if (death == null) {
                continue;
            }
            long attemptId = index.requireId(attempt);
            // Earliest observation by the attacker that names the target and was recorded before
            // the attempt, using fact ids as timeline positions; observations at ids 4 and 9 with
            // an attempt at 12 yield the one at 4, while one at 15 is ignored.
            Observation prior = observations.stream()
                    .filter(observation -> observation.observer().equals(attempt.actor()))
                    .filter(observation -> identifiedPlayers(observation.deliveredValue()).contains(attempt.target()))
                    .filter(observation -> index.requireId(observation) < attemptId)
                    .min(Comparator.comparingLong(index::requireId))
                    .orElse(null);
            if (prior == null) {
                continue;
            }
            String text = format.player(attempt.actor()) + " had earlier received "
                    + new JournalInformationRenderer(format).render(prior, prior.deliveredValue())
                    + ". Later, " + format.player(attempt.actor())
                    + " targeted " + format.player(attempt.target()) + " with "
                    + EnglishCatalog.abilityName(attempt.abilityId())
                    + ", and the target died. The ledger does not record why the actor chose that target.";
            result.add(new StoryThread(
                    StoryThread.Kind.INFORMATION_INTERACTION,
                    StoryThread.Relationship.CONTEXTUAL,
                    StoryThread.Importance.NOTABLE,
                    "Earlier information and a later lethal action",
                    List.of(index.requireId(prior), attemptId, index.requireId(death)),
                    text,
                    Set.of(GameTerm.ACTIVE_NIGHT_ABILITY, GameTerm.DEAD)
            ));
        }
        for (NominationRecord nomination : log.nominations()) {
            // An execution counts only if the nominee died and the record refers back to this
            // nomination in the same round; a record with a null nominationId never matches.
            ExecutionRecord execution = log.executions().stream()
                    .filter(ExecutionRecord::died)
                    .filter(value -> value.round() == nomination.round()
                            && value.player().equals(nomination.nominee())
                            && value.nominationId() != null
                            && value.nominationId().longValue() == nomination.nominationId())
                    .findFirst().orElse(null);
            if (execution == null) {
                continue;
            }
            // Same earliest-prior search as for attempts, but for the nominator and bounded by the
            // nomination's fact id.
            Observation prior = observations.stream()
                    .filter(observation -> observation.observer().equals(nomination.nominator()))
                    .filter(observation -> identifiedPlayers(observation.deliveredValue())
                            .contains(nomination.nominee()))
                    .filter(observation -> index.requireId(observation) < index.requireId(nomination))
                    .min(Comparator.comparingLong(index::requireId))
                    .orElse(null);
            if (prior == null) {
                continue;
            }
            String text = format.player(nomination.nominator()) + " had earlier received "
                    + new JournalInformationRenderer(format).render(prior, prior.deliveredValue())
                    + ". Later, " + format.player(nomination.nominator())
                    + " nominated " + format.player(nomination.nominee())
                    + ", who was executed. The ledger does not record why the nomination was made.";
            result.add(new StoryThread(
                    StoryThread.Kind.INFORMATION_INTERACTION,
                    StoryThread.Relationship.CONTEXTUAL,
                    StoryThread.Importance.NOTABLE,
                    "Earlier information and an executed nominee",
                    List.of(index.requireId(prior), index.requireId(nomination), index.requireId(execution)),
                    text,
                    Set.of(GameTerm.NOMINATION, GameTerm.EXECUTION)
            ));
        }
        return result;
    }

    /**
     * Gives the players an information value names, so both passes can test whether an observation
     * mentions a given player; any other value type yields an empty set and therefore never
     * matches.
     */
    private Set<UUID> identifiedPlayers(InformationValue value) {
        return switch (value.type()) {
            case PLAYER -> Set.of(value.player());
            case PLAYERS -> Set.copyOf(value.players());
            case PLAYER_ROLE_PAIRS -> value.playerRoles().stream()
                    .map(PlayerRoleValue::player)
                    .collect(java.util.stream.Collectors.toUnmodifiableSet());
            case GRIMOIRE -> value.grimoire().stream()
                    .map(GrimoireEntry::player)
                    .collect(java.util.stream.Collectors.toUnmodifiableSet());
            default -> Set.of();
        };
    }

    /**
     * Builds one thread per series of Advocate blocks by the same source on the same nominee under
     * the same rule, adding each covered outcome fact id to includedVoteIds. The ledger must be
     * consistent: a block without a matching status application, without a recorded source vote,
     * or whose source vote was a base YES throws IllegalStateException.
     */
    private StoryThread[] advocateBlockThreads(MatchLedger log, NarrativeFactIndex index, Set<Long> includedVoteIds) {
        // Advocate blocks grouped by protector, nominee and rule, in timeline order
        Map<AdvocateBlockKey, List<AdvocateBlockContext>> groups = new LinkedHashMap<>();
        for (RecordedFact<?> recorded : log.timeline()) {
            if (!(recorded.value() instanceof VoteOutcomeRecord outcome)) {
                continue;
            }
            // Uses the first nomination carrying the outcome's id; an outcome without one joins no
            // series.
            NominationRecord matchingNomination = log.nominations().stream()
                    .filter(value -> value.nominationId() == outcome.nominationId())
                    .findFirst().orElse(null);
            if (matchingNomination == null) {
                continue;
            }
            for (QualificationBlockRecord block : outcome.qualificationBlocks()) {
                // Blocks under any other rule id are ignored by this method.
                if (!block.ruleId().equals("advocate_requires_base_yes")) {
                    continue;
                }
                // The status application this block rests on for the nominee; its fact id later
                // opens the window in which the source's death is looked for.
                NightStatusApplicationRecord application = index.statusApplication(block, matchingNomination.nominee())
                        .orElseThrow(() -> new IllegalStateException(
                                "Advocate block has no matching status application"));
                // The source actor's own vote on this nomination, checked for base YES next.
                VoteRecord voterVote = index.vote(outcome.nominationId(), block.sourceActor())
                        .orElseThrow(() -> new IllegalStateException(
                                "Advocate block has no recorded source vote"));
                // An Advocate block requires the source to have withheld a base YES, so a base YES
                // here means the ledger contradicts itself.
                if (voterVote.baseYes()) {
                    throw new IllegalStateException("Advocate block exists despite base YES");
                }
                // LinkedHashMap keeps the groups in the order their first block appears in the
                // timeline.
                groups.computeIfAbsent(new AdvocateBlockKey(
                                block.sourceActor(), matchingNomination.nominee(), block.ruleId()), ignored -> new ArrayList<>())
                        .add(new AdvocateBlockContext(matchingNomination, outcome, block, application, voterVote, recorded.id()));
            }
        }
        List<StoryThread> result = new ArrayList<>();
        for (Map.Entry<AdvocateBlockKey, List<AdvocateBlockContext>> entry : groups.entrySet()) {
            // Sorted by outcome fact id so the narrative follows vote order; a group exists only
            // once a context was added to it, so the list is never empty and getFirst always finds
            // an element.
            List<AdvocateBlockContext> series = entry.getValue().stream()
                    .sorted(Comparator.comparingLong(AdvocateBlockContext::outcomeFactId))
                    .toList();
            // Every covered outcome is marked so the timeline loop skips it.
            series.forEach(value -> includedVoteIds.add(value.outcomeFactId()));
            // Evidence ids in citation order; duplicates are dropped when the thread is built,
            // keeping each id's first position.
            ArrayList<Long> supporting = new ArrayList<>();
            AdvocateBlockContext first = series.getFirst();
            StringBuilder hint = new StringBuilder();
            hint.append(format.player(first.nomination().nominator())).append(" nominated ")
                    .append(format.player(first.nomination().nominee())).append(". ")
                    .append(format.player(first.block().sourceActor())).append(" had protected ")
                    .append(format.player(first.nomination().nominee())).append(" with Advocate protection. ");
            for (int i = 0; i < series.size(); i++) {
                AdvocateBlockContext context = series.get(i);
                // From the second block on, looks for the protector's death after the protection
                // was applied and before this vote, which explains how a dead source still blocks;
                // the first such death in log.deaths() order is cited.
                if (i > 0) {
                    long applicationId = index.requireId(context.application());
                    log.deaths().stream()
                            .filter(value -> value.victim().equals(context.block().sourceActor()))
                            .filter(value -> index.requireId(value) > applicationId
                                    && index.requireId(value) < context.outcomeFactId())
                            .findFirst()
                            .ifPresent(death -> {
                                supporting.add(index.requireId(death));
                                hint.append(format.player(context.block().sourceActor()))
                                        .append(" died after selecting protection, but that protection remained active. ");
                            });
                    // Each later block is told as a new nomination of the same nominee, whose
                    // nominator may differ from the first.
                    hint.append(format.player(context.nomination().nominator())).append(" later nominated ")
                            .append(format.player(context.nomination().nominee())).append(". ");
                }
                // Each block cites its application, nomination, source vote and outcome, in that
                // order.
                supporting.add(index.requireId(context.application()));
                supporting.add(index.requireId(context.nomination()));
                supporting.add(index.requireId(context.vote()));
                supporting.add(context.outcomeFactId());
                // Reports the effective YES total beside the missing base YES that kept the
                // nomination from qualifying.
                hint.append("The vote recorded ").append(context.outcome().yesVotes())
                        .append(" effective YES votes, but ")
                        .append(format.player(context.block().sourceActor()))
                        .append(" did not cast the required valid base YES vote, so the nomination could not qualify.");
                if (i + 1 < series.size()) {
                    hint.append(' ');
                }
            }
            // A single block is NOTABLE, while a repeated one is a TURNING_POINT with a plural
            // title; three blocks give "Advocate protection blocks 3 nominations".
            result.add(new StoryThread(
                    StoryThread.Kind.VOTE_QUALIFICATION,
                    StoryThread.Relationship.CAUSAL,
                    series.size() > 1 ? StoryThread.Importance.TURNING_POINT : StoryThread.Importance.NOTABLE,
                    "Advocate protection blocks " + series.size() + " nomination"
                            + (series.size() == 1 ? "" : "s"),
                    supporting.stream().distinct().toList(),
                    hint.toString(),
                    Set.of(GameTerm.NOMINATION, GameTerm.BASE_VOTE, GameTerm.EFFECTIVE_VOTE, GameTerm.EXECUTION_BOARD)
            ));
        }
        return result.toArray(StoryThread[]::new);
    }

    /**
     * Adds up to two threads for one vote outcome: an explanatory one when the outcome was
     * rejected or departed from an ordinary count, then, for qualified outcomes only, at most one
     * of a ghost-vote, exact-threshold or existing-board thread, tried in that order.
     */
    private void analyzeVote(
            MatchLedger log,
            NarrativeFactIndex index,
            RecordedFact<?> recorded,
            VoteOutcomeRecord outcome,
            List<StoryThread> threads
    ) {
        // Every vote cast on this nomination, in log.votes() order.
        List<VoteRecord> votes = log.votes().stream()
                .filter(vote -> vote.nominationId() == outcome.nominationId())
                .toList();
        // Ghost votes that counted: the voter spent a dead YES and it was effective.
        List<VoteRecord> consumed = votes.stream()
                .filter(VoteRecord::consumedDeadYes)
                .filter(VoteRecord::effectiveYes)
                .toList();
        // Ordinary means no bypass, no qualification block and a placement score equal to the YES
        // total; each qualified thread below requires it.
        boolean ordinary = !outcome.thresholdBypassed()
                && outcome.qualificationBlocks().isEmpty()
                && outcome.placementScore() == outcome.yesVotes();
        // Shared by the explanatory, ghost-vote and exact-threshold threads; the existing-board
        // thread uses its own terms.
        Set<GameTerm> voteTerms = Set.of(GameTerm.EFFECTIVE_VOTE, GameTerm.PASSING_THRESHOLD, GameTerm.NOMINATION);
        // A rejection reason alone is enough for an explanation, even on an otherwise ordinary
        // count.
        if (outcome.rejectionReason() != null || outcome.thresholdBypassed()
                || !outcome.qualificationBlocks().isEmpty()
                || outcome.placementScore() != outcome.yesVotes()) {
            NominationRecord nomination = index.requireNomination(outcome.nominationId());
            String nominator = format.player(nomination.nominator());
            String nominee = format.player(nomination.nominee());
            String mechanical;
            // When several conditions hold, only the first of rejection reason, bypass, blocks and
            // score mismatch is described.
            if (outcome.rejectionReason() != null) {
                // The switch has no default, so a new rejection reason fails to compile until it
                // is given a sentence here.
                mechanical = switch (outcome.rejectionReason()) {
                    case NOMINEE_NOT_LIVING -> "The nominee was no longer living.";
                    case PASSING_THRESHOLD_NOT_MET -> "The vote did not reach the passing threshold.";
                    case QUALIFICATION_BLOCKED -> "A qualification rule blocked the nomination.";
                    case ALREADY_ON_BOARD -> "The nominee was already on the Execution Board.";
                    case PLACEMENT_SCORE_TOO_LOW -> "The placement score was below the board's required score.";
                };
            } else if (outcome.thresholdBypassed()) {
                mechanical = "The nomination bypassed the passing threshold.";
            } else if (!outcome.qualificationBlocks().isEmpty()) {
                // Each block is described by QualificationNarrativeFormatter, and the sentences
                // are joined by spaces.
                mechanical = outcome.qualificationBlocks().stream()
                        .map(block -> QualificationNarrativeFormatter.describeBlock(format, block, nomination.nominee()))
                        .collect(java.util.stream.Collectors.joining(" "));
            } else {
                mechanical = "The nomination used a placement score different from its effective YES total.";
            }
            threads.add(new StoryThread(
                    StoryThread.Kind.VOTE_QUALIFICATION,
                    StoryThread.Relationship.EXPLANATORY,
                    StoryThread.Importance.NOTABLE,
                    List.of(recorded.id()),
                    nominator + " nominated " + nominee + ". " + mechanical,
                    voteTerms
            ));
        }
        // Unqualified outcomes end after the explanation above.
        if (!outcome.qualified()) {
            return;
        }
        if (!consumed.isEmpty() && ordinary) {
            // Asks whether the outcome would still qualify with the consumed ghost votes removed;
            // an empty answer throws NoSuchElementException. Yes makes the ghost vote a
            // coincidence, no makes it decisive.
            boolean stillQualifies = VoteCounterfactuals.wouldQualifyWithout(consumed, outcome).orElseThrow();
            NominationRecord nomination = index.requireNomination(outcome.nominationId());
            // Cites the outcome followed by each consumed ghost vote.
            StoryThread thread = new StoryThread(
                    StoryThread.Kind.GHOST_VOTE,
                    stillQualifies
                            ? StoryThread.Relationship.COINCIDENCE
                            : StoryThread.Relationship.CAUSAL,
                    stillQualifies
                            ? StoryThread.Importance.NOTABLE
                            : StoryThread.Importance.TURNING_POINT,
                    Stream.concat(
                            Stream.of(recorded.id()),
                            consumed.stream().map(index::requireId)
                    ).toList(),
                    JournalFormatter.join(consumed.stream()
                            .map(vote -> format.player(vote.voter()))
                            .toList())
                            + " spent a ghost YES on the nomination by "
                            + format.player(nomination.nominator())
                            + " of " + format.player(nomination.nominee()) + ", "
                            + (stillQualifies
                            ? "but it would still have qualified without it."
                            : "and ghost voting was required for qualification."),
                    voteTerms
            );
            threads.add(thread);
        } else if (ordinary
                && outcome.scoreRequiredForBoard() != null
                && outcome.yesVotes() == outcome.scoreRequiredForBoard()) {
            // Exact-threshold case: the YES total equals the board's required score, such as 5
            // votes against a required 5. No thread is added when the nominee then died by
            // execution from this same nomination and round.
            boolean executed = log.executions().stream()
                    .filter(ExecutionRecord::died)
                    .anyMatch(value -> value.round() == outcome.round()
                            && value.player().equals(outcome.nominee())
                            && value.nominationId() != null
                            && value.nominationId().longValue() == outcome.nominationId());
            if (executed) {
                return;
            }
            threads.add(new StoryThread(
                    StoryThread.Kind.VOTE_QUALIFICATION,
                    StoryThread.Relationship.CAUSAL,
                    StoryThread.Importance.TURNING_POINT,
                    List.of(recorded.id()),
                    format.player(index.requireNomination(outcome.nominationId()).nominator())
                            + "'s nomination of " + format.player(outcome.nominee())
                            + " qualified with exactly " + outcome.yesVotes() + " effective YES votes.",
                    voteTerms
            ));
        } else if (ordinary
                && outcome.scoreRequiredForBoard() != null
                && outcome.scoreRequiredForBoard() > outcome.requiredVotes()) {
            // Reached when the board's required score exceeds the plain vote requirement and the
            // YES total is not exactly that score: with requiredVotes 4 and a board score of 5, 6
            // YES votes land here, while 5 take the exact-threshold branch instead.
            threads.add(new StoryThread(
                    StoryThread.Kind.VOTE_QUALIFICATION,
                    StoryThread.Relationship.EXPLANATORY,
                    StoryThread.Importance.NOTABLE,
                    List.of(recorded.id()),
                    format.player(index.requireNomination(outcome.nominationId()).nominator())
                            + "'s nomination of " + format.player(outcome.nominee())
                            + " qualified against an existing execution-board placement score.",
                    Set.of(GameTerm.NOMINATION, GameTerm.EXECUTION_BOARD, GameTerm.PLACEMENT_SCORE)
            ));
        }
    }

}
