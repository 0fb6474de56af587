package net.dornerex.veiled.client.screen.book.reference;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

/** The current match context for references, and whether access is reference-only. */
public record BookReferenceContext(Supplier<UUID> matchId, boolean referenceOnly) {
    public BookReferenceContext {
        // The supplier itself must be non-null. The UUID it yields is not checked here.
        Objects.requireNonNull(matchId);
    }
}
