/*
 * Caches one public reference document per key and raises its revision only when its content
 * actually changes. `project` rebuilds the book view with its leading numeric field pinned to
 * `0L`, so that field alone never yields a new revision. It then compares the full content with
 * the cached document. For example, the first projection of a key gets revision 0, a repeat with
 * equal content returns the same instance, and changed issue keys give revision 1. `retain` drops
 * keys outside the given set, so a dropped key restarts at revision 0.
 */
package net.dornerex.veiled.server.setup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicMatchSettingsView;
import net.dornerex.veiled.network.view.reference.PublicReferenceContent;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.network.view.reference.ReferenceKey;

/** Owns stable public reference revisions. */
public final class PublicReferenceProjector {
    private final Map<ReferenceKey, PublicReferenceDocument> documents = new HashMap<>();

    public PublicReferenceDocument project(
            ReferenceKey key,
            BookReferenceView book,
            PublicMatchSettingsView settings,
            List<String> issueKeys) {
        PublicReferenceDocument previous = documents.get(key);
        BookReferenceView stableBook = new BookReferenceView(0L, book.baseRoster(), book.availableRoleIds(),
                book.guaranteedRoleIds(), book.publicRoleRules(), book.roles());
        PublicReferenceContent content = new PublicReferenceContent(stableBook, settings, issueKeys);
        // Returning the cached instance keeps the revision stable when only the pinned field
        // differed.
        if (previous != null && previous.content().equals(content)) return previous;

        PublicReferenceDocument document = new PublicReferenceDocument(
                key,
                previous == null ? 0L : previous.revision() + 1L,
                content);
        documents.put(key, document);
        return document;
    }

    public void retain(Set<ReferenceKey> keys) {
        documents.keySet().retainAll(keys);
    }

    public PublicReferenceDocument get(ReferenceKey key) {
        return documents.get(key);
    }
}
