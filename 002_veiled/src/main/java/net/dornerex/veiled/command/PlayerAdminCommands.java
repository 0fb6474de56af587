/*
 * Registers an administrator-gated "player" branch with a "show" inspector and a "voice" subtree.
 * The voice commands mute, unmute, set or reset a per-player administrative gain, or show voice
 * state. Targets are parsed with EntityArgument.player(), which resolves exactly one online
 * player. Every handler reaches the voice service through the GameManager for the source's server,
 * keyed by the target's UUID, and then sends a translated confirmation or a list of translated
 * lines. showPlayerInfo reuses addVoiceInfo, so both inspectors print the same voice lines in the
 * same order.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class PlayerAdminCommands {

    private PlayerAdminCommands() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The administrator requirement on this node also covers the whole voice subtree, because
        // voice is attached beneath it at the end of register.
        var player = Commands.literal("player")
                .requires(CommandAccess::administrator)
                .then(Commands.literal("show")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> CommandRunner.run(context, "Show player", () ->
                                        showPlayerInfo(context.getSource(),
                                                EntityArgument.getPlayer(context, "player"))))));
        // Built separately and joined under player only at the end, so each voice child is added
        // here first.
        var voice = Commands.literal("voice");
        voice.then(Commands.literal("mute")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> CommandRunner.run(context, "Mute player voice", () ->
                                setMuted(context.getSource(), EntityArgument.getPlayer(context, "player"), true)))));
        voice.then(Commands.literal("unmute")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> CommandRunner.run(context, "Unmute player voice", () ->
                                setMuted(context.getSource(), EntityArgument.getPlayer(context, "player"), false)))));
        voice.then(Commands.literal("gain")
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("multiplier", DoubleArgumentType.doubleArg(0))
                                .executes(context -> CommandRunner.run(context, "Set player voice gain", () ->
                                        setVoiceGain(context.getSource(), EntityArgument.getPlayer(context, "player"),
                                                DoubleArgumentType.getDouble(context, "multiplier")))))));
        voice.then(Commands.literal("gain-reset")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> CommandRunner.run(context, "Reset player voice gain", () ->
                                resetVoiceGain(context.getSource(), EntityArgument.getPlayer(context, "player"))))));
        voice.then(Commands.literal("show")
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(context -> CommandRunner.run(context, "Show player voice", () ->
                                showVoiceInfo(context.getSource(), EntityArgument.getPlayer(context, "player"))))));
        root.then(player.then(voice));
    }

    /**
     * The muted flag decides both the service call and which confirmation key is sent.
     */
    private static int setMuted(CommandSourceStack source, ServerPlayer target, boolean muted) {
        ServerRuntime.get(source.getServer()).voice().setMuted(target.getUUID(), muted);
        CommandOutput.sendTranslated(
                source,
                muted ? "command.veiled.player.voice.muted" : "command.veiled.player.voice.unmuted",
                target.getName()
        );
        return 1;
    }

    private static int setVoiceGain(CommandSourceStack source, ServerPlayer target, double gain) {
        // Stores the administrative gain only. showVoiceInfo reports it separately from the
        // effective gain the voice service derives.
        ServerRuntime.get(source.getServer()).voice().setAdministrativeGain(target.getUUID(), gain);
        CommandOutput.sendTranslated(source, "command.veiled.player.voice.gain", target.getName(), gain);
        return 1;
    }

    private static int resetVoiceGain(CommandSourceStack source, ServerPlayer target) {
        ServerRuntime.get(source.getServer()).voice().resetAdministrativeGain(target.getUUID());
        CommandOutput.sendTranslated(source, "command.veiled.player.voice.gain_reset", target.getName());
        return 1;
    }

    /**
     * Puts the target's name first, then the voice lines, and sends the whole list in one
     * sendLines call.
     */
    private static int showVoiceInfo(CommandSourceStack source, ServerPlayer target) {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("command.veiled.player.info.name", target.getName()));
        addVoiceInfo(lines, ServerRuntime.get(source.getServer()), target.getUUID());
        CommandOutput.sendLines(source, lines);
        return 1;
    }

    /**
     * Adds four lines in fixed order: muted flag, administrative gain, defending flag and
     * effective gain. Each value is passed unformatted as a translation argument.
     */
    private static void addVoiceInfo(ArrayList<Component> lines, GameManager manager, UUID id) {
        var voice = manager.voice();
        lines.add(Component.translatable("command.veiled.player.voice.muted_state", voice.muted(id)));
        lines.add(Component.translatable("command.veiled.player.voice.admin_gain", voice.administrativeGain(id)));
        lines.add(Component.translatable("command.veiled.player.voice.defending", voice.defending(id)));
        lines.add(Component.translatable("command.veiled.player.voice.effective_gain", voice.effectiveGain(id)));
    }

    private static int showPlayerInfo(CommandSourceStack source, ServerPlayer target) {
        GameManager manager = ServerRuntime.get(source.getServer());
        UUID id = target.getUUID();
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("command.veiled.player.info.name", target.getName()));
        lines.add(Component.translatable("command.veiled.player.info.uuid", id));
        lines.add(Component.translatable("command.veiled.player.info.game_mode", target.gameMode()));
        // Lobby eligibility here means only that the UUID is in lobbyPlayers().
        lines.add(Component.translatable("command.veiled.player.info.lobby_eligible", manager.lobbyPlayers().contains(id)));
        addVoiceInfo(lines, manager, id);

        GameSession session = manager.session();
        // No session, or a session without this UUID, prints only the general and voice lines. The
        // session-specific lines below are added only when both a session and the target's entry
        // exist.
        if (session != null && session.findPlayer(id) != null) {
            var player = session.findPlayer(id);
            lines.add(Component.translatable("command.veiled.player.info.connected", player.connected()));
            lines.add(Component.translatable("command.veiled.player.info.alive", player.alive()));
            lines.add(Component.translatable("command.veiled.player.info.seat", player.seatIndex()));
            // A session player may have no role yet. In that case the shared "none" text is shown;
            // otherwise the role definition's id appears as literal text.
            var roleName = player.role() == null
                    ? Component.translatable("command.veiled.none")
                    : Component.literal(player.role().definition().id());
            lines.add(Component.translatable("command.veiled.player.info.role", roleName));
        }
        CommandOutput.sendLines(source, lines);
        return 1;
    }
}
