/*
 * Builds the "lobby" command branch. "status" gives administrators a full report, including the
 * next-restart release selection and any unresolved write, and gives everyone else one destination
 * message. "retry", "recheck" and "reconcile" run administrator recovery actions, optionally
 * guarded by a quoted four-part token. "tutorial" drives tutorial actions plus administrator retry
 * or reset of a participant's checkpoint. "go <location>" guides a player to a named spot in the
 * lobby they are in. LobbyReleaseCommands adds its commands before the branch is attached to root.
 */
package net.dornerex.veiled.command.map;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.network.payload.setup.room.LobbyActionResultPayload;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialActionPayload;
import net.dornerex.veiled.network.view.setup.room.LobbyActionToken;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminAction;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminView;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.WaitingRoomCoordinator;
import net.dornerex.veiled.server.lobby.PublicLobbyCoordinator;
import net.dornerex.veiled.server.lobby.PublicLobbyRuntime;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import static net.dornerex.veiled.command.CommandRunner.run;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

final class LobbyCommands {
    private LobbyCommands() {
    }

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> lobbyRoot = literal("lobby")
                .then(literal("status").executes(context -> {
                    CommandSourceStack source = context.getSource();
                    GameManager manager = CommandManagers.require(source);
                    PublicLobbyCoordinator lobby = manager.publicLobby();
                    if (VeiledPermissions.canAdminister(source)) {
                        source.sendSuccess(() -> Component.literal(lobby.status()), false);
                        LobbyAdminView.NextRestart restart = manager.lobbyReleaseAdministration().nextRestart();
                        // When the selection could not be read, only the unavailable message is
                        // sent, and the target, enablement and stability lines are skipped.
                        if (restart.availability() == LobbyAdminView.SelectionAvailability.UNREAD) {
                            source.sendSuccess(() -> Component.translatable(
                                    "lobby.veiled.selection.unavailable"), false);
                        } else {
                            var target = restart.target();
                            // A disabled selection still shows its target, but as remembered
                            // rather than selected: a present target with enabled false gives the
                            // disabled notice followed by the remembered line.
                            if (!restart.enabled()) {
                                source.sendSuccess(() -> Component.translatable(
                                        "lobby.veiled.selection.disabled"), false);
                            }
                            target.ifPresent(id -> source.sendSuccess(() -> Component.translatable(
                                    restart.enabled() ? "lobby.veiled.release.selected"
                                            : "lobby.veiled.selection.remembered", id), false));
                            source.sendSuccess(() -> Component.translatable(
                                    "lobby.veiled.selection.stability", restart.stabilityMillis()), false);
                        }
                        // This check sits outside the availability branch, so an unresolved write
                        // operation is reported as a failure even when the selection is unread.
                        restart.unresolvedOperation().ifPresent(id -> source.sendFailure(Component.translatable(
                                "command.veiled.lobby.write_unresolved", id.toString())));
                    } else {
                        // Non-administrators get a single message chosen by the current
                        // destination; PUBLIC_LOBBY and RECOVERY share the lifecycle's public
                        // reason key.
                        source.sendSuccess(() -> Component.translatable(switch (lobby.availability()
                                .destination()) {
                            case PUBLIC_LOBBY, RECOVERY -> lobby.lifecycleStatus().publicReasonKey();
                            case FALLBACK -> "lobby.veiled.destination.fallback";
                            case UNAVAILABLE -> "lobby.veiled.destination.unavailable";
                        }), false);
                    }
                    return 1;
                }));
        // Brigadier's then returns the same builder, so these reassignments keep chaining children
        // onto one lobby node.
        lobbyRoot = recovery(lobbyRoot, "retry", LobbyAdminAction.RETRY_PREPARATION);
        lobbyRoot = recovery(lobbyRoot, "recheck", LobbyAdminAction.RECHECK_PREPARATION);
        lobbyRoot = recovery(lobbyRoot, "reconcile", LobbyAdminAction.RECONCILE_FINALIZATION);
        lobbyRoot = lobbyRoot.then(tutorial());
        lobbyRoot = lobbyRoot.then(literal("go").then(argument("location", StringArgumentType.word())
                .suggests((context, builder) -> {
                    CommandSourceStack source = context.getSource();
                    ServerPlayer player = source.getPlayer();
                    // Suggestions use find rather than require, so a missing manager or a
                    // non-player source yields an empty suggestion list instead of an error.
                    GameManager manager = ServerRuntime.find(source.getServer());
                    if (player == null || manager == null) {
                        return builder.buildFuture();
                    }
                    PublicLobbyRuntime runtime = manager.lobbyAccess().lobbyRuntime(player.level());
                    // Only a player inside this lobby runtime gets suggestions, namely the
                    // location ids from the current release's spatial definition.
                    if (runtime != null && runtime.contains(player)) {
                        return SharedSuggestionProvider.suggest(runtime.release().definition().spatial()
                                .locations().stream().map(NamedLocation::id), builder);
                    }
                    return builder.buildFuture();
                })
                .executes(context -> run(context, "Lobby guidance", () -> {
                    GameManager manager = CommandManagers.require(context.getSource());
                    // The typed word is passed on as-is; it is not checked here against the
                    // suggested ids.
                    manager.lobbyAccess().guideToLocation(context.getSource().getPlayerOrException(),
                            StringArgumentType.getString(context, "location"));
                }))));
        LobbyReleaseCommands.register(lobbyRoot);
        root.then(lobbyRoot);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> recovery(
            LiteralArgumentBuilder<CommandSourceStack> parent, String name, LobbyAdminAction action) {
        // The bare form passes a null token to recover, while the form with a target parses one
        // from the argument.
        return parent.then(literal(name).requires(VeiledPermissions::canAdminister)
                .executes(context -> run(context, "Lobby recovery",
                        () -> recover(context.getSource(), action, null)))
                .then(argument("target", StringArgumentType.string())
                        .suggests((context, builder) -> {
                            var assessment = CommandManagers.require(context.getSource())
                                    .roomPresence().lobbyAdministration().assess();
                            LobbyActionToken expected = assessment.token();
                            // A token is suggested only when the assessment has one and currently
                            // allows this action. It is wrapped in quotes because
                            // StringArgumentType.string() accepts commas only inside a quoted
                            // string.
                            if (expected != null && assessment.actions().contains(action)) {
                                builder.suggest("\"" + expected.roomEpoch() + ","
                                        + expected.installationId() + ","
                                        + expected.preparationGeneration() + ","
                                        + expected.actionRevision() + "\"");
                            }
                            return builder.buildFuture();
                        })
                        .executes(context -> run(context, "Lobby recovery", () -> recover(
                                context.getSource(), action,
                                target(StringArgumentType.getString(context, "target")))))));
    }

