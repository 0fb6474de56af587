/*
 * Ledger fact pairing two players' identities before and after one transition, with the source
 * ability id and the ids of the related role-change facts.
 */
package net.dornerex.veiled.game.history.role;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

/** One role transition affecting two players, with their identities before and after. */
public record PairedRoleTransitionRecord(
        UUID transitionId,
        String sourceAbilityId,
        HistoricalIdentity firstBefore,
        HistoricalIdentity firstAfter,
        HistoricalIdentity secondBefore,
        HistoricalIdentity secondAfter,
        List<Long> roleChangeFactIds) implements HistoryFact {
    public PairedRoleTransitionRecord {
        // Copied into an unmodifiable list; null ids are rejected.
        roleChangeFactIds = List.copyOf(roleChangeFactIds);
    }
}
