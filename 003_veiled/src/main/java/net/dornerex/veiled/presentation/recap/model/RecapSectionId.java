/*
 * Names a recap section by round, kind and occurrence; only kind is required to be non-null.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.Objects;

public record RecapSectionId(
        int round,
        RecapSectionKind kind,
        long occurrence
) {
    public RecapSectionId {
        Objects.requireNonNull(kind);
    }
}
