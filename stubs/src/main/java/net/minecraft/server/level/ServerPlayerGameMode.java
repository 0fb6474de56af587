// Stand-in for Minecraft's ServerPlayerGameMode (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

/** A player's game mode and what it lets the player do to blocks. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** Sets the mode; false if it already was that mode. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        return true;
    }

    /** Breaks the block if the player may build; true when a block was removed. */
    public boolean destroyBlock(BlockPos pos) {
        if (!player.mayBuild() || player.level().getBlockState(pos).isAir()) return false;
        return player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** The player uses the block it looks at, then (if that did nothing) places the held block item. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        if (!player.isDiscrete() || stack.isEmpty()) {
            InteractionResult used = level.getBlockState(hit.getBlockPos()).useWithoutItem(level, player, hit);
            if (used != InteractionResult.PASS) return used;
        }
        if (stack.getItem() instanceof BlockItem blockItem && player.mayBuild()) {
            return blockItem.place(new BlockPlaceContext(level, player, stack, hit.getBlockPos().relative(hit.getDirection())));
        }
        return InteractionResult.PASS;
    }

    /** The player uses the held item in the air: the item's own use. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().use(level, player, hand);
    }
}
