/*
 * Colors and orders the player list overlay by each player's presence from ClientAudienceState.
 * Each name is tinted with the color of its presence. The list is sorted by the presence enum's
 * declaration order, then by name ignoring case.
 */
package net.dornerex.veiled.mixin.client;

import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

import net.dornerex.veiled.client.ClientAudienceState;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabColorMixin {
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void veiled$presenceColor(PlayerInfo info, CallbackInfoReturnable<Component> callback) {
        // The switch has no default, so adding a presence constant fails to compile here until it
        // gets a color.
        int color = switch (ClientAudienceState.presence(info.getProfile().id())) {
            case LIVING -> 0x80E59B;
            case DEAD -> 0xF18B91;
            case OBSERVER -> 0xBFC3CA;
            case ADMIN_OBSERVER -> 0x83C7F5;
            case LOBBY -> 0xFFFFFF;
        };
        // The vanilla component is copied and only its color replaced; other style parts such as
        // bold are kept.
        callback.setReturnValue(callback.getReturnValue().copy()
                .withStyle((UnaryOperator<Style>) style -> style.withColor(color)));
    }

    @Inject(method = "getPlayerInfos", at = @At("RETURN"), cancellable = true)
    private void veiled$presenceOrder(CallbackInfoReturnable<List<PlayerInfo>> callback) {
        // Example: two LIVING players "bob" and "Alice" sort as Alice, bob, and both come before
        // any DEAD player if LIVING is declared before DEAD.
        callback.setReturnValue(callback.getReturnValue().stream()
                .sorted(Comparator.comparingInt((PlayerInfo info) -> ClientAudienceState.presence(info.getProfile().id()).ordinal())
                        .thenComparing(info -> info.getProfile().name(), String.CASE_INSENSITIVE_ORDER))
                .toList());
    }
}
