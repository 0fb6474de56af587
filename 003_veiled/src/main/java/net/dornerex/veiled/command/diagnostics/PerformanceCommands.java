/*
 * Adds an administrator-only "performance" branch under a "debug" literal, working on the
 * process-wide PerformanceRegistry.shared. Three report subcommands render a fresh snapshot
 * through PerformanceReportWriter, "startup" shows the latest startup trace, "reset" clears
 * observations, and "tracing <enabled>" switches detailed tracing. "export" hands a snapshot to
 * runtime diagnostics; it completes asynchronously, so its reply is posted back onto the server
 * thread.
 */
package net.dornerex.veiled.command.diagnostics;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceReportWriter;
import net.dornerex.veiled.debug.performance.PerformanceSnapshot;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;

import static net.dornerex.veiled.command.CommandRunner.run;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

public final class PerformanceCommands {
    private PerformanceCommands() {
    }

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> performance =
                literal("performance").requires(CommandAccess::administrator);
        // One literal is built per domain, and each executes lambda captures its own domain
        // string, which later selects the report label.
        for (String domain : List.of("summary", "acoustics", "navigation")) {
            performance.then(literal(domain).executes(context -> run(context, "Show performance", () -> {
                CommandSourceStack source = context.getSource();
                PerformanceSnapshot snapshot = PerformanceRegistry.shared.snapshot();
                // "summary" falls through to the default and passes an empty label, while
                // "acoustics" and "navigation" pass an upper-case label to the report writer.
                String label = switch (domain) {
                    case "acoustics" -> "ACOUSTIC";
                    case "navigation" -> "NAVIGATION";
                    default -> "";
                };
                CommandOutput.sendDiagnostics(source, PerformanceReportWriter.summary(snapshot, label));
            })));
        }
        performance.then(literal("startup").executes(context -> run(context, "Show startup trace", () -> {
            // The last element of the startups list is shown as the most recent completed startup;
            // an empty list gets a fixed message instead, because getLast would throw
            // NoSuchElementException.
            var startups = PerformanceRegistry.shared.snapshot().startups();
            CommandOutput.send(context.getSource(),
                    startups.isEmpty() ? "No completed startup." : startups.getLast().toString());
        })));
        performance.then(literal("reset").executes(context -> run(context, "Reset performance", () -> {
            PerformanceRegistry.shared.reset();
            CommandOutput.send(context.getSource(), "Performance observations reset.");
        })));
        performance.then(literal("tracing")
                .then(argument("enabled", BoolArgumentType.bool()).executes(context -> run(context,
                        "Configure detailed tracing", () -> PerformanceRegistry.shared.detailed(
                                BoolArgumentType.getBool(context, "enabled"))))));
        performance.then(literal("export").executes(context -> run(context, "Export performance", () -> {
            PerformanceSnapshot snapshot = PerformanceRegistry.shared.snapshot();
            CommandSourceStack source = context.getSource();
            ServerRuntime.get(source.getServer()).runtimeDiagnostics().exportPerformance(snapshot)
                    .whenComplete((path, failure) -> source.getServer().execute(() -> CommandOutput.send(source,
                            failure == null ? "Performance report: " + path
                                    : "Performance export failed: " + failure.getMessage())));
        })));
        // This "debug" literal carries no requirement of its own; the administrator check lives on
        // the performance node.
        root.then(literal("debug").then(performance));
    }
}
