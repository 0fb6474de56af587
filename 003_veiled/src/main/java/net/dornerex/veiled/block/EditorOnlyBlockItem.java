package net.dornerex.veiled.block;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * A block item that only a player with an open map editor session may place. The server decides;
 * a client-side placement it refuses is corrected by the server's block update.
 */
public final class EditorOnlyBlockItem extends BlockItem {
    public EditorOnlyBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        if (context.getPlayer() instanceof ServerPlayer player) {
            GameManager manager = ServerRuntime.find(player.level().getServer());
            if (manager == null || !manager.mapAdmin().hasActiveSession(player.getUUID())) {
                return InteractionResult.FAIL;
            }
        }
        return super.place(context);
    }
}
