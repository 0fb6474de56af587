/*
 * Two editor helpers that read a compiled AcousticTopology. fitVerticalBounds scans every grid
 * cell whose column lies in the map's play area and finds the lowest and highest Y among cells
 * that are neither AIR nor WATER. It pads that span by ten blocks each way and merges it with the
 * bounds that must surround the map's key positions. showRoom finds the night room at a position
 * and walks a cube around it. For each room-cell face that leaves the room or cannot be crossed,
 * it sends one coloured dust particle to one player, stopping at a fixed cap.
 */
package net.dornerex.veiled.acoustic;

import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.VerticalPlayBounds;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerPlayer;

public final class AcousticEditorTools {
    private AcousticEditorTools() {
    }


    public static VerticalPlayBounds fitVerticalBounds(
            MapDefinition map,
            AcousticTopology topology
    ) {
        AcousticGrid grid = topology.grid();
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int index = 0; index < grid.cellCount(); index++) {
            // The play-area test uses only X and Z, so every Y level of a column inside the area
            // is scanned.
            if (!map.playArea().contains(
                    grid.xAt(index),
                    grid.zAt(index)
            )) {
                continue;
            }
            AcousticCellType type = grid.typeAt(index);
            // Only AIR and WATER are skipped, so SOLID, ROOM_BORDER and PORTAL cells all widen the
            // span.
            if (type == AcousticCellType.AIR
                    || type == AcousticCellType.WATER) {
                continue;
            }
            minY = Math.min(minY, grid.yAt(index));
            maxY = Math.max(maxY, grid.yAt(index));
        }
        // These bounds around spawn, meeting area, player slots and execution positions are always
        // part of the result, whatever the scan found.
        VerticalPlayBounds required = VerticalPlayBounds.aroundPositions(
                map.daySpawn(),
                map.meetingArea(),
                map.playerSlots(),
                map.executionPositions()
        );
        // minY still at Integer.MAX_VALUE means no qualifying cell was found, so maxY was never
        // set either and only the required bounds apply.
        if (minY == Integer.MAX_VALUE) {
            return required;
        }
        // Pads ten blocks each way; for example, cells from Y 60 to 75 give 50 to 85 before the
        // union.
        VerticalPlayBounds compiled = new VerticalPlayBounds(
                minY - 10,
                maxY + 10
        );
        return compiled.union(required);
    }


    /**
     * Returns the number of particles sent, and throws IllegalStateException when roomAtIndex
     * reports -1 (no room) at the centre.
     */
    public static int showRoom(
            ServerPlayer player,
            AcousticTopology topology,
            BlockPos center
    ) {
        AcousticGrid grid = topology.grid();
        NightRoomIndex rooms = topology.nightRooms();
        int room = rooms.roomAtIndex(grid.index(center));
        if (room == -1) {
            throw new IllegalStateException(
                    "There is no night room at your position."
            );
        }
        // The cube is 25 blocks per side (radius 12 each way), up to 15,625 cells, while limit
        // caps one call at 2048 particle packets.
        final int radius = 12;
        final int limit = 2048;
        int rendered = 0;
        for (int y = center.getY() - radius;
             y <= center.getY() + radius; y++) {
            for (int z = center.getZ() - radius;
                 z <= center.getZ() + radius; z++) {
                for (int x = center.getX() - radius;
                     x <= center.getX() + radius; x++) {
                    int index = grid.index(x, y, z);
                    if (rooms.roomAtIndex(index) != room) {
                        continue;
                    }
                    for (Direction direction
                            : Direction.values()) {
                        int neighbour = grid.neighbor(
                                index,
                                direction
                        );
                        // A face is skipped only when the neighbour is in the same room and the
                        // published geometry allows crossing from this cell in that direction;
                        // every other face is drawn.
                        if (rooms.roomAtIndex(neighbour)
                                == room
                                && topology.publishedGeometry()
                                .canCross(
                                        index,
                                        neighbour,
                                        direction
                                )) {
                            continue;
                        }
                        int color;
                        // Colours: purple for a vertical face leading out of the grid, green when
                        // this cell or the neighbour is a PORTAL, orange when the neighbour is a
                        // ROOM_BORDER, otherwise light blue. A horizontal face leading off the
                        // grid reads its neighbour as SOLID through typeAt(-1) and ends up light
                        // blue.
                        if (neighbour < 0
                                && direction
                                .getAxis() == Direction.Axis.Y) {
                            color = 0xAA55FF;
                        } else
                            if (grid.typeAt(index)
                                == AcousticCellType.PORTAL) {
                            color = 0x55FF55;
                        } else {
                            color = switch (grid.typeAt(neighbour)) {
                                case ROOM_BORDER -> 0xFFAA00;
                                case PORTAL -> 0x55FF55;
                                default -> 0x55AAFF;
                            };
                        }
                        // The particle sits on the shared face, half a block from the cell centre
                        // along the direction; for example, x 10 facing EAST gives 10 + 0.5 + 0.5
                        // = 11.0.
                        player.connection.send(
                                new ClientboundLevelParticlesPacket(
                                        new DustParticleOptions(
                                                color,
                                                1f
                                        ),
                                        true,
                                        false,
                                        x + 0.5
                                                + direction.getStepX()
                                                * 0.5,
                                        y + 0.5
                                                + direction.getStepY()
                                                * 0.5,
                                        z + 0.5
                                                + direction.getStepZ()
                                                * 0.5,
                                        0f,
                                        0f,
                                        0f,
                                        0f,
                                        1
                                )
                        );
                        rendered++;
                        // The check comes after the increment, so when it fires exactly limit
                        // particles have been sent and 2048 is returned.
                        if (rendered >= limit) {
                            return rendered;
                        }
                    }
                }
            }
        }
        return rendered;
    }
}
