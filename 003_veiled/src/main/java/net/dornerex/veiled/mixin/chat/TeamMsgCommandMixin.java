/*
 * Guards team messages by asking PrivateMessagePolicy whether the sender may reach the listed
 * receivers before the team message command sends anything. When the policy refuses, the sender
 * gets a translatable error and the send is cancelled, so no receiver gets the message.
 */
package net.dornerex.veiled.mixin.chat;

import java.util.List;

import net.dornerex.veiled.server.presentation.PrivateMessagePolicy;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.commands.TeamMsgCommand;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TeamMsgCommand.class)
public abstract class TeamMsgCommandMixin {
    @Inject(method = "sendMessage", at = @At("HEAD"), cancellable = true)
    private static void veiled$checkPrivateMessage(CommandSourceStack source, Entity entity,
            PlayerTeam team, List<ServerPlayer> receivers, PlayerChatMessage message, CallbackInfo ci) {
        // An allowed result returns without touching the callback, so the vanilla send runs
        // unchanged.
        if (PrivateMessagePolicy.allowed(source, receivers)) return;
        source.sendFailure(Component.translatable("error.veiled.chat.admin_only"));
        ci.cancel();
    }
}
