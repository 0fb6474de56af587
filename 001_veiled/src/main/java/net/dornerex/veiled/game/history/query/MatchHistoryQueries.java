/*
 * Answers per-round questions about a match by filtering the ledger's stored records; nothing here
 * writes to the ledger. Results are unmodifiable lists or sets built by stream toList, List.of or
 * Set.copyOf.
 */
package net.dornerex.veiled.game.history.query;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.history.action.NightTargetCommitmentRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.history.role.NightOpeningSeatsRecord;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;

/** Read-only projections over the ledger's records. */
public final class MatchHistoryQueries {
    private final MatchLedger ledger;

    public MatchHistoryQueries(MatchLedger ledger) {
        this.ledger = ledger;
    }

    public List<VoteRecord> votesBy(int round, UUID voter) {
        return ledger.votesInRound(round).stream().filter(vote -> vote.voter().equals(voter)).toList();
    }

    public boolean wasNominated(int round, UUID target) {
        return ledger.nominationsInRound(round).stream().anyMatch(record -> record.nominee().equals(target));
    }

    /**
     * Only SELECTED decisions by this actor with the ACTIVE_NIGHT trigger count; a player named by
     * several decisions appears once, in first-seen order.
     */
    public List<UUID> selectedNightPlayers(int round, UUID actor) {
        return ledger.abilityDecisionsInRound(round).stream()
                .filter(record -> record.actor().equals(actor))
                .filter(record -> record.kind() == AbilityDecisionRecord.DecisionKind.SELECTED)
                .filter(record -> record.trigger() == AbilityTrigger.ACTIVE_NIGHT)
                .flatMap(record -> record.target().explicitPlayers().stream())
                .distinct()
                .toList();
    }

    public Set<UUID> livingNeighboursAtNightStart(int round, UUID observer) {
        // The round's opening seat snapshot must already be in the ledger, otherwise this throws
        // IllegalStateException.
        NightOpeningSeatsRecord opening = ledger.factValues(NightOpeningSeatsRecord.class).stream()
                .filter(record -> record.round() == round).findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing opening seat snapshot for round " + round));
        List<UUID> living = opening.livingInSeatOrder();
        int index = living.indexOf(observer);
        // An observer missing from the snapshot, or the only living player, has no neighbours.
        if (index < 0 || living.size() <= 1) return Set.of();
        int size = living.size();
        // Seats wrap around: with living [A, B, C, D], observer A gets D and B; with two living
        // players both sides are the same player, and Set.copyOf collapses them into one entry.
        return Set.copyOf(List.of(
                living.get(Math.floorMod(index - 1, size)),
                living.get((index + 1) % size)));
    }

    public boolean wasDirectlyTargetedByBadNightAbility(int round, Set<UUID> possibleVictims) {
        // No candidates can never match, so the ledger is not scanned.
        if (possibleVictims.isEmpty()) return false;
        return ledger.factValues(NightTargetCommitmentRecord.class).stream()
                .anyMatch(record -> record.round() == round
                        && record.actingTeam() == Team.BAD
                        && record.targets().stream().anyMatch(possibleVictims::contains));
    }
}
