// Stand-in for Minecraft's WorldPresets (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

/** The built-in ways to lay out a new world's dimensions. */
public final class WorldPresets {
    private WorldPresets() {
    }

    /** The normal preset: the overworld as the registries define it. */
    public static WorldDimensions createNormalWorldDimensions(HolderLookup.Provider registries) {
        Registry<LevelStem> stems = (Registry<LevelStem>) registries.<LevelStem>lookupOrThrow(Registries.LEVEL_STEM);
        LevelStem overworld = stems.getValue(LevelStem.OVERWORLD);
        if (overworld == null) throw new IllegalStateException("The registries hold no overworld dimension");
        return new WorldDimensions(Map.of(LevelStem.OVERWORLD, overworld));
    }
}
