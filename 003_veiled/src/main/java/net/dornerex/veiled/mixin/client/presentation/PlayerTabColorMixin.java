/*
 * Changes the client's player tab list in two hooks that both read each player's presence from
 * ClientAudienceState: one recolours each name after vanilla builds it, the other re-sorts
 * vanilla's list of entries.
 */
package net.dornerex.veiled.mixin.client.presentation;

import java.util.Comparator;
import java.util.List;

import net.dornerex.veiled.client.session.ClientAudienceState;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Colours and orders the tab list by each player's presence.
 */
@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabColorMixin {

    /** Tints a copy of the displayed name with the presence colour. */
    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void veiled$presenceColor(PlayerInfo info, CallbackInfoReturnable<Component> callback) {
        // The switch has no default, so every presence constant needs a case here; a new constant
        // without one stops compilation.
        int color = switch (ClientAudienceState.presence(info.getProfile().id())) {
            case LIVING -> 0x80E59B;
            case DEAD -> 0xF18B91;
            case OBSERVER -> 0xBFC3CA;
            case ADMIN_OBSERVER -> 0x83C7F5;
            case LOBBY -> 0xFFFFFF;
        };
        // Only the colour of the copy's style changes, so the rest of vanilla's styling is kept.
        callback.setReturnValue(callback.getReturnValue().copy().withStyle(style -> style.withColor(color)));
    }

    /** Sorts the listed entries by presence, then case-insensitively by name. */
    @Inject(method = "getPlayerInfos", at = @At("RETURN"), cancellable = true)
    private void veiled$presenceOrder(CallbackInfoReturnable<List<PlayerInfo>> callback) {
        // Presence order is the enum's declaration order, so reordering its constants reorders the
        // list; within one presence, "bob" comes after "Alice". The returned list is unmodifiable.
        callback.setReturnValue(callback.getReturnValue().stream()
                .sorted(Comparator
                        .comparingInt((PlayerInfo info) -> ClientAudienceState.presence(info.getProfile().id()).ordinal())
                        .thenComparing(info -> info.getProfile().name(), String.CASE_INSENSITIVE_ORDER))
                .toList());
    }
}
