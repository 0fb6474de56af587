package net.dornerex.veiled.game.core;

/** Fixed parameters for core roles. */
public final class CoreRoleParameters {
    public static final int INSTIGATOR_SAFE_CLAIM_COUNT = 2;
    public static final int SNITCH_SAFE_CLAIM_COUNT = 3;

    /**
     * Constants only. The class is never instantiated; validate() exists just to load it.
     */
    private CoreRoleParameters() {
    }

    /** Shabaloth's revival chance is 50/50. */
    public static final RationalChance SHABALOTH_REVIVE = new RationalChance(1, 2);

    /** Mayor redirection succeeds or fails evenly. */
    public static final RationalChance MAYOR_REDIRECT = new RationalChance(1, 2);

    /** Calling this forces class initialization, which constructs the parameter constants. */
    public static void validate() {
    }
}
