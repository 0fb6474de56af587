/*
 * Runs an admin command action and turns its result into chat feedback. Before running, it
 * re-tests each parsed node's requirement against the source, so a command whose state-dependent
 * access has lapsed reports unavailable instead of acting. Known result details map to dedicated
 * message keys, and the rest fall back to a key built from the result code. Success codes are sent
 * as normal output and the others as failures. An exception from the action is reported, with an
 * extra notice when the match is in a faulted state.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;

import java.util.Locale;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.participant.admin.AdminActor;
import net.dornerex.veiled.game.participant.admin.AdminResult;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class AdminCommandRunner {
    private AdminCommandRunner() {}

    /**
     * Non-player sources, such as the console, act with a null id under the name "server".
     */
    public static AdminActor actor(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player
            ? new AdminActor(player.getUUID(), player.getGameProfile().name())
            : new AdminActor(null, "server");
    }

    public static int runAdmin(
        CommandContext<CommandSourceStack> context, String operation,
        Supplier<AdminResult> action
    ) {
        CommandSourceStack source = context.getSource();
        try {
            // Requirements are checked again at run time because state can change between parsing
            // and execution.
            for (ParsedCommandNode<CommandSourceStack> node : context.getNodes()) {
                if (!node.getNode().canUse(source)) {
                    source.sendFailure(Component.translatable("command.veiled.unavailable"));
                    return 0;
                }
            }
            AdminResult result = action.get();
            // The action has already run; a failure while sending feedback is only logged.
            try {
                String reason = switch (result.detail()) {
                    case "ALLOCATION_LOCKED" -> "allocation_locked";
                    case "RESERVED_ROLE_DISABLED" -> "disabled_role";
                    case "ROLE_CHANGED_RESOLUTION_FAILED",
                        "decision_accepted_resolution_failed" -> "committed_failure";
                    case "recovery_not_configured" -> "recovery_not_configured";
                    case "UNSUPPORTED_ACQUISITION" -> "unsupported_acquisition";
                    default -> null;
                };
                // Without a mapped detail the key comes from the code; code APPLIED gives
                // "command.veiled.admin.result.applied".
                MutableComponent feedback = Component.translatable("command.veiled.admin."
                    + (reason == null ? "result." + result.code().name().toLowerCase(Locale.ROOT)
                    : reason));
                // APPLIED, UNCHANGED and PENDING count as normal output; every other code is shown
                // as a failure.
                if (result.code() == AdminResult.Code.APPLIED
                    || result.code() == AdminResult.Code.UNCHANGED
                    || result.code() == AdminResult.Code.PENDING) {
                    CommandOutput.send(source, feedback);
                } else source.sendFailure(feedback);
            } catch (RuntimeException feedbackFailure) {
                Veiled.LOGGER.warn("Admin command '{}' completed with {}; feedback failed",
                    operation, result.code(), feedbackFailure);
            }
            // The command reports 1 only when the action changed something, whatever the code.
            return result.changed() ? 1 : 0;
        } catch (Exception failure) {
            CommandRunner.reportFailure(source, operation, failure);
            GameManager manager = ServerRuntime.find(source.getServer());
            // If the match has entered a fault state, the admin is also told so.
            if (manager != null && manager.matchFaulted()) {
                source.sendFailure(Component.translatable("command.veiled.admin.failure_state"));
            }
            return 0;
        }
    }
}
