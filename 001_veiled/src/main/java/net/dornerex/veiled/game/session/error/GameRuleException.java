/*
 * Unchecked exception whose message is a required rule code, paired with an immutable copy of its
 * string arguments; the one-argument constructor passes an empty list, and a null code throws
 * NullPointerException before any field is set.
 */
package net.dornerex.veiled.game.session.error;

import java.util.List;
import java.util.Objects;

public final class GameRuleException extends RuntimeException {
    private final String code;
    private final List<String> arguments;

    public GameRuleException(String code) {
        this(code, List.of());
    }

    public GameRuleException(String code, List<String> arguments) {
        super(Objects.requireNonNull(code));
        this.code = code;
        this.arguments = List.copyOf(arguments);
    }

    public String code() {
        return code;
    }

    public List<String> arguments() {
        return arguments;
    }
}
