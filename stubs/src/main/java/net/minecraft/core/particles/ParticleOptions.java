// Stand-in for Minecraft's ParticleOptions (host game, not served by any registry); written from this mod's callers.
package net.minecraft.core.particles;

/** A particle kind with its parameters. */
public interface ParticleOptions {
}
