/*
 * One sentence of the recap within a section, with details, an optional ballot tooltip and the
 * facts that support it.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public record RecapRow(
        long rowId,
        RecapSectionId section,
        RecapMessage sentence,
        List<RecapMessage> details,
        Optional<BallotTooltipView> ballot,
        List<Long> supportingFactIds
) {
    public RecapRow {
        Objects.requireNonNull(section);
        Objects.requireNonNull(sentence);
        details = List.copyOf(details);
        // The Optional itself must be non-null; rows without a ballot use Optional.empty().
        ballot = Objects.requireNonNull(ballot);
        supportingFactIds = List.copyOf(supportingFactIds);
    }
}
