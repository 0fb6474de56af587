package net.dornerex.veiled.game.history.meeting;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.information.RegistrationSnapshot;
import net.dornerex.veiled.game.history.role.RoleSnapshot;

public record NominationRecord(
        int round,
        long tick,
        UUID nominator,
        UUID nominee,
        long nominationId,
        RoleSnapshot nominatorRole,
        RegistrationSnapshot nominatorRegistration
) implements HistoryFact {
    /**
     * Leaves both snapshots null, so readers must handle a nomination with no recorded role or
     * registration.
     */
    public NominationRecord(int round, long tick, UUID nominator, UUID nominee, long nominationId) {
        this(round, tick, nominator, nominee, nominationId, null, null);
    }

    /**
     * Records the nominator's role but leaves the registration snapshot null.
     */
    public NominationRecord(int round, long tick, UUID nominator, UUID nominee, long nominationId,
                            RoleSnapshot nominatorRole) {
        this(round, tick, nominator, nominee, nominationId, nominatorRole, null);
    }
}
