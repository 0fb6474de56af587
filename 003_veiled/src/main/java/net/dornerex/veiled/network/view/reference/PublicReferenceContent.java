/*
 * Bundles book, settings and issue keys; book is required, settings may be null, issue keys are
 * copied.
 */
package net.dornerex.veiled.network.view.reference;

import java.util.List;
import java.util.Objects;

public record PublicReferenceContent(BookReferenceView book,PublicMatchSettingsView settings,List<String>issueKeys){public PublicReferenceContent{Objects.requireNonNull(book);issueKeys=List.copyOf(issueKeys);}}
