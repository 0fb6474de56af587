/*
 * Registers an administrator-only "debug" branch with two subcommands that send acoustic
 * diagnostics from the game manager to the caller. "debug acoustic <player-a> <player-b>" passes
 * both resolved players to the acoustic distance report. "debug voice" sends the voice routing
 * report. Each body runs inside CommandRunner.run under its own label.
 */
package net.dornerex.veiled.command.diagnostics;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandOutput;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;

import static net.dornerex.veiled.command.CommandRunner.run;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

public final class AcousticDebugCommands {
    private AcousticDebugCommands() {
    }

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The requirement sits on the shared "debug" literal, so both children below inherit the
        // administrator check without repeating it.
        LiteralArgumentBuilder<CommandSourceStack> debug = literal("debug").requires(CommandAccess::administrator);
        debug.then(literal("acoustic")
                .then(argument("player-a", EntityArgument.player())
                        .then(argument("player-b", EntityArgument.player())
                                .executes(context -> run(context, "Inspect acoustic distance", () ->
                                        CommandOutput.send(context.getSource(),
                                                CommandManagers.require(context.getSource())
                                                        .editorAcoustics()
                                                        .acousticDistanceDiagnostics(
                                                                EntityArgument.getPlayer(context, "player-a"),
                                                                EntityArgument.getPlayer(context, "player-b"))))))));
        debug.then(literal("voice")
                .executes(context -> run(context, "Inspect voice routing", () ->
                        CommandOutput.send(context.getSource(),
                                CommandManagers.require(context.getSource()).editorAcoustics()
                                        .voiceRoutingDiagnostics()))));
        // Brigadier's then builds the child node at the moment it is attached, so this must come
        // after both subcommands have been added to debug.
        root.then(debug);
    }
}
