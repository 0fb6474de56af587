/*
 * Adds an administrator-only debug branch under the given root with two subcommands: acoustic
 * takes two player selectors and prints the manager's acoustic distance diagnostics for that pair,
 * and voice prints voice routing diagnostics. Both run through CommandRunner, so requirements are
 * checked again at execution and any exception becomes a failure message.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;

final class AcousticDebugCommands {
    private AcousticDebugCommands() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The requirement sits on the debug literal, so it gates both subcommands below it.
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.literal("debug")
            .requires(CommandAccess::administrator);
        debug.then(Commands.literal("acoustic")
            .then(Commands.argument("player-a", EntityArgument.player())
                .then(Commands.argument("player-b", EntityArgument.player())
                    .executes(context -> CommandRunner.run(context, "Inspect acoustic distance", () -> CommandOutput.send(
                        context.getSource(),
                        CommandManagers.require(context.getSource()).acousticDistanceDiagnostics(
                            EntityArgument.getPlayer(context, "player-a"),
                            EntityArgument.getPlayer(context, "player-b")
                        )
                    ))))));
        debug.then(Commands.literal("voice")
            .executes(context -> CommandRunner.run(context, "Inspect voice routing", () -> CommandOutput.send(
                context.getSource(),
                CommandManagers.require(context.getSource()).voiceRoutingDiagnostics()
            ))));
        root.then(debug);
    }
}
