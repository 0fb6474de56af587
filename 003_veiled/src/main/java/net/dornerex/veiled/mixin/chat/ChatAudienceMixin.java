package net.dornerex.veiled.mixin.chat;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import net.dornerex.veiled.server.chat.ChatAudiencePolicy;
import net.dornerex.veiled.server.chat.ChatAudienceService;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Delivers a player's chat message only to the recipients the chat audience admits; a message
 * that starts with "!" is public, as the client's chat screen labels it.
 */
@Mixin(PlayerList.class)
public abstract class ChatAudienceMixin {
    @Shadow @Final private MinecraftServer server;

    /**
     * The whole broadcast runs inside one captured audience frame, so every recipient is judged
     * against the same state.
     */
    @WrapMethod(method = "broadcastChatMessage")
    private void veiled$captureAudience(PlayerChatMessage message, ServerPlayer sender, Operation<Void> original) {
        ChatAudienceService.broadcast(server, () -> original.call(message, sender));
    }

    @WrapWithCondition(method = "broadcastChatMessage", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;sendChatMessage(Lnet/minecraft/network/chat/PlayerChatMessage;)V"))
    private boolean veiled$mayDeliver(ServerPlayer target, PlayerChatMessage message,
                                      @Local(argsOnly = true) ServerPlayer sender) {
        ChatAudienceService.Frame frame = ChatAudienceService.frameForCurrentBroadcast();
        return ChatAudiencePolicy.mayDeliver(frame.member(sender), frame.member(target),
                message.signedContent().startsWith("!"),
                frame.localAudienceAllows(sender, target));
    }
}
