/*
 * Turns translated text containing [[arg:name]] and [[term:id|text]] tokens into a LetterParagraph
 * of spans. Keys are resolved to plain strings first, and parse then splits the result. Literal
 * text between tokens becomes plain spans, arg tokens are replaced by caller-supplied spans, and
 * term tokens become term-styled text. translatedList generates arg tokens for a list, joined by
 * translated separators, and passes them as the key's single translation argument.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.client.screen.book.reference.RoleBookTermStyle;
import net.dornerex.veiled.client.screen.letters.model.LetterParagraph;
import net.dornerex.veiled.client.screen.letters.model.LetterSpan;
import net.dornerex.veiled.presentation.text.GameTerm;
import net.minecraft.network.chat.Component;

/** Language-safe letter template parser: arguments never become translation keys. */
final class LetterTextTemplate {
    /**
     * Group 1 is the kind, group 2 the name up to "|" or "]", and the optional group 3 is the
     * visible text after "|". For example, "[[term:x|Y]]" gives term, x and Y.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[\\[(arg|term):([^]|]+)(?:\\|([^]]+))?]]");

    private LetterTextTemplate() {}

    /**
     * Argument spans are inserted after translation, so their text is never looked up as a key.
     */
    static LetterParagraph translated(String key, Map<String, LetterSpan> args) {
        return parse(Component.translatable(key).getString(), args);
    }

    static LetterParagraph translatedList(String key, List<LetterSpan> values, String joinKey) {
        return translatedList(key, values, joinKey, Map.of());
    }

    static LetterParagraph translatedList(
            String key,
            List<LetterSpan> values,
            String joinKey,
            Map<String, LetterSpan> arguments
    ) {
        // Copies the caller's map so the item entries can be added to it. A caller entry named
        // item_N is replaced by the list value at index N.
        Map<String, LetterSpan> args = new HashMap<>(arguments);
        StringBuilder tokens = new StringBuilder();

        for (int index = 0; index < values.size(); index++) {
            String argument = "item_" + index;
            args.put(argument, values.get(index));

            if (index > 0) {
                // Two values use "pair". With three or more, each join uses "middle" except the
                // final one, which uses "last": item_0 middle item_1 last item_2. One value has no
                // separator, and an empty list gives an empty token string.
                String separator = index + 1 < values.size() ? "middle" : values.size() == 2 ? "pair" : "last";
                tokens.append(Component.translatable(joinKey + "." + separator).getString());
            }

            tokens.append("[[arg:").append(argument).append("]]");
        }

        // The token string fills the key's placeholder, and parse then swaps each token back for
        // its item span.
        return parse(Component.translatable(key, tokens.toString()).getString(), args);
    }

    /**
     * Throws IllegalArgumentException when an arg name is absent from args or a term token lacks
     * visible text. An empty template yields a paragraph with no spans.
     */
    static LetterParagraph parse(String template, Map<String, LetterSpan> args) {
        ArrayList<LetterSpan> spans = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(template);
        int end = 0;

        while (matcher.find()) {
            // Keeps any literal text between the previous token and this one as a plain span.
            if (matcher.start() > end) {
                spans.add(LetterSpan.text(Component.literal(template.substring(end, matcher.start()))));
            }

            if (matcher.group(1).equals("arg")) {
                LetterSpan argument = args.get(matcher.group(2));
                if (argument == null) throw new IllegalArgumentException("Missing letter argument: " + matcher.group(2));
                spans.add(argument);
            } else {
                if (matcher.group(3) == null) throw new IllegalArgumentException("Letter term has no visible text");
                spans.add(LetterSpan.text(RoleBookTermStyle.style(
                        GameTerm.require(matcher.group(2)),
                        Component.literal(matcher.group(3))
                )));
            }

            end = matcher.end();
        }

        // Trailing text after the last token, or the whole template when it has no tokens, becomes
        // one final plain span.
        if (end < template.length()) spans.add(LetterSpan.text(Component.literal(template.substring(end))));
        return new LetterParagraph(spans);
    }
}
