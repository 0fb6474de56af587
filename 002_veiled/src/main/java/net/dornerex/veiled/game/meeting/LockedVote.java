/*
 * A frozen record of one voter's locked vote: the intent, whether the voter was alive at lock
 * time, base yes, sequence, and snapshots of role, registration and modifiers.
 */
package net.dornerex.veiled.game.meeting;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.RegistrationSnapshot;
import net.dornerex.veiled.game.history.RoleSnapshot;

public record LockedVote(
        UUID voter,
        VoteIntent intent,
        boolean aliveAtLock,
        boolean baseYes,
        boolean consumedDeadYes,
        long sequence,
        RoleSnapshot roleSnapshot,
        RegistrationSnapshot registrationSnapshot,
        List<VoteModifierSnapshot> modifierSnapshots
) {
    /**
     * Copies the modifier list, so later changes to the caller's list cannot alter the locked
     * vote.
     */
    public LockedVote {
        modifierSnapshots = List.copyOf(modifierSnapshots);
    }
}
