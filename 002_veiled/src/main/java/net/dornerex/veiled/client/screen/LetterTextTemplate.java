/*
 * Turns a translated string into a LetterParagraph, keeping the text between tokens as literal
 * spans. translatedList builds a joined token string, passes it as the first translation argument
 * and parses the result. The list items therefore reach the paragraph as their original spans.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.text.GameTerm;
import net.minecraft.network.chat.Component;

/// Parses translated letter templates whose [[arg:...]] and [[term:...|...]] tokens become spans.
final class LetterTextTemplate {
    /**
     * Group 1 is the token kind, group 2 is the name up to a | or ], and group 3 is the optional
     * visible text.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[\\[(arg|term):([^]|]+)(?:\\|([^]]+))?]]");

    private LetterTextTemplate() {}

    static LetterParagraph translated(String key, Map<String, LetterSpan> args) {
        String template = Component.translatable(key).getString();
        return parse(template, args);
    }

    static LetterParagraph translatedList(String key, List<LetterSpan> values, String joinKey) {
        return translatedList(key, values, joinKey, Map.of());
    }

    static LetterParagraph translatedList(String key, List<LetterSpan> values, String joinKey,
            Map<String, LetterSpan> arguments) {
        // Copies the caller's map so it is not modified; an item_N key in it is overwritten by the
        // list value.
        Map<String, LetterSpan> args = new HashMap<>(arguments);
        StringBuilder tokens = new StringBuilder();
        for (int index = 0; index < values.size(); index++) {
            String argument = "item_" + index;
            args.put(argument, values.get(index));
            if (index > 0) {
                // Two items are joined with pair. With three or more, middle goes before each item
                // except the final one and last goes before the final one, so a, b, c becomes
                // item_0 middle item_1 last item_2. One item has no separator, and no items give
                // an empty argument.
                String separator = index + 1 < values.size() ? "middle"
                        : values.size() == 2 ? "pair" : "last";
                tokens.append(Component.translatable(joinKey + "." + separator).getString());
            }
            tokens.append("[[arg:").append(argument).append("]]");
        }
        return parse(Component.translatable(key, tokens.toString()).getString(), args);
    }

    static LetterParagraph parse(String template, Map<String, LetterSpan> args) {
        ArrayList<LetterSpan> spans = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(template);
        int end = 0;
        while (matcher.find()) {
            // Hello [[arg:name]]! becomes the span Hello , then the name span, then !.
            if (matcher.start() > end) {
                spans.add(LetterSpan.text(Component.literal(template.substring(end, matcher.start()))));
            }
            if (matcher.group(1).equals("arg")) {
                LetterSpan argument = args.get(matcher.group(2));
                if (argument == null) {
                    throw new IllegalArgumentException("Missing letter argument: " + matcher.group(2));
                }
                spans.add(argument);
            } else {
                // A term token without |text throws, just as a missing arg does; unmatched
                // brackets stay literal text.
                if (matcher.group(3) == null) {
                    throw new IllegalArgumentException("Letter term has no visible text");
                }
                spans.add(LetterSpan.text(RoleBookTermStyle.style(GameTerm.require(matcher.group(2)),
                        Component.literal(matcher.group(3)))));
            }
            end = matcher.end();
        }
        if (end < template.length()) {
            spans.add(LetterSpan.text(Component.literal(template.substring(end))));
        }
        return new LetterParagraph(spans);
    }
}
