/*
 * Turns the ledger facts cited by story threads into one-line English NarrativeFacts. project
 * gathers the supporting ids from all threads, walks the ledger timeline, and keeps the facts
 * whose id was cited. It then describes each one: CausalFactDescriptions is tried first, then a
 * type-by-type chain. Facts with no description are dropped, so the output can be shorter than the
 * cited set.
 */
package net.dornerex.veiled.journal;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.history.ExecutionRecord;
import net.dornerex.veiled.game.history.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.NightProtectionRecord;
import net.dornerex.veiled.game.history.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.NominationRecord;
import net.dornerex.veiled.game.history.QualificationBlockRecord;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.RoleChangeRecord;
import net.dornerex.veiled.game.history.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.VoteRecord;
import net.dornerex.veiled.game.information.Observation;

final class NarrativeFactProjector {
    private final JournalFormatter format;
    private final NarrativeSourceLabeler labels;
    private final JournalInformationRenderer information;

    NarrativeFactProjector(final JournalFormatter format, final NarrativeSourceLabeler labels) {
        this.format = format;
        this.labels = labels;
        this.information = new JournalInformationRenderer(format);
    }

    /**
     * Output order comes from the timeline, not from the threads. The id set removes duplicates,
     * so a fact cited by several threads appears once. An id absent from the timeline simply never
     * matches.
     */
    List<NarrativeFact> project(final MatchLedger ledger, final List<StoryThread> threads) {
        final NarrativeFactIndex index = new NarrativeFactIndex(ledger);
        final Set<Long> selected = threads.stream().flatMap(thread -> thread.supportingFacts().stream())
                .collect(Collectors.toSet());
        return ledger.timeline().stream().filter(fact -> selected.contains(fact.id())).map(fact -> project(index, fact))
                .flatMap(Optional::stream).toList();
    }

    /**
     * Round comes from the fact's context, and the phase is turned into a label through
     * NarrativeVocabulary. A null description yields empty, which the caller drops.
     */
    private Optional<NarrativeFact> project(final NarrativeFactIndex index, final RecordedFact<?> fact) {
        final String description = describe(index, fact.value());
        if (description == null)
            return Optional.empty();
        return Optional.of(new NarrativeFact(
                fact.id(),
                fact.context().round(),
                NarrativeVocabulary.phase(fact.context().phase()),
                description));
    }

    /**
     * Order matters: any value CausalFactDescriptions can describe never reaches the type checks
     * below. A null return means the value has no narrative form and will be omitted.
     */
    private String describe(final NarrativeFactIndex index, final Object value) {
        final var causal = CausalFactDescriptions.describe(value, format);
        if (causal != null)
            return causal.text();
        if (value instanceof final Observation record)
            return format.player(record.observer()) + " received "
                    + information.render(record, record.deliveredValue()) + ".";
        if (value instanceof final KnowledgeGrantRecord record)
            return format.player(record.recipient()) + " received "
                    + information.render(record.sourceAbilityId(), record.entry().value()) + ".";
        if (value instanceof final NominationRecord record)
            return format.player(record.nominator()) + " nominated " + format.player(record.nominee()) + ".";
        if (value instanceof final VoteRecord record) {
            // Resolving the nomination lets the sentence name both the nominator and the nominee.
            // An unknown nomination id throws instead of producing a partial sentence.
            final var nomination = index.requireNomination(record.nominationId());
            // The ghost-vote sentence is appended only when the record consumed a dead player's
            // YES vote.
            return format.player(record.voter())
                    + (record.effectiveYes() ? " cast an effective YES vote" : " did not cast an effective YES vote")
                    + " on the nomination by " + format.player(nomination.nominator()) + " of "
                    + format.player(nomination.nominee()) + "."
                    + (record.consumedDeadYes() ? " Their ghost vote was spent." : "");
        }
        if (value instanceof final VoteOutcomeRecord record) {
            final var nomination = index.requireNomination(record.nominationId());
            // Produces, for example, "A nominated B. The nomination qualified with 5 effective YES
            // votes." followed by one sentence per qualification block, each describing that block
            // against the nominee.
            final StringBuilder description = new StringBuilder(format.player(nomination.nominator()))
                    .append(" nominated ").append(format.player(nomination.nominee()))
                    .append(". The nomination").append(record.qualified() ? " qualified" : " did not qualify")
                    .append(" with ").append(record.yesVotes()).append(" effective YES votes.");
            for (final QualificationBlockRecord block : record.qualificationBlocks())
                description.append(' ').append(QualificationNarrativeFormatter.describeBlock(format, block,
                        nomination.nominee()));
            return description.toString();
        }
        if (value instanceof final ExecutionRecord record)
            return format.player(record.player())
                    + (record.died() ? " was executed." : " survived an execution attempt.");
        if (value instanceof final DeathRecord record)
            return format.player(record.victim()) + " died from " + NarrativeVocabulary.deathCause(record.cause())
                    + ".";
        if (value instanceof final RoleChangeRecord record)
            return format.player(record.player()) + " changed from " + format.role(record.previousRole()) + " to "
                    + format.role(record.newRole()) + ".";
        if (value instanceof final NightProtectionRecord record)
            return format.player(record.actor()) + " protected " + format.player(record.target()) + " through "
                    + labels.effect(record.abilityId()) + ".";
        if (value instanceof final NightLethalAttemptRecord record)
            return format.player(record.actor()) + " targeted " + format.player(record.target()) + " with "
                    + labels.effect(record.abilityId()) + ".";
        if (value instanceof final NightStatusApplicationRecord record) {
            // A status with no narrative name returns null. The fact is then left out of the
            // evidence even when a thread cites it.
            final String name = NarrativeStatusCausality.statusName(record.statusId());
            if (name == null)
                return null;
            return format.player(record.actor()) + " applied a " + name + " to " + format.player(record.target())
                    + ".";
        }
        if (value instanceof final MatchOutcomeRecord record)
            return "Victory was evaluated after fact #" + record.evaluatedAfterFactId() + "."
                    + (record.outcome().reasonTranslationKey() == null ? ""
                    : " " + EnglishCatalog.plainText(record.outcome().reasonTranslationKey()));
        // Record types not handled above produce no evidence line.
        return null;
    }

}
