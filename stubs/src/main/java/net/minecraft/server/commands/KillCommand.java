// Stand-in for Minecraft's KillCommand (host game, not served by any registry); written for the host's typed lines.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The kill command ("/kill <players>"): the players die and, as their clients ask at once, respawn. */
public final class KillCommand {
    private KillCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("kill").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players()).executes(context -> {
                    Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
                    for (ServerPlayer player : targets) {
                        player.setHealth(0F);
                        player.level().getServer().getPlayerList().respawn(player, false);
                    }
                    context.getSource().sendSuccess(() -> Component.literal(targets.size() == 1
                            ? "Killed " + targets.iterator().next().getGameProfile().name() : "Killed " + targets.size() + " entities"), true);
                    return targets.size();
                })));
    }
}
