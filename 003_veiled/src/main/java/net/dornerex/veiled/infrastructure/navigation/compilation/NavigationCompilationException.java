/*
 * Unchecked IllegalArgumentException for navigation compilation failures, with message-only and
 * message-plus-cause constructors.
 */
package net.dornerex.veiled.infrastructure.navigation.compilation;

public final class NavigationCompilationException extends IllegalArgumentException {
    public NavigationCompilationException(String message) {
        super(message);
    }

    public NavigationCompilationException(String message, Throwable cause) {
        super(message, cause);
    }
}