    // Parses "roomEpoch,installationId,preparationGeneration,actionRevision"; any malformed value counts as stale.
    private static LobbyActionToken target(String value) {
        // The -1 limit keeps trailing empty fields, so the field count is exact: "a,b,1," splits
        // into four parts, and the empty last part then fails Long.parseLong.
        String[] parts = value.split(",", -1);
        try {
            if (parts.length != 4) {
                throw new IllegalArgumentException();
            }
            return new LobbyActionToken(UUID.fromString(parts[0]),
                    UUID.fromString(parts[1]), Long.parseLong(parts[2]), Long.parseLong(parts[3]));
        } catch (IllegalArgumentException invalid) {
            throw VeiledOperationException.translated("lobby.veiled.action.stale_context");
        }
    }

    private static void recover(CommandSourceStack source, LobbyAdminAction action,
            LobbyActionToken expected) {
        WaitingRoomCoordinator room = CommandManagers.require(source).roomPresence();
        LobbyActionResultPayload.Status result = room.lobbyAdministration()
                .execute(source, action, expected);
        // The message key comes from the status name, e.g. ACCEPTED gives
        // "lobby.veiled.action.accepted"; the same key serves as the error text or the success
        // text.
        String key = "lobby.veiled.action." + result.name().toLowerCase(Locale.ROOT);
        // Any status other than ACCEPTED is thrown as a translated error, so neither the refresh
        // nor the success message follows.
        if (result != LobbyActionResultPayload.Status.ACCEPTED) {
            throw VeiledOperationException.translated(key);
        }
        ServerPlayer actor = source.getPlayer();
        // Console and other non-player sources skip the lobby status refresh.
        if (actor != null) {
            room.refreshLobbyStatus(actor);
        }
        source.sendSuccess(() -> Component.translatable(key), false);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> tutorial() {
        LiteralArgumentBuilder<CommandSourceStack> command = literal("tutorial");
        // Each action enum constant becomes its own literal, lower-cased with Locale.ROOT so the
        // command name does not change with the default locale.
        for (LobbyTutorialActionPayload.Action action : LobbyTutorialActionPayload.Action.values()) {
            command.then(literal(action.name().toLowerCase(Locale.ROOT))
                    .executes(context -> run(context, "Tutorial", () -> {
                        CommandSourceStack source = context.getSource();
                        // Tutorial actions have no requires clause; any player source can run
                        // them.
                        CommandManagers.require(source).tutorials().run(source.getPlayerOrException(), action);
                    })));
        }
        command.then(literal("retry").requires(VeiledPermissions::canAdminister)
                .then(argument("participant", UuidArgument.uuid())
                        .executes(context -> run(context, "Retry tutorial checkpoint", () -> {
                            CommandSourceStack source = context.getSource();
                            UUID participant = UuidArgument.getUuid(context, "participant");
                            CommandManagers.require(source).tutorials().retryProgress(participant);
                            source.sendSuccess(() -> Component.translatable(
                                    "veiled.tutorial.retry_requested"), false);
                        }))));
        // One participant argument node is shared, so the "paused" and "skipped" literals both
        // hang under it, giving "reset <participant> paused|skipped".
        var reset = argument("participant", UuidArgument.uuid());
        for (String disposition : List.of("paused", "skipped")) {
            reset = reset.then(literal(disposition)
                    .executes(context -> run(context, "Reset tutorial checkpoint", () -> {
                        CommandSourceStack source = context.getSource();
                        UUID participant = UuidArgument.getUuid(context, "participant");
                        CommandManagers.require(source).tutorials()
                                .resetProgress(participant, disposition.equals("skipped"))
                                .thenAccept(committed -> {
                                    if (committed) {
                                        source.sendSuccess(() -> Component.translatable(
                                                "veiled.tutorial.reset_preserved",
                                                participant.toString()), false);
                                    } else {
                                        source.sendFailure(Component.translatable(
                                                "veiled.tutorial.reset_failed", participant.toString()));
                                    }
                                });
                    })));
        }
        // The administrator check sits on the reset literal, and it is attached after the loop so
        // that both dispositions are already on the shared argument node when it is built.
        command.then(literal("reset").requires(VeiledPermissions::canAdminister).then(reset));
        return command;
    }
}
