/*
 * An operation exception that carries a message code and an immutable copy of its arguments; the
 * code also becomes the exception message.
 */
package net.dornerex.veiled.server;

import java.util.List;

public final class GameRuleException extends VeiledOperationException {
    private final String code;
    private final List<String> arguments;

    public GameRuleException(String code) {
        this(code, List.of());
    }

    public GameRuleException(String code, List<String> arguments) {
        super(code);
        this.code = code;
        // List.copyOf rejects null elements, and later changes to the caller's list do not show in
        // arguments().
        this.arguments = List.copyOf(arguments);
    }

    public String code() { return code; }
    public List<String> arguments() { return arguments; }
}
