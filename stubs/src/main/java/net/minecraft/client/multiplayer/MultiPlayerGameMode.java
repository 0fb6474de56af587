// Stand-in for the Minecraft client's MultiPlayerGameMode (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/** The local player's interactions; the server decides their outcome, so locally they pass. */
public class MultiPlayerGameMode {
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public InteractionResult interact(Player player, Entity entity, EntityHitResult hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
