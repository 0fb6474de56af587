/*
 * Registers an administrator-only maintenance branch with three groups: cleanup status and retry,
 * map migration and runtime release, and memory diagnostics that are either shown to the sender or
 * written to the server log under a label. Cleanup status reads an optional failed-start cleanup
 * and a list of ancillary cleanups from the game manager and prints one translated line per
 * record.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

final class MaintenanceCommands {
	private MaintenanceCommands() {
	}

	static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
		LiteralArgumentBuilder<CommandSourceStack> maintenance = Commands.literal("maintenance").requires(CommandAccess::administrator);
		// Status needs only the administrator permission, so it can be viewed even when retry is
		// unavailable.
		maintenance.then(Commands.literal("cleanup").then(Commands.literal("status").executes(context -> CommandRunner.run(context, "Show cleanup status", () -> {
			showCleanupStatus(context.getSource());
		}))).then(Commands.literal("retry").requires(CommandAccess::canRetryCleanup).executes(context -> CommandRunner.run(context, "Retry cleanup", () -> {
			int queued = manager(context.getSource()).retryCleanupNow();
			CommandOutput.sendTranslated(context.getSource(), "command.veiled.maintenance.retried", queued);
		}))));
		// Suggestions for the map word come from the legacy map ids listed by
		// MapCommandSuggestions.
		maintenance.then(Commands.literal("map").then(Commands.literal("migrate").then(Commands.argument("map", StringArgumentType.word()).suggests(MapCommandSuggestions::suggestLegacyMapIds).executes(context -> CommandRunner
				.run(context, "Migrate map world", () -> {
					CommandSourceStack source = context.getSource();
					String id = StringArgumentType.getString(context, "map");
					// Migration needs a player source: getPlayerOrException throws for the
					// console, and CommandRunner turns that into a failure message.
					CommandManagers.require(source).migrateLegacyMap(source.getPlayerOrException(), id);
					CommandOutput.sendTranslated(source, "command.veiled.maintenance.migrating", id);
				}))))
				.then(Commands.literal("cleanup-runtimes").executes(context -> CommandRunner.run(context, "Clean up map runtimes",
						() -> {
							// The number of runtimes the manager released is echoed back in the
							// confirmation.
							int released = CommandManagers.require(context.getSource()).cleanupMapRuntimes();
							CommandOutput.sendTranslated(context.getSource(), "command.veiled.maintenance.released",
									released);
						}))));
		maintenance.then(Commands.literal("memory").then(Commands.literal("status").executes(context -> CommandRunner.run(context, "Show memory status", () -> {
			CommandOutput.sendDiagnostics(context.getSource(), manager(context.getSource()).memoryDiagnostics());
		}))).then(Commands.literal("mark").then(Commands.argument("label", StringArgumentType.greedyString()).executes(context -> CommandRunner.run(context, "Record memory status", () -> {
			String label = StringArgumentType.getString(context, "label");
			// Each diagnostic line is logged with the label in front, so marks can be told apart
			// in the log; the sender gets only a confirmation.
			for (String line : manager(context.getSource()).memoryDiagnostics())
				Veiled.LOGGER.info("[MEM] {} {}", label, line);
			CommandOutput.sendTranslated(context.getSource(), "command.veiled.maintenance.memory_recorded",
					label);
		})))));
		root.then(maintenance);
	}

	/**
	 * Failed-start output comes first and always yields at least one line, either its header and
	 * entry or a none line.
	 */
	private static void showCleanupStatus(net.minecraft.commands.CommandSourceStack source) {
		GameManager manager = manager(source);
		Optional<GameManager.FailedStartCleanupStatus> failedStart = manager.failedStartCleanupStatus();
		if (failedStart.isPresent()) {
			GameManager.FailedStartCleanupStatus status = failedStart.get();
			CommandOutput.sendTranslated(source, "command.veiled.maintenance.cleanup.failed_start.header");
			CommandOutput.sendTranslated(source,
					"command.veiled.maintenance.cleanup.failed_start.entry",
					status.matchId(), status.runtimeId(), status.failures(), status.queuedTicks(),
					status.nextRetryTicks(), valueOrNone(status.lastFailure()));
		} else {
			CommandOutput.sendTranslated(source, "command.veiled.maintenance.cleanup.failed_start.none");
		}
		List<GameManager.AncillaryCleanupStatus> ancillary = manager.ancillaryCleanupStatuses();
		// An empty ancillary list ends with a none line; otherwise a header with the count
		// precedes one entry per record.
		if (ancillary.isEmpty()) {
			CommandOutput.sendTranslated(source, "command.veiled.maintenance.cleanup.ancillary.none");
			return;
		}
		CommandOutput.sendTranslated(source, "command.veiled.maintenance.cleanup.ancillary.header",
				ancillary.size());
		for (GameManager.AncillaryCleanupStatus status : ancillary) {
			CommandOutput.sendTranslated(source, "command.veiled.maintenance.cleanup.ancillary.entry",
					status.matchId(), status.failures(), status.pendingSteps(), status.queuedTicks(),
					status.nextRetryTicks(), valueOrNone(status.lastFailure()));
		}
	}

	/**
	 * A null last failure shows the translated none text instead of the literal string null.
	 */
	private static Component valueOrNone(String value) {
		return value == null ? Component.translatable("command.veiled.none") : Component.literal(value);
	}

	private static GameManager manager(net.minecraft.commands.CommandSourceStack source) {
		return ServerRuntime.get(source.getServer());
	}
}
