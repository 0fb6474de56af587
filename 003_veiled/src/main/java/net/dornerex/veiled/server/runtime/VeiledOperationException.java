/*
 * Carries an operation failure in two forms: chat components to show users, and a plain diagnostic
 * message for the exception itself. It also holds an optional translation key with its arguments
 * turned into strings, plus structured issue details. The literal constructors set no key and no
 * details, the factory methods set a translated summary, and validation adds details taken from
 * ERROR-severity issues. Every stored list is unmodifiable.
 */
package net.dornerex.veiled.server.runtime;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.server.diagnostic.DiagnosticIssue;
import net.minecraft.network.chat.Component;

/**
 * Unchecked, so it can pass through callers that do not declare it.
 */
public class VeiledOperationException extends RuntimeException {
    private final List<Component> messages;
    private final String translationKey;
    private final List<String> translationArguments;
    private final List<DiagnosticIssue> details;

    public VeiledOperationException(String literal) {
        super(literal);
        messages = List.of(Component.literal(literal));
        translationKey = null;
        translationArguments = List.of();
        details = List.of();
    }

    /**
     * The exception message joins the literals with newlines, and each literal becomes its own
     * component. An empty list gives an empty message and no components.
     */
    public VeiledOperationException(List<String> literals) {
        super(String.join("\n", literals));
        messages = literals.stream().<Component>map(Component::literal).toList();
        translationKey = null;
        translationArguments = List.of();
        details = List.of();
    }

    /**
     * Delegates with an empty details list.
     */
    private VeiledOperationException(
            String diagnostic,
            List<Component> messages,
            String translationKey,
            List<String> translationArguments) {
        this(diagnostic, messages, translationKey, translationArguments, List.of());
    }

    private VeiledOperationException(
            String diagnostic,
            List<Component> messages,
            String translationKey,
            List<String> translationArguments,
            List<DiagnosticIssue> details) {
        // For the factory methods the superclass message is the key itself, not translated text.
        super(diagnostic);
        this.messages = List.copyOf(messages);
        this.translationKey = translationKey;
        this.translationArguments = List.copyOf(translationArguments);
        this.details = List.copyOf(details);
    }

    public static VeiledOperationException translated(String key, Object... arguments) {
        // The displayed component keeps the raw arguments, while the summary arguments are stored
        // as strings. For example translated("k", 3, null) stores the arguments "3" and "null".
        return translatedSummary(key, List.of(Component.translatable(key, arguments)), arguments);
    }

    /**
     * The detailed messages shown to users can differ from the summary key and arguments that are
     * stored.
     */
    public static VeiledOperationException translatedSummary(
            String summaryKey, List<Component> detailedMessages, Object... summaryArguments) {
        return new VeiledOperationException(
                summaryKey,
                detailedMessages,
                summaryKey,
                Arrays.stream(summaryArguments).map(String::valueOf).toList());
    }

    public List<Component> messages() {
        return messages;
    }

    public Optional<String> translationKey() {
        // Empty for exceptions built from literals.
        return Optional.ofNullable(translationKey);
    }

    public List<String> translationArguments() {
        return translationArguments;
    }

    public List<DiagnosticIssue> details() {
        return details;
    }

    /**
     * Warnings and other non-error issues are dropped from the details. Users see only the single
     * translated summary.
     */
    public static VeiledOperationException validation(
            String summaryKey, List<ValidationIssue> issues, Object... summaryArguments) {
        return new VeiledOperationException(
                summaryKey,
                List.of(Component.translatable(summaryKey, summaryArguments)),
                summaryKey,
                Arrays.stream(summaryArguments).map(String::valueOf).toList(),
                issues.stream()
                        .filter(issue -> issue.severity() == IssueSeverity.ERROR)
                        .map(DiagnosticIssue::from)
                        .toList());
    }
}
