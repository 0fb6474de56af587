/*
 * Maps a failure to what a player may be shown: a translation key, its arguments, diagnostic
 * details and a client-safe flag. The failure is first unwrapped to its underlying cause, and the
 * known exception types are then tested in a fixed order, where the first match wins. Anything not
 * matched ends as the generic view.
 */
package net.dornerex.veiled.network;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.config.ConfigValidationException;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.server.GameRuleException;
import net.dornerex.veiled.server.VeiledOperationException;
import net.dornerex.veiled.server.diagnostic.DiagnosticIssue;
import net.dornerex.veiled.server.diagnostic.FailureCauses;

/**
 * Converts operational throwables to failure information that can be shown to a player.
 */
public final class ActionFailureProjector {
    private ActionFailureProjector() {}

    /**
     * Translation payload describing a failure.
     */
    public record View(
            String messageKey,
            List<String> arguments,
            List<DiagnosticIssue> details,
            boolean clientSafe) {
        /**
         * The compact constructor copies both lists so that a view cannot change afterwards;
         * List.copyOf throws on a null list or null elements.
         */
        public View {
            arguments = List.copyOf(arguments);
            details = List.copyOf(details);
        }

        /**
         * In the code shown, this is the only view built with clientSafe false.
         */
        public static View generic() {
            return new View("error.veiled.operation_failed", List.of(), List.of(), false);
        }
    }

    public static View project(Throwable failure) {
        Throwable cause = unwrap(failure);
        // Rule codes are lowercased with the root locale, so the key does not depend on the
        // server's locale; for example, code "TARGET_DEAD" becomes "error.veiled.target_dead".
        if (cause instanceof GameRuleException rule) {
            return new View("error.veiled."
                    + rule.code().toLowerCase(Locale.ROOT), rule.arguments(), List.of(), true);
        }
        // A config failure that has no issues does not match here and falls through to the later
        // checks.
        if (cause instanceof ConfigValidationException validation && !validation.issues().isEmpty()) {
            return new View("error.veiled.config.invalid", List.of(),
                    validation.issues().stream().map(DiagnosticIssue::fromConfig).toList(), true);
        }
        if (cause instanceof MapCompilationException compilation) {
            return new View("error.veiled.map.compilation_invalid", List.of(),
                    compilation.issues().stream().map(DiagnosticIssue::from).toList(), true);
        }
        // An operation failure without a translation key also becomes the generic view.
        if (cause instanceof VeiledOperationException operation) {
            return operation.translationKey()
                    .map(key -> new View(key, operation.translationArguments(), operation.details(), true))
                    .orElseGet(View::generic);
        }
        return View.generic();
    }

    static Throwable unwrap(Throwable failure) {
        return FailureCauses.unwrap(failure);
    }
}
