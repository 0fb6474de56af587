// Stand-in for Minecraft's CreativeModeTabs (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the creative inventory tabs this mod adds to. */
public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("creative_mode_tab"));
    public static final ResourceKey<CreativeModeTab> OP_BLOCKS = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("op_blocks"));

    private CreativeModeTabs() {
    }
}
