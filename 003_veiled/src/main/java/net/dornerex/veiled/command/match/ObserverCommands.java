/*
 * Registers the "observe" command, through which a player joins observation in normal mode, an
 * administrator player joins in admin mode through "observe admin", and "observe leave" exits.
 * Each executor runs inside CommandRunner, calls the server GameManager's observer lifecycle for
 * the command's player and then sends a translated confirmation. The "admin" and "leave" children
 * sit under the player-gated "observe" node, and only "admin" adds a further check.
 */
package net.dornerex.veiled.command.match;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;

/**
 * Leaving first records through declineAutomaticObservation that the player declined automatic
 * observation, then calls the lifecycle's leave; the confirmation is sent only after both calls
 * return, and getPlayerOrException restricts every branch to player sources.
 */
public final class ObserverCommands { private ObserverCommands() {} public static void register(LiteralArgumentBuilder<CommandSourceStack> root) { root.then(Commands.literal("observe").requires(CommandAccess::player).executes(context -> CommandRunner.run(context, "Observe match", () -> { ServerRuntime.get(context.getSource().getServer()).observerLifecycle().observe(context.getSource().getPlayerOrException(), ObserverMode.NORMAL); CommandOutput.sendTranslated(context.getSource(), "command.veiled.observe.joined"); })).then(Commands.literal("admin").requires(CommandAccess::administratorPlayer).executes(context -> CommandRunner.run(context, "Observe as administrator", () -> { ServerRuntime.get(context.getSource().getServer()).observerLifecycle().observe(context.getSource().getPlayerOrException(), ObserverMode.ADMIN); CommandOutput.sendTranslated(context.getSource(), "command.veiled.observe.admin"); }))).then(Commands.literal("leave").executes(context -> CommandRunner.run(context, "Leave observation", () -> { GameManager manager = ServerRuntime.get(context.getSource().getServer()); ServerPlayer player = context.getSource().getPlayerOrException(); manager.declineAutomaticObservation(player); manager.observerLifecycle().leave(player); CommandOutput.sendTranslated(context.getSource(), "command.veiled.observe.left"); })))); } }
