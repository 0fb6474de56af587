/*
 * A block that, when a server player with an active map admin session places it, also puts a
 * second copy directly above, so one placement forms a two-block-high border. Sneaking while
 * placing, or having no such session, leaves a single block.
 */
package net.dornerex.veiled.block;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class RoomBorderBlock extends Block {
    public RoomBorderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Placers that are not server players, and players who sneak, get only the one block.
        if (!(placer instanceof ServerPlayer player) || player.isShiftKeyDown()) {
            return;
        }
        GameManager manager = ServerRuntime.find(player.level().getServer());
        if (manager == null || !manager.mapAdmin().hasActiveSession(player.getUUID())) {
            return;
        }
        BlockPos above = pos.above();
        // The block above is only filled when it can be replaced, such as air. Anything solid is
        // left alone.
        if (level.getBlockState(above).canBeReplaced()) {
            // The stacked copy uses the default state rather than the placed state.
            level.setBlockAndUpdate(above, defaultBlockState());
        }
    }
}
