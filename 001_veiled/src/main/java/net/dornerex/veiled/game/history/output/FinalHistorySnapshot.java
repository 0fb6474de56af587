package net.dornerex.veiled.game.history.output;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.HistoryView;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.life.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.meeting.NominationRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.history.outcome.MatchOutcomeRecord;
import net.dornerex.veiled.game.history.role.PlayerInitialState;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;

public record FinalHistorySnapshot(
        FinalResultSnapshot result,
        List<RecordedFact<HistoryFact>> facts
) implements HistoryView {
    /**
     * Checks that facts have strictly rising ids, are all records, and end exactly at the result's
     * throughFactId.
     */
    public FinalHistorySnapshot(FinalResultSnapshot result, List<RecordedFact<HistoryFact>> facts) {
        this.result = Objects.requireNonNull(result);
        this.facts = List.copyOf(facts);
        long last = 0L;
        // An outcomeFactId of 0 requires no outcome fact; any other value must match a
        // MatchOutcomeRecord in the list.
        boolean outcome = result.outcomeFactId() == 0L;
        for (var fact : this.facts) {
            Objects.requireNonNull(fact.context());
            // last starts at 0, so an id of 0 or below, a duplicate, or a step backwards throws.
            if (fact.id() <= last || !fact.value().getClass().isRecord()) {
                throw new IllegalArgumentException("Invalid committed history fact");
            }
            last = fact.id();
            if (fact.id() == result.outcomeFactId() && fact.value() instanceof MatchOutcomeRecord) {
                outcome = true;
            }
        }
        // Example: facts 1, 2, 5 need throughFactId 5 and evaluatedAfterFactId at most 5; an empty
        // list needs throughFactId 0.
        if (last != result.throughFactId() || result.evaluatedAfterFactId() > last || !outcome) {
            throw new IllegalArgumentException("Final history does not match its result boundary");
        }
    }

    /**
     * Same facts in id order, only widened to a wildcard element type.
     */
    public List<RecordedFact<?>> timeline() {
        return facts.stream().<RecordedFact<?>>map(fact -> fact).toList();
    }

    /**
     * Filtering keeps the facts' id order in every typed list below.
     */
    private <T> List<T> values(Class<T> type) {
        return facts.stream().map(RecordedFact::value).filter(type::isInstance).map(type::cast).toList();
    }

    public List<DeathRecord> deaths() {
        return values(DeathRecord.class);
    }

    public List<ExecutionRecord> executions() {
        return values(ExecutionRecord.class);
    }

    public List<PlayerInitialState> initialPlayers() {
        return values(PlayerInitialState.class);
    }

    public List<KnowledgeGrantRecord> knowledgeGrants() {
        return values(KnowledgeGrantRecord.class);
    }

    public List<NightLethalAttemptRecord> lethalAttempts() {
        return values(NightLethalAttemptRecord.class);
    }

    public List<NominationRecord> nominations() {
        return values(NominationRecord.class);
    }

    /**
     * First MatchOutcomeRecord in id order, or empty when none was recorded.
     */
    public Optional<MatchOutcomeRecord> outcome() {
        return values(MatchOutcomeRecord.class).stream().findFirst();
    }

    public List<RoleChangeRecord> roleChanges() {
        return values(RoleChangeRecord.class);
    }

    public List<NightStatusApplicationRecord> statusApplications() {
        return values(NightStatusApplicationRecord.class);
    }

    public List<VoteOutcomeRecord> voteOutcomes() {
        return values(VoteOutcomeRecord.class);
    }

    public List<VoteRecord> votes() {
        return values(VoteRecord.class);
    }
}
