/*
 * Registers the commands that let a player set their own roster participation preference, and the
 * commands that let administrators list players and override their preferences. Each preference
 * change calls the connection coordinator, which returns a future. afterPreference waits for that
 * future and replies with success or failure, but only if the player who issued the command is
 * still the same connected player object. The admin listings show two groups, both paged in blocks
 * of PAGE_SIZE: waiting player statuses, and a history of every known or rostered player not among
 * them. Roster suggestions offer both names and UUID strings, and leave out players already in the
 * target state.
 */
package net.dornerex.veiled.command.match;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.command.CommandSuggestions;
import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.PlayerConnectionCoordinator;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.dornerex.veiled.server.setup.KnownPlayerDirectory;
import net.dornerex.veiled.server.setup.WaitingRoster;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ParticipationCommands {
    /**
     * Entries per page for both listings: page n starts at index (n - 1) * 25, so page 2 begins
     * with the 26th entry.
     */
    private static final int PAGE_SIZE = 25;

    private ParticipationCommands() {
    }

    /**
     * The player commands map join, leave and auto to an explicit join, an explicit leave and a
     * reset of the caller's own state. The participants branch needs canAdminister, and its
     * include, exclude and auto children add a separate administrator check.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("join").requires(CommandAccess::player)
                .executes(context -> CommandRunner.run(context, "Join Veiled roster", () -> {
                    // The caller's UUID and profile name are read here and passed to the
                    // coordinator, so the update applies to the player who ran the command.
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // The confirmation is sent from the completion handler, not when the command
                    // returns, so it appears only after the coordinator's future finishes
                    // successfully.
                    afterPreference(context.getSource(), "Join Veiled roster", manager(context.getSource()).connections()
                            .explicitlyJoin(player.getUUID(), player.getGameProfile().name()), () -> CommandOutput.sendTranslated(context.getSource(),
                            "command.veiled.participation.always"));
                }))
        );
        root.then(Commands.literal("leave").requires(CommandAccess::player)
                .executes(context -> CommandRunner.run(context, "Leave Veiled roster", () -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    afterPreference(context.getSource(), "Leave Veiled roster", manager(context.getSource()).connections()
                            .explicitlyLeave(player.getUUID(), player.getGameProfile().name()), () -> CommandOutput.sendTranslated(context.getSource(),
                            "command.veiled.participation.never"));
                }))
        );
        root.then(Commands.literal("auto").requires(CommandAccess::player)
                .executes(context -> CommandRunner.run(context, "Reset Veiled participation", () -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // Reset goes through resetJoinState rather than the explicit setters; the
                    // reply uses the participation "online" message key.
                    afterPreference(context.getSource(), "Reset Veiled participation", manager(context.getSource()).connections()
                            .resetJoinState(player.getUUID(), player.getGameProfile().name()), () -> CommandOutput.sendTranslated(context.getSource(),
                            "command.veiled.participation.online"));
                }))
        );
        // The page argument is bounded below by IntegerArgumentType.integer(1), so the skip offset
        // computed in the listings is never negative; without an argument, page 1 is shown.
        root.then(Commands.literal("participants").requires(VeiledPermissions::canAdminister)
                .executes(context -> CommandRunner.run(context, "Show players",
                        () -> showPlayers(context.getSource(), 1)))
                .then(Commands.literal("page").then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> CommandRunner.run(context, "Show players",
                                () -> showPlayers(context.getSource(), IntegerArgumentType.getInteger(context, "page"))))))
                .then(Commands.literal("history")
                        .executes(context -> CommandRunner.run(context, "Show player history", () -> showHistory(context.getSource(), 1)))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> CommandRunner.run(context, "Show player history",
                                        () -> showHistory(context.getSource(), IntegerArgumentType.getInteger(context, "page"))))))
                .then(rosterAdminCommand("include", JoinState.EXPLICIT_YES))
                .then(rosterAdminCommand("exclude", JoinState.EXPLICIT_NO))
                .then(rosterAdminCommand("auto", JoinState.UNDECIDED))
        );
    }

    /**
     * The handler runs on whichever thread completes the future. A console source has a null
     * player, so it always gets the reply; a player source gets it only while still connected as
     * the same object.
     */
    private static void afterPreference(CommandSourceStack source, String operation,
                                        CompletableFuture<Long> completion, Runnable success) {
        // Captured before completion so the later check compares against the exact player object
        // that issued the command.
        ServerPlayer player = source.getPlayer();
        completion.whenComplete((ignored, failure) -> {
            // Reference comparison: after a relog the same UUID maps to a new object, and a
            // disconnect yields null, so both cases drop the reply silently.
            if (player != null && source.getServer().getPlayerList().getPlayer(player.getUUID()) != player) {
                return;
            }
            if (failure == null) {
                success.run();
            } else {
                CommandRunner.reportFailure(source, operation, failure);
            }
        });
    }

    /**
     * Builds one admin roster child per target state. The success message embeds the state's
     * lowercased name as a translation key suffix, so EXPLICIT_YES becomes
     * "command.veiled.participation.state.explicit_yes".
     */
    private static LiteralArgumentBuilder<CommandSourceStack> rosterAdminCommand(String literal,
                                                                                 JoinState state) {
        return Commands.literal(literal).requires(CommandAccess::administrator)
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests((context, builder) -> suggestRosterPlayers(context, builder, state))
                        .executes(context -> CommandRunner.run(context, "Set roster player", () -> {
                            GameManager manager = manager(context.getSource());
                            UUID id = manager.connections().resolveKnownPlayer(StringArgumentType.getString(context, "player"));
                            // The reply uses the stored name for the resolved id, not the text the
                            // administrator typed.
                            String name = manager.connections().knownPlayerName(id);
                            afterPreference(context.getSource(), "Set roster player", manager.connections()
                                    .setWaitingJoinState(id, name, state), () -> CommandOutput.sendTranslated(context.getSource(),
                                    "command.veiled.participation.updated",
                                    name, Component.translatable("command.veiled.participation.state."
                                            + state.name().toLowerCase(java.util.Locale.ROOT))));
                        }))
                );
    }

    /**
     * Candidates are the union of known directory ids and waiting roster ids, deduplicated.
     * Players already in the target state are dropped, each remaining id contributes its name and
     * its UUID string, and a final distinct collapses repeated strings, such as two ids sharing a
     * name.
     */
    private static CompletableFuture<Suggestions> suggestRosterPlayers(CommandContext<CommandSourceStack> context,
                                                                       SuggestionsBuilder builder,
                                                                       JoinState target) {
        PlayerConnectionCoordinator connections = manager(context.getSource()).connections();
        Stream<UUID> ids = Stream.concat(connections.knownPlayerEntries().stream().map(KnownPlayerDirectory.Identity::playerId),
                connections.waitingRosterEntries().stream().map(WaitingRoster.Entry::playerId));
        return CommandSuggestions.suggest(builder, ids.distinct()
                .filter(id -> connections.participation(id) != target)
                .flatMap(id -> Stream.of(connections.knownPlayerName(id), id.toString()))
                .distinct());
    }

    /**
     * Prints a heading, then one line per waiting status in the coordinator's order: name,
     * connected or offline, state, and included or excluded. The footer shows the requested page
     * and the total entry count, not a page count, so a page past the end prints only the heading
     * and footer.
     */
    private static int showPlayers(CommandSourceStack source, int page) {
        GameManager manager = manager(source);
        List<PlayerConnectionCoordinator.WaitingPlayerStatus> players = manager.connections().waitingPlayerStatuses();
        CommandOutput.sendTranslated(source, "command.veiled.participation.heading");
        for (PlayerConnectionCoordinator.WaitingPlayerStatus player : players.stream()
                .skip((page - 1L) * PAGE_SIZE).limit(PAGE_SIZE).toList()) {
            CommandOutput.sendTranslated(source, "command.veiled.participation.player", player.name(),
                    Component.translatable("command.veiled.participation."
                            + (player.online() ? "connected" : "offline")), Component.translatable(
                            "command.veiled.participation.state." + player.state().name()
                                    .toLowerCase(java.util.Locale.ROOT)),
                    Component.translatable("command.veiled.participation."
                            + (player.included() ? "included" : "excluded")));
        }
        CommandOutput.sendTranslated(source, "command.veiled.participation.page", page, players.size());
        return 1;
    }

    /**
     * History lists players present in the known directory or the waiting roster but absent from
     * the waiting statuses shown by showPlayers. It sorts them so that paging is stable between
     * calls.
     */
    private static int showHistory(CommandSourceStack source, int page) {
        PlayerConnectionCoordinator connections = manager(source).connections();
        // Collected into a set so the filter below does a hash lookup per id.
        Set<UUID> visible = connections.waitingPlayerStatuses().stream()
                .map(PlayerConnectionCoordinator.WaitingPlayerStatus::playerId)
                .collect(Collectors.toSet());
        List<UUID> ids = Stream.concat(connections.knownPlayerEntries().stream().map(KnownPlayerDirectory.Identity::playerId),
                        connections.waitingRosterEntries().stream().map(WaitingRoster.Entry::playerId))
                .distinct()
                .filter(id -> !visible.contains(id))
                .sorted(Comparator.comparing(connections::knownPlayerName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(Comparator.naturalOrder()))
                .toList();
        for (UUID id : ids.stream().skip((page - 1L) * PAGE_SIZE).limit(PAGE_SIZE).toList()) {
            CommandOutput.sendTranslated(source, "command.veiled.participation.history_entry",
                    connections.knownPlayerName(id), id, Component.translatable(
                            "command.veiled.participation.state."
                                    + connections.participation(id).name().toLowerCase(java.util.Locale.ROOT)));
        }
        // Reports the total number of history entries, not just the ones on this page.
        CommandOutput.sendTranslated(source, "command.veiled.participation.page", page, ids.size());
        return 1;
    }

    /**
     * Looks up the game manager from the source's server on every call rather than caching it.
     */
    private static GameManager manager(CommandSourceStack source) {
        return ServerRuntime.get(source.getServer());
    }
}
