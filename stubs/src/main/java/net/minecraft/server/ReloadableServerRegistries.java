// Stand-in for Minecraft's ReloadableServerRegistries (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;

/** The registries a data-pack reload replaces (loot tables and the like). */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The current reloadable registries. */
    public static final class Holder {
        private final RegistryAccess registries;

        public Holder(RegistryAccess registries) {
            this.registries = registries;
        }

        public HolderLookup.Provider lookup() {
            return registries;
        }
    }
}
