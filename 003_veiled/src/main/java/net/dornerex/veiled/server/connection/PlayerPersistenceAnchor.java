package net.dornerex.veiled.server.connection;

import java.util.Objects;

import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * The permanent place written into saved player data instead of a position in a disposable
 * runtime dimension: the dimension id under "Dimension", the point under "Pos" and the facing
 * under "Rotation", the keys a saved player's location is read from.
 */
public record PlayerPersistenceAnchor(ResourceKey<Level> dimension, PositionRegion position) {
    public PlayerPersistenceAnchor {
        Objects.requireNonNull(dimension);
        Objects.requireNonNull(position);
    }

    public static PlayerPersistenceAnchor from(WorldLocation location) {
        return new PlayerPersistenceAnchor(location.level().dimension(), location.position());
    }

    /** The Overworld respawn point, centred on its block, for when no lobby is known yet. */
    public static PlayerPersistenceAnchor fallback(MinecraftServer server) {
        BlockPos block = server.overworld().getRespawnData().pos();
        return new PlayerPersistenceAnchor(Level.OVERWORLD, new PositionRegion(
                block.getX() + 0.5, block.getY(), block.getZ() + 0.5, 0.0F, 0.0F, 2.0));
    }

    /** Moves a player out of a runtime dimension to the lobby location. */
    public static void evacuate(ServerPlayer player, WorldLocation lobby) {
        MinecraftPlayerAdapter.teleport(player, lobby.level(), lobby.position());
    }

    public void writeTo(ValueOutput output) {
        output.putString("Dimension", dimension.identifier().toString());
        output.store("Pos", Vec3.CODEC, new Vec3(position.x(), position.y(), position.z()));
        output.store("Rotation", Vec2.CODEC, new Vec2(position.yaw(), position.pitch()));
    }
}
