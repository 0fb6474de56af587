/*
 * Explains a single recorded death as a StoryThread by searching the history ledger for the facts
 * that led to it. analyze tries the most specific explanations first. The first is a status
 * applied to the victim and triggered by their own nomination or by a qualifying YES vote. For
 * execution deaths, the next is the chain from nomination through a qualified outcome to the
 * execution. If neither is found, it falls back to a generic line that lists the recorded sources.
 * NarrativeFactIndex ids serve as the recording order throughout: a fact counts as a cause only if
 * its id is lower than the death's id. Each thread carries the ids of the facts it cites.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dornerex.veiled.game.history.HistoryView;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.meeting.BallotRef;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.presentation.journal.model.StoryThread;
import net.dornerex.veiled.presentation.journal.render.EnglishCatalog;
import net.dornerex.veiled.presentation.journal.render.JournalFormatter;
import net.dornerex.veiled.presentation.journal.render.NarrativeVocabulary;
import net.dornerex.veiled.presentation.text.GameTerm;

/**
 * labels may be null; ability names then come straight from EnglishCatalog instead of the
 * labeler's effect wording.
 */
final class NarrativeDeathAnalyzer {
    private final JournalFormatter format;
    private final NarrativeSourceLabeler labels;

    NarrativeDeathAnalyzer(JournalFormatter format, NarrativeSourceLabeler labels) {
        this.format = format;
        this.labels = labels;
    }

    /**
     * Precedence matters: a status-triggered explanation wins even for an execution death, and the
     * execution chain is only tried when the cause is EXECUTION. The generic fallback always
     * produces a thread, so this method never returns null.
     */
    StoryThread analyze(HistoryView ledger, NarrativeFactIndex index, RecordedFact<?> fact, DeathRecord death) {
        Optional<StoryThread> status = statusTriggeredDeath(ledger, index, fact, death);
        if (status.isPresent()) {
            return status.get();
        }
        if (death.cause() == DeathCause.EXECUTION) {
            Optional<StoryThread> execution = execution(ledger, index, fact, death);
            if (execution.isPresent()) {
                return execution.get();
            }
        }
        // For each recorded death source, the search keeps the latest lethal attempt in the same
        // round by that actor, with that ability, on the victim, and recorded before the death.
        // reduce keeps the last match. A source with no matching attempt adds nothing.
        List<Long> supporting = new ArrayList<>();
        for (var source : death.sources()) {
            ledger.lethalAttempts().stream()
                    .filter(value -> value.round() == death.round() && value.actor().equals(source.actor()))
                    .filter(value -> value.target().equals(death.victim()) && value.abilityId().equals(source.abilityId()))
                    .filter(value -> index.requireId(value) < fact.id())
                    .reduce((first, second) -> second)
                    .ifPresent(value -> supporting.add(index.requireId(value)));
        }
        // The death id is always added last, so a size above one means at least one attempt was
        // found. For example, one matched attempt gives [attemptId, deathId], which is CAUSAL. No
        // matches gives [deathId] alone, which is EXPLANATORY.
        supporting.add(fact.id());
        // With no recorded sources, the "Recorded sources" sentence is omitted entirely rather
        // than left empty.
        String sources = death.sources().isEmpty() ? "" : " Recorded sources: " + JournalFormatter.join(death.sources().stream()
                .map(source -> format.player(source.actor()) + " through "
                        + (labels == null ? EnglishCatalog.abilityName(source.abilityId()) : labels.effect(source.abilityId())))
                .toList()) + ".";
        return new StoryThread(death.cause() == DeathCause.EXECUTION ? StoryThread.Kind.EXECUTION : StoryThread.Kind.NIGHT_DEATH,
                supporting.size() > 1 ? StoryThread.Relationship.CAUSAL : StoryThread.Relationship.EXPLANATORY,
                StoryThread.Importance.NOTABLE, supporting,
                format.player(death.victim()) + " died from "
                        + NarrativeVocabulary.deathCause(death.cause()) + "." + sources,
                death.cause() == DeathCause.EXECUTION ? Set.of(GameTerm.EXECUTION) : Set.of(GameTerm.DEAD));
    }

