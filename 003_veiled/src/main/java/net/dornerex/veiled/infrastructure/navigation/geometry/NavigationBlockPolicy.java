/*
 * Sorts block states into the coarse kinds a navigation grid needs, and decides whether a spot can
 * be climbed. The checks in classify run in a fixed order, so an earlier match wins: a waterlogged
 * sign is still AIR, a waterlogged ladder is still LADDER, and a carpet in fluid is HAZARD. Blocks
 * that match no named kind fall back to their collision shape.
 */
package net.dornerex.veiled.infrastructure.navigation.geometry;

import net.dornerex.veiled.block.VeiledBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class NavigationBlockPolicy {
    private NavigationBlockPolicy() {}

    public enum Kind { AIR, CARPET, SOLID, HAZARD, DOOR, TRAPDOOR, LADDER }

    /**
     * A ladder always climbs. A trapdoor counts only when a ladder sits directly below it and the
     * trapdoor is either open or a wooden trapdoor, whatever its open state.
     */
    public static boolean climbable(BlockState state, BlockState below) {
        if (state.getBlock() instanceof LadderBlock) return true;
        return state.getBlock() instanceof TrapDoorBlock && below != null && below.getBlock() instanceof LadderBlock
                && (state.getValue(TrapDoorBlock.OPEN) || state.is(BlockTags.WOODEN_TRAPDOORS));
    }

    public static Kind classify(BlockGetter world, BlockPos pos, BlockState state) {
        if (state.isAir() || state.is(VeiledBlocks.ROOM_BORDER) || state.getBlock() instanceof SignBlock) return Kind.AIR;
        if (state.getBlock() instanceof LadderBlock) return Kind.LADDER;
        if (state.getBlock() instanceof TrapDoorBlock) return Kind.TRAPDOOR;
        if (!state.getFluidState().isEmpty() || NavigationHazards.isHazard(state)) return Kind.HAZARD;
        if (state.getBlock() instanceof CarpetBlock) return Kind.CARPET;
        if (state.getBlock() instanceof DoorBlock door && door.type().canOpenByHand()) return Kind.DOOR;
        // With no collision shape a block is walk-through (AIR); any shape at all makes it SOLID.
        return state.getCollisionShape(world, pos, CollisionContext.empty()).isEmpty() ? Kind.AIR : Kind.SOLID;
    }
}
