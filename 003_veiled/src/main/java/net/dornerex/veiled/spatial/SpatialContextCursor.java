/*
 * Keeps the latest spatial context update, ordered by context sequence. It is the gate that the
 * boundary and guidance cursors consult through matches, and all three cursors share Acceptance.
 */
package net.dornerex.veiled.spatial;

import java.util.Objects;
import java.util.Optional;

public final class SpatialContextCursor {
  public enum Acceptance {
    CHANGED,
    DUPLICATE,
    STALE,
    CONFLICT
  }

  private SpatialContextUpdate current;

  public Acceptance accept(SpatialContextUpdate next) {
    Objects.requireNonNull(next);
    if (current != null) {
      if (next.contextSequence() < current.contextSequence()) {
        return Acceptance.STALE;
      }
      if (next.contextSequence() == current.contextSequence()) {
        return next.equals(current) ? Acceptance.DUPLICATE : Acceptance.CONFLICT;
      }
    }
    current = next;
    return Acceptance.CHANGED;
  }

  public boolean matches(SpatialContextId id, long sequence) {
    // An update with an empty view matches nothing. While it is current, the dependent cursors
    // answer STALE to every update.
    return current != null
        && current.contextSequence() == sequence
        && current.context().map(view -> view.id().equals(id)).orElse(false);
  }

  public Optional<SpatialContextView> context() {
    return current == null ? Optional.empty() : current.context();
  }

  /**
   * Once cleared, the next update is accepted as CHANGED whatever its sequence.
   */
  public void disconnected() {
    current = null;
  }
}
