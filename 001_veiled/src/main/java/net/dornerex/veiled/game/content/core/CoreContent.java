package net.dornerex.veiled.game.content.core;

/// Registers the core abilities, action presentations and roles.
public final class CoreContent {
    private static boolean initialized;

    private CoreContent() {
    }

    /// Registers all core content exactly once for the current process.
    public static void initialize() {
        // Repeat calls are ignored.
        if (initialized) {
            return;
        }
        // The flag is set before any registration, so a nested call during initialization returns
        // at once instead of registering twice.
        initialized = true;
        CoreAbilities.initialize();
        CoreActionPresentations.initialize();
        CoreRoles.initialize();
    }
}
