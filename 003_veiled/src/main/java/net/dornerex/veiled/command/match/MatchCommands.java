/*
 * Builds the admin "match" command subtree and attaches it to the given root. Each executor looks
 * up the server's GameManager, delegates to one of its coordinators (startup, shutdown,
 * administration, configuration) and reports the outcome through CommandOutput, mostly with
 * translation keys. Almost every executor runs its body inside CommandRunner.run or
 * AdminCommandRunner.runAdmin, along with a label string. Every node hangs under an
 * administrator-gated "match" literal, and most also add their own CommandAccess check. Two
 * read-only reports, overall status and night status, read the live GameSession when there is one
 * and the waiting configuration otherwise.
 */
package net.dornerex.veiled.command.match;

import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.command.AdminCommandRunner;
import net.dornerex.veiled.command.AdminParticipantResolver;
import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.action.ActionEngine;
import net.dornerex.veiled.game.mechanics.prompt.PendingAbilityPrompt;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.payload.setup.snapshot.MatchSetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.MatchStartupCoordinator;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.setup.GameStartCheck;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Static-only holder for the registration logic, and the private constructor keeps it from being
 * instantiated.
 */
public final class MatchCommands {
    private MatchCommands() {
    }

    /**
     * Brigadier's then(builder) builds the child node at the moment of the call, so every
     * subcommand must be attached to a builder before that builder is passed to its parent; that
     * is why night is finished before match.then(night) and why root.then(match) comes last.
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> match = admin("match");
        // Access needs both the administrator check inherited from "match" and
        // canConfigureWaitingPlayer; getPlayerOrException makes this usable only from a player
        // source.
        match.then(Commands.literal("setup").requires(CommandAccess::canConfigureWaitingPlayer).executes(context -> CommandRunner.run(context, "Open match setup", () -> {
            CommandSourceStack source = context.getSource();
            ServerPlayer player = source.getPlayerOrException();
            GameManager manager = manager(source);
            // The setup snapshot is pushed first, then the setup view is sent with the flag set to
            // true.
            manager.setupAccess().sendSetupSnapshot(player, SetupSnapshotPayload.PUSH);
            ServerPlayNetworking.send(player, new MatchSetupPayload(manager.configuration().matchSetupView(), true));
        })));
        match.then(admin("status").executes(context -> CommandRunner.run(context, "Show status", () -> showGameInfo(context.getSource()))));
        // Unlike its siblings, this executor does not go through CommandRunner and returns the
        // Brigadier result itself: 1 when ready, 0 otherwise.
        match.then(admin("check").requires(CommandAccess::canCheckMatch).executes(context -> {
            // Repeats the requires predicate at execution time; if it no longer holds, only the
            // unavailable failure is sent and nothing is checked.
            if (!CommandAccess.canCheckMatch(context.getSource())) {
                context.getSource().sendFailure(Component.translatable("command.veiled.unavailable"));
                return 0;
            }
            GameStartCheck check = manager(context.getSource()).startup().checkStart();
            // A ready result reports the player count and only WARNING issues as normal output; a
            // failed result reports only ERROR issues, each as a failure message.
            if (check.ready()) {
                CommandOutput.sendTranslated(context.getSource(), "command.veiled.match.ready", check.players().size());
                check.issues().stream()
                    .filter(issue -> issue.severity() == IssueSeverity.WARNING)
                    .forEach(issue -> CommandOutput.send(context.getSource(), Component.translatable(issue.translationKey(), issue.arguments().toArray())));
                return 1;
            }
            check.issues().stream()
                .filter(issue -> issue.severity() == IssueSeverity.ERROR)
                .forEach(issue -> context.getSource().sendFailure(Component.translatable(issue.translationKey(), issue.arguments().toArray())));
            return 0;
        }));
        match.then(admin("start").requires(CommandAccess::canStartMatch).executes(context -> CommandRunner.run(context, "Start game", () -> {
            CommandSourceStack source = context.getSource();
            MatchStartupCoordinator coordinator = manager(source).startup();
            // The initiator UUID is passed only when the source entity is a ServerPlayer, so
            // console or non-player sources start the game with null.
            coordinator.startGame(source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null);
            // The reply says the match is loading rather than started.
            CommandOutput.sendTranslated(context.getSource(), "command.veiled.match.loading");
        })));
        match.then(admin("stop").requires(CommandAccess::canStopMatch).executes(context -> CommandRunner.run(context, "Stop game", () -> {
            // stopGame's boolean chooses between the confirmation key and the no-active-game error
            // key, and both are sent through the same sendTranslated call.
            boolean stopped = manager(context.getSource()).shutdownCoordinator().stopGame();
            CommandOutput.sendTranslated(context.getSource(), stopped ? "command.veiled.match.stopped" : "error.veiled.no_active_game");
        })));
        match.then(admin("terminate").requires(CommandAccess::canTerminateFailedMatch).executes(context -> CommandRunner.run(context, "Terminate failed match", () -> {
            boolean terminated = manager(context.getSource()).shutdownCoordinator().terminateFailedResolution();
            CommandOutput.sendTranslated(context.getSource(), terminated ? "command.veiled.match.failed_resolution_terminated" : "error.veiled.match.no_failed_resolution");
        })));

        // "phase" itself is administrator-gated, and "skip" additionally requires canSkipPhase.
        match.then(admin("phase").then(Commands.literal("skip").requires(CommandAccess::canSkipPhase).executes(context -> CommandRunner.run(context, "Skip phase", () -> {
            manager(context.getSource()).matchAdministration().skipPhase();
            CommandOutput.sendTranslated(context.getSource(), "command.veiled.match.phase_skipped");
        }))));
        LiteralArgumentBuilder<CommandSourceStack> night = admin("night");
        night.then(Commands.literal("force").requires(CommandAccess::canForceNightProgress).executes(context -> CommandRunner.run(context, "Force night progress", () -> {
            manager(context.getSource()).matchAdministration().forceNightProgress();
            CommandOutput.sendTranslated(context.getSource(), "command.veiled.match.night_forced");
        })));
        night.then(Commands.literal("status").executes(context -> CommandRunner.run(context, "Show night status", () -> showNightStatus(context.getSource()))));
        // word() accepts a single token, so the requested player must be a name or identifier
        // without spaces, as AdminParticipantResolver expects.
        night.then(Commands.literal("player").requires(CommandAccess::canSkipNightPlayer).then(Commands.argument("player", StringArgumentType.word())
            .suggests((context, builder) -> {
                GameSession session = manager(context.getSource()).session();
                // Suggestions come from the session's player names; with no active session the
                // list is empty.
                if (session != null) session.players().forEach(player -> builder.suggest(session.playerName(player.id())));
                return builder.buildFuture();
            })
            .executes(context -> AdminCommandRunner.runAdmin(context, "Skip missing player night input", () -> {
                CommandSourceStack source = context.getSource();
                GameManager manager = manager(source);
                GameSession session = manager.session();
                // Without a session the body throws instead of reaching the resolver or the
                // administration call.
                if (session == null) throw new IllegalArgumentException("No active match");
                String requested = StringArgumentType.getString(context, "player");
                // The requested text is resolved to a session participant first, and
                // forceNightPlayer's return value becomes the body's result, together with the
                // acting source from AdminCommandRunner.actor.
                return manager.matchAdministration().forceNightPlayer(AdminParticipantResolver.resolve(session, requested), AdminCommandRunner.actor(source));
            }))));
        match.then(night);

        // Adds the decision subcommands to the same match node, so they sit under its
        // administrator check.
        AdminDecisionCommands.register(match);

        // Pause and resume share pauseMatch and differ only in the boolean: true pauses, false
        // resumes.
        match.then(Commands.literal("pause").requires(CommandAccess::canPauseMatch).executes(context -> AdminCommandRunner.runAdmin(context, "Pause match", () -> manager(context.getSource()).matchAdministration().pauseMatch(true, AdminCommandRunner.actor(context.getSource())))));
        match.then(Commands.literal("resume").requires(CommandAccess::canResumeMatch).executes(context -> AdminCommandRunner.runAdmin(context, "Resume match", () -> manager(context.getSource()).matchAdministration().pauseMatch(false, AdminCommandRunner.actor(context.getSource())))));
        // longArg(1L) rejects 0 and negative values at parse time, so "time add 30" hands 30L to
        // addDiscussionTime, while "time add 0" never reaches the executor.
        match.then(Commands.literal("time").then(Commands.literal("add").requires(CommandAccess::canExtendDiscussion).then(Commands.argument("seconds", LongArgumentType.longArg(1L)).executes(context -> AdminCommandRunner.runAdmin(context, "Extend discussion", () -> manager(context.getSource()).matchAdministration().addDiscussionTime(LongArgumentType.getLong(context, "seconds"), AdminCommandRunner.actor(context.getSource())))))));
        root.then(match);
    }

    /**
     * Creates a literal gated by CommandAccess::administrator; children built with plain
     * Commands.literal rely on an enclosing admin literal for that check.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name) {
        return Commands.literal(name).requires(CommandAccess::administrator);
    }

    /**
     * Always returns 1. Lobby and configuration lines are printed unconditionally, and the session
     * lines are added only while a GameSession exists.
     */
    private static int showGameInfo(CommandSourceStack source) {
        GameManager manager = manager(source);
        CommandOutput.sendTranslated(source, "command.veiled.match.state", manager.state());
        // The preparation line appears only while the startup coordinator reports progress.
        manager.startup().matchPreparationProgress().ifPresent(progress -> CommandOutput.sendTranslated(source, "command.veiled.match.preparation", progress.stage(), progress.completed(), progress.total(), progress.detail()));
        CommandOutput.sendTranslated(source, "command.veiled.match.participants", manager.connections().waitingParticipants().size());
        CommandOutput.sendTranslated(source, "command.veiled.match.online", source.getServer().getPlayerList().getPlayers().size());
        Optional<GameManager.FailedStartCleanupStatus> failedStart = manager.shutdownCoordinator().failedStartCleanupStatus();
        // Shows the failed start's runtime id, or the translated "none" when no failed-start
        // cleanup is recorded.
        CommandOutput.sendTranslated(source, "command.veiled.match.failed_cleanup", failedStart.isPresent() ? failedStart.get().runtimeId() : Component.translatable("command.veiled.none"));
        CommandOutput.sendTranslated(source, "command.veiled.match.pending_cleanup", manager.shutdownCoordinator().ancillaryCleanupStatuses().size());
        // A null preset id means the roster was configured by hand, so the custom-roster label is
        // shown instead of an id.
        CommandOutput.sendTranslated(source, "command.veiled.roster.source", manager.configuration().waitingConfig().roster().sourcePresetId() == null ? Component.translatable("screen.veiled.roster_setup.custom") : manager.configuration().waitingConfig().roster().sourcePresetId());
        RosterCounts counts = manager.configuration().waitingConfig().roster().configuration().publicCounts();
        CommandOutput.sendTranslated(source, "command.veiled.roster.counts", counts.villagers(), counts.burdeners(), counts.accomplices(), counts.instigators(), counts.neutrals());
        // The map is looked up only when a map id is configured; a null result from either step is
        // reported as "none", and the capacity line below is then skipped.
        MapDefinition selected = manager.configuration().waitingConfig().mapId() == null ? null : manager.maps().get(manager.configuration().waitingConfig().mapId());
        CommandOutput.sendTranslated(source, "command.veiled.match.map", selected == null ? Component.translatable("command.veiled.none") : selected.id());
        if (selected != null) CommandOutput.sendTranslated(source, "command.veiled.maps.capacity", selected.capacity());
        GameSession session = manager.session();
        if (session != null) {
            CommandOutput.sendTranslated(source, "command.veiled.match.phase", session.phase());
            CommandOutput.sendTranslated(source, "command.veiled.admin.health", manager.matchFaulted(), session.resolution().status(), manager.matchTerminating());
            CommandOutput.sendTranslated(source, "command.veiled.admin.paused", session.paused());
            CommandOutput.sendTranslated(source, "command.veiled.match.round", session.round());
            CommandOutput.sendTranslated(source, "command.veiled.match.tick", session.currentTick());
            CommandOutput.sendTranslated(source, "command.veiled.match.remaining_ticks", session.phaseTicksRemaining());
            // The alive count is computed by filtering session players on GamePlayer::alive rather
            // than read from a stored counter.
            CommandOutput.sendTranslated(source, "command.veiled.match.alive", session.players().stream().filter(GamePlayer::alive).count());
        }
        return 1;
    }

