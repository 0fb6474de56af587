/*
 * Decides from past nomination records whether a new nomination is allowed, and reports how many
 * nominations a player has left. Both methods count a nominator's records against the same
 * per-nominator cap from the game config.
 */
package net.dornerex.veiled.game.mechanics.meeting.nomination;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.game.history.meeting.NominationRecord;

public final class NominationPolicy {
    private NominationPolicy() {}

    public enum Rejection {NOMINATOR_LIMIT_REACHED, NOMINEE_LIMIT_REACHED, PAIR_ALREADY_USED}

    /**
     * The checks run in a fixed order, so only the first failing rule is reported: the nominator
     * cap, then the nominee cap, then a repeated pair. An empty history passes unless a cap is
     * zero or less.
     */
    public static Optional<Rejection> rejection(List<NominationRecord> history, UUID nominator, UUID nominee, GameConfig config) {
        long made = history.stream()
                .filter(record -> record.nominator().equals(nominator))
                .count();
        if (made >= config.maxNominationsByPlayer()) {
            return Optional.of(Rejection.NOMINATOR_LIMIT_REACHED);
        }

        long received = history.stream()
                .filter(record -> record.nominee().equals(nominee))
                .count();
        if (received >= config.maxNominationsOfPlayer()) {
            return Optional.of(Rejection.NOMINEE_LIMIT_REACHED);
        }

        boolean pairUsed = history.stream()
                .anyMatch(record -> record.nominator().equals(nominator) && record.nominee().equals(nominee));
        if (pairUsed) {
            return Optional.of(Rejection.PAIR_ALREADY_USED);
        }
        return Optional.empty();
    }

    public static int remainingNominations(List<NominationRecord> history, UUID nominator, GameConfig config) {
        long used = history.stream()
                .filter(record -> record.nominator().equals(nominator))
                .count();
        // Clamped at zero so a lowered cap never gives a negative count; a cap of 2 with 3 used
        // gives 0. toIntExact throws if the count exceeds the int range.
        return Math.max(0, config.maxNominationsByPlayer() - Math.toIntExact(used));
    }
}
