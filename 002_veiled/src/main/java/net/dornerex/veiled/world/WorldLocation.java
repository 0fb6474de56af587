package net.dornerex.veiled.world;

import net.dornerex.veiled.map.PositionRegion;
import net.minecraft.server.level.ServerLevel;

/** Minecraft values supplied by a host outside the domain layer. */
public record WorldLocation(ServerLevel level, PositionRegion position) {
}
