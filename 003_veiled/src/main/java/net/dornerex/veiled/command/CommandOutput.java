/*
 * Sends command feedback to a source: plain, translated and component messages and line lists go
 * out as success feedback, diagnostics in dark gray, and fail sends an error.
 */
package net.dornerex.veiled.command;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class CommandOutput {
    private CommandOutput() {}

    public static void send(CommandSourceStack source, String message) {
        // The false flag keeps the message from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(message), false);
    }

    public static void send(CommandSourceStack source, Component message) {
        source.sendSuccess(() -> message, false);
    }

    public static void sendTranslated(CommandSourceStack source, String key, Object... arguments) {
        send(source, Component.translatable(key, arguments));
    }

    public static void send(CommandSourceStack source, List<String> lines) {
        // A list of strings becomes one message with embedded newlines, whereas sendLines sends
        // each component as its own message.
        send(source, String.join("\n", lines));
    }

    public static void sendLines(CommandSourceStack source, List<Component> lines) {
        for (Component line : lines) {
            send(source, line);
        }
    }

    /**
     * Diagnostics take the same non-broadcast success path, styled dark gray to set them apart.
     */
    public static void sendDiagnostic(CommandSourceStack source, String message) {
        source.sendSuccess(
            () -> Component.literal(message).withStyle(ChatFormatting.DARK_GRAY),
            false
        );
    }

    public static void sendDiagnostics(CommandSourceStack source, List<String> lines) {
        for (String line : lines) {
            sendDiagnostic(source, line);
        }
    }

    public static void fail(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
    }
}
