/*
 * Builds one StoryThread per recorded death by trying explanations in a fixed order: a curse-like
 * status applied earlier and then triggered by the victim's own vote or nomination, then an
 * execution backed by a qualified vote, and otherwise a generic thread listing the death's
 * sources. The methods compare fact ids from NarrativeFactIndex to decide which records came
 * before or after others, and they treat a larger id as recorded later. Where several records
 * match, `reduce((first, second) -> second)` keeps the last one in ledger order. Each thread
 * carries the ids of its supporting facts, a one-line English hint and the game terms it uses.
 */
package net.dornerex.veiled.journal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.death.DeathSource;
import net.dornerex.veiled.game.history.ExecutionRecord;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.NominationRecord;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.VoteRecord;
import net.dornerex.veiled.text.GameTerm;

final class NarrativeDeathAnalyzer
{
    private final JournalFormatter format;
    /**
     * May be null; the fallback sentence then names each source's ability through
     * EnglishCatalog.abilityName instead of labels.effect.
     */
    private final NarrativeSourceLabeler labels;

    NarrativeDeathAnalyzer(JournalFormatter format, NarrativeSourceLabeler labels)
    {
        this.format = format;
        this.labels = labels;
    }

    /**
     * The status explanation wins over the execution one, and the generic thread is built only
     * when neither produces a result. An execution death with no matching execution, outcome or
     * nomination therefore still gets the generic thread with Kind.EXECUTION.
     */
    StoryThread analyze(
            MatchLedger ledger, NarrativeFactIndex index, RecordedFact<?> death, DeathRecord record
    )
    {
        Optional<StoryThread> status = statusTriggeredDeath(ledger, index, death, record);
        if (status.isPresent())
        {
            return status.get();
        }
        if (record.cause() == DeathCause.EXECUTION)
        {
            Optional<StoryThread> execution = execution(ledger, index, death, record);
            if (execution.isPresent())
            {
                return execution.get();
            }
        }
        // Holds the matched lethal-attempt ids in source order, at most one per source, followed
        // by the death id.
        List<Long> supporting = new ArrayList<>();
        for (DeathSource source : record.sources())
        {
            // Latest matching lethal attempt recorded before the death.
            ledger.lethalAttempts().stream()
                .filter(attempt -> attempt.round() == record.round())
                .filter(attempt -> attempt.actor().equals(source.actor()))
                .filter(attempt -> attempt.target().equals(record.victim()))
                .filter(attempt -> attempt.abilityId().equals(source.abilityId()))
                .filter(attempt -> index.requireId(attempt) < death.id())
                .reduce((first, second) -> second)
                .ifPresent(attempt -> supporting.add(index.requireId(attempt)));
        }
        // The death id is always added, so the list is never empty and its size exceeds one only
        // when an attempt matched.
        supporting.add(death.id());
        // With no sources this part is empty and the sentence ends after the cause; otherwise it
        // reads, for example, " Recorded sources: A through X."
        String sources = record.sources().isEmpty() ? "" : " Recorded sources: "
            + JournalFormatter.join(record.sources().stream()
                .map(source -> format.player(source.actor())
                    + " through "
                    + (labels == null
                        ? EnglishCatalog.abilityName(source.abilityId())
                        : labels.effect(source.abilityId())))
                .toList())
            + ".";
        // Example: two sources with one matching attempt give [attemptId, deathId], size 2, so the
        // thread is CAUSAL; with no matched attempt only the death id remains and it is
        // EXPLANATORY.
        return new StoryThread(
            record.cause() == DeathCause.EXECUTION
                ? StoryThread.Kind.EXECUTION
                : StoryThread.Kind.NIGHT_DEATH,
            supporting.size() > 1 ? StoryThread.Relationship.CAUSAL : StoryThread.Relationship.EXPLANATORY,
            StoryThread.Importance.NOTABLE,
            supporting,
            format.player(record.victim()) + " died from "
                + NarrativeVocabulary.deathCause(record.cause()) + "." + sources,
            record.cause() == DeathCause.EXECUTION ? Set.of(GameTerm.EXECUTION) : Set.of(GameTerm.DEAD)
        );
    }

