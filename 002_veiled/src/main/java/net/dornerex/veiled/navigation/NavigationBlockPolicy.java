/*
 * Sorts block states into the navigation kinds and decides which blocks count as ladder-style
 * climbing. The collision snapshot uses classify to build its cached cells and climbable for its
 * climbing checks.
 */
package net.dornerex.veiled.navigation;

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
    public enum Kind { AIR, CARPET, SOLID, HAZARD, DOOR, TRAPDOOR, LADDER }

    private NavigationBlockPolicy() {}

    /**
     * A ladder always climbs. A trapdoor climbs only when the block directly below is a ladder and
     * the trapdoor is open or wooden, so a closed iron trapdoor does not. A null below returns
     * false for trapdoors.
     */
    public static boolean climbable(BlockState state, BlockState below) {
        if (state.getBlock() instanceof LadderBlock) return true;
        return state.getBlock() instanceof TrapDoorBlock && below != null
            && below.getBlock() instanceof LadderBlock
            && (state.getValue(TrapDoorBlock.OPEN) || state.is(BlockTags.WOODEN_TRAPDOORS));
    }

    /**
     * The first matching test wins, so a trapdoor holding fluid is still TRAPDOOR, and a carpet
     * that is a hazard is HAZARD. A door that cannot be opened by hand falls through to the final
     * collision test. That test returns AIR for any remaining block with an empty collision shape.
     */
    public static Kind classify(BlockGetter world, BlockPos pos, BlockState state) {
        if (state.isAir() || state.is(VeiledBlocks.ROOM_BORDER)
            || state.getBlock() instanceof SignBlock) return Kind.AIR;
        if (state.getBlock() instanceof LadderBlock) return Kind.LADDER;
        if (state.getBlock() instanceof TrapDoorBlock) return Kind.TRAPDOOR;
        if (!state.getFluidState().isEmpty() || NavigationHazards.isHazard(state)) return Kind.HAZARD;
        if (state.getBlock() instanceof CarpetBlock) return Kind.CARPET;
        if (state.getBlock() instanceof DoorBlock door && door.type().canOpenByHand()) return Kind.DOOR;
        return state.getCollisionShape(world, pos, CollisionContext.empty()).isEmpty() ? Kind.AIR : Kind.SOLID;
    }
}
