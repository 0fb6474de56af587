package net.dornerex.veiled.navigation;

/** Signals a graph compiler resource or correctness limit. */
public final class NavigationCompilationException extends IllegalArgumentException {
    /**
     * As an IllegalArgumentException, this is also caught by handlers for that type.
     */
    public NavigationCompilationException(String message) { super(message); }
    public NavigationCompilationException(String message, Throwable cause) { super(message, cause); }
}
