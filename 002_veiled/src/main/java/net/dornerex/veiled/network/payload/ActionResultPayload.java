/*
 * Carries an action's name, success flag, operation and message translation keys with their
 * arguments, and a list of diagnostic details. The compact constructor trims everything to the
 * limits the codec enforces: arguments are cut to 64 entries of at most 2,048 characters, and
 * details stop at the first issue that breaks any limit, with a truncation issue added that
 * reports how many were dropped. The decoder checks the issue count again and keeps a running
 * character budget over all the details it reads.
 */
package net.dornerex.veiled.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.validation.IssueLocation;
import net.dornerex.veiled.network.TranslationArgumentsCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Reports the outcome of a game action with optional diagnostic details. */
public record ActionResultPayload(String action,
                                  boolean success,
                                  String operationKey,
                                  List<String> operationArguments,
                                  String messageKey,
                                  List<String> arguments,
                                  List<DiagnosticIssuePayload> details) implements CustomPacketPayload {

    /**
     * Caps the detail list, truncation marker included, and is checked again by the decoder.
     */
    public static final int MAX_ISSUES = 64;
    /**
     * Budget for the summed lengths of each kept issue's key, path and arguments; the constructor
     * stops adding issues once the next one would go past it.
     */
    public static final int MAX_DETAIL_CHARACTERS = 16_000;

    public static final Type<ActionResultPayload> TYPE =
        new Type<>(Veiled.id("action_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ActionResultPayload> CODEC =
        StreamCodec.of((buffer, value) -> {
            // The action and both keys are written with a 256-character limit and the constructor
            // does not shorten them, so callers must keep them within 256 or encoding throws.
            buffer.writeUtf(value.action(), 256);
            buffer.writeBoolean(value.success());
            buffer.writeUtf(value.operationKey(), 256);
            TranslationArgumentsCodec.write(buffer, value.operationArguments());
            buffer.writeUtf(value.messageKey(), 256);
            TranslationArgumentsCodec.write(buffer, value.arguments());
            // The constructor has already cut details to at most MAX_ISSUES, so this count passes
            // the decoder's check.
            buffer.writeVarInt(value.details().size());
            for (DiagnosticIssuePayload issue : value.details()) {
                buffer.writeUtf(issue.translationKey(), 256);
                TranslationArgumentsCodec.write(buffer, issue.arguments());
                buffer.writeUtf(issue.path(), 2_048);
                // A presence flag stands in for a null location; three ints follow only when it is
                // true.
                buffer.writeBoolean(issue.location() != null);
                if (issue.location() != null) {
                    buffer.writeInt(issue.location().x());
                    buffer.writeInt(issue.location().y());
                    buffer.writeInt(issue.location().z());
                }
            }
        }, buffer -> {
            String action = buffer.readUtf(256);
            boolean success = buffer.readBoolean();
            String operation = buffer.readUtf(256);
            List<String> operationArguments = TranslationArgumentsCodec.read(buffer);
            String message = buffer.readUtf(256);
            List<String> arguments = TranslationArgumentsCodec.read(buffer);
            int size = buffer.readVarInt();
            if (size < 0 || size > MAX_ISSUES) {
                throw new IllegalArgumentException("Invalid diagnostic issue count");
            }
            ArrayList<DiagnosticIssuePayload> details = new ArrayList<>(size);
            int characters = 0;
            for (int index = 0; index < size; index++) {
                String key = buffer.readUtf(256);
                List<String> args = TranslationArgumentsCodec.read(buffer);
                String path = buffer.readUtf(2_048);
                // Adds up the same key, path and argument lengths that the constructor counts,
                // across every issue read so far.
                characters += key.length() + path.length()
                    + args.stream().mapToInt(String::length).sum();
                // The extra 256 leaves room for the truncation issue, whose key and count argument
                // the constructor adds after it has stopped counting against the budget.
                if (characters > MAX_DETAIL_CHARACTERS + 256) {
                    throw new IllegalArgumentException("Diagnostic text budget exceeded");
                }
                // The location flag and coordinates are read after the budget check, matching the
                // write order of key, arguments, path, flag, coordinates.
                IssueLocation location = buffer.readBoolean()
                    ? new IssueLocation(buffer.readInt(), buffer.readInt(), buffer.readInt())
                    : null;
                details.add(new DiagnosticIssuePayload(key, args, path, location));
            }
            return new ActionResultPayload(
                action, success, operation, operationArguments, message, arguments, details
            );
        });

    /**
     * Runs on every construction, including decoding, so a payload always holds bounded,
     * unmodifiable lists.
     */
    public ActionResultPayload {
        operationArguments = boundedArguments(operationArguments);
        arguments = boundedArguments(arguments);
        int characters = 0;
        var limited = new ArrayList<DiagnosticIssuePayload>();
        // The loop stops at the first issue that fails a limit, so issues after it are dropped
        // even if they would fit.
        for (DiagnosticIssuePayload issue : details) {
            int size = issue.translationKey().length() + issue.path().length()
                + issue.arguments().stream().mapToInt(String::length).sum();
            // Besides the count and budget, an issue is refused when its key, path or arguments
            // exceed what the codec's writeUtf and TranslationArgumentsCodec calls accept, so
            // encoding a kept issue cannot throw.
            if (limited.size() == MAX_ISSUES || characters + size > MAX_DETAIL_CHARACTERS
                || issue.translationKey().length() > 256
                || issue.path().length() > 2_048
                || issue.arguments().size() > 64
                || issue.arguments().stream().anyMatch(value -> value.length() > 2_048)) {
                break;
            }
            limited.add(issue);
            characters += size;
        }
        // Example: 70 details stop the loop at 64 kept; the last is removed to free a slot,
        // leaving 63, and the marker reports 70 - 63 = 7 dropped, for 64 in all.
        if (limited.size() < details.size()) {
            if (limited.size() == MAX_ISSUES) {
                limited.removeLast();
            }
            limited.add(new DiagnosticIssuePayload(
                "error.veiled.diagnostics.truncated",
                List.of(Integer.toString(details.size() - limited.size())),
                "",
                null
            ));
        }
        details = List.copyOf(limited);
    }

    /**
     * Keeps the first 64 arguments and shortens any longer than 2,048 characters to 2,045 plus
     * "...", exactly 2,048, which TranslationArgumentsCodec accepts.
     */
    private static List<String> boundedArguments(List<String> arguments) {
        return arguments.stream()
            .limit(64)
            .map(value -> value.length() <= 2_048 ? value
                : value.substring(0, 2_045) + "...")
            .toList();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
