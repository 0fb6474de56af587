/*
 * Registers the participation subcommands on the given root: three commands that change the
 * caller's own join state, and an administrator-gated "participants" branch that lists waiting
 * players or sets another known player's join state. Each executable body runs inside
 * CommandRunner.run with a label, gets the GameManager for the source's server, calls one manager
 * method, and then sends a translated confirmation. The three admin setters come from one builder,
 * rosterAdminCommand, parameterised by the target JoinState. Their tab suggestions and the listing
 * both read waitingPlayerStatuses, so what is offered matches what is printed.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.JoinState;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.VeiledPermissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class ParticipationCommands {

    private ParticipationCommands() {}

    /**
     * Adds four literal branches to root. A second "auto" literal sits under "participants", which
     * is a separate node, so the two do not clash.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("join")
                .requires(CommandAccess::player)
                .executes(context -> CommandRunner.run(context, "Join Veiled roster", () -> {
                    // getPlayerOrException throws when the source has no player entity, so the
                    // join-state call and the confirmation below are skipped in that case.
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // The caller's UUID and current profile name are passed together. The
                    // confirmation is sent only after this call returns, so an exception from the
                    // manager leaves the player without a success message.
                    manager(context.getSource())
                            .explicitlyJoin(player.getUUID(), player.getGameProfile().name());
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.participation.always");
                })));
        root.then(Commands.literal("leave")
                .requires(CommandAccess::player)
                .executes(context -> CommandRunner.run(context, "Leave Veiled roster", () -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    manager(context.getSource())
                            .explicitlyLeave(player.getUUID(), player.getGameProfile().name());
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.participation.never");
                })));
        root.then(Commands.literal("auto")
                .requires(CommandAccess::player)
                .executes(context -> CommandRunner.run(context, "Reset Veiled participation", () -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // resetJoinState is the self-service counterpart of the admin "participants
                    // auto" child, which sets UNDECIDED through setWaitingJoinState instead.
                    manager(context.getSource())
                            .resetJoinState(player.getUUID(), player.getGameProfile().name());
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.participation.online");
                })));
        // Run bare, "participants" prints the roster. Its children map include to EXPLICIT_YES,
        // exclude to EXPLICIT_NO and auto to UNDECIDED.
        root.then(Commands.literal("participants")
                .requires(VeiledPermissions::canAdminister)
                .executes(context -> CommandRunner.run(context, "Show players",
                        () -> showPlayers(context.getSource())))
                .then(rosterAdminCommand("include", JoinState.EXPLICIT_YES))
                .then(rosterAdminCommand("exclude", JoinState.EXPLICIT_NO))
                .then(rosterAdminCommand("auto", JoinState.UNDECIDED)));
    }

    /**
     * Builds "<literal> <player>" for one JoinState. The player argument is a single word with no
     * spaces, and this node adds its own administrator check below the canAdminister check on
     * "participants".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> rosterAdminCommand(
            String literal,
            JoinState state
    ) {
        return Commands.literal(literal)
                .requires(CommandAccess::administrator)
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((context, builder) ->
                                suggestRosterPlayers(context, builder, state))
                        .executes(context -> CommandRunner.run(
                                context,
                                "Set roster player",
                                () -> {
                                    GameManager manager = manager(context.getSource());
                                    // The typed word may be a name or a UUID string, since the
                                    // suggestions offer both; resolveKnownPlayer turns it into a
                                    // UUID. knownPlayerName then supplies the stored name, so the
                                    // confirmation shows that name rather than the raw input.
                                    UUID id = manager.resolveKnownPlayer(
                                            StringArgumentType.getString(context, "player"));
                                    String name = manager.knownPlayerName(id);
                                    manager.setWaitingJoinState(id, name, state);
                                    // The state label key comes from the enum constant name, so
                                    // EXPLICIT_YES becomes
                                    // "command.veiled.participation.state.explicit_yes".
                                    // Locale.ROOT keeps the lowercasing independent of the
                                    // server's default locale.
                                    CommandOutput.sendTranslated(
                                            context.getSource(),
                                            "command.veiled.participation.updated",
                                            name,
                                            Component.translatable(
                                                    "command.veiled.participation.state."
                                                            + state.name().toLowerCase(Locale.ROOT)
                                            )
                                    );
                                })));
    }

    private static CompletableFuture<Suggestions> suggestRosterPlayers(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder,
            JoinState target
    ) {
        // Leaves out players already in the target state and offers each remaining player twice,
        // by name and by UUID string. For "include", a player whose state is EXPLICIT_YES is
        // therefore not suggested.
        return CommandSuggestions.suggest(
                builder,
                manager(context.getSource()).waitingPlayerStatuses().stream()
                        .filter(status -> status.state() != target)
                        .flatMap(status -> Stream.of(
                                status.name(),
                                status.playerId().toString()
                        ))
        );
    }

    /**
     * Sends a heading and then one line per waiting player, with four arguments: name, connected
     * or offline, join state, and included or excluded. Returns 1 as the command result.
     */
    private static int showPlayers(CommandSourceStack source) {
        GameManager manager = manager(source);
        var players = manager.waitingPlayerStatuses();
        CommandOutput.sendTranslated(source, "command.veiled.participation.heading");
        for (var player : players) {
            CommandOutput.sendTranslated(
                    source,
                    "command.veiled.participation.player",
                    player.name(),
                    Component.translatable(
                            "command.veiled.participation."
                                    + (player.online() ? "connected" : "offline")
                    ),
                    Component.translatable(
                            "command.veiled.participation.state."
                                    + player.state().name().toLowerCase(Locale.ROOT)
                    ),
                    Component.translatable(
                            "command.veiled.participation."
                                    + (player.included() ? "included" : "excluded")
                    )
            );
        }
        // Checked after the loop, so an empty roster still prints the heading followed by the
        // "none" line.
        if (players.isEmpty()) {
            CommandOutput.sendTranslated(source, "command.veiled.none");
        }
        return 1;
    }

    /**
     * Looks the manager up from the source's server on every call instead of keeping a reference.
     */
    private static GameManager manager(CommandSourceStack source) {
        return ServerRuntime.get(source.getServer());
    }
}
