/*
 * Checks and corrects participant positions for a match, using the host for online players, the
 * map level and the acoustic runtime. A per-player last valid position, stored by
 * rememberValidPosition, serves two purposes: it checks that a move stayed inside a night room,
 * and it is where a player is put back. Offline players fail every inside check and are ignored by
 * the moves.
 */
package net.dornerex.veiled.server.match;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.acoustic.AcousticRuntime;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.position.PlayerMovementPort;
import net.dornerex.veiled.position.PositionConstraint;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class MinecraftMovementPort implements PlayerMovementPort {

    private final MinecraftMatchHost host;
    /**
     * Holds only positions taken in the map level. An entry stays until clearValidPosition
     * replaces the need for it.
     */
    private final Map<UUID, Vec3> lastValidPositions = new HashMap<>();

    public MinecraftMovementPort(MinecraftMatchHost host) {
        this.host = host;
    }

    @Override
    public void teleport(UUID id, PositionRegion region) {
        var player = host.player(id);

        if (player != null) {
            host.teleport(player, region);
        }
    }

    @Override
    public boolean online(UUID id) {
        return host.player(id) != null;
    }

    @Override
    public boolean inside(UUID id, PositionConstraint constraint) {
        var player = host.player(id);

        if (player == null) {
            return false;
        }

        return switch (constraint) {
            case PositionConstraint.Region region -> insideRegion(player, region.region());
            case PositionConstraint.Room room -> insideNightRoom(id, player, room.room());
        };
    }

    private boolean insideNightRoom(UUID id, ServerPlayer player, AcousticRoomId required) {
        // The player must be in the map level and occupy the required room right now before the
        // path is checked.
        if (player.level() != host.runtimeLevel()
                || !host.acoustics().occupiesNightRoom(player, required)) {
            return false;
        }

        var previous = lastValidPositions.get(id);

        // With nothing remembered, current occupancy alone is enough.
        if (previous == null) {
            return true;
        }

        // Check the movement at both the feet and the upper body height.
        double upper = AcousticRuntime.nightBodyOffset(player);

        // Both the foot path and the path raised by the body height must stay in the room for the
        // move to count.
        return host.acoustics().movementStayedInNightRoom(
                previous,
                player.position(),
                required
        ) && host.acoustics().movementStayedInNightRoom(
                previous.add(0, upper, 0),
                player.position().add(0, upper, 0),
                required
        );
    }

    private boolean insideRegion(ServerPlayer player, PositionRegion region) {
        // The meeting area is tested on X and Z only, so any height inside its footprint passes.
        // Other regions need the full 3D target to contain the player.
        return player != null
                && player.level() == host.levelFor(region)
                && (host.isMeetingArea(region)
                ? region.horizontalRegion().contains(player.getX(), player.getZ())
                : region.target().contains(player.getX(), player.getY(), player.getZ()));
    }

    @Override
    public void rememberValidPosition(UUID id) {
        var player = host.player(id);

        // Positions are stored only while the player is in the map level, so a restore never uses
        // coordinates from another world.
        if (player != null && player.level() == host.runtimeLevel()) {
            lastValidPositions.put(id, player.position());
        }
    }

    @Override
    public void clearValidPosition(UUID id) {
        lastValidPositions.remove(id);
    }

    @Override
    public void restoreLastValidPosition(UUID id, PositionRegion fallback) {
        var player = host.player(id);

        if (player == null) {
            return;
        }

        var previous = lastValidPositions.get(id);

        if (previous == null) {
            // With nothing remembered, the player is sent to the fallback region. Otherwise they
            // return to the exact stored coordinates and keep their current facing.
            host.teleport(player, fallback);
        } else {
            player.teleportTo(
                    host.runtimeLevel(),
                    previous.x,
                    previous.y,
                    previous.z,
                    Set.of(),
                    player.getYRot(),
                    player.getXRot(),
                    false
            );
        }

        // Velocity is zeroed so the player does not carry momentum away from the restored spot.
        player.setDeltaMovement(Vec3.ZERO);
    }
}
