package net.dornerex.veiled.game.history.output;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.life.NightLethalAttemptRecord;
import net.dornerex.veiled.game.history.life.NightProtectionRecord;
import net.dornerex.veiled.game.history.life.NightStatusApplicationRecord;
import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardEntry;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardPlacementEffect;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardUpdate;
import net.dornerex.veiled.game.session.state.GameOutcome;

/**
 * Entries are copied into an unmodifiable list in the order given and handed on together.
 */
public record CommittedHistoryBatch(List<Entry> entries) {
    public CommittedHistoryBatch {
        entries = List.copyOf(entries);
    }

    /**
     * List.of throws on a null entry.
     */
    public static CommittedHistoryBatch single(Entry entry) {
        return new CommittedHistoryBatch(List.of(entry));
    }

    /**
     * Sealed, so switches over Entry can be exhaustive; adding a permitted type breaks any
     * exhaustive switch without a default.
     */
    public sealed interface Entry permits
            PhaseStarted,
            AbilityChoice,
            AbilityResolved,
            InformationDelivered,
            Nomination,
            VoteResolved,
            PlacementActivated,
            ExecutionOrder,
            MorningDeaths,
            NightFacts,
            Death,
            GameEnded,
            UnresolvedEnd {
    }

    public enum Phase {INITIAL_INFORMATION, NIGHT, MORNING, DAY, MEETING}

    public record PhaseStarted(Phase phase) implements Entry {
    }

    public record AbilityChoice(UUID actor, String abilityId, AbilityTarget target) implements Entry {
    }

    public record AbilityResolved(UUID actor, String abilityId, AbilityTarget target, boolean successful) implements Entry {
    }

    public record InformationDelivered(UUID deliveryId, Observation observation) implements Entry {
    }

    public record Nomination(UUID nominator, UUID nominee) implements Entry {
    }

    public record VoteResolved(VoteOutcomeRecord vote, BoardUpdate update) implements Entry {
    }

    public record PlacementActivated(UUID nominee, BoardPlacementEffect effect) implements Entry {
    }

    /**
     * Board entries are copied so the recorded order cannot change afterwards.
     */
    public record ExecutionOrder(List<BoardEntry> entries) implements Entry {
        public ExecutionOrder {
            entries = List.copyOf(entries);
        }
    }

    public record MorningDeaths(int round, List<DeathRecord> deaths) implements Entry {
        public MorningDeaths {
            deaths = List.copyOf(deaths);
        }
    }

    /**
     * Each list is copied in its own order; the three lists are not cross-linked here.
     */
    public record NightFacts(
            List<NightStatusApplicationRecord> statuses,
            List<NightProtectionRecord> protections,
            List<NightLethalAttemptRecord> lethals
    ) implements Entry {
        public NightFacts {
            statuses = List.copyOf(statuses);
            protections = List.copyOf(protections);
            lethals = List.copyOf(lethals);
        }
    }

    public record Death(DeathRecord death) implements Entry {
    }

    public record GameEnded(GameOutcome outcome) implements Entry {
    }

    /**
     * Has no components, so every instance is equal to every other.
     */
    public record UnresolvedEnd() implements Entry {
    }
}
