/*
 * Helpers for Brigadier tab completion: candidates are matched by case-insensitive prefix,
 * de-duplicated and offered in sorted order, and ids can be filtered against an exclusion list.
 */
package net.dornerex.veiled.command;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public final class CommandSuggestions {
    private CommandSuggestions() {}

    public static boolean matches(SuggestionsBuilder builder, String candidate) {
        return matches(builder.getRemaining(), candidate);
    }

    /**
     * An empty remaining string matches every candidate.
     */
    public static boolean matches(String remaining, String candidate) {
        return candidate.toLowerCase(Locale.ROOT)
            .startsWith(remaining.toLowerCase(Locale.ROOT));
    }

    public static CompletableFuture<Suggestions> suggest(
        SuggestionsBuilder builder, Stream<String> values
    ) {
        // Duplicates are removed and the rest sorted before filtering, so suggestions appear once
        // and in order.
        values.distinct().sorted().filter(value -> matches(builder, value))
            .forEach(builder::suggest);
        return builder.buildFuture();
    }

    public static List<String> idsNotIn(
        Collection<String> candidates, Collection<String> excluded
    ) {
        // Set.copyOf rejects null elements, so excluded must hold none.
        Set<String> excludedIds = Set.copyOf(excluded);
        return candidates.stream().filter(id -> !excludedIds.contains(id)).distinct().sorted().toList();
    }
}
