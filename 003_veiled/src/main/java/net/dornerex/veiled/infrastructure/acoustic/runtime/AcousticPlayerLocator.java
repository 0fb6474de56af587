/*
 * Maps a player to the acoustic cell they count as occupying, trying fallbacks in order. First
 * comes the body cell, or the eye cell when the eyes are underwater. In air the eye cell is tried
 * next. Near portals or room borders, the previous cell is reused if it is adjacent, and then the
 * six neighbours are tried. Finally, the hitbox cell with the most overlap is used. The last
 * result per player is remembered between calls, and retainPlayers prunes it. physicalOverlapRoom
 * reports the single night room touched by a hitbox.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticCellType;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticTraversal;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

public final class AcousticPlayerLocator {
    private final AcousticTopology topology;
    private final AcousticTraversal traversal;
    private final AcousticListeningProfile profile;
    /**
     * Last located cell per player. It drives the boundary reuse and the same-room preference, and
     * an entry is removed when locate finds nothing.
     */
    private final Map<UUID,AcousticLocation> previousLocations=new HashMap<>();

    /**
     * Uses a portal tracker that reports PortalRuntimeState.invalid() for every portal.
     */
    public AcousticPlayerLocator(AcousticTopology topology) {
        this(topology,new AcousticTraversal(topology,new PortalStateTracker(topology.portals(),
                ignored->PortalRuntimeState.invalid())));
    }

    public AcousticPlayerLocator(AcousticTopology topology,AcousticTraversal traversal) {
        this(topology,traversal,AcousticListeningProfile.PARTICIPANT);
    }

    public AcousticPlayerLocator(AcousticTopology topology,AcousticTraversal traversal,
                                 AcousticListeningProfile profile) {
        this.topology=topology;
        this.traversal=traversal;
        this.profile=profile;
    }

    /**
     * The medium is water whenever the player's eyes are in water, otherwise air.
     */
    public AcousticLocation locate(ServerPlayer player,AcousticMode mode) {
        return locate(player.getUUID(),player.blockPosition(),BlockPos.containing(player.getEyePosition()),
                player.getBoundingBox(),player.isEyeInFluid(FluidTags.WATER)
                        ?AcousticMedium.WATER:AcousticMedium.AIR,mode);
    }

    /**
     * Uses the single body block as the bounding box and always locates in night mode.
     */
    public AcousticLocation locate(UUID id,BlockPos body,BlockPos eye,AcousticMedium medium) {
        return locate(id,body,eye,new AABB(body),medium,AcousticMode.NIGHT);
    }

    public AcousticLocation locate(UUID id,BlockPos body,BlockPos eye,AABB bounds,
                                   AcousticMedium medium,AcousticMode mode) {
        // Underwater the eye cell comes first; in air the body cell does.
        var primary=medium==AcousticMedium.WATER?eye:body;
        var next=normal(primary,medium,mode);
        // Only air retries with the eye cell, because in water the primary cell already is the eye
        // cell.
        if(next==null&&medium==AcousticMedium.AIR) next=normal(eye,medium,mode);
        // Boundary handling applies only when the primary or eye cell is a portal or room border
        // cell.
        if(next==null&&(boundary(primary)||boundary(eye))) {
            var previous=previousLocations.get(id);
            // The previous cell is reused only if it has the same medium, lies within one step of
            // the primary or eye cell, and still has that medium.
            if(previous!=null&&previous.medium()==medium
                    &&(adjacent(previous.pos(),primary)||adjacent(previous.pos(),eye))) {
                next=normal(previous.pos(),medium,mode);
            }
            // Neighbours are tried in Direction.values() order, and the first compatible one wins.
            if(next==null) for(var direction:Direction.values()) {
                next=normal(primary.relative(direction),medium,mode);
                if(next!=null) break;
            }
        }
        if(next==null) next=hitboxFallback(id,bounds,medium,mode);
        // A null result clears the memory, so the next call cannot reuse a stale cell.
        if(next!=null) previousLocations.put(id,next);
        else previousLocations.remove(id);
        return next;
    }

    private AcousticLocation normal(BlockPos pos,AcousticMedium medium,AcousticMode mode) {
        return traversal.mediumAt(pos,mode,profile)==medium?new AcousticLocation(pos,medium):null;
    }

    private AcousticLocation hitboxFallback(UUID id,AABB box,AcousticMedium medium,AcousticMode mode) {
        var candidates=intersectedCompatibleCells(box,medium,mode);
        var previous=previousLocations.get(id);
        // When a previous night room exists, a participant stays in it if any overlapped cell
        // belongs to it.
        if(profile.requiresSameNightRoom()&&previous!=null&&previous.medium()==medium) {
            var oldRoom=topology.nightRooms().roomAt(previous.pos());
            if(oldRoom!=null) {
                var sameRoom=candidates.stream().filter(pos->oldRoom.equals(topology.nightRooms().roomAt(pos)))
                        .max(candidateOrder(box));
                if(sameRoom.isPresent()) return new AcousticLocation(sameRoom.get(),medium);
            }
        }
        return candidates.stream().max(candidateOrder(box))
                .map(pos->new AcousticLocation(pos,medium)).orElse(null);
    }

    public AcousticRoomId physicalOverlapRoom(ServerPlayer player,AcousticMode mode) {
        return physicalOverlapRoom(player.getBoundingBox(),player.isEyeInFluid(FluidTags.WATER)
                ?AcousticMedium.WATER:AcousticMedium.AIR,mode);
    }

    /**
     * Cells without a room are ignored. The result is null when no cell has a room, or when the
     * cells span two different rooms.
     */
    AcousticRoomId physicalOverlapRoom(AABB box,AcousticMedium medium,AcousticMode mode) {
        AcousticRoomId room=null;
        for(var pos:intersectedCompatibleCells(box,medium,mode)) {
            var candidate=topology.nightRooms().roomAt(pos);
            if(candidate==null) continue;
            if(room!=null&&!room.equals(candidate)) return null;
            room=candidate;
        }
        return room;
    }

    private List<BlockPos> intersectedCompatibleCells(AABB box,AcousticMedium medium,AcousticMode mode) {
        var candidates=new ArrayList<BlockPos>();
        var grid=topology.grid();
        // Bounds are clamped to the grid, and the long cast keeps min plus size from overflowing.
        // The upper bound is ceil and exclusive: minY 64.0 with maxY 65.8 visits y 64 and 65.
        for(int y=Math.max(grid.minY(),Mth.floor(box.minY));
            y<Math.min((long)grid.minY()+grid.sizeY(),Mth.ceil(box.maxY));y++) {
            for(int z=Math.max(grid.minZ(),Mth.floor(box.minZ));
                z<Math.min((long)grid.minZ()+grid.sizeZ(),Mth.ceil(box.maxZ));z++) {
                for(int x=Math.max(grid.minX(),Mth.floor(box.minX));
                    x<Math.min((long)grid.minX()+grid.sizeX(),Mth.ceil(box.maxX));x++) {
                    var pos=new BlockPos(x,y,z);
                    if(traversal.mediumAt(pos,mode,profile)!=medium) continue;
                    // A box with zero extent on some axis overlaps nothing and yields no cells.
                    if(overlapVolume(box,pos)>0.0) candidates.add(pos);
                }
            }
        }
        return candidates;
    }

    private static Comparator<BlockPos> candidateOrder(AABB box) {
        return Comparator.comparingDouble((BlockPos pos)->overlapVolume(box,pos))
                .thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getZ);
    }

    /**
     * Overlap per axis is clamped at zero. Example: box x from 0.3 to 1.3 overlaps cell 0 by 0.7
     * and cell 1 by 0.3.
     */
    static double overlapVolume(AABB box,BlockPos cell) {
        double dx=Math.max(0,Math.min(box.maxX,cell.getX()+1d)-Math.max(box.minX,cell.getX()));
        double dy=Math.max(0,Math.min(box.maxY,cell.getY()+1d)-Math.max(box.minY,cell.getY()));
        double dz=Math.max(0,Math.min(box.maxZ,cell.getZ()+1d)-Math.max(box.minZ,cell.getZ()));
        return dx*dy*dz;
    }

    private boolean boundary(BlockPos pos) {
        var type=topology.typeAt(pos);
        return type==AcousticCellType.PORTAL||type==AcousticCellType.ROOM_BORDER;
    }

    private static boolean adjacent(BlockPos a,BlockPos b) {
        // Manhattan distance of at most 1 means the same cell or a face neighbour.
        return Math.abs(a.getX()-b.getX())+Math.abs(a.getY()-b.getY())+Math.abs(a.getZ()-b.getZ())<=1;
    }

    /**
     * Drops remembered cells of players not in the given set.
     */
    public void retainPlayers(Set<UUID> players) {
        previousLocations.keySet().retainAll(players);
    }
}
