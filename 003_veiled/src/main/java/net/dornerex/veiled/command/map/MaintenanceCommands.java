/*
 * Builds an administrator-only "maintenance" command branch with three groups: cleanup (a status
 * report and a forced retry), map (legacy map migration and releasing map runtimes), and memory
 * (diagnostics shown in chat or written to the log under a label). Each executor is wrapped in run
 * with a short description, and results reach the sender through sendTranslated, sendDiagnostics
 * or sendSuccess. The cleanup and memory handlers reach the GameManager through ServerRuntime.get
 * on the source's server. The map handlers use CommandManagers.require instead.
 */
package net.dornerex.veiled.command.map;

import static net.dornerex.veiled.command.CommandOutput.sendDiagnostics;
import static net.dornerex.veiled.command.CommandOutput.sendTranslated;
import static net.dornerex.veiled.command.CommandRunner.run;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.observer.ObserverCoordinator;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * Registers and executes maintenance administrator commands.
 */
public final class MaintenanceCommands {
    /**
     * Private constructor so this holder of static members cannot be instantiated.
     */
    private MaintenanceCommands() {}

    /**
     * Registers commands under the provided root literal.
     *
     * @param root root command builder used to add subcommands
     */
    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The administrator requirement sits on the maintenance node, so Brigadier applies it to
        // every subcommand below it.
        LiteralArgumentBuilder<CommandSourceStack> maintenance = literal("maintenance")
            .requires(CommandAccess::administrator);

        // cleanup status has no extra requirement, while cleanup retry adds canRetryCleanup, so a
        // source must pass both predicates to run retry.
        maintenance.then(literal("cleanup")
            .then(literal("status")
                .executes(context -> run(context, "Show cleanup status", () -> showCleanupStatus(context.getSource()))))
            .then(literal("retry")
                .requires(CommandAccess::canRetryCleanup)
                .executes(context -> run(context, "Retry cleanup", () -> {
                    // The int returned by retryCleanupNow is passed straight into the translated
                    // message as its argument.
                    int attempted = manager(context.getSource()).shutdownCoordinator().retryCleanupNow();
                    sendTranslated(context.getSource(), "command.veiled.maintenance.retried", attempted);
                }))));

        maintenance.then(literal("map")
            .then(literal("migrate")
                .then(argument("map", StringArgumentType.word())
                    .suggests(MapCommandSuggestions::suggestLegacyMapIds)
                    .executes(context -> run(context, "Migrate map world", () -> {
                        CommandSourceStack source = context.getSource();
                        String id = StringArgumentType.getString(context, "map");
                        // getPlayerOrException makes migration player-only: a console or command
                        // block source throws before migrateLegacyMap is reached.
                        CommandManagers.require(source).mapOperations().migrateLegacyMap(source.getPlayerOrException(), id);
                        // The confirmation is sent only after migrateLegacyMap returns; if that
                        // call throws, this line is skipped.
                        sendTranslated(source, "command.veiled.maintenance.migrating", id);
                    }))))
            .then(literal("cleanup-runtimes")
                .executes(context -> run(context, "Clean up map runtimes", () -> {
                    // The count returned by cleanupMapRuntimes becomes the argument of the
                    // released message.
                    int released = CommandManagers.require(context.getSource()).mapOperations().cleanupMapRuntimes();
                    sendTranslated(context.getSource(), "command.veiled.maintenance.released", released);
                }))));

        maintenance.then(literal("memory")
            .then(literal("status")
                .executes(context -> run(context, "Show memory status", () ->
                    sendDiagnostics(context.getSource(), manager(context.getSource()).runtimeDiagnostics().memoryDiagnostics()))))
            .then(literal("mark")
                .then(argument("label", StringArgumentType.greedyString())
                    .executes(context -> run(context, "Record memory status", () -> {
                        String label = StringArgumentType.getString(context, "label");
                        // Each diagnostics line is logged separately with the same label prefix,
                        // so every line from one mark carries the label. Only the confirmation
                        // goes to chat.
                        for (String line : manager(context.getSource()).runtimeDiagnostics().memoryDiagnostics()) {
                            Veiled.LOGGER.info("[MEM] {} {}", label, line);
                        }
                        sendTranslated(context.getSource(), "command.veiled.maintenance.memory_recorded", label);
                    })))));

