/*
 * Splits a string into plain text runs and [[kind:id|visible]] tokens for term, chance and role
 * references. Term ids are checked against GameTerm during parsing, so an unknown term fails at
 * once, while chance and role ids are kept unchecked. The resulting Parsed value can rebuild the
 * visible text or list the terms it uses.
 */
package net.dornerex.veiled.presentation.text;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VeiledMarkup {
    /**
     * Ids may contain only lowercase letters, digits and underscores, and the visible label cannot
     * contain ], so text such as [[term:Evil|x]] does not match and stays plain text.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[\\[(term|chance|role):([a-z0-9_]+)\\|([^\\]]+)]]");

    private VeiledMarkup() {
    }

    public static Parsed parse(String input) {
        ArrayList<Token> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(input);
        int cursor = 0;
        while (matcher.find()) {
            // Text between matches becomes TEXT tokens; no empty run is added when two tokens are
            // adjacent.
            if (matcher.start() > cursor) {
                tokens.add(Token.text(input.substring(cursor, matcher.start())));
            }
            TokenKind kind = switch (matcher.group(1)) {
                case "term" -> TokenKind.TERM;
                case "chance" -> TokenKind.CHANCE;
                case "role" -> TokenKind.ROLE;
                // The pattern admits only these three kinds, so this branch cannot be reached.
                default -> throw new IllegalStateException();
            };
            String id = matcher.group(2);
            if (kind == TokenKind.TERM) {
                GameTerm.require(id);
            }
            tokens.add(new Token(kind, id, matcher.group(3)));
            cursor = matcher.end();
        }
        if (cursor < input.length()) {
            tokens.add(Token.text(input.substring(cursor)));
        }
        return new Parsed(tokens);
    }

    public enum TokenKind { TEXT, TERM, CHANCE, ROLE }

    public record Token(TokenKind kind, String id, String visible) {
        static Token text(String value) {
            return new Token(TokenKind.TEXT, null, value);
        }
    }

    public record Parsed(List<Token> tokens) {
        public Parsed {
            tokens = List.copyOf(tokens);
        }

        /**
         * Joins the visible labels, so [[term:evil|Evil]] contributes Evil and the markup syntax
         * is dropped.
         */
        public String plainText() {
            StringBuilder result = new StringBuilder();
            for (Token token : tokens) {
                result.append(token.visible());
            }
            return result.toString();
        }

        public Set<GameTerm> terms() {
            Set<GameTerm> result = new LinkedHashSet<>();
            for (Token token : tokens) {
                if (token.kind() == TokenKind.TERM) {
                    result.add(GameTerm.require(token.id()));
                }
            }
            // Terms are collected in first-seen order, but the returned unmodifiable copy does not
            // keep that order.
            return Set.copyOf(result);
        }
    }
}
