/*
 * One subtitle of the victory story: a required message and an immutable copy of its supporting
 * fact ids.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;
import java.util.Objects;

public record RecapSubtitle(RecapMessage message, List<Long> supportingFactIds) {
    public RecapSubtitle {
        Objects.requireNonNull(message);
        supportingFactIds = List.copyOf(supportingFactIds);
    }
}