    /**
     * Sources are tried in their recorded order, and the first one that yields a thread decides
     * the result. A source is considered only when its ability has a causality rule and the same
     * actor applied that rule's status to the victim before the death.
     */
    private Optional<StoryThread> statusTriggeredDeath(
            MatchLedger ledger, NarrativeFactIndex index, RecordedFact<?> death, DeathRecord record
    )
    {
        for (DeathSource source : record.sources())
        {
            NarrativeStatusCausality.Rule rule = NarrativeStatusCausality.forTrigger(source.abilityId());
            if (rule == null)
            {
                continue;
            }
            // Takes the latest application of the rule's status by this actor on the victim that
            // was recorded before the death. Round is not checked, so an application from an
            // earlier round can qualify.
            Optional<NightStatusApplicationRecord> application = ledger.statusApplications().stream()
                .filter(value -> value.actor().equals(source.actor()))
                .filter(value -> value.target().equals(record.victim()))
                .filter(value -> value.statusId().equals(rule.statusId()))
                .filter(value -> index.requireId(value) < death.id())
                .reduce((first, second) -> second);
            if (application.isEmpty())
            {
                continue;
            }
            // Each trigger kind searches for a different follow-up action by the victim after the
            // application; an empty result lets the loop move on to the next source.
            Optional<StoryThread> thread = switch (rule.triggerKind())
            {
                case QUALIFIED_EFFECTIVE_YES -> voteTriggeredDeath(ledger, index, death, record, application.get(), rule);
                case NOMINATION -> nominationTriggeredDeath(ledger, index, death, record, application.get(), rule);
            };
            if (thread.isPresent())
            {
                return thread;
            }
        }
        return Optional.empty();
    }

    /**
     * Finds the victim's first effective YES vote after the status was applied whose nomination
     * qualified, and explains the death as triggered by that vote. The thread is a TURNING_POINT
     * backed by the application, vote, outcome and death ids.
     */
    private Optional<StoryThread> voteTriggeredDeath(
            MatchLedger ledger, NarrativeFactIndex index, RecordedFact<?> death, DeathRecord record,
            NightStatusApplicationRecord application, NarrativeStatusCausality.Rule rule
    )
    {
        // The latest nomination of the death's round that falls between the application and the
        // death. When one exists, only votes on that nomination count.
        Optional<NominationRecord> activeNomination = ledger.nominations().stream()
            .filter(value -> value.round() == record.round())
            .filter(value -> index.requireId(value) < death.id())
            .filter(value -> index.requireId(value) > index.requireId(application))
            .reduce((first, second) -> second);
        for (VoteRecord vote : ledger.votes())
        {
            // A vote counts only if it is in the death's round, was cast by the victim as an
            // effective YES, and was recorded after the status application.
            if (vote.round() != record.round() || !vote.voter().equals(record.victim()) || !vote.effectiveYes()
                || index.requireId(vote) <= index.requireId(application))
            {
                continue;
            }
            // With an active nomination the vote must belong to it. Without one, the vote only has
            // to be recorded before the death.
            if (activeNomination.isPresent()
                ? vote.nominationId() != activeNomination.get().nominationId()
                : index.requireId(vote) >= death.id())
            {
                continue;
            }
            // The vote counts only if a qualified outcome exists for the same nomination id, round
            // and nominee; otherwise the search continues with later votes.
            Optional<VoteOutcomeRecord> outcome = ledger.voteOutcomes().stream()
                .filter(value -> value.nominationId() == vote.nominationId())
                .filter(value -> value.round() == vote.round())
                .filter(value -> value.nominee().equals(vote.nominee()))
                .filter(VoteOutcomeRecord::qualified)
                .findFirst();
            if (outcome.isEmpty())
            {
                continue;
            }
            VoteOutcomeRecord result = outcome.get();
            // The nominator is taken from the active nomination or, failing that, from the
            // nomination matching the vote's id and round. If neither is found, the hint says "the
            // nomination of" without a nominator.
            StringBuilder hint = setup(application, record, rule)
                .append(" They cast an effective YES vote on ")
                .append(activeNomination
                    .or(() -> ledger.nominations().stream()
                        .filter(value -> value.nominationId() == vote.nominationId())
                        .filter(value -> value.round() == vote.round())
                        .findFirst())
                    .map(value -> format.player(value.nominator()) + "'s nomination of ")
                    .orElse("the nomination of "))
                .append(format.player(vote.nominee()))
                .append(", which qualified and triggered the curse's death.");
            // A sentence is added only when VoteCounterfactuals returns a value. It states whether
            // the nomination would still have qualified without this vote or needed it.
            VoteCounterfactuals.wouldQualifyWithout(vote, result).ifPresent(stillQualifies ->
                hint.append(stillQualifies
                    ? " The nomination would still have qualified without that vote."
                    : " That vote was required for the nomination to qualify."));
            List<Long> supporting = new ArrayList<>(List.of(
                index.requireId(application),
                index.requireId(vote),
                index.requireId(result),
                death.id()
            ));
            // The nomination id is added after the death id, and only when an active nomination
            // was found.
            activeNomination.ifPresent(value -> supporting.add(index.requireId(value)));
            return Optional.of(new StoryThread(
                StoryThread.Kind.NIGHT_DEATH,
                StoryThread.Relationship.CAUSAL,
                StoryThread.Importance.TURNING_POINT,
                supporting,
                hint.toString(),
                rule.terminology()
            ));
        }
        return Optional.empty();
    }

