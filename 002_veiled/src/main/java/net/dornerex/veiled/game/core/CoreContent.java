/*
 * Runs core ability, action presentation and role registration in that order, once; later calls
 * return immediately.
 */
package net.dornerex.veiled.game.core;

public final class CoreContent {
    private static boolean initialized;

    private CoreContent() {
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        CoreAbilities.initialize();
        CoreActionPresentations.initialize();
        CoreRoles.initialize();
    }
}
