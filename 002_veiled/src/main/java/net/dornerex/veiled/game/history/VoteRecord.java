/*
 * Immutable record of one voter's locked vote on a nomination, keeping both the raw and the
 * effective yes outcome plus optional role, registration and observer snapshots. The canonical
 * constructor normalises the observer list, and every shorter constructor delegates to it with
 * fixed defaults for the fields it omits.
 */
package net.dornerex.veiled.game.history;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.meeting.VoteIntent;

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
        List<ObserverRegistrationSnapshot> observerRegistrations) {
    /**
     * A null observer list becomes an empty list. Otherwise List.copyOf takes an unmodifiable
     * copy, which also throws on null elements.
     */
    public VoteRecord {
        observerRegistrations = observerRegistrations == null ? List.of() : List.copyOf(observerRegistrations);
    }

    /**
     * Overload without observer registrations; it passes List.of(), so the record holds an empty
     * list.
     */
    public VoteRecord(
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
            RegistrationSnapshot voterRegistration) {
        this(
                round,
                nominationId,
                nominee,
                voter,
                lockedIntent,
                aliveAtLock,
                consumedDeadYes,
                baseYes,
                effectiveYes,
                voterRole,
                voterRegistration,
                List.of());
    }

    /**
     * Overload without a nomination id: nominationId is set to 0 and the observer registrations to
     * an empty list.
     */
    public VoteRecord(
            int round,
            UUID nominee,
            UUID voter,
            VoteIntent lockedIntent,
            boolean aliveAtLock,
            boolean consumedDeadYes,
            boolean baseYes,
            boolean effectiveYes,
            RoleSnapshot voterRole,
            RegistrationSnapshot voterRegistration) {
        this(round, 0, nominee, voter, lockedIntent, aliveAtLock, consumedDeadYes, baseYes,
                effectiveYes, voterRole, voterRegistration, List.of());
    }

    /**
     * Overload that also omits the dead-vote flags. aliveAtLock defaults to true and
     * consumedDeadYes to false, so the voter is recorded as alive at lock time.
     */
    public VoteRecord(
            int round,
            UUID nominee,
            UUID voter,
            VoteIntent lockedIntent,
            boolean baseYes,
            boolean effectiveYes,
            RoleSnapshot voterRole,
            RegistrationSnapshot voterRegistration) {
        this(round, 0, nominee, voter, lockedIntent, true, false, baseYes, effectiveYes,
                voterRole, voterRegistration, List.of());
    }

    /**
     * Minimal form with the same defaults as above, and both voterRole and voterRegistration left
     * null, so readers must handle absent snapshots.
     */
    public VoteRecord(
            int round,
            UUID nominee,
            UUID voter,
            VoteIntent lockedIntent,
            boolean baseYes,
            boolean effectiveYes) {
        this(round, 0, nominee, voter, lockedIntent, true, false, baseYes, effectiveYes,
                null, null, List.of());
    }

    /**
     * Like the minimal form, but it keeps voterRole; voterRegistration stays null.
     */
    public VoteRecord(
            int round,
            UUID nominee,
            UUID voter,
            VoteIntent lockedIntent,
            boolean baseYes,
            boolean effectiveYes,
            RoleSnapshot voterRole) {
        this(round, 0, nominee, voter, lockedIntent, true, false, baseYes, effectiveYes,
                voterRole, null, List.of());
    }
}
