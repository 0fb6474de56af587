/*
 * Holds a current validation stamp, completed stamps per pass, and report position and counters.
 * The compact constructor copies every collection, so later changes to the caller's maps, lists or
 * sets do not reach the record.
 */
package net.dornerex.veiled.map.authoring.diagnostic;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/// Completion stamps that establish which semantic pass each diagnostic row belongs to.
public record EditorValidationEvidence(
        ValidationStamp current,
        Map<ValidationPass, ValidationStamp> completed,
        List<ValidationPass> sources,
        long positionalGeneration,
        UUID reportId,
        int offset,
        int total,
        int errors,
        int warnings,
        Set<Integer> ambiguous
) {
    /**
     * EMPTY uses -1 for every stamp revision and for the generation, and zero for offset, total
     * and counts.
     */
    public static final EditorValidationEvidence EMPTY =
            new EditorValidationEvidence(new ValidationStamp(-1, -1, -1), Map.of(), List.of(), -1, new UUID(0, 0), 0, 0, 0, 0, Set.of());

    public EditorValidationEvidence(
            ValidationStamp current,
            Map<ValidationPass, ValidationStamp> completed,
            List<ValidationPass> sources
    ) {
        // The shorter constructors set total to sources.size(), so a null sources list fails here
        // with a NullPointerException before the compact constructor runs.
        this(current, completed, sources, -1L, new UUID(0, 0), 0, sources.size(), 0, 0, Set.of());
    }

    public EditorValidationEvidence(
            ValidationStamp current,
            Map<ValidationPass, ValidationStamp> completed,
            List<ValidationPass> sources,
            long positionalGeneration
    ) {
        this(current, completed, sources, positionalGeneration, new UUID(0, 0), 0, sources.size(), 0, 0, Set.of());
    }

    public EditorValidationEvidence {
        Objects.requireNonNull(current);
        // Map.copyOf, List.copyOf and Set.copyOf reject null containers and null elements with a
        // NullPointerException, so only current needs an explicit check.
        completed = Map.copyOf(completed);
        sources = List.copyOf(sources);
        ambiguous = Set.copyOf(ambiguous);
    }
}
