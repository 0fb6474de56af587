/*
 * Maps block states to acoustic cell types using three block tags plus a few built-in block
 * classes, and tells whether a block is a door or trapdoor portal. The checks in classify run in a
 * fixed order, so the earliest matching rule wins when a block fits several.
 */
package net.dornerex.veiled.acoustic;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.block.VeiledBlocks;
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
    public static final TagKey<Block> AIR = TagKey.create(
            Registries.BLOCK, Veiled.id("acoustic_air"));
    public static final TagKey<Block> SOLID = TagKey.create(
            Registries.BLOCK, Veiled.id("acoustic_solid"));
    public static final TagKey<Block> WATER = TagKey.create(
            Registries.BLOCK, Veiled.id("acoustic_water"));

    public AcousticCellType classify(ServerLevel level, BlockPos pos) {
        return classify(level.getBlockState(pos));
    }

    public AcousticCellType classify(BlockState state) {
        // Precedence: room border, then fence gates as open air, then doors and trapdoors as
        // portals, then the solid tag before the air tag, then vanilla air and the water tag;
        // anything left is solid.
        if (state.is(VeiledBlocks.ROOM_BORDER)) return AcousticCellType.ROOM_BORDER;
        if (state.getBlock() instanceof FenceGateBlock) return AcousticCellType.AIR;
        if (portalKind(state) != null) return AcousticCellType.PORTAL;
        if (state.is(SOLID)) return AcousticCellType.SOLID;
        if (state.is(AIR)) {
            // A block tagged as acoustic air that holds water, such as a waterlogged one, counts
            // as water.
            return state.getFluidState().is(FluidTags.WATER)
                    ? AcousticCellType.WATER : AcousticCellType.AIR;
        }
        if (state.isAir()) return AcousticCellType.AIR;
        if (state.is(WATER)) return AcousticCellType.WATER;
        return AcousticCellType.SOLID;
    }

    /**
     * Returns null for every block that is neither a door nor a trapdoor; classify relies on that
     * null to rule out PORTAL.
     */
    public static PortalKind portalKind(BlockState state) {
        if (state.getBlock() instanceof DoorBlock) return PortalKind.DOOR;
        if (state.getBlock() instanceof TrapDoorBlock) return PortalKind.TRAPDOOR;
        return null;
    }
}
