/*
 * Turns the ledger facts cited by story threads into one-line English descriptions. project
 * indexes the ledger and collects the fact ids the threads cite. It then walks the timeline, so
 * output follows ledger order rather than thread order. describe tries causal descriptions first,
 * then checks the record type in a fixed chain. Facts with no description are dropped.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.history.HistoryView;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.life.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.life.NightProtectionRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.meeting.BallotRef;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.QualificationBlockRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.presentation.journal.model.NarrativeFact;
import net.dornerex.veiled.presentation.journal.model.StoryThread;
import net.dornerex.veiled.presentation.journal.render.EnglishCatalog;
import net.dornerex.veiled.presentation.journal.render.JournalFormatter;
import net.dornerex.veiled.presentation.journal.render.JournalInformationRenderer;
import net.dornerex.veiled.presentation.journal.render.NarrativeVocabulary;
import net.dornerex.veiled.presentation.journal.render.QualificationNarrativeFormatter;

final class NarrativeFactProjector {

    private final JournalFormatter format;
    private final NarrativeSourceLabeler labels;
    private final JournalInformationRenderer information;

    NarrativeFactProjector(JournalFormatter format, NarrativeSourceLabeler labels) {
        this.format = format;
        this.labels = labels;
        // The renderer shares the formatter, so player and role names match the rest of the text.
        information = new JournalInformationRenderer(format);
    }

    List<NarrativeFact> project(HistoryView ledger, List<StoryThread> threads) {
        NarrativeFactIndex index = new NarrativeFactIndex(ledger);
        // Ids cited by several threads collapse in the set, so each fact is described at most
        // once.
        Set<Long> selected = threads.stream()
                .flatMap(thread -> thread.supportingFacts().stream())
                .collect(Collectors.toSet());
        return ledger.timeline().stream()
                .filter(fact -> selected.contains(fact.id()))
                .map(fact -> project(index, fact))
                .flatMap(Optional::stream)
                .toList();
    }

    /**
     * The fact keeps its id, its round and a phase label taken from the fact's context.
     */
    private Optional<NarrativeFact> project(NarrativeFactIndex index, RecordedFact<?> fact) {
        String description = describe(index, fact.value());
        if (description == null) return Optional.empty();
        return Optional.of(new NarrativeFact(
                fact.id(),
                fact.context().round(),
                NarrativeVocabulary.phase(fact.context().phase()),
                description
        ));
    }

    private String describe(NarrativeFactIndex index, Object value) {
        // Causal descriptions take precedence, so any value they handle never reaches the type
        // checks below.
        CausalFactDescriptions.Description causal = CausalFactDescriptions.describe(value, format);
        if (causal != null) return causal.text();
        if (value instanceof Observation observation) {
            return format.player(observation.observer()) + " received "
                    + information.render(observation, observation.deliveredValue()) + ".";
        }
        if (value instanceof KnowledgeGrantRecord grant) {
            return format.player(grant.recipient()) + " received "
                    + information.render(grant.sourceAbilityId(), grant.entry().value()) + ".";
        }
        if (value instanceof NominationRecord nomination) {
            return format.player(nomination.nominator()) + " nominated " + format.player(nomination.nominee()) + ".";
        }
        // The nomination must be in the index, otherwise requireNomination throws. The ghost-vote
        // sentence is added only when a dead player's YES was consumed.
        if (value instanceof VoteRecord vote) {
            NominationRecord voteNomination = index.requireNomination(vote.nominationId());
            return format.player(vote.voter())
                    + (vote.effectiveYes() ? " cast an effective YES vote" : " did not cast an effective YES vote")
                    + " on the nomination by " + format.player(voteNomination.nominator())
                    + " of " + format.player(voteNomination.nominee()) + "."
                    + (vote.consumedDeadYes() ? " Their ghost vote was spent." : "");
        }
        // Restates the nomination and whether it qualified, with its effective YES count. Each
        // qualification block then adds a sentence after a space.
        if (value instanceof VoteOutcomeRecord voteOutcome) {
            NominationRecord voteNomination = index.requireNomination(voteOutcome.nominationId());
            StringBuilder description = new StringBuilder(format.player(voteNomination.nominator())).append(" nominated ")
                    .append(format.player(voteNomination.nominee()))
                    .append(". The nomination")
                    .append(voteOutcome.qualified() ? " qualified" : " did not qualify")
                    .append(" with ").append(voteOutcome.yesVotes()).append(" effective YES votes.");
            for (QualificationBlockRecord block : voteOutcome.qualificationBlocks()) {
                description.append(' ').append(QualificationNarrativeFormatter.describeBlock(format, block, voteNomination.nominee()));
            }
            return description.toString();
        }
        // An execution counts as delayed only when the player died in a round other than the
        // origin's. For example, origin round 2 and death in round 3 gives "executed in round 3
        // after a delay", naming ballot N in round 2, or "an earlier execution attempt" when there
        // is no ballot.
        if (value instanceof ExecutionRecord execution) {
            String player = format.player(execution.player());
            if (execution.died() && execution.round() != execution.origin().round()) {
                BallotRef ballot = execution.origin().ballot();
                String origin = ballot == null
                        ? "an earlier execution attempt"
                        : "ballot " + ballot.nominationId() + " in round " + ballot.round();
                return player + " was executed in round " + execution.round()
                        + " after a delay. The execution originated with " + origin + ".";
            }
            return player + (execution.died() ? " was executed." : " survived an execution attempt.");
        }
        if (value instanceof DeathRecord death) {
            return format.player(death.victim()) + " died from " + NarrativeVocabulary.deathCause(death.cause()) + ".";
        }
        if (value instanceof RoleChangeRecord change) {
            return format.player(change.player()) + " changed from " + format.role(change.previousRole())
                    + " to " + format.role(change.newRole()) + ".";
        }
        if (value instanceof NightProtectionRecord protection) {
            return format.player(protection.actor()) + " protected " + format.player(protection.target())
                    + " through " + labels.effect(protection.abilityId()) + ".";
        }
        if (value instanceof NightLethalAttemptRecord attempt) {
            return format.player(attempt.actor()) + " targeted " + format.player(attempt.target())
                    + " with " + labels.effect(attempt.abilityId()) + ".";
        }
        // Statuses with no narrative name return null, and project then drops the fact.
        if (value instanceof NightStatusApplicationRecord status) {
            String name = NarrativeStatusCausality.statusName(status.statusId());
            if (name == null) return null;
            return format.player(status.actor()) + " applied a " + name
                    + " to " + format.player(status.target()) + ".";
        }
        // Cites the fact id that victory was evaluated after, and appends the reason text only
        // when a key exists.
        if (value instanceof MatchOutcomeRecord outcome) {
            return "Victory was evaluated after fact #" + outcome.evaluatedAfterFactId() + "."
                    + (outcome.outcome().reasonTranslationKey() == null
                    ? "" : " " + EnglishCatalog.plainText(outcome.outcome().reasonTranslationKey()));
        }
        // Unrecognised record types produce no narrative fact.
        return null;
    }
}
