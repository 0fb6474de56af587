/*
 * Indexes a history ledger so that facts can be found during narration. It maps each timeline
 * value by object identity, and each fact by id, to its recorded fact, and maps nominations by
 * their id. Lookups named require throw when nothing matches. Status applications and votes are
 * found by linear scans of the ledger that return the first match in ledger order.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.history.HistoryView;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.QualificationBlockRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;

final class NarrativeFactIndex {

    /**
     * Keys are compared by identity, so a lookup needs the very record instance from the timeline,
     * and an equal but distinct object misses. If two facts share one value instance, the later
     * fact overwrites the earlier one.
     */
    private final IdentityHashMap<Object, RecordedFact<?>> facts = new IdentityHashMap<>();
    private final Map<Long, NominationRecord> nominationsById;
    private final Map<Long, RecordedFact<?>> factsById = new HashMap<>();
    private final HistoryView ledger;

    NarrativeFactIndex(HistoryView ledger) {
        this.ledger = ledger;
        for (RecordedFact<?> fact : ledger.timeline()) {
            facts.put(fact.value(), fact);
            factsById.put(fact.id(), fact);
        }
        // Collectors.toUnmodifiableMap throws IllegalStateException if two nominations share an
        // id.
        nominationsById = ledger.nominations().stream()
                .collect(Collectors.toUnmodifiableMap(NominationRecord::nominationId, Function.identity()));
    }

    long requireId(Object value) {
        RecordedFact<?> fact = facts.get(value);
        if (fact == null) throw new IllegalArgumentException("Record is not present in the ledger timeline");
        return fact.id();
    }

    NominationRecord requireNomination(long nominationId) {
        NominationRecord nomination = nominationsById.get(nominationId);
        if (nomination == null) {
            throw new IllegalStateException("Vote outcome references unknown nomination " + nominationId);
        }
        return nomination;
    }

    RecordedFact<?> requireFact(long id) {
        RecordedFact<?> fact = factsById.get(id);
        if (fact == null) throw new IllegalStateException("Unknown ledger fact " + id);
        return fact;
    }

    /**
     * Finds the status application that a qualification block refers to. The actor, ability
     * instance, ability id, status id, target and application round must all match.
     */
    Optional<NightStatusApplicationRecord> statusApplication(QualificationBlockRecord block, UUID target) {
        return ledger.statusApplications().stream()
                .filter(status -> status.actor().equals(block.sourceActor()))
                .filter(status -> status.abilityInstanceId().equals(block.sourceAbilityInstanceId()))
                .filter(status -> status.abilityId().equals(block.sourceAbilityId()))
                .filter(status -> status.statusId().equals(block.statusId()) && status.target().equals(target))
                .filter(status -> status.round() == block.statusAppliedRound())
                .findFirst();
    }

    /**
     * Only the first vote by this voter on the nomination is returned, and any later ones are
     * ignored.
     */
    Optional<VoteRecord> vote(long nominationId, UUID voter) {
        return ledger.votes().stream()
                .filter(vote -> vote.nominationId() == nominationId)
                .filter(vote -> vote.voter().equals(voter))
                .findFirst();
    }
}
