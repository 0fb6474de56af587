package net.dornerex.veiled.infrastructure.navigation.geometry;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blocks that hurt or trap a walker. The compiled graph avoids the same blocks the runtime
 * navigation world refuses as support or reports as full blocks, campfires included whether lit
 * or not.
 */
public final class NavigationHazards {
    private NavigationHazards() {
    }

    public static boolean isHazard(BlockState state) {
        return state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.POWDER_SNOW);
    }
}
