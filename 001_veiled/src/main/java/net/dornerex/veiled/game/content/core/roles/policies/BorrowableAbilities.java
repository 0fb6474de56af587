/*
 * Holds an immutable set of five ability ids treated as borrowable, exposed through the public IDS
 * constant.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.Set;

public final class BorrowableAbilities {
    public static final Set<String> IDS = Set.of(
            "monk_protect",
            "dreamer_info",
            "chambermaid_info",
            "apothecary_info",
            "tracker_info");

    private BorrowableAbilities() {
    }
}
