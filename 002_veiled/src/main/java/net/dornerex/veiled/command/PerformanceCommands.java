/*
 * Builds an administrator-only "debug performance" branch whose subcommands read or change the
 * shared PerformanceRegistry. They can show three summary views that differ only in their category
 * string, show the newest startup trace, reset observations, switch detailed tracing, and export a
 * snapshot through the game manager. Each view takes a fresh snapshot when it runs.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceReportWriter;
import net.dornerex.veiled.debug.performance.PerformanceSnapshot;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

final class PerformanceCommands {

    private PerformanceCommands() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        var performance = Commands.literal("performance")
                .requires(CommandAccess::administrator);
        // Creates one literal per name, and each lambda captures its own loop variable. Through
        // the switch, "acoustics" gives "ACOUSTIC", "navigation" gives "NAVIGATION", and "summary"
        // falls to the default and passes an empty category.
        for (String name : List.of("summary", "acoustics", "navigation")) {
            performance.then(Commands.literal(name)
                    .executes(context -> CommandRunner.run(context, "Show performance", () -> {
                        var source = context.getSource();
                        PerformanceSnapshot snapshot = PerformanceRegistry.shared.snapshot();
                        String category = switch (name) {
                            case "acoustics" -> "ACOUSTIC";
                            case "navigation" -> "NAVIGATION";
                            default -> "";
                        };
                        CommandOutput.sendDiagnostics(source, PerformanceReportWriter.summary(snapshot, category));
                    })));
        }
        performance.then(Commands.literal("startup")
                .executes(context -> CommandRunner.run(context, "Show startup trace", () -> {
                    var traces = PerformanceRegistry.shared.snapshot().startups();
                    // Emptiness is checked first because getLast throws NoSuchElementException on
                    // an empty list. Otherwise the last trace in the list is printed with
                    // toString.
                    CommandOutput.send(context.getSource(), traces.isEmpty()
                            ? "No completed startup." : traces.getLast().toString());
                })));
        performance.then(Commands.literal("reset")
                .executes(context -> CommandRunner.run(context, "Reset performance", () -> {
                    PerformanceRegistry.shared.reset();
                    CommandOutput.send(context.getSource(), "Performance observations reset.");
                })));
        performance.then(Commands.literal("tracing")
                .then(Commands.argument("enabled", BoolArgumentType.bool())
                        .executes(context -> CommandRunner.run(context, "Configure detailed tracing", () -> {
                            // Only changes the registry flag and sends no confirmation message.
                            PerformanceRegistry.shared.detailed(
                                    BoolArgumentType.getBool(context, "enabled"));
                        }))));
        performance.then(Commands.literal("export")
                .executes(context -> CommandRunner.run(context, "Export performance", () -> {
                    PerformanceSnapshot snapshot = PerformanceRegistry.shared.snapshot();
                    var source = context.getSource();
                    // The export finishes later through the returned future, after
                    // CommandRunner.run has already returned. whenComplete can run on another
                    // thread, so the reply is posted back to the server thread with execute. It
                    // reports the path on success or the failure's message.
                    ServerRuntime.get(source.getServer()).exportPerformance(snapshot)
                            .whenComplete((path, failure) -> source.getServer().execute(() ->
                                    CommandOutput.send(source, failure == null
                                            ? "Performance report: " + path
                                            : "Performance export failed: " + failure.getMessage())));
                })));
        // Full path is root, then debug, then performance. The administrator requirement sits on
        // the performance node, not on debug.
        root.then(Commands.literal("debug").then(performance));
    }
}
