/*
 * Adds an administrator-only "audit" branch with two subcommands. "audit tail [count]" prints the
 * most recent match administration audit entries; the count defaults to 30 and may be 1 to 500.
 * "audit save" writes the active session's entries to a JSON Lines file under logs/veiled. Both
 * look up the game manager for the caller's server through ServerRuntime.
 */
package net.dornerex.veiled.command.diagnostics;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.util.List;

import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.debug.AuditEntry;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.commands.CommandSourceStack;

import static net.dornerex.veiled.command.CommandRunner.run;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

public final class AuditCommands {
    private AuditCommands() {
    }

    public static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(literal("audit").requires(CommandAccess::administrator)
                .then(literal("tail").executes(context -> tail(context, 30))
                        .then(argument("count", IntegerArgumentType.integer(1, 500)).executes(context ->
                                tail(context, IntegerArgumentType.getInteger(context, "count")))))
                .then(literal("save").executes(context -> run(context, "Save audit", () -> {
                    GameManager manager = manager(context.getSource());
                    var session = manager.session();
                    // Saving needs a live session for its match id, seed and entries; without one
                    // the command fails with a translated no-active-game error and writes nothing.
                    if (session == null) {
                        throw VeiledOperationException.translated("error.veiled.no_active_game");
                    }
                    // The file name joins match id and seed, with the seed printed unsigned so a
                    // negative long still gives plain digits, e.g. match "m1" with seed -1 becomes
                    // m1-18446744073709551615.jsonl.
                    session.auditStore().save(Path.of("logs", "veiled", session.matchId() + "-"
                            + Long.toUnsignedString(session.seed()) + ".jsonl"), session.auditEntries());
                    CommandOutput.sendTranslated(context.getSource(), "command.veiled.audit.saved");
                }))));
    }

    private static int tail(CommandContext<CommandSourceStack> context, int count) {
        List<AuditEntry> entries = manager(context.getSource()).matchAdministration().auditEntries();
        // Start index of the last count entries, clamped at zero: with 12 entries and count 30 all
        // 12 print from index 0, while with 100 entries and count 30 printing starts at index 70.
        int first = Math.max(0, entries.size() - count);
        for (int index = first; index < entries.size(); index++) {
            CommandOutput.send(context.getSource(), entries.get(index).toString());
        }
        // Returns the number of lines printed, which Brigadier uses as the command result; this is
        // 0 when there are no entries.
        return entries.size() - first;
    }

    private static GameManager manager(CommandSourceStack source) {
        return ServerRuntime.get(source.getServer());
    }
}
