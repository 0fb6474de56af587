// Stand-in for Minecraft's SimpleParticleType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** A particle kind without parameters. */
public record SimpleParticleType(Identifier id) implements ParticleOptions {
}
