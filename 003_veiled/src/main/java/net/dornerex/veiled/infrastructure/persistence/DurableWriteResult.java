/*
 * Describes how a durable write ended, and each outcome carries the non-fatal warnings gathered
 * along the way. Committed holds the value now on disk; NotCommitted holds the retained prior,
 * empty when no document existed, with its cause; Unresolved holds the attempt identity and cause
 * when the outcome could not be established.
 */
package net.dornerex.veiled.infrastructure.persistence;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public sealed interface DurableWriteResult<T> permits
        DurableWriteResult.Committed,
        DurableWriteResult.NotCommitted,
        DurableWriteResult.Unresolved {
    List<StorageWarning> warnings();

    record Committed<T>(T value, List<StorageWarning> warnings) implements DurableWriteResult<T> {
        public Committed {
            Objects.requireNonNull(value);
            // List.copyOf makes the warnings immutable and rejects null entries.
            warnings = List.copyOf(warnings);
        }
    }

    record NotCommitted<T>(Optional<T> retained, IOException cause, List<StorageWarning> warnings)
            implements DurableWriteResult<T> {
        public NotCommitted {
            Objects.requireNonNull(retained);
            Objects.requireNonNull(cause);
            warnings = List.copyOf(warnings);
        }
    }

    record Unresolved<T>(WriteIdentity attempt, IOException cause, List<StorageWarning> warnings)
            implements DurableWriteResult<T> {
        public Unresolved {
            Objects.requireNonNull(attempt);
            Objects.requireNonNull(cause);
            warnings = List.copyOf(warnings);
        }
    }
}
