/*
 * Checks a proposed nomination against the recorded nomination history and config limits,
 * returning the first broken rule or empty. remainingNominations counts how many more nominations
 * a nominator may make under the same per-player limit.
 */
package net.dornerex.veiled.game.meeting;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.game.history.NominationRecord;

public final class NominationPolicy {
    private NominationPolicy() {
    }

    public enum Rejection {
        NOMINATOR_LIMIT_REACHED,
        NOMINEE_LIMIT_REACHED,
        CONSECUTIVE_NOMINEE,
        PAIR_ALREADY_USED
    }

    /**
     * Rules are checked in this order: nominator limit, nominee limit, the same nominee as the
     * latest nomination, then a repeated nominator–nominee pair. The first failure is returned,
     * and an empty history passes every rule.
     */
    public static Optional<Rejection> rejection(List<NominationRecord> history, UUID nominator, UUID nominee, GameConfig config) {
        long made = history.stream().filter(record -> record.nominator().equals(nominator)).count();
        if (made >= config.maxNominationsByPlayer()) {
            return Optional.of(Rejection.NOMINATOR_LIMIT_REACHED);
        }
        long received = history.stream().filter(record -> record.nominee().equals(nominee)).count();
        if (received >= config.maxNominationsOfPlayer()) {
            return Optional.of(Rejection.NOMINEE_LIMIT_REACHED);
        }
        if (!history.isEmpty() && history.getLast().nominee().equals(nominee)) {
            return Optional.of(Rejection.CONSECUTIVE_NOMINEE);
        }
        if (history.stream().anyMatch(record -> record.nominator().equals(nominator) && record.nominee().equals(nominee))) {
            return Optional.of(Rejection.PAIR_ALREADY_USED);
        }
        return Optional.empty();
    }

    public static int remainingNominations(List<NominationRecord> history, UUID nominator, GameConfig config) {
        long used = history.stream().filter(record -> record.nominator().equals(nominator)).count();
        // Clamped at zero, so limit 2 with 3 recorded gives 0; toIntExact throws if the count
        // exceeds int range.
        return Math.max(0, config.maxNominationsByPlayer() - Math.toIntExact(used));
    }
}
