// Stand-in for Minecraft's TeamMsgCommand (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.PlayerTeam;

/** The team message command ("/teammsg", "/tm"): a player's message to everyone online on their team. */
public final class TeamMsgCommand {
    private TeamMsgCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> node = dispatcher.register(Commands.literal("teammsg")
                .then(Commands.argument("message", StringArgumentType.greedyString()).executes(context -> {
                    // Here the message is read as plain text, while Minecraft reads it as a signed
                    // chat message argument.
                    run(context.getSource(), Component.literal(StringArgumentType.getString(context, "message")));
                    return 1;
                })));
        dispatcher.register(Commands.literal("tm").redirect(node));
    }

    private static void run(CommandSourceStack source, Component content) throws CommandSyntaxException {
        ServerPlayer sender = source.getPlayerOrException();
        PlayerTeam team = source.getServer().getScoreboard().getPlayersTeam(sender.getScoreboardName());
        if (team == null) {
            // Here it only sends a failure and the command still returns 1, while Minecraft throws
            // a command exception.
            source.sendFailure(Component.translatable("commands.teammsg.failed.noteam"));
            return;
        }
        List<ServerPlayer> receivers = source.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> team.getPlayers().contains(player.getScoreboardName())).toList();
        sendMessage(source, sender, team, receivers, new PlayerChatMessage(content.getString(), content));
    }

    /** Delivers the message to each receiver, marked with the team and sender. */
    private static void sendMessage(CommandSourceStack source, Entity entity, PlayerTeam team, List<ServerPlayer> receivers, PlayerChatMessage message) {
        Component line = Component.literal("[" + team.getName() + "] <").append(entity.getName()).append("> ").append(message.decoratedContent());
        for (ServerPlayer receiver : receivers) receiver.sendSystemMessage(line);
    }
}
