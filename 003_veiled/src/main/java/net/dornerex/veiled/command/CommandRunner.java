/*
 * Runs command actions uniformly: it checks every parsed node's requirement again, runs the
 * action, and turns any exception into failure messages, returning 1 for success and 0 otherwise.
 * reportFailure is also called directly from asynchronous callbacks and maps the exception through
 * ActionFailureProjector into translated messages with optional details.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.context.CommandContext;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.ActionFailureProjector;
import net.dornerex.veiled.server.diagnostic.DiagnosticIssue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class CommandRunner {
    private CommandRunner() {}

    public static int run(
        CommandContext<CommandSourceStack> context,
        String operation,
        Action action
    ) {
        try {
            // Re-check every parsed node's requirement at execution time.
            for (var node : context.getNodes()) {
                // A node whose predicate now fails yields the generic unavailable message and
                // result 0 without running the action.
                if (!node.getNode().canUse(context.getSource())) {
                    context.getSource().sendFailure(
                        Component.translatable("command.veiled.unavailable")
                    );
                    return 0;
                }
            }
            action.run();
            return 1;
        } catch (Exception exception) {
            reportFailure(context.getSource(), operation, exception);
            return 0;
        }
    }

    public static void reportFailure(
        CommandSourceStack source,
        String operation,
        Throwable exception
    ) {
        var failure = ActionFailureProjector.project(exception);
        // The operation label is sent first, then the projected message with its arguments.
        source.sendFailure(Component.translatable(
            "command.veiled.operation_failed", operation));
        source.sendFailure(Component.translatable(failure.messageKey(), failure.arguments().toArray()));
        // Details reach the sender only when the projection marks them client-safe; otherwise the
        // sender sees just the two lines above and the full exception goes to the server log.
        if (failure.clientSafe()) {
            for (DiagnosticIssue detail : failure.details()) {
                source.sendFailure(Component.translatable(
                    detail.translationKey(), detail.arguments().toArray()));
                // Each detail may add a path line and a location line, skipped when the path is
                // blank or the location null.
                if (!detail.path().isBlank()) {
                    source.sendFailure(Component.literal(detail.path()));
                }
                if (detail.location() != null) {
                    source.sendFailure(Component.translatable(
                        "hud.veiled.notification.location",
                        detail.location().x(),
                        detail.location().y(),
                        detail.location().z()));
                }
            }
        } else {
            Veiled.LOGGER.error("Veiled command '{}' failed", operation, exception);
        }
    }

    @FunctionalInterface
    public interface Action {
        void run() throws Exception;
    }
}
