/*
 * Runtime exception for a failed mod operation that carries player-facing chat components besides
 * the plain exception message. It may also hold a translation key, its arguments as strings, and a
 * list of diagnostic issues. The public constructors take literal text and set no key. The
 * factories build translatable messages and use the key itself as the exception message.
 */
package net.dornerex.veiled.server;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.server.diagnostic.DiagnosticIssue;
import net.minecraft.network.chat.Component;

public class VeiledOperationException extends RuntimeException {

    /**
     * translationKey is null only for literal-text exceptions, which translationKey() exposes as
     * an empty Optional.
     */
    private final List<Component> messages;
    private final String translationKey;
    private final List<String> translationArguments;
    private final List<DiagnosticIssue> details;

    public VeiledOperationException(String message) {
        super(message);
        this.messages = List.of(Component.literal(message));
        this.translationKey = null;
        this.translationArguments = List.of();
        this.details = List.of();
    }

    public VeiledOperationException(List<String> messages) {
        // Several messages become one exception message joined by line breaks, while messages
        // keeps one component per entry.
        super(String.join("\n", messages));
        this.messages = messages.stream().map(Component::literal).toList();
        this.translationKey = null;
        this.translationArguments = List.of();
        this.details = List.of();
    }

    private VeiledOperationException(String diagnostic, List<Component> messages,
                                     String translationKey, List<String> translationArguments) {
        this(diagnostic, messages, translationKey, translationArguments, List.of());
    }

    private VeiledOperationException(String diagnostic, List<Component> messages,
                                     String translationKey, List<String> translationArguments,
                                     List<DiagnosticIssue> details) {
        super(diagnostic);
        // List.copyOf stores immutable copies and throws on null elements, so callers cannot alter
        // the lists afterwards.
        this.messages = List.copyOf(messages);
        this.translationKey = translationKey;
        this.translationArguments = List.copyOf(translationArguments);
        this.details = List.copyOf(details);
    }

    /** Creates an exception carrying a translatable message. */
    public static VeiledOperationException translated(String key, Object... arguments) {
        // Example: translated("k", 3) has exception message "k" and a single translatable
        // component for k with argument 3. Its key is "k" and its arguments are ["3"].
        return translatedSummary(key, List.of(Component.translatable(key, arguments)), arguments);
    }

    /** Keeps a translatable summary separate from the detailed messages. */
    public static VeiledOperationException translatedSummary(String summaryKey, List<Component> detailed,
                                                             Object... summaryArgs) {
        // Arguments are turned into strings with String.valueOf, so a null argument is stored as
        // "null". The detailed components need not match the summary key.
        return new VeiledOperationException(
                summaryKey,
                detailed,
                summaryKey,
                Arrays.stream(summaryArgs).map(String::valueOf).toList()
        );
    }

    public List<Component> messages() {
        return messages;
    }

    public Optional<String> translationKey() {
        return Optional.ofNullable(translationKey);
    }

    public List<String> translationArguments() {
        return translationArguments;
    }

    public List<DiagnosticIssue> details() {
        return details;
    }

    public static VeiledOperationException validation(String summaryKey, List<ValidationIssue> issues,
                                                      Object... args) {
        // Only issues with ERROR severity become details, and any other severity is dropped.
        // messages holds just the translated summary.
        return new VeiledOperationException(
                summaryKey,
                List.of(Component.translatable(summaryKey, args)),
                summaryKey,
                Arrays.stream(args).map(String::valueOf).toList(),
                issues.stream()
                        .filter(issue -> issue.severity() == IssueSeverity.ERROR)
                        .map(DiagnosticIssue::from)
                        .toList()
        );
    }
}