        // Brigadier's then builds the child node at call time, so the maintenance node must be
        // attached only after all three groups have been added to it.
        root.then(maintenance);
    }

    /**
     * Reports state in a fixed order: termination status, session phase, pending waiting-state
     * publication, observer evacuations, then the failed-start and ancillary sections. Only the
     * last two sections print a "none" line when they are empty, and only they use translation
     * keys; the earlier lines are literal text.
     */
    private static void showCleanupStatus(CommandSourceStack source) {
        GameManager manager = manager(source);
        // Prints nothing when no termination status is present.
        manager.shutdownCoordinator().terminationStatus().ifPresent(status -> source.sendSuccess(() -> Component.literal(
            "Match " + status.matchId() + " termination stage=" + status.stage()
                + ", failures=" + status.retryFailures()
                + ", retry in " + status.nextRetryTicks() + " ticks"
                + ", last failure=" + status.lastFailure()), false));
        // The null check guards the three session reads inside the supplier below.
        if (manager.session() != null) {
            source.sendSuccess(() -> Component.literal("Match phase=" + manager.session().phase()
                + ", remaining ticks=" + manager.session().phaseTicksRemaining()
                + ", finished=" + manager.session().finished()), false);
        }
        if (manager.shutdownCoordinator().waitingPublicationPending()) {
            source.sendSuccess(() -> Component.literal("Runtime released; waiting-state publication pending"), false);
        }
        // Prints one line per pending evacuation; an empty list prints nothing.
        for (ObserverCoordinator.EvacuationStatus evacuation : manager.observerLifecycle().pendingEvacuations()) {
            source.sendSuccess(() -> Component.literal("Observer evacuation match=" + evacuation.matchId()
                + ", player=" + evacuation.playerId()
                + ", dimension=" + evacuation.dimension()
                + ", online=" + evacuation.online()), false);
        }
        Optional<GameManager.FailedStartCleanupStatus> failedStart = manager.shutdownCoordinator().failedStartCleanupStatus();
        if (failedStart.isPresent()) {
            GameManager.FailedStartCleanupStatus status = failedStart.get();
            sendTranslated(source, "command.veiled.maintenance.cleanup.failed_start.header");
            sendTranslated(source, "command.veiled.maintenance.cleanup.failed_start.entry",
                status.matchId(), status.runtimeId(), status.failures(), status.queuedTicks(),
                status.nextRetryTicks(), valueOrNone(status.lastFailure()));
        } else {
            sendTranslated(source, "command.veiled.maintenance.cleanup.failed_start.none");
        }
        List<GameManager.AncillaryCleanupStatus> ancillary = manager.shutdownCoordinator().ancillaryCleanupStatuses();
        if (ancillary.isEmpty()) {
            sendTranslated(source, "command.veiled.maintenance.cleanup.ancillary.none");
        } else {
            // The header carries the entry count, so two statuses give a header with 2 followed by
            // two entry lines.
            sendTranslated(source, "command.veiled.maintenance.cleanup.ancillary.header", ancillary.size());
            for (GameManager.AncillaryCleanupStatus status : ancillary) {
                sendTranslated(source, "command.veiled.maintenance.cleanup.ancillary.entry",
                    status.matchId(), status.failures(), status.pendingSteps(), status.queuedTicks(),
                    status.nextRetryTicks(), valueOrNone(status.lastFailure()));
            }
        }
    }

    /**
     * A null value maps to the translated "none" component rather than the literal text "null".
     */
    private static Component valueOrNone(String value) {
        return value == null ? Component.translatable("command.veiled.none") : Component.literal(value);
    }

    /**
     * Resolves the GameManager for the source's server; used by the cleanup and memory handlers.
     */
    private static GameManager manager(CommandSourceStack source) {
        return ServerRuntime.get(source.getServer());
    }
}
