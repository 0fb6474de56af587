/*
 * Carries the outcome of an action to the other side of the connection. It holds a success flag,
 * an operation key and a message key each with string arguments, and a list of diagnostic issues.
 * The compact constructor trims argument lists and issues to fixed limits, and it appends a
 * truncation entry when issues are dropped. The codec writes the fields in one fixed order and
 * reads them back in that same order. Decoding rechecks the issue count and the text budget, and
 * the decoded values then pass through the constructor again.
 */
package net.dornerex.veiled.network.payload.gameplay.feedback;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.network.codec.common.IssueLocationCodec;
import net.dornerex.veiled.network.codec.common.TranslationArgumentsCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ActionResultPayload(
        String action,
        boolean success,
        String operationKey,
        List<String> operationArguments,
        String messageKey,
        List<String> arguments,
        List<DiagnosticIssuePayload> details) implements CustomPacketPayload {
    /**
     * Cap on detail entries, and it includes the truncation entry that the constructor may append.
     */
    public static final int MAX_ISSUES = 64;
    /**
     * Budget for the summed lengths of each issue's key, path and arguments; locations are not
     * counted toward it.
     */
    public static final int MAX_DETAIL_CHARACTERS = 16_000;
    public static final Type<ActionResultPayload> TYPE =
            new Type<>(Veiled.id("action_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ActionResultPayload> CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeUtf(value.action(), 256);
                buffer.writeBoolean(value.success());
                buffer.writeUtf(value.operationKey(), 256);
                TranslationArgumentsCodec.write(buffer, value.operationArguments());
                buffer.writeUtf(value.messageKey(), 256);
                TranslationArgumentsCodec.write(buffer, value.arguments());
                // The count is sent as a varint, and the reader rejects it above MAX_ISSUES, a
                // limit the constructor already keeps to.
                buffer.writeVarInt(value.details().size());
                for (DiagnosticIssuePayload issue : value.details()) {
                    buffer.writeUtf(issue.translationKey(), 256);
                    TranslationArgumentsCodec.write(buffer, issue.arguments());
                    buffer.writeUtf(issue.path(), 2_048);
                    IssueLocationCodec.write(buffer, issue.location());
                }
            },
            buffer -> {
                String action = buffer.readUtf(256);
                boolean success = buffer.readBoolean();
                String operation = buffer.readUtf(256);
                List<String> operationArguments = TranslationArgumentsCodec.read(buffer);
                String message = buffer.readUtf(256);
                List<String> arguments = TranslationArgumentsCodec.read(buffer);
                int size = buffer.readVarInt();
                // The count is checked before the list is sized from it, so a negative or
                // oversized count fails here with a clear message.
                if (size < 0 || size > MAX_ISSUES) {
                    throw new IllegalArgumentException("Invalid diagnostic issue count");
                }
                List<DiagnosticIssuePayload> details = new ArrayList<>(size);
                int characters = 0;
                for (int index = 0; index < size; index++) {
                    String key = buffer.readUtf(256);
                    List<String> args = TranslationArgumentsCodec.read(buffer);
                    String path = buffer.readUtf(2_048);
                    // The running total is checked after each entry's text is read and before its
                    // location. The first entry that pushes the total past the budget, plus 256
                    // characters of room for a trailing truncation entry, stops decoding.
                    characters += key.length() + path.length() + args.stream()
                            .mapToInt(String::length).sum();
                    if (characters > MAX_DETAIL_CHARACTERS + 256) {
                        throw new IllegalArgumentException("Diagnostic text budget exceeded");
                    }
                    IssueLocation location = IssueLocationCodec.read(buffer);
                    details.add(new DiagnosticIssuePayload(key, args, path, location));
                }
                return new ActionResultPayload(
                        action, success, operation, operationArguments, message, arguments, details);
            });

    public ActionResultPayload {
        operationArguments = boundedArguments(operationArguments);
        arguments = boundedArguments(arguments);
        int characters = 0;
        List<DiagnosticIssuePayload> limited = new ArrayList<>();
        for (DiagnosticIssuePayload issue : details) {
            int size = issue.translationKey().length() + issue.path().length()
                    + issue.arguments().stream().mapToInt(String::length).sum();
            // Stops at the first issue that would exceed the entry cap or the text budget, or that
            // breaks a per-field limit. Every later issue is dropped with it, even ones that would
            // fit.
            if (limited.size() == MAX_ISSUES
                    || characters + size > MAX_DETAIL_CHARACTERS
                            + (limited.size() == details.size() - 1
                                    && "error.veiled.diagnostics.truncated".equals(issue.translationKey())
                                    ? 256 : 0)
                    || issue.translationKey().length() > 256
                    || issue.path().length() > 2_048
                    || issue.arguments().size() > 64
                    || issue.arguments().stream().anyMatch(value -> value.length() > 2_048)) {
                break;
            }
            limited.add(issue);
            characters += size;
        }
        // Example: 70 small issues fill limited to 64, and the last one is removed to make room.
        // The appended entry then reports 70 - 63 = 7 dropped issues.
        if (limited.size() < details.size()) {
            if (limited.size() == MAX_ISSUES) {
                limited.removeLast();
            }
            // The entry has an empty path and a null location, and its text is not added to the
            // character total.
            limited.add(new DiagnosticIssuePayload(
                    "error.veiled.diagnostics.truncated",
                    List.of(Integer.toString(details.size() - limited.size())), "", null));
        }
        details = List.copyOf(limited);
    }

    /**
     * Keeps the first 64 arguments and shortens any argument longer than 2,048 characters to 2,045
     * plus an ellipsis, so a 3,000-character argument becomes exactly 2,048.
     */
    private static List<String> boundedArguments(List<String> arguments) {
        return arguments.stream()
                .limit(64)
                .map(value -> value.length() <= 2_048 ? value : value.substring(0, 2_045) + "...")
                .toList();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
