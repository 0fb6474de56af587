/*
 * Turns one voter's ballot entry into a translatable recap message. The message key depends on the
 * entry status and on whether the shown and counted votes differ. Ineligible and not-reached
 * entries carry only the player, and a pending entry adds the shown vote. Otherwise a mismatch
 * adds the counted vote and, when there are any, the reasons as a list.
 */
package net.dornerex.veiled.presentation.recap;

import java.util.Locale;

import net.dornerex.veiled.presentation.recap.model.BallotEntryStatus;
import net.dornerex.veiled.presentation.recap.model.BallotVoterView;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;

public final class BallotMessages {

    private BallotMessages() {}

    /**
     * The two statuses that carry no vote are checked first, so those entries never read shown()
     * or counted().
     */
    public static RecapMessage voter(BallotVoterView voter) {
        RecapMessage.Player player = new RecapMessage.Player(voter.player());
        if (voter.status() == BallotEntryStatus.INELIGIBLE) {
            return RecapMessage.of("result.veiled.ballot.vote.ineligible", player);
        }
        if (voter.status() == BallotEntryStatus.NOT_REACHED) {
            return RecapMessage.of("result.veiled.ballot.vote.not_reached", player);
        }
        // The vote name is lowercased with Locale.ROOT, so a name YES always gives the key
        // result.veiled.vote.yes whatever the default locale is.
        RecapMessage.Nested shown = new RecapMessage.Nested(RecapMessage.of(
                "result.veiled.vote." + voter.shown().name().toLowerCase(Locale.ROOT)));
        if (voter.status() == BallotEntryStatus.PENDING_AT_CLOSE) {
            return RecapMessage.of("result.veiled.ballot.vote.pending", player, shown);
        }
        // Names are compared rather than the objects themselves, so a shown YES and a counted YES
        // fall through to the plain vote message.
        if (voter.shown().name().equals(voter.counted().name())) {
            return RecapMessage.of("result.veiled.ballot.vote", player, shown);
        }
        RecapMessage.Nested counted = new RecapMessage.Nested(RecapMessage.of(
                "result.veiled.vote." + voter.counted().name().toLowerCase(Locale.ROOT)));
        // With no reasons the message has three arguments; otherwise the reasons are wrapped as a
        // Sequence inside a nested value-list message as a fourth argument.
        if (voter.reasons().isEmpty()) {
            return RecapMessage.of("result.veiled.ballot.vote.modified_unexplained", player, shown, counted);
        }
        return RecapMessage.of("result.veiled.ballot.vote.modified", player, shown, counted,
                new RecapMessage.Nested(RecapMessage.of("result.veiled.value.list",
                        new RecapMessage.Sequence(voter.reasons()))));
    }
}
