/*
 * Registers the "match" command tree: setup, status, check, start, stop, phase skip, and a "night"
 * subtree for forcing or inspecting night progress. Every handler fetches the GameManager through
 * manager(...), and all but "check" run inside CommandRunner.run with a label. The match literal
 * is administrator-only, so every node beneath it needs that check as well as its own requirement.
 * showGameInfo and showNightStatus print readouts of the waiting configuration and of the active
 * GameSession, which is null when no match runs.
 */
package net.dornerex.veiled.command;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.action.ActionEngine;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.prompt.PendingAbilityPrompt;
import net.dornerex.veiled.game.role.RosterCounts;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.payload.MatchSetupPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.GameStartCheck;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class MatchCommands {
    private MatchCommands() {
    }

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Since match carries the administrator requirement, Brigadier hides all its children from
        // sources that fail it, whatever their own requires says.
        LiteralArgumentBuilder<CommandSourceStack> match = admin("match");
        match.then(literal("setup")
                .requires(CommandAccess::canConfigureWaitingPlayer)
                .executes(context -> CommandRunner.run(context, "Open match setup", () -> {
                    CommandSourceStack source = context.getSource();
                    ServerPlayer player = source.getPlayerOrException();
                    GameManager manager = manager(source);
                    // The setup snapshot goes out first, then a MatchSetupPayload built from the
                    // current setup view is sent to the same player over Fabric networking.
                    manager.sendSetupSnapshot(player);
                    ServerPlayNetworking.send(player,
                            new MatchSetupPayload(manager.matchSetupView(), true));
                })));
        match.then(admin("status").executes(context -> CommandRunner.run(
                context, "Show status", () -> showGameInfo(context.getSource()))));
        // check runs outside CommandRunner and returns its own result: 1 when ready, 0 otherwise.
        // When ready it prints the player count and only WARNING issues. When not ready it sends
        // only ERROR issues as failures, so warnings are not shown in that case.
        match.then(admin("check").executes(context -> {
            GameStartCheck check = manager(context.getSource()).checkStart();
            if (check.ready()) {
                CommandOutput.sendTranslated(context.getSource(), "command.veiled.match.ready", check.players().size());
                check.issues().stream()
                        .filter(issue -> issue.severity() == IssueSeverity.WARNING)
                        .forEach(issue -> CommandOutput.send(context.getSource(), Component.translatable(
                                issue.translationKey(), issue.arguments().toArray())));
                return 1;
            }
            check.issues().stream().filter(issue -> issue.severity() == IssueSeverity.ERROR)
                    .forEach(issue -> context.getSource().sendFailure(Component.translatable(
                            issue.translationKey(), issue.arguments().toArray())));
            return 0;
        }));
        // Calling requires on a node built by admin replaces its administrator check, since a
        // Brigadier builder keeps only the last requirement. The administrator check still applies
        // through the parent match node.
        match.then(admin("start").requires(CommandAccess::canStartMatch)
                .executes(context -> CommandRunner.run(context, "Start game", () -> {
                    CommandSourceStack source = context.getSource();
                    GameManager manager = manager(source);
                    // A source without a player entity, such as the console, passes null as the
                    // starting player's id.
                    manager.startGame(source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null);
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.match.loading");
                })));
        match.then(admin("stop").requires(CommandAccess::canStopMatch)
                .executes(context -> CommandRunner.run(context, "Stop game", () -> {
                    // stopGame reports whether anything was stopped. False prints the
                    // no-active-game key as a normal message, not a failure.
                    boolean stopped = manager(context.getSource()).stopGame();
                    CommandOutput.sendTranslated(context.getSource(),
                            stopped ? "command.veiled.match.stopped" : "error.veiled.no_active_game");
                })));
        // phase and skip add no requirement of their own beyond admin, so administrator access
        // alone is enough to skip a phase.
        match.then(admin("phase").then(literal("skip").executes(context -> CommandRunner.run(
                context, "Skip phase", () -> {
                    manager(context.getSource()).skipPhase();
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.match.phase_skipped");
                }))));
        LiteralArgumentBuilder<CommandSourceStack> night = admin("night");
        // The night literal is built by admin, so force needs both administrator and
        // canForceNightProgress, checked at different nodes.
        night.then(literal("force")
                .requires(CommandAccess::canForceNightProgress)
                .executes(context -> CommandRunner.run(context, "Force night progress", () -> {
                    manager(context.getSource()).forceNightProgress();
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.match.night_forced");
                })));
        night.then(literal("status").executes(context -> CommandRunner.run(
                context, "Show night status", () -> showNightStatus(context.getSource()))));
        night.then(literal("player")
                .then(argument("player", StringArgumentType.word())
                        .suggests((context, suggestions) -> {
                            GameSession session = manager(context.getSource()).session();
                            if (session != null) {
                                session.players().forEach(player ->
                                        suggestions.suggest(session.playerName(player.id())));
                            }
                            return suggestions.buildFuture();
                        })
                        .executes(context -> CommandRunner.run(context, "Recover player night input", () -> {
                            CommandSourceStack source = context.getSource();
                            GameManager manager = manager(source);
                            GameSession session = manager.session();
                            // Checked here because suggestions run without a session check at
                            // execution time.
                            if (session == null) {
                                throw new IllegalArgumentException("No active match");
                            }
                            String requested = getString(context, "player");
                            // The name match is case-insensitive and the first hit wins, so "Alex"
                            // matches a player shown as "alex".
                            GamePlayer target = session.players().stream()
                                    .filter(player -> session.playerName(player.id()).equalsIgnoreCase(requested))
                                    .findFirst()
                                    .orElse(null);
                            // The UUID lookup is only a fallback when no name matched.
                            // UUID.fromString throws IllegalArgumentException for text that is not
                            // a UUID, which is swallowed here. A UUID that names no session player
                            // leaves target null and ends in the error below.
                            try {
                                UUID requestedId = UUID.fromString(requested);
                                if (target == null) {
                                    target = session.findPlayer(requestedId);
                                }
                            } catch (IllegalArgumentException ignored) {
                                // Not a UUID; only the name lookup applies.
                            }
                            if (target == null) {
                                throw new IllegalArgumentException("Player is not in the active match: " + requested);
                            }
                            // Forces night input for the resolved player by id, so the
                            // confirmation afterwards uses the session's display name rather than
                            // the typed text.
                            manager.forceNightPlayer(target.id());
                            CommandOutput.sendTranslated(context.getSource(),
                                    "command.veiled.match.night_player_forced",
                                    session.playerName(target.id()));
                        }))));
        match.then(night);
        root.then(match);
    }

    /**
     * Builds a literal whose only requirement is CommandAccess.administrator; a later requires
     * call on the result overrides it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name) {
        return literal(name).requires(CommandAccess::administrator);
    }

    /**
     * Prints a fixed series of translated lines and always returns 1. The failed-start line shows
     * a runtime id or "none", and the roster source shows the preset id or the custom label when
     * it is null. The map is looked up only when a map id is set; an id absent from maps() also
     * prints "none" and skips capacity. Phase, round, tick, remaining ticks and alive count appear
     * only while a session exists.
     */
    private static int showGameInfo(CommandSourceStack source) {
        GameManager manager = manager(source);
        CommandOutput.sendTranslated(source, "command.veiled.match.state", manager.state());
        manager.matchPreparationProgress().ifPresent(progress -> CommandOutput.sendTranslated(
                source, "command.veiled.match.preparation", progress.stage(),
                progress.completed(), progress.total(), progress.detail()));
        CommandOutput.sendTranslated(source, "command.veiled.match.participants", manager.waitingParticipants().size());
        CommandOutput.sendTranslated(source, "command.veiled.match.online", source.getServer().getPlayerList().getPlayers().size());
        Optional<GameManager.FailedStartCleanupStatus> failedStart = manager.failedStartCleanupStatus();
        CommandOutput.sendTranslated(source, "command.veiled.match.failed_cleanup",
                failedStart.isPresent() ? failedStart.get().runtimeId() : Component.translatable("command.veiled.none"));
        CommandOutput.sendTranslated(source, "command.veiled.match.pending_cleanup",
                manager.ancillaryCleanupStatuses().size());
        CommandOutput.sendTranslated(source, "command.veiled.roster.source",
                manager.waitingConfig().roster().sourcePresetId() == null
                        ? Component.translatable("screen.veiled.roster_setup.custom")
                        : manager.waitingConfig().roster().sourcePresetId());
        RosterCounts counts = manager.waitingConfig().roster().configuration().publicCounts();
        CommandOutput.sendTranslated(source, "command.veiled.roster.counts",
                counts.villagers(), counts.burdeners(), counts.accomplices(), counts.instigators());
        MapDefinition selected = manager.waitingConfig().mapId() == null
                ? null
                : manager.maps().get(manager.waitingConfig().mapId());
        CommandOutput.sendTranslated(source, "command.veiled.match.map",
                selected == null ? Component.translatable("command.veiled.none") : selected.id());
        if (selected != null) {
            CommandOutput.sendTranslated(source, "command.veiled.maps.capacity", selected.capacity());
        }
        GameSession session = manager.session();
        if (session != null) {
            CommandOutput.sendTranslated(source, "command.veiled.match.phase", session.phase());
            CommandOutput.sendTranslated(source, "command.veiled.match.round", session.round());
            CommandOutput.sendTranslated(source, "command.veiled.match.tick", session.currentTick());
            CommandOutput.sendTranslated(source, "command.veiled.match.remaining_ticks", session.phaseTicksRemaining());
            // Counts only players whose alive flag is set, so eliminated players in the session
            // are excluded.
            CommandOutput.sendTranslated(source, "command.veiled.match.alive", session.players().stream().filter(GamePlayer::alive).count());
        }
        return 1;
    }

    /**
     * With no session it sends the no-active-game key as a normal message and still returns 1.
     * Extra lines depend on the phase: NIGHT_SELECTION lists blockers, NIGHT_RESOLUTION lists
     * pending prompts, and any other phase prints only the phase line. These lines are plain
     * English, not translation keys.
     */
    private static int showNightStatus(CommandSourceStack source) {
        GameSession session = manager(source).session();
        if (session == null) {
            CommandOutput.sendTranslated(source, "error.veiled.no_active_game");
            return 1;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Night phase: " + session.phase());
        if (session.phase() == MatchPhase.NIGHT_SELECTION) {
            lines.add("Minimum time remaining: " + session.nightMinimumTicksRemaining() + " ticks");
            List<ActionEngine.NightBlocker> blockers = session.actions().nightBlockers();
            lines.add("Players not ready: " + blockers.size());
            for (ActionEngine.NightBlocker blocker : blockers) {
                // Each blocker line shows name, connection state and counts of unresolved required
                // and optional inputs, e.g. "- Alex [connected] required=1 optional=0".
                lines.add("- " + playerName(source, blocker.playerId()) + " ["
                        + (blocker.connected() ? "connected" : "disconnected") + "] required="
                        + blocker.unresolvedRequired() + " optional=" + blocker.unresolvedOptional());
            }
        }
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION) {
            lines.add("Pending triggered prompts: " + session.prompts().pending().size());
            for (PendingAbilityPrompt prompt : session.prompts().pending()) {
                // Each pending prompt's player and ability instance are used without a null check,
                // so both are expected to exist in the session.
                GamePlayer owner = session.player(prompt.player());
                AbilityInstance ability = session.findAbility(owner, prompt.abilityInstance());
                lines.add("- " + playerName(source, owner.id()) + " ["
                        + (owner.connected() ? "connected" : "disconnected") + "] "
                        + ability.definition().id() + " timeout=" + prompt.timeoutTick());
            }
        }
        CommandOutput.send(source, lines);
        return 1;
    }

    /**
     * Prefers the current name of an online server player and falls back to the raw UUID string
     * when that player is not connected. Unlike the night player command, it does not use the
     * session's display name.
     */
    private static String playerName(CommandSourceStack source, UUID id) {
        ServerPlayer player = source.getServer().getPlayerList().getPlayer(id);
        return player == null ? id.toString() : player.getName().getString();
    }

    /**
     * Looks the manager up from the server through ServerRuntime.get on every call; nothing is
     * cached in this class.
     */
    private static GameManager manager(CommandSourceStack source) {
        return ServerRuntime.get(source.getServer());
    }
}
