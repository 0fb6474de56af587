/*
 * Registers an administrator-only audit branch: tail prints the newest audit entries held by the
 * game manager, and save writes the active session's audit log to a JSON-lines file under
 * logs/veiled. Both look up the manager from the command source's server on each call.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.util.List;

import net.dornerex.veiled.debug.AuditEntry;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.VeiledOperationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

final class AuditCommands {
    private AuditCommands() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("audit")
            .requires(CommandAccess::administrator)
            .then(Commands.literal("tail")
                .executes(context -> tail(context, 30))
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 500))
                    .executes(context -> tail(context, IntegerArgumentType.getInteger(context, "count")))))
            .then(Commands.literal("save").executes(context -> CommandRunner.run(context, "Save audit", () -> {
                GameManager manager = manager(context.getSource());
                if (manager.session() == null) {
                    throw VeiledOperationException.translated("error.veiled.no_active_game");
                }
                // The file name joins the match id and the seed printed as unsigned, so a negative
                // seed still yields plain digits; a seed of -1 gives the suffix
                // 18446744073709551615.
                Path path = Path.of("logs", "veiled",
                    manager.session().matchId() + "-" + Long.toUnsignedString(
                        manager.session().seed()) + ".jsonl");
                manager.session().saveAudit(path);
                CommandOutput.sendTranslated(context.getSource(), "command.veiled.audit.saved");
            }))));
    }

    private static int tail(CommandContext<CommandSourceStack> context, int count) {
        List<AuditEntry> entries = manager(context.getSource()).auditEntries();
        // Index of the first entry to send, clamped to zero: with 10 entries and count 30 it is 0
        // and all 10 are sent, with 100 entries it is 70 and the last 30 are sent.
        int start = Math.max(0, entries.size() - count);
        for (int i = start; i < entries.size(); i++) {
            CommandOutput.send(context.getSource(), entries.get(i).toString());
        }
        return entries.size() - start;
    }

    private static GameManager manager(CommandSourceStack source) {
        return ServerRuntime.get(source.getServer());
    }
}
