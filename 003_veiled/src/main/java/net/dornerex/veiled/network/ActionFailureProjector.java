/*
 * Maps any failure to a View made of a translation key, its arguments, diagnostic issues and a
 * client-safe flag read by the networking layer. The failure is first passed through
 * FailureCauses.unwrap, then tested against a fixed order of exception types, and the first match
 * decides. Each recognised type yields a client-safe view; an unrecognised type, or a
 * VeiledOperationException without a translation key, yields the generic view, which is not.
 */
package net.dornerex.veiled.network;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.config.validation.ConfigValidationException;
import net.dornerex.veiled.game.content.role.roster.search.RosterSearchBudgetExceededException;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.map.persistence.MapStorageException;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.server.diagnostic.DiagnosticIssue;
import net.dornerex.veiled.server.diagnostic.FailureCauses;
import net.dornerex.veiled.server.runtime.VeiledOperationException;

/** Converts arbitrary server-side failures into the only projection safe for clients. */
public final class ActionFailureProjector {
    private ActionFailureProjector() {}

    /**
     * Translates known failures into client-safe views; anything else yields the fixed generic
     * message, since exception messages are not meant for clients.
     */
    public static View project(Throwable failure) {
        // Every check below tests the result of FailureCauses.unwrap, not the throwable passed in.
        var cause = unwrap(failure);
        if (cause instanceof RosterSearchBudgetExceededException) {
            return new View(
                    "error.veiled.roster_search_budget_exceeded",
                    List.of(),
                    List.of(),
                    true);
        }
        // Locale.ROOT keeps the key independent of the server's default locale; e.g. a code
        // "NOT_YOUR_TURN" becomes "error.veiled.not_your_turn".
        if (cause instanceof GameRuleException rule) {
            return new View(
                    "error.veiled." + rule.code().toLowerCase(Locale.ROOT),
                    rule.arguments(),
                    List.of(),
                    true);
        }
        // A validation exception with an empty issue list does not match here and falls through to
        // the later checks.
        if (cause instanceof ConfigValidationException validation
                && !validation.issues().isEmpty()) {
            return new View(
                    "error.veiled.config.invalid",
                    List.of(),
                    validation.issues().stream().map(DiagnosticIssue::fromConfig).toList(),
                    true);
        }
        if (cause instanceof MapCompilationException compilation) {
            return new View(
                    "error.veiled.map.compilation_invalid",
                    List.of(),
                    compilation.issues().stream().map(DiagnosticIssue::from).toList(),
                    true);
        }
        // This is the only branch that filters issues: only ERROR-severity issues reach the
        // client.
        if (cause instanceof MapStorageException storage) {
            // The switch has no default, so adding a kind to the enum stops this from compiling
            // until the kind gets a key.
            var key = switch (storage.kind()) {
                case NOT_FOUND -> "error.veiled.map.unknown_id";
                case MIGRATION_UNAVAILABLE -> "error.veiled.map.migration_unavailable";
                case INVALID_CONTENT -> "error.veiled.map.publish_blocked";
                case STORAGE_FAILURE -> "error.veiled.operation_failed";
                case RECONCILIATION_REQUIRED ->
                        "error.veiled.map.publication_reconciliation_required";
                case COMMITTED_CLEANUP_FAILED ->
                        "error.veiled.map.checkpoint_committed_cleanup_failed";
            };
            // Only NOT_FOUND and MIGRATION_UNAVAILABLE carry the map id; e.g. NOT_FOUND for map
            // "harbor" yields error.veiled.map.unknown_id with arguments [harbor].
            var arguments = switch (storage.kind()) {
                case NOT_FOUND, MIGRATION_UNAVAILABLE -> List.of(storage.mapId());
                default -> List.<String>of();
            };
            return new View(
                    key,
                    arguments,
                    storage.issues().stream()
                            .filter(issue -> issue.severity() == IssueSeverity.ERROR)
                            .map(DiagnosticIssue::from)
                            .toList(),
                    true);
        }
        if (cause instanceof VeiledOperationException operation) {
            // Only operations carrying a translation key are client-safe; an unlabeled one falls
            // back to the generic message.
            return operation.translationKey()
                    .map(key -> new View(
                            key,
                            operation.translationArguments(),
                            operation.details(),
                            true))
                    .orElseGet(View::generic);
        }
        // Any other type, including a config exception with no issues, ends in the generic,
        // non-client-safe view.
        return View.generic();
    }

    /** Unwraps the failure to its underlying cause. */
    static Throwable unwrap(Throwable failure) {
        // sendFailure in VeiledNetworking calls FailureCauses.unwrap directly as well, so both
        // look at the same cause.
        return FailureCauses.unwrap(failure);
    }

    /**
     * clientSafe only tells the sender whether to log the throwable server-side; the view is sent
     * to the player either way.
     */
    public record View(
            String messageKey,
            List<String> arguments,
            List<DiagnosticIssue> details,
            boolean clientSafe) {
        /**
         * List.copyOf makes both lists unmodifiable and throws on a null list or a null element,
         * so every argument and detail must be non-null.
         */
        public View {
            arguments = List.copyOf(arguments);
            details = List.copyOf(details);
        }

        /**
         * A stable, non-disclosive message for exceptions no API contract has classified.
         *
         * <p>
         * It is marked as not client-safe, so the sender logs the underlying throwable while the
         * client only receives this generic result.
         */
        public static View generic() {
            return new View("error.veiled.operation_failed", List.of(), List.of(), false);
        }
    }
}
