/*
 * Holds the latest guidance update for the active spatial context. Unlike the boundary cursor,
 * accept both classifies an update and stores it in one call.
 */
package net.dornerex.veiled.spatial;

import java.util.Optional;

public final class GuidanceCursor {
  private GuidanceUpdate current;

  public SpatialContextCursor.Acceptance accept(SpatialContextCursor context, GuidanceUpdate next) {
    if (!context.matches(next.contextId(), next.contextSequence())) {
      return SpatialContextCursor.Acceptance.STALE;
    }
    // Target revisions are ordered only within the same context id and sequence. An update for a
    // new attachment is CHANGED even when its revision is lower.
    if (current != null
        && current.contextId().equals(next.contextId())
        && current.contextSequence() == next.contextSequence()) {
      if (next.targetRevision() < current.targetRevision()) {
        return SpatialContextCursor.Acceptance.STALE;
      }
      if (next.targetRevision() == current.targetRevision()) {
        return next.equals(current)
            ? SpatialContextCursor.Acceptance.DUPLICATE
            : SpatialContextCursor.Acceptance.CONFLICT;
      }
    }
    current = next;
    return SpatialContextCursor.Acceptance.CHANGED;
  }

  /**
   * Empty when nothing is stored and also when the stored update carries no target, so an accepted
   * targetless update empties guidance.
   */
  public Optional<GuidanceTarget> target() {
    return current == null ? Optional.empty() : current.target();
  }

  public void clear() {
    current = null;
  }
}
