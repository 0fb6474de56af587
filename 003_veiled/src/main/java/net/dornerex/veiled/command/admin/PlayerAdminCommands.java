/*
 * Adds a "player" branch to the given root, gated by the administrator check, with show, resync
 * and return subcommands and a nested voice branch. The voice commands and show write to or read
 * from the server GameManager's voice policy service, keyed by player UUID, and report with
 * translated messages through CommandRunner. resync and return instead go through
 * AdminCommandRunner and produce AdminResult values. The voice subcommands and resync take an
 * online player selector. show and return take a plain word resolved through
 * AdminParticipantResolver, so show can describe a player who is not on the server. The voice
 * branch is attached under player last, so it sits behind the same administrator requirement.
 */
package net.dornerex.veiled.command.admin;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.UUID;

import net.dornerex.veiled.command.AdminCommandRunner;
import net.dornerex.veiled.command.AdminParticipantResolver;
import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.voice.VoicePolicyService;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerAdminCommands {
    private PlayerAdminCommands() {
    }

    public static void register(
            final LiteralArgumentBuilder<CommandSourceStack> root
    ) {
        // This requirement is checked for every command below player, including the voice branch,
        // since Brigadier tests each node's requirement along the path.
        final LiteralArgumentBuilder<CommandSourceStack> player = Commands.literal("player")
                .requires(CommandAccess::administrator)
                .then(Commands.literal("show")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(context -> CommandRunner.run(
                                                context,
                                                "Show player",
                                                () -> PlayerAdminCommands.showPlayerInfo(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "player")
                                                )
                                        )
                                )
                        )
                );

        player.then(Commands.literal("resync")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> AdminCommandRunner.runAdmin(
                                        context,
                                        "Resynchronize player",
                                        () -> {
                                            final GameManager manager = ServerRuntime.get(
                                                    context.getSource().getServer()
                                            );
                                            // EntityArgument.getPlayer throws
                                            // CommandSyntaxException when the selector matches no
                                            // player at execution time. That case becomes a
                                            // rejected UNAVAILABLE result instead of a command
                                            // error.
                                            try {
                                                manager.connections().resynchronize(
                                                        EntityArgument.getPlayer(context, "player").getUUID()
                                                );
                                            } catch (final CommandSyntaxException unavailable) {
                                                return AdminResult.rejected(
                                                        AdminResult.Code.UNAVAILABLE,
                                                        "recipient_offline"
                                                );
                                            }
                                            // The applied result is only returned after
                                            // resynchronize has completed without throwing.
                                            return AdminResult.applied("views_resynchronized");
                                        }
                                )
                        )
                )
        );

        player.then(Commands.literal("return")
                .requires(CommandAccess::canReturnPlayer)
                .then(Commands.argument("player", StringArgumentType.word())
                        .executes(context -> AdminCommandRunner.runAdmin(
                                        context,
                                        "Return player",
                                        () -> {
                                            final GameManager manager = ServerRuntime.get(
                                                    context.getSource().getServer()
                                            );
                                            final GameSession session = manager.session();
                                            // Without a running session there is nobody to resolve
                                            // against, so the command fails with the
                                            // NO_ACTIVE_GAME rule code before touching the name.
                                            if (session == null) {
                                                throw new GameRuleException("NO_ACTIVE_GAME");
                                            }
                                            // The word is resolved against the current session's
                                            // participants, and the AdminResult from returnPlayer
                                            // is passed straight back to the runner.
                                            return manager.matchAdministration().returnPlayer(
                                                    AdminParticipantResolver.resolve(
                                                            session,
                                                            StringArgumentType.getString(context, "player")
                                                    )
                                            );
                                        }
                                )
                        )
                )
        );

        // voice carries no requirement of its own; as a grouping node it becomes usable only
        // through its parent's check plus the child check added by hideEmptyBranches.
        final LiteralArgumentBuilder<CommandSourceStack> voice = Commands.literal("voice");
        voice.then(Commands.literal("mute")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> CommandRunner.run(
                                        context,
                                        "Mute player voice",
                                        () -> PlayerAdminCommands.setMuted(
                                                context.getSource(),
                                                EntityArgument.getPlayer(context, "player"),
                                                true
                                        )
                                )
                        )
                )
        );
        voice.then(Commands.literal("unmute")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> CommandRunner.run(
                                        context,
                                        "Unmute player voice",
                                        () -> PlayerAdminCommands.setMuted(
                                                context.getSource(),
                                                EntityArgument.getPlayer(context, "player"),
                                                false
                                        )
                                )
                        )
                )
        );
        voice.then(Commands.literal("gain")
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("multiplier", DoubleArgumentType.doubleArg(0.0D))
                                .executes(context -> CommandRunner.run(
                                                context,
                                                "Set player voice gain",
                                                () -> PlayerAdminCommands.setVoiceGain(
                                                        context.getSource(),
                                                        EntityArgument.getPlayer(context, "player"),
                                                        DoubleArgumentType.getDouble(context, "multiplier")
                                                )
                                        )
                                )
                        )
                )
        );
        voice.then(Commands.literal("gain-reset")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> CommandRunner.run(
                                        context,
                                        "Reset player voice gain",
                                        () -> PlayerAdminCommands.resetVoiceGain(
                                                context.getSource(),
                                                EntityArgument.getPlayer(context, "player")
                                        )
                                )
                        )
                )
        );
        voice.then(Commands.literal("show")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> CommandRunner.run(
                                        context,
                                        "Show player voice",
                                        () -> PlayerAdminCommands.showVoiceInfo(
                                                context.getSource(),
                                                EntityArgument.getPlayer(context, "player")
                                        )
                                )
                        )
                )
        );
        // voice is attached to player before player is attached to root, so the whole nested tree
        // is registered in one step.
        root.then(player.then(voice));
    }

    /**
     * Stores the mute flag for the target's UUID, then confirms with the translation key chosen by
     * the flag. Returning 1 reports one successful execution to Brigadier.
     */
    private static int setMuted(
            final CommandSourceStack source,
            final ServerPlayer target,
            final boolean muted
    ) {
        ServerRuntime.get(source.getServer()).voice().setMuted(target.getUUID(), muted);
        CommandOutput.sendTranslated(
                source,
                muted ? "command.veiled.player.voice.muted" : "command.veiled.player.voice.unmuted",
                target.getName()
        );
        return 1;
    }

    /**
     * Stores the administrative gain for the target's UUID and echoes the multiplier back in the
     * confirmation message.
     */
    private static int setVoiceGain(
            final CommandSourceStack source,
            final ServerPlayer target,
            final double gain
    ) {
        ServerRuntime.get(source.getServer()).voice().setAdministrativeGain(target.getUUID(), gain);
        CommandOutput.sendTranslated(
                source,
                "command.veiled.player.voice.gain",
                target.getName(),
                gain
        );
        return 1;
    }

    /**
     * Clears the administrative gain for the target's UUID through the voice service and confirms
     * by name.
     */
    private static int resetVoiceGain(
            final CommandSourceStack source,
            final ServerPlayer target
    ) {
        ServerRuntime.get(source.getServer()).voice().resetAdministrativeGain(target.getUUID());
        CommandOutput.sendTranslated(
                source,
                "command.veiled.player.voice.gain_reset",
                target.getName()
        );
        return 1;
    }

    /**
     * Builds a name line followed by the shared voice lines and sends them together, so the voice
     * view matches the voice part of showPlayerInfo.
     */
    private static int showVoiceInfo(
            final CommandSourceStack source,
            final ServerPlayer target
    ) {
        final ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(
                "command.veiled.player.info.name",
                target.getName()
        ));
        PlayerAdminCommands.addVoiceInfo(
                lines,
                ServerRuntime.get(source.getServer()),
                target.getUUID()
        );
        CommandOutput.sendLines(source, lines);
        return 1;
    }

    /**
     * Appends four lines in a fixed order: muted state, administrative gain, defending state and
     * effective gain. It works from a UUID alone, so showPlayerInfo can use it for players who are
     * offline.
     */
    private static void addVoiceInfo(
            final ArrayList<Component> lines,
            final GameManager manager,
            final UUID id
    ) {
        final VoicePolicyService voice = manager.voice();
        lines.add(Component.translatable(
                "command.veiled.player.voice.muted_state",
                voice.muted(id)
        ));
        lines.add(Component.translatable(
                "command.veiled.player.voice.admin_gain",
                voice.administrativeGain(id)
        ));
        lines.add(Component.translatable(
                "command.veiled.player.voice.defending",
                voice.defending(id)
        ));
        lines.add(Component.translatable(
                "command.veiled.player.voice.effective_gain",
                voice.effectiveGain(id)
        ));
    }

    private static int showPlayerInfo(
            final CommandSourceStack source,
            final String requested
    ) {
        // The resolved UUID may belong to a player who is not online, so target may be null and
        // every line below handles that case.
        final GameManager manager = ServerRuntime.get(source.getServer());
        final UUID id = AdminParticipantResolver.resolveKnown(source, requested);
        final ServerPlayer target = source.getServer().getPlayerList().getPlayer(id);
        final ArrayList<Component> lines = new ArrayList<>();
        // A session's player name is preferred when the player is in the current session;
        // otherwise the name remembered by the connection tracker is shown.
        lines.add(Component.translatable(
                "command.veiled.player.info.name",
                manager.session() != null && manager.session().findPlayer(id) != null
                        ? manager.session().playerName(id)
                        : manager.connections().knownPlayerName(id)
        ));
        lines.add(Component.translatable("command.veiled.player.info.uuid", id));
        // The online flag is always listed, while the game mode line is only added when a live
        // player object exists.
        lines.add(Component.translatable(
                "command.veiled.admin.server_online",
                target != null
        ));
        if (target != null) {
            lines.add(Component.translatable(
                    "command.veiled.player.info.game_mode",
                    target.gameMode()
            ));
        }
        // Lobby eligibility is shown as membership of the UUID in the connection tracker's lobby
        // player collection.
        lines.add(Component.translatable(
                "command.veiled.player.info.lobby_eligible",
                manager.connections().lobbyPlayers().contains(id)
        ));
        PlayerAdminCommands.addVoiceInfo(lines, manager, id);
        final GameSession session = manager.session();
        // Session lines (connected, alive, seat, role) appear only when the UUID belongs to a
        // participant of the current session.
        if (session != null && session.findPlayer(id) != null) {
            final GamePlayer player = session.findPlayer(id);
            lines.add(Component.translatable(
                    "command.veiled.player.info.connected",
                    player.connected()
            ));
            lines.add(Component.translatable(
                    "command.veiled.player.info.alive",
                    player.alive()
            ));
            lines.add(Component.translatable(
                    "command.veiled.player.info.seat",
                    player.seatIndex()
            ));
            // A participant without an assigned role shows the translated "none" text; otherwise
            // the role definition's id is shown as a literal.
            final MutableComponent role = player.role() == null
                    ? Component.translatable("command.veiled.none")
                    : Component.literal(player.role().definition().id());
            lines.add(Component.translatable("command.veiled.player.info.role", role));
        }
        // All collected lines are sent together once every section has been added.
        CommandOutput.sendLines(source, lines);
        return 1;
    }
}