    /**
     * Only sources whose ability has a trigger rule are considered. For each one, the latest
     * application of the rule's status by that actor onto the victim before the death is located.
     * Sources with no rule or no such application are skipped. The first source that yields a
     * thread wins, and later sources are not examined.
     */
    private Optional<StoryThread> statusTriggeredDeath(HistoryView ledger, NarrativeFactIndex index,
                                                       RecordedFact<?> death, DeathRecord record) {
        for (var source : record.sources()) {
            NarrativeStatusCausality.Rule rule = NarrativeStatusCausality.forTrigger(source.abilityId());
            if (rule == null) {
                continue;
            }
            Optional<NightStatusApplicationRecord> application = ledger.statusApplications().stream()
                    .filter(value -> value.actor().equals(source.actor()) && value.target().equals(record.victim()))
                    .filter(value -> value.statusId().equals(rule.statusId()) && index.requireId(value) < death.id())
                    .reduce((first, second) -> second);
            if (application.isEmpty()) {
                continue;
            }
            // The switch covers both trigger kinds with no default, so adding a kind to the rule
            // type requires a branch here.
            Optional<StoryThread> thread = switch (rule.triggerKind()) {
                case NOMINATION -> nominationTriggeredDeath(ledger, index, death, record, application.get(), rule);
                case QUALIFIED_EFFECTIVE_YES -> voteTriggeredDeath(ledger, index, death, record, application.get(), rule);
            };
            if (thread.isPresent()) {
                return thread;
            }
        }
        return Optional.empty();
    }

    private Optional<StoryThread> voteTriggeredDeath(HistoryView ledger, NarrativeFactIndex index,
                                                     RecordedFact<?> death, DeathRecord record,
                                                     NightStatusApplicationRecord application,
                                                     NarrativeStatusCausality.Rule rule) {
        // The active nomination is the latest nomination in the death's round recorded after the
        // status was applied and before the death. When one exists, only votes on it are accepted
        // below.
        Optional<NominationRecord> activeNomination = ledger.nominations().stream()
                .filter(value -> value.round() == record.round() && index.requireId(value) < death.id())
                .filter(value -> index.requireId(value) > index.requireId(application))
                .reduce((first, second) -> second);
        // A vote qualifies as the trigger only if it is in the death's round, cast by the victim,
        // counted as an effective YES, and recorded after the status application. It must also
        // match the active nomination when one exists; otherwise it must precede the death. The
        // first vote in ledger order that passes and has a qualified outcome is used.
        for (VoteRecord vote : ledger.votes()) {
            if (vote.round() != record.round() || !vote.voter().equals(record.victim())
                    || !vote.effectiveYes()
                    || index.requireId(vote) <= index.requireId(application)
                    || (activeNomination.isPresent() ? vote.nominationId() != activeNomination.get().nominationId()
                    : index.requireId(vote) >= death.id())) {
                continue;
            }
            // The outcome must match the vote's nomination id, round and nominee, and must be
            // qualified. Without one, the vote could not have triggered the curse, so the loop
            // moves on.
            Optional<VoteOutcomeRecord> outcome = ledger.voteOutcomes().stream()
                    .filter(value -> value.nominationId() == vote.nominationId() && value.round() == vote.round())
                    .filter(value -> value.nominee().equals(vote.nominee()) && value.qualified())
                    .findFirst();
            if (outcome.isEmpty()) {
                continue;
            }
            VoteOutcomeRecord result = outcome.get();
            // When no nomination was found between the application and the death, the vote's own
            // nomination names the nominator.
            StringBuilder hint = setup(application, record, rule)
                    .append(" They cast an effective YES vote on ")
                    .append(activeNomination.or(() -> ledger.nominations().stream()
                            .filter(value -> value.nominationId() == vote.nominationId() && value.round() == vote.round())
                            .findFirst())
                            .map(value -> format.player(value.nominator()) + "'s nomination of ")
                            .orElse("the nomination of "))
                    .append(format.player(vote.nominee()))
                    .append(", which qualified and triggered the curse's death.");
            // The counterfactual sentence is appended only when VoteCounterfactuals returns a
            // value; an empty result adds nothing.
            VoteCounterfactuals.wouldQualifyWithout(vote, result).ifPresent(stillQualifies ->
                    hint.append(stillQualifies
                            ? " The nomination would still have qualified without that vote."
                            : " That vote was required for the nomination to qualify."));
            // The cited ids are the application, the vote, the outcome and the death, with the
            // active nomination appended after them when one was found.
            List<Long> supporting = new ArrayList<>(List.of(index.requireId(application), index.requireId(vote),
                    index.requireId(result), death.id()));
            activeNomination.ifPresent(value -> supporting.add(index.requireId(value)));
            return Optional.of(new StoryThread(StoryThread.Kind.NIGHT_DEATH, StoryThread.Relationship.CAUSAL,
                    StoryThread.Importance.TURNING_POINT, supporting, hint.toString(), rule.terminology()));
        }
        return Optional.empty();
    }

