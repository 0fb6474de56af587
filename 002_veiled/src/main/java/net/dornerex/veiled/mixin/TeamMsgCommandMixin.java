/*
 * Puts the team message command behind PrivateMessagePolicy. Before TeamMsgCommand.sendMessage
 * runs, the source and the team's recipient list are checked, and a refused message gets a
 * translated failure reply instead of being sent.
 */
package net.dornerex.veiled.mixin;

import java.util.List;

import net.dornerex.veiled.server.PrivateMessagePolicy;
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

/** Rejects team messages that the private message policy does not allow. */
@Mixin(TeamMsgCommand.class)
public abstract class TeamMsgCommandMixin {
    @Inject(method = "sendMessage", at = @At("HEAD"), cancellable = true)
    private static void veiled$checkPrivateMessage(
        CommandSourceStack source,
        Entity sender,
        PlayerTeam team,
        List<ServerPlayer> teamPlayers,
        PlayerChatMessage message,
        CallbackInfo ci
    ) {
        // The policy receives the recipient list vanilla already built, so its decision can depend
        // on who would receive the message.
        if (!PrivateMessagePolicy.allowed(source, teamPlayers)) {
            source.sendFailure(Component.translatable("error.veiled.chat.admin_only"));
            // Cancelling at HEAD returns before anything is broadcast, so no team member gets the
            // refused message.
            ci.cancel();
        }
    }
}
