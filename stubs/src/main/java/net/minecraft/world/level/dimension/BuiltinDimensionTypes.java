// Stand-in for Minecraft's BuiltinDimensionTypes (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Keys of the vanilla dimension types. */
public final class BuiltinDimensionTypes {
    private static final ResourceKey<Registry<DimensionType>> REGISTRY = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension_type"));
    public static final ResourceKey<DimensionType> OVERWORLD = ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace("overworld"));

    private BuiltinDimensionTypes() {
    }
}
