/*
 * Runs the setup routine of each core ability group once, in a fixed order. A static flag turns
 * every later call into a no-op.
 */
package net.dornerex.veiled.game.core;

public final class CoreAbilities {
    private static boolean initialized;

    private CoreAbilities() {}

    public static void initialize() {
        if (initialized) return;
        // The flag is set before the calls, so a nested call to initialize returns early.
        initialized = true;
        CoreInformationAbilities.startInformation();
        CoreInformationAbilities.nightlyInformation();
        CoreActionAbilities.nightlyEvents();
        CoreActionAbilities.dayActions();
        CoreActionAbilities.nightActions();
        CoreEventAbilities.eventAbilities();
        CoreExpandedInformationAbilities.initialize();
        CoreExpandedActionAbilities.initialize();
        CoreAdditionalRoleAbilities.initialize();
        CoreNextRoleAbilities.initialize();
    }
}
