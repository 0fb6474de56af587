/*
 * Immutable description of one kind of status. The shorter constructors hide it from the grimoire,
 * and the two-argument form also uses round-based expiry with no flags.
 */
package net.dornerex.veiled.game.mechanics.status;

import java.util.Set;

public record StatusDefinition(
        String id,
        String displayTranslationKey,
        StatusExpiry expiry,
        Set<StatusFlag> flags,
        boolean grimoireVisible
) {
    public StatusDefinition(String id, String displayTranslationKey, StatusExpiry expiry, Set<StatusFlag> flags) {
        this(id, displayTranslationKey, expiry, flags, false);
    }

    public StatusDefinition(String id, String displayTranslationKey) {
        this(id, displayTranslationKey, StatusExpiry.AFTER_ROUNDS, Set.of(), false);
    }
}
