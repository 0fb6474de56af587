/*
 * Splits gameplay text containing [[kind:id|visible]] tokens into an ordered list of plain-text
 * and token pieces, checking term ids against GameTerm. Callers can then rebuild the visible text
 * or collect the terms it references.
 */
package net.dornerex.veiled.text;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VeiledMarkup {
    /**
     * The kind is term, chance or role. The id allows only lowercase letters, digits and
     * underscores, and the visible part cannot contain ']'. Any text that does not match stays
     * plain.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "\\[\\[(term|chance|role):([a-z0-9_]+)\\|([^\\]]+)]]");

    private VeiledMarkup() {
    }

    public static Parsed parse(String source) {
        var tokens = new ArrayList<Token>();
        Matcher matcher = TOKEN.matcher(source);
        int cursor = 0;
        // Text between matches becomes TEXT tokens: "a [[term:dead|Dead]] b" yields TEXT "a ",
        // TERM dead/"Dead", TEXT " b". Empty input yields no tokens.
        while (matcher.find()) {
            if (matcher.start() > cursor) {
                tokens.add(Token.text(source.substring(cursor, matcher.start())));
            }
            TokenKind kind = switch (matcher.group(1)) {
                case "term" -> TokenKind.TERM;
                case "chance" -> TokenKind.CHANCE;
                case "role" -> TokenKind.ROLE;
                // The pattern admits only the three kinds, so this branch is not reached by a
                // match.
                default -> throw new IllegalStateException();
            };
            String id = matcher.group(2);
            // Only term ids are validated, so an unknown term throws here; chance and role ids
            // pass unchecked.
            if (kind == TokenKind.TERM) GameTerm.require(id);
            tokens.add(new Token(kind, id, matcher.group(3)));
            cursor = matcher.end();
        }
        if (cursor < source.length()) tokens.add(Token.text(source.substring(cursor)));
        return new Parsed(tokens);
    }

    public enum TokenKind { TEXT, TERM, CHANCE, ROLE }

    public record Token(TokenKind kind, String id, String visible) {
        static Token text(String visible) { return new Token(TokenKind.TEXT, null, visible); }
    }

    public record Parsed(List<Token> tokens) {
        /**
         * Copies the list so a Parsed cannot be changed through the caller's list.
         */
        public Parsed { tokens = List.copyOf(tokens); }

        public String plainText() {
            var builder = new StringBuilder();
            for (Token token : tokens) builder.append(token.visible());
            return builder.toString();
        }

        public Set<GameTerm> terms() {
            var result = new LinkedHashSet<GameTerm>();
            for (Token token : tokens) {
                if (token.kind() == TokenKind.TERM) result.add(GameTerm.require(token.id()));
            }
            // Returns the distinct terms as an unmodifiable set.
            return Set.copyOf(result);
        }
    }
}
