/*
 * Helpers for tab completion: case-insensitive prefix matching against the typed input, and
 * sorted, de-duplicated suggestion and id lists.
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

final class CommandSuggestions {
    private CommandSuggestions() {}

    static boolean matches(SuggestionsBuilder builder, String candidate) {
        return matches(builder.getRemaining(), candidate);
    }

    static boolean matches(String remaining, String candidate) {
        // Both sides are lowercased with Locale.ROOT so matching does not depend on the server
        // locale; an empty remaining string matches every candidate.
        return candidate.toLowerCase(Locale.ROOT)
            .startsWith(remaining.toLowerCase(Locale.ROOT));
    }

    static CompletableFuture<Suggestions> suggest(SuggestionsBuilder builder, Stream<String> values) {
        values.distinct()
            .sorted()
            .filter(value -> matches(builder, value))
            .forEach(builder::suggest);
        return builder.buildFuture();
    }

    static List<String> idsNotIn(Collection<String> candidates, Collection<String> excluded) {
        // Copying the exclusions into a set keeps each lookup constant-time; Set.copyOf rejects
        // null elements.
        Set<String> excludedIds = Set.copyOf(excluded);
        return candidates.stream()
            .filter(id -> !excludedIds.contains(id))
            .distinct()
            .sorted()
            .toList();
    }
}