    /**
     * Returns 1 even when there is no session, sending the no-active-game key as ordinary output
     * rather than as a failure. The lines are plain English strings, not translation keys.
     */
    private static int showNightStatus(CommandSourceStack source) {
        GameSession session = manager(source).session();
        if (session == null) {
            CommandOutput.sendTranslated(source, "error.veiled.no_active_game");
            return 1;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Night phase: " + session.phase());
        // During NIGHT_SELECTION each blocker is listed, for example "- <name> [disconnected]
        // required=2 optional=0".
        if (session.phase() == MatchPhase.NIGHT_SELECTION) {
            lines.add("Minimum time remaining: " + session.nightMinimumTicksRemaining() + " ticks");
            List<ActionEngine.NightBlocker> blockers = session.actions().nightBlockers();
            lines.add("Players not ready: " + blockers.size());
            for (ActionEngine.NightBlocker blocker : blockers) {
                lines.add("- " + playerName(source, blocker.playerId()) + " [" + (blocker.connected() ? "connected" : "disconnected") + "] required=" + blocker.unresolvedRequired() + " optional=" + blocker.unresolvedOptional());
            }
        }
        // During NIGHT_RESOLUTION the pending triggered prompts are listed with their owner,
        // ability definition id and timeout tick; any other phase prints only the phase line.
        if (session.phase() == MatchPhase.NIGHT_RESOLUTION) {
            lines.add("Pending triggered prompts: " + session.prompts().pending().size());
            for (PendingAbilityPrompt prompt : session.prompts().pending()) {
                GamePlayer owner = session.player(prompt.player());
                AbilityInstance ability = session.findAbility(owner, prompt.abilityInstance());
                lines.add("- " + playerName(source, owner.id()) + " [" + (owner.connected() ? "connected" : "disconnected") + "] " + ability.definition().id() + " timeout=" + prompt.timeoutTick());
            }
        }
        // All collected lines are handed to CommandOutput in one call.
        CommandOutput.send(source, lines);
        return 1;
    }

    /**
     * Returns the online player's name, or falls back to the raw UUID string when the player is
     * not in the server's player list.
     */
    private static String playerName(CommandSourceStack source, UUID id) {
        ServerPlayer player = source.getServer().getPlayerList().getPlayer(id);
        return player == null ? id.toString() : player.getName().getString();
    }

    /**
     * Every command resolves the GameManager from the source's server through ServerRuntime and
     * does not cache it.
     */
    private static GameManager manager(CommandSourceStack source) {
        return ServerRuntime.get(source.getServer());
    }
}
