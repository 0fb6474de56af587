/*
 * Public constants for core role tuning: instigator and snitch safe-claim counts, plus
 * RationalChance values for shabaloth revival and mayor redirection.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import net.dornerex.veiled.game.content.core.roles.state.RationalChance;

public final class CoreRoleParameters {
    private CoreRoleParameters() {
    }

    public static final int INSTIGATOR_SAFE_CLAIM_COUNT = 2;
    public static final int SNITCH_SAFE_CLAIM_COUNT = 3;
    public static final RationalChance SHABALOTH_REVIVE = new RationalChance(1, 2);
    public static final RationalChance MAYOR_REDIRECT = new RationalChance(1, 2);

    public static void validate() {
    }
}
