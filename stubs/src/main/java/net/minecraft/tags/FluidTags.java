// Stand-in for Minecraft's FluidTags (host game, not served by any registry); written from this mod's callers.
package net.minecraft.tags;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("fluid"));
    public static final TagKey<Fluid> WATER = TagKey.create(FLUID, Identifier.withDefaultNamespace("water"));
    public static final TagKey<Fluid> LAVA = TagKey.create(FLUID, Identifier.withDefaultNamespace("lava"));

    static {
        WATER.bind(List.of(Fluid.WATER));
        LAVA.bind(List.of(Fluid.LAVA));
    }

    private FluidTags() {
    }
}
