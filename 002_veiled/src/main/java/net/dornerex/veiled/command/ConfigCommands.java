/*
 * Registers config reload and save under an administrator-only branch; each subcommand
 * additionally requires that waiting configuration may be changed now, and CommandRunner checks
 * this again at execution.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

final class ConfigCommands {
    private ConfigCommands() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> config = Commands.literal("config")
            .requires(CommandAccess::administrator);
        config.then(Commands.literal("reload")
            .requires(CommandAccess::canConfigureWaiting)
            .executes(context -> CommandRunner.run(context, "Reload configuration", () -> {
                // The translated confirmation is sent only after reloadConfig returns; if it
                // throws, CommandRunner reports the failure instead.
                ServerRuntime.get(context.getSource().getServer()).reloadConfig();
                CommandOutput.send(
                    context.getSource(),
                    Component.translatable("command.veiled.config.reloaded")
                );
            })));
        config.then(Commands.literal("save")
            .requires(CommandAccess::canConfigureWaiting)
            .executes(context -> CommandRunner.run(
                context, "Save configuration",
                () -> ServerRuntime.get(context.getSource().getServer()).saveConfig()
            )));
        root.then(config);
    }
}
