// Stand-in for Minecraft's FluidState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid inside a block position. */
public record FluidState(Fluid getType) {
    public static final FluidState EMPTY = new FluidState(Fluid.EMPTY);

    public boolean isEmpty() {
        return getType == Fluid.EMPTY;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(getType);
    }
}
