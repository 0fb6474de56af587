/*
 * Maps block states to acoustic cell types using three block tags plus block classes, and names
 * the portal kind of doors and trapdoors; the order of checks sets precedence.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.block.VeiledBlocks;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticCellType;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class AcousticClassifier {
    public static final TagKey<Block> AIR = TagKey.create(Registries.BLOCK, Veiled.id("acoustic_air"));
    public static final TagKey<Block> SOLID = TagKey.create(Registries.BLOCK, Veiled.id("acoustic_solid"));
    public static final TagKey<Block> WATER = TagKey.create(Registries.BLOCK, Veiled.id("acoustic_water"));

    /** Classifies the block currently occupying the cell. */
    public AcousticCellType classify(ServerLevel level, BlockPos position) {
        return classify(level.getBlockState(position));
    }

    /** Classifies one block state without consulting the live world. */
    public AcousticCellType classify(BlockState state) {
        if (state.is(VeiledBlocks.ROOM_BORDER)) return AcousticCellType.ROOM_BORDER;
        if (state.getBlock() instanceof FenceGateBlock) return AcousticCellType.AIR;
        if (portalKind(state) != null) return AcousticCellType.PORTAL;
        if (state.is(SOLID)) return AcousticCellType.SOLID;
        // The water check applies only to states tagged as acoustic air; a state in no tag that
        // holds water falls through to the rules below.
        if (state.is(AIR)) return state.getFluidState().is(FluidTags.WATER) ? AcousticCellType.WATER : AcousticCellType.AIR;
        if (state.isAir()) return AcousticCellType.AIR;
        if (state.is(WATER)) return AcousticCellType.WATER;
        return AcousticCellType.SOLID;
    }

    /**
     * Returns null for any block that is neither a door nor a trapdoor, fence gates included.
     */
    public static PortalKind portalKind(BlockState state) {
        if (state.getBlock() instanceof DoorBlock) return PortalKind.DOOR;
        if (state.getBlock() instanceof TrapDoorBlock) return PortalKind.TRAPDOOR;
        return null;
    }
}
