// Stand-in for Minecraft's DustParticleOptions (host game, not served by any registry); written from this mod's callers.
package net.minecraft.core.particles;

/** A coloured dust particle (RGB colour, size). */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