    /**
     * Explains the death as triggered by the victim nominating someone. It uses the victim's
     * latest nomination in the death's round that was recorded after the status application and
     * before the death.
     */
    private Optional<StoryThread> nominationTriggeredDeath(
            MatchLedger ledger, NarrativeFactIndex index, RecordedFact<?> death, DeathRecord record,
            NightStatusApplicationRecord application, NarrativeStatusCausality.Rule rule
    )
    {
        Optional<NominationRecord> nomination = ledger.nominations().stream()
            .filter(value -> value.round() == record.round())
            .filter(value -> value.nominator().equals(record.victim()))
            .filter(value -> index.requireId(value) > index.requireId(application))
            .filter(value -> index.requireId(value) < death.id())
            .reduce((first, second) -> second);
        return nomination.map(value -> new StoryThread(
            StoryThread.Kind.NIGHT_DEATH,
            StoryThread.Relationship.CAUSAL,
            StoryThread.Importance.TURNING_POINT,
            List.of(index.requireId(application), index.requireId(value), death.id()),
            setup(application, record, rule)
                .append(" They nominated ")
                .append(format.player(value.nominee()))
                .append(", triggering the curse and their death.")
                .toString(),
            rule.terminology()
        ));
    }

    /**
     * Returns a builder holding "<actor> applied a <rule name> to <victim>." so callers can append
     * the trigger sentence.
     */
    private StringBuilder setup(
            NightStatusApplicationRecord application, DeathRecord record, NarrativeStatusCausality.Rule rule
    )
    {
        return new StringBuilder(format.player(application.actor()))
            .append(" applied a ")
            .append(rule.displayName())
            .append(" to ")
            .append(format.player(record.victim()))
            .append('.');
    }

    /**
     * Explains an execution death only when three records exist: an execution of the victim in
     * that round, a qualified vote outcome naming the victim, and the nomination behind that
     * outcome. If any is missing the result is empty.
     */
    private Optional<StoryThread> execution(
            MatchLedger ledger, NarrativeFactIndex index, RecordedFact<?> death, DeathRecord record
    )
    {
        // A negative batch id on the death record accepts any execution of the victim in that
        // round; otherwise the execution's death batch id must match.
        Optional<ExecutionRecord> execution = ledger.executions().stream()
            .filter(value -> value.player().equals(record.victim()))
            .filter(value -> value.round() == record.round())
            .filter(value -> record.batchId() < 0 || value.deathBatchId() == record.batchId())
            .findFirst();
        // Takes the latest qualified outcome for the victim as nominee in that round, limited to
        // outcomes recorded before the death.
        Optional<VoteOutcomeRecord> outcome = ledger.voteOutcomes().stream()
            .filter(value -> value.round() == record.round())
            .filter(value -> value.nominee().equals(record.victim()))
            .filter(VoteOutcomeRecord::qualified)
            .filter(value -> index.requireId(value) < death.id())
            .reduce((first, second) -> second);
        if (execution.isEmpty() || outcome.isEmpty())
        {
            return Optional.empty();
        }
        VoteOutcomeRecord vote = outcome.get();
        Optional<NominationRecord> nomination = ledger.nominations().stream()
            .filter(value -> value.nominationId() == vote.nominationId())
            .filter(value -> value.round() == vote.round())
            .findFirst();
        if (nomination.isEmpty())
        {
            return Optional.empty();
        }
        List<Long> supporting = new ArrayList<>(List.of(
            index.requireId(nomination.get()),
            index.requireId(vote),
            index.requireId(execution.get()),
            death.id()
        ));
        String hint = format.player(nomination.get().nominator()) + " nominated "
            + format.player(record.victim()) + ". The nomination qualified, and "
            + format.player(record.victim()) + " was later executed.";
        // Example: 5 YES votes against a required score of 5, with the threshold not bypassed,
        // adds the exact-threshold sentence. A null required score skips it.
        if (!vote.thresholdBypassed() && vote.scoreRequiredForBoard() != null
            && vote.yesVotes() == vote.scoreRequiredForBoard())
        {
            hint += " The vote reached the threshold exactly.";
        }
        return Optional.of(new StoryThread(
            StoryThread.Kind.EXECUTION,
            StoryThread.Relationship.CAUSAL,
            StoryThread.Importance.TURNING_POINT,
            supporting,
            hint,
            Set.of(
                GameTerm.NOMINATION, GameTerm.EXECUTION, GameTerm.EXECUTION_BOARD,
                GameTerm.PASSING_THRESHOLD
            )
        ));
    }
}
