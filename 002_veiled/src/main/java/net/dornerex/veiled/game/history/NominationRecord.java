/*
 * Records one nomination. Snapshots of the nominator's role and registration are optional and may
 * be null.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record NominationRecord(int round, long tick, UUID nominator, UUID nominee,
                               long nominationId, RoleSnapshot nominatorRole,
                               RegistrationSnapshot nominatorRegistration) {
    /**
     * Leaves both snapshots null, so readers must handle a nomination that carries neither.
     */
    public NominationRecord(int round, long tick, UUID nominator, UUID nominee,
                            long nominationId) {
        this(round, tick, nominator, nominee, nominationId, null, null);
    }

    /**
     * Stores only the role snapshot; the registration stays null.
     */
    public NominationRecord(int round, long tick, UUID nominator, UUID nominee,
                    long nominationId, RoleSnapshot nominatorRole) {
        this(round, tick, nominator, nominee, nominationId, nominatorRole, null);
    }
}
