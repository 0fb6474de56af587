package net.dornerex.veiled.client.screen.cartography.viewer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;

/**
 * Ids of the pages that fail validation, remembered per book identity until its revision changes,
 * so page lists rebuilt every frame do not validate the whole book each time.
 */
public final class CartographyValidationCache {
    /** Beyond this many books the cache starts over, so closed viewers do not pile up. */
    private static final int MAX_BOOKS = 32;
    private static final Pattern PAGE_PATH = Pattern.compile("^cartography\\.pages\\[(\\d+)]");

    private record Entry(long revision, Set<String> invalidPages) {
    }

    private static final Map<String, Entry> cache = new HashMap<>();

    private CartographyValidationCache() {
    }

    /** Only errors count; a warning such as an unreachable page leaves the page valid. */
    public static Set<String> invalidPages(String identity, long revision, CartographyDefinition book) {
        Entry cached = cache.get(identity);
        if (cached != null && cached.revision() == revision) return cached.invalidPages();
        Set<String> invalid = new HashSet<>();
        for (ValidationIssue issue : new CartographyValidator().validate(book).issues()) {
            if (issue.severity() != IssueSeverity.ERROR) continue;
            Matcher page = PAGE_PATH.matcher(issue.path());
            if (!page.find()) continue;
            int index = Integer.parseInt(page.group(1));
            // A page without a usable id cannot be marked in a page list.
            if (index < book.pages().size() && book.pages().get(index) != null && book.pages().get(index).id() != null) {
                invalid.add(book.pages().get(index).id());
            }
        }
        if (cached == null && cache.size() >= MAX_BOOKS) cache.clear();
        Set<String> result = Set.copyOf(invalid);
        cache.put(identity, new Entry(revision, result));
        return result;
    }
}
