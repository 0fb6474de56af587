package net.dornerex.veiled.server.diagnostic;

import java.util.List;

/**
 * Player-facing description of the action being executed.
 *
 * @param translationKey language key
 * @param arguments immutable display arguments
 */
public record OperationContext(String translationKey, List<String> arguments) {
    public OperationContext {
        // The copy keeps later changes to the caller's list out. Null elements are rejected.
        arguments = List.copyOf(arguments);
    }
}
