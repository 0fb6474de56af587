/*
 * Sealed result of a publication with exactly three forms: committed with a receipt, not committed
 * with a failure, or unresolved. The first two also carry whether finalization completed or needs
 * recovery. Each constructor rejects null for its required parts.
 */
package net.dornerex.veiled.map.publication;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.persistence.MapRepository;

public sealed interface PublicationOutcome
        permits PublicationOutcome.Committed, PublicationOutcome.NotCommitted, PublicationOutcome.Unresolved {
    enum Finalization { COMPLETE, RECOVERY_REQUIRED }

    /**
     * The diagnostics list is copied, so a null list or a null element throws and later changes by
     * the caller are not seen.
     */
    record Committed(MapRepository.PersistedDefinition receipt, Finalization finalization, List<Throwable> diagnostics)
            implements PublicationOutcome {
        public Committed {
            Objects.requireNonNull(receipt);
            Objects.requireNonNull(finalization);
            diagnostics = List.copyOf(diagnostics);
        }
    }

    /**
     * Holds the requested map, since no receipt exists, along with the failure that stopped the
     * commit.
     */
    record NotCommitted(MapDefinition requested, Finalization finalization, Throwable failure)
            implements PublicationOutcome {
        public NotCommitted {
            Objects.requireNonNull(requested);
            Objects.requireNonNull(finalization);
            Objects.requireNonNull(failure);
        }
    }

    /**
     * Carries no finalization state, because whether the commit happened is not known.
     */
    record Unresolved(MapDefinition requested, Throwable failure) implements PublicationOutcome {
        public Unresolved {
            Objects.requireNonNull(requested);
            Objects.requireNonNull(failure);
        }
    }
}
