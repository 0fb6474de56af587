/*
 * Registers the "observe" command for player sources. The bare command joins observation in NORMAL
 * mode, "admin" joins in ADMIN mode for administrator players, and "leave" ends observation. Each
 * handler calls the ServerRuntime manager and then sends a translated confirmation.
 */
package net.dornerex.veiled.command;

import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.audience.ObserverMode;
import net.minecraft.commands.CommandSourceStack;

final class ObserverCommands {
    private ObserverCommands() {
    }

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(literal("observe")
                .requires(CommandAccess::player)
                .executes(context -> CommandRunner.run(context, "Observe match", () -> {
                    // The confirmation is sent only after observe returns, so a failure inside it
                    // skips the message.
                    ServerRuntime.get(context.getSource().getServer())
                            .observe(context.getSource().getPlayerOrException(), ObserverMode.NORMAL);
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.observe.joined");
                }))
                .then(literal("admin")
                        .requires(CommandAccess::administratorPlayer)
                        .executes(context -> CommandRunner.run(context, "Observe as administrator", () -> {
                            ServerRuntime.get(context.getSource().getServer())
                                    .observe(context.getSource().getPlayerOrException(), ObserverMode.ADMIN);
                            CommandOutput.sendTranslated(context.getSource(), "command.veiled.observe.admin");
                        })))
                .then(literal("leave").executes(context -> CommandRunner.run(context, "Leave observation", () -> {
                    ServerRuntime.get(context.getSource().getServer())
                            .leaveObservation(context.getSource().getPlayerOrException());
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.observe.left");
                }))));
    }
}
