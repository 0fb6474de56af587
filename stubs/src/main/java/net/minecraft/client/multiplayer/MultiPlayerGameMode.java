// Stand-in for the Minecraft client's MultiPlayerGameMode (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundAttackPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * The local player's interactions: uses go first to the mods' use callbacks (as the loader hooks
 * them in); the server decides their outcome, so otherwise they pass.
 */
public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;

    /** The local player's game mode, as the server last told it. */
    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
        if (result != InteractionResult.FAIL) player.connection.send(new ServerboundUseItemOnPacket(hand, hit));
        return result;
    }

    public InteractionResult interact(Player player, Entity entity, EntityHitResult hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** An attack on the entity goes to the mods' attack callbacks first, then (unless one failed it) to the server. */
    public void attack(Player player, Entity target) {
        InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, null);
        if (result != InteractionResult.FAIL && player instanceof LocalPlayer local) local.connection.send(new ServerboundAttackPacket(target.getUUID()));
    }

    /** A use in the air: sent to the server, and (unless a callback took it) the held item's use here too. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        if (result != InteractionResult.FAIL && player instanceof LocalPlayer local) local.connection.send(new ServerboundUseItemPacket(hand));
        ItemStack stack = player.getItemInHand(hand);
        return result == InteractionResult.PASS && !stack.isEmpty() ? stack.getItem().use(player.level(), player, hand) : result;
    }

    /** The use key was released: the item in use stops here and on the server. */
    public void releaseUsingItem(Player player) {
        if (player instanceof LocalPlayer local) local.connection.send(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.RELEASE_USE_ITEM));
        player.releaseUsingItem();
    }

    /** A click in the open menu: applied here at once and sent to the server, which decides. */
    public void handleInventoryMouseClick(int containerId, int slot, int button, ContainerInput input, Player player) {
        if (player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slot, button, input, player);
        if (player instanceof LocalPlayer local) local.connection.send(new ServerboundContainerClickPacket(containerId, slot, button, input));
    }
}
