/*
 * Provides lookups over one MatchLedger, built once in the constructor. It maps timeline record
 * objects to their facts, fact ids to facts, and nomination ids to nominations. It also offers
 * linear searches over status applications and votes. The fact projector creates one per
 * projection run and uses it to name the nominator and nominee behind votes and vote outcomes.
 */
package net.dornerex.veiled.journal;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.NominationRecord;
import net.dornerex.veiled.game.history.QualificationBlockRecord;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.VoteRecord;

final class NarrativeFactIndex {
    /**
     * Keyed by object identity, not equals. Two equal-looking records therefore keep separate
     * facts, and requireId only finds the exact instance stored in the timeline. If one instance
     * appears twice, the later fact overwrites the earlier one.
     */
    private final IdentityHashMap<Object, RecordedFact<?>> facts = new IdentityHashMap<>();
    private final Map<Long, NominationRecord> nominationsById;
    /**
     * Duplicate fact ids also resolve to the last fact in timeline order.
     */
    private final Map<Long, RecordedFact<?>> factsById = new HashMap<>();
    private final MatchLedger ledger;

    NarrativeFactIndex(final MatchLedger ledger) {
        this.ledger = ledger;
        for (final RecordedFact<?> fact : ledger.timeline()) {
            facts.put(fact.value(), fact);
            factsById.put(fact.id(), fact);
        }
        // Collectors.toUnmodifiableMap throws IllegalStateException on a duplicate nomination id,
        // so a ledger with two nominations sharing an id fails here, at construction.
        nominationsById = ledger.nominations().stream()
                .collect(Collectors.toUnmodifiableMap(NominationRecord::nominationId, Function.identity()));
    }

    /**
     * Returns the id of the fact whose value is this very instance. An equal copy of the record
     * throws IllegalArgumentException.
     */
    long requireId(final Object value) {
        final RecordedFact<?> fact = facts.get(value);
        if (fact == null)
            throw new IllegalArgumentException("Record is not present in the ledger timeline");
        return fact.id();
    }

    /**
     * Fails fast with IllegalStateException when the id is unknown. Callers never receive null.
     */
    NominationRecord requireNomination(final long nominationId) {
        final NominationRecord nomination = nominationsById.get(nominationId);
        if (nomination == null)
            throw new IllegalStateException("Vote outcome references unknown nomination " + nominationId);
        return nomination;
    }

    RecordedFact<?> requireFact(final long id) {
        final RecordedFact<?> fact = factsById.get(id);
        if (fact == null)
            throw new IllegalStateException("Unknown ledger fact " + id);
        return fact;
    }

    /**
     * Finds the first status application, in ledger order, whose actor, ability instance, ability
     * id, status id and round all match the block's source fields. The target is passed in
     * separately and must also match. Returns empty when nothing matches.
     */
    Optional<NightStatusApplicationRecord> statusApplication(
            final QualificationBlockRecord block,
            final UUID target
    ) {
        return ledger.statusApplications().stream()
                .filter(status -> status.actor().equals(block.sourceActor()))
                .filter(status -> status.abilityInstanceId().equals(block.sourceAbilityInstanceId()))
                .filter(status -> status.abilityId().equals(block.sourceAbilityId()))
                .filter(status -> status.statusId().equals(block.statusId()) && status.target().equals(target))
                .filter(status -> status.round() == block.statusAppliedRound())
                .findFirst();
    }

    /**
     * Returns the first vote in ledger order by this voter on this nomination. Any later vote by
     * the same voter on it is never returned.
     */
    Optional<VoteRecord> vote(final long nominationId, final UUID voter) {
        return ledger.votes().stream()
                .filter(vote -> vote.nominationId() == nominationId).filter(vote -> vote.voter().equals(voter))
                .findFirst();
    }

}
