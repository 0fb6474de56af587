package net.dornerex.veiled.game.history.meeting;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.information.ObserverRegistrationSnapshot;
import net.dornerex.veiled.game.history.information.RegistrationSnapshot;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;

public record VoteRecord(
        int round,
        long nominationId,
        UUID nominee,
        UUID voter,
        VoteIntent lockedIntent,
        boolean aliveAtLock,
        boolean consumedDeadYes,
        boolean baseYes,
        boolean effectiveYes,
        RoleSnapshot voterRole,
        RegistrationSnapshot voterRegistration,
        List<ObserverRegistrationSnapshot> observerRegistrations
) implements HistoryFact {
    public VoteRecord {
        // A null observer list is accepted and stored as empty, unlike the other lists here; its
        // elements must still be non-null.
        observerRegistrations = observerRegistrations == null ? List.of() : List.copyOf(observerRegistrations);
    }

    public VoteRecord(int round, long nominationId, UUID nominee, UUID voter, VoteIntent lockedIntent,
                      boolean aliveAtLock, boolean consumedDeadYes, boolean baseYes, boolean effectiveYes,
                      RoleSnapshot voterRole, RegistrationSnapshot voterRegistration) {
        this(round, nominationId, nominee, voter, lockedIntent, aliveAtLock, consumedDeadYes, baseYes, effectiveYes,
                voterRole, voterRegistration, List.of());
    }

    public VoteRecord(int round, UUID nominee, UUID voter, VoteIntent lockedIntent, boolean aliveAtLock,
                      boolean consumedDeadYes, boolean baseYes, boolean effectiveYes, RoleSnapshot voterRole,
                      RegistrationSnapshot voterRegistration) {
        // Overloads without a nominationId store 0L in its place.
        this(round, 0L, nominee, voter, lockedIntent, aliveAtLock, consumedDeadYes, baseYes, effectiveYes,
                voterRole, voterRegistration, List.of());
    }

    public VoteRecord(int round, UUID nominee, UUID voter, VoteIntent lockedIntent, boolean baseYes,
                      boolean effectiveYes, RoleSnapshot voterRole, RegistrationSnapshot voterRegistration) {
        // Overloads without liveness flags record the voter as alive at lock with no dead yes
        // consumed.
        this(round, 0L, nominee, voter, lockedIntent, true, false, baseYes, effectiveYes, voterRole,
                voterRegistration, List.of());
    }

    public VoteRecord(int round, UUID nominee, UUID voter, VoteIntent lockedIntent, boolean baseYes,
                      boolean effectiveYes) {
        // Leaves both the role and registration snapshots null.
        this(round, 0L, nominee, voter, lockedIntent, true, false, baseYes, effectiveYes, null, null, List.of());
    }

    public VoteRecord(int round, UUID nominee, UUID voter, VoteIntent lockedIntent, boolean baseYes,
                      boolean effectiveYes, RoleSnapshot voterRole) {
        // Records the voter's role but leaves the registration snapshot null.
        this(round, 0L, nominee, voter, lockedIntent, true, false, baseYes, effectiveYes, voterRole, null, List.of());
    }
}
