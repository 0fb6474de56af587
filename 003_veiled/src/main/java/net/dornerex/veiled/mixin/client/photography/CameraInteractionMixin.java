/*
 * Wraps the block and entity interaction entry points of MultiPlayerGameMode. Each asks
 * cameraInHand whether the item in the interacting hand is a camera. If it is, useItem is called
 * for that hand in place of the original method, so the targeted block or entity never receives
 * the interaction.
 */
package net.dornerex.veiled.mixin.client.photography;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.item.VeiledItems;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A camera in the interacting hand is used as an item instead of interacting with the targeted
 * block or entity.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class CameraInteractionMixin {
    /**
     * WrapMethod surrounds the whole call, so on the camera branch the original useItemOn does not
     * run at all and the hit result is dropped.
     */
    @WrapMethod(method = "useItemOn")
    private InteractionResult veiled$useCameraBeforeBlock(LocalPlayer player, InteractionHand hand,
            BlockHitResult hit, Operation<InteractionResult> original) {
        return cameraInHand(player, hand)
                ? ((MultiPlayerGameMode) (Object) this).useItem(player, hand)
                : original.call(player, hand, hit);
    }

    @WrapMethod(method = "interact")
    private InteractionResult veiled$useCameraBeforeEntity(Player player, Entity entity,
            EntityHitResult hit, InteractionHand hand, Operation<InteractionResult> original) {
        // interact takes the hand last, unlike useItemOn, so the original call keeps that argument
        // order.
        return cameraInHand(player, hand)
                ? ((MultiPlayerGameMode) (Object) this).useItem(player, hand)
                : original.call(player, entity, hit, hand);
    }

    private static boolean cameraInHand(Player player, InteractionHand hand) {
        // Only items that VeiledItems.kind maps to CAMERA count; every other item goes to the
        // vanilla path.
        return VeiledItems.kind(player.getItemInHand(hand).getItem()) == ItemKind.CAMERA;
    }
}
