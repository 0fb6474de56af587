// Stand-in for Minecraft's MultiNoiseBiomeSourceParameterList (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.biome;

/** A named biome parameter list; only its key is used. */
public final class MultiNoiseBiomeSourceParameterList {
    private MultiNoiseBiomeSourceParameterList() {
    }
}