    private Optional<StoryThread> nominationTriggeredDeath(HistoryView ledger, NarrativeFactIndex index,
                                                           RecordedFact<?> death, DeathRecord record,
                                                           NightStatusApplicationRecord application,
                                                           NarrativeStatusCausality.Rule rule) {
        // The victim must be the nominator, in the death's round, strictly between the status
        // application and the death. The latest such nomination is used, and none means no thread,
        // so the caller tries the next source.
        Optional<NominationRecord> nomination = ledger.nominations().stream()
                .filter(value -> value.round() == record.round() && value.nominator().equals(record.victim()))
                .filter(value -> index.requireId(value) > index.requireId(application)
                        && index.requireId(value) < death.id())
                .reduce((first, second) -> second);
        return nomination.map(value -> new StoryThread(StoryThread.Kind.NIGHT_DEATH,
                StoryThread.Relationship.CAUSAL, StoryThread.Importance.TURNING_POINT,
                List.of(index.requireId(application), index.requireId(value), death.id()),
                setup(application, record, rule).append(" They nominated ")
                        .append(format.player(value.nominee()))
                        .append(", triggering the curse and their death.").toString(),
                rule.terminology()));
    }

    /**
     * Returns a builder so both trigger explanations can append their own second sentence after
     * the shared opening "X applied a <status> to Y."
     */
    private StringBuilder setup(NightStatusApplicationRecord application, DeathRecord record,
                                NarrativeStatusCausality.Rule rule) {
        return new StringBuilder(format.player(application.actor()))
                .append(" applied a ").append(rule.displayName())
                .append(" to ").append(format.player(record.victim())).append('.');
    }

    private Optional<StoryThread> execution(HistoryView ledger, NarrativeFactIndex index,
                                            RecordedFact<?> death, DeathRecord record) {
        // Takes the first execution of the victim in the death's round. The batch filter is
        // skipped when the death's batch id is negative, so any execution of that player and round
        // then matches.
        Optional<ExecutionRecord> execution = ledger.executions().stream()
                .filter(value -> value.player().equals(record.victim()) && value.round() == record.round())
                .filter(value -> record.batchId() < 0 || value.deathBatchId() == record.batchId())
                .findFirst();
        BallotRef ballot = execution.map(value -> value.origin().ballot()).orElse(null);
        // An execution without a ballot origin cannot be tied to a nomination, so analyze falls
        // through to the generic thread.
        if (ballot == null) {
            return Optional.empty();
        }
        // The outcome must belong to the ballot's round and nomination, be qualified, and precede
        // the death.
        Optional<VoteOutcomeRecord> outcome = ledger.voteOutcomes().stream()
                .filter(value -> value.round() == ballot.round() && value.nominationId() == ballot.nominationId()
                        && value.qualified()).filter(value -> index.requireId(value) < death.id()).findFirst();
        if (outcome.isEmpty()) {
            return Optional.empty();
        }
        VoteOutcomeRecord vote = outcome.get();
        Optional<NominationRecord> nomination = ledger.nominations().stream()
                .filter(value -> value.nominationId() == ballot.nominationId() && value.round() == ballot.round())
                .findFirst();
        // All three links (execution, outcome and nomination) must be found; a missing nomination
        // also sends analyze to the fallback.
        if (nomination.isEmpty()) {
            return Optional.empty();
        }
        List<Long> supporting = new ArrayList<>(List.of(index.requireId(nomination.get()), index.requireId(vote),
                index.requireId(execution.get()), death.id()));
        String hint = format.player(nomination.get().nominator()) + " nominated "
                + format.player(nomination.get().nominee()) + ". The nomination qualified, and "
                + format.player(record.victim()) + " was later executed.";
        // A ballot round that differs from the death round means the execution took effect in a
        // later round, which the text notes.
        if (execution.get().origin().round() != record.round()) {
            hint = hint + " The execution settled in round " + record.round() + ".";
        }
        // The exact-threshold note needs a recorded required score and no bypass. For example,
        // with 4 required and 4 YES votes the sentence is added; with 5 YES votes it is not.
        if (!vote.thresholdBypassed() && vote.scoreRequiredForBoard() != null
                && vote.yesVotes() == vote.scoreRequiredForBoard()) {
            hint = hint + " The vote reached the threshold exactly.";
        }
        return Optional.of(new StoryThread(StoryThread.Kind.EXECUTION, StoryThread.Relationship.CAUSAL,
                StoryThread.Importance.TURNING_POINT, supporting, hint,
                Set.of(GameTerm.NOMINATION, GameTerm.EXECUTION, GameTerm.EXECUTION_BOARD,
                        GameTerm.PASSING_THRESHOLD)));
    }
}
