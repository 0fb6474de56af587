// Stand-in for Minecraft's ClientboundLevelParticlesPacket (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;

/** Shows particles around a point for the receiving client. */
public record ClientboundLevelParticlesPacket(ParticleOptions particle, boolean overrideLimiter, boolean alwaysShow,
                                              double x, double y, double z, float xDist, float yDist, float zDist,
                                              float maxSpeed, int count) implements Packet<Object> {
}
