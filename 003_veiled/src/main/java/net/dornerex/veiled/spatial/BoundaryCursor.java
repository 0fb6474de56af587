/*
 * Remembers the last accepted boundary update for the active spatial context. classify only
 * returns a verdict, checked against the context cursor and the stored update. commitAccepted must
 * then be called to make an update current.
 */
package net.dornerex.veiled.spatial;

import java.util.Objects;
import java.util.Optional;

public final class BoundaryCursor {
  private BoundaryUpdate current;

  public SpatialContextCursor.Acceptance classify(SpatialContextCursor context, BoundaryUpdate next) {
    Objects.requireNonNull(next);
    if (!context.matches(next.contextId(), next.contextSequence())) {
      return SpatialContextCursor.Acceptance.STALE;
    }
    boolean sameAttachment = current != null && current.contextId().equals(next.contextId())
        && current.contextSequence() == next.contextSequence();
    // Revisions are compared only within one context id and sequence. With stored revision 5,
    // revision 4 is STALE, an equal record at 5 is DUPLICATE, a different record at 5 is CONFLICT
    // and revision 6 is CHANGED.
    if (sameAttachment && next.boundaryRevision() <= current.boundaryRevision()) {
      if (next.boundaryRevision() < current.boundaryRevision()) {
        return SpatialContextCursor.Acceptance.STALE;
      }
      return next.equals(current)
          ? SpatialContextCursor.Acceptance.DUPLICATE
          : SpatialContextCursor.Acceptance.CONFLICT;
    }
    return SpatialContextCursor.Acceptance.CHANGED;
  }

  public void commitAccepted(BoundaryUpdate next) {
    current = Objects.requireNonNull(next);
  }

  public Optional<BoundaryUpdate> current() {
    return Optional.ofNullable(current);
  }

  /**
   * True once the stored update for exactly this context id and sequence has reached at least the
   * given revision.
   */
  public boolean readyFor(SpatialContextId id, long sequence, long revision) {
    return current != null
        && current.contextId().equals(id)
        && current.contextSequence() == sequence
        && current.boundaryRevision() >= revision;
  }

  public void clearForContextChange() {
    current = null;
  }
}
