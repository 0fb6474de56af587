/*
 * Snapshot of dynamic-world counts, with one RuntimeDiagnostic per runtime and a recovery-state
 * label.
 */
package net.dornerex.veiled.world;

import java.util.List;

public record DynamicWorldDiagnostics(
    int activeRuntimes,
    int preparingRuntimes,
    int sourceSnapshots,
    int registeredRuntimeLevels,
    int releasedAwaitingCollection,
    List<RuntimeDiagnostic> runtimes,
    String recoveryState) {

  /** Constructor with an unknown recovery state. */
  public DynamicWorldDiagnostics(
      int activeRuntimes,
      int preparingRuntimes,
      int sourceSnapshots,
      int registeredRuntimeLevels,
      int releasedAwaitingCollection,
      List<RuntimeDiagnostic> runtimes) {
    // Used when no recovery state is known: the label becomes the string UNKNOWN, as in the
    // backend's default diagnostics.
    this(
        activeRuntimes,
        preparingRuntimes,
        sourceSnapshots,
        registeredRuntimeLevels,
        releasedAwaitingCollection,
        runtimes,
        "UNKNOWN");
  }

  /**
   * Per-runtime entry holding the id, release-state label, player and loaded-chunk counts, and the
   * activeTickets flag.
   */
  public record RuntimeDiagnostic(
      String id,
      String releaseState,
      int players,
      int loadedChunks,
      boolean activeTickets) {}
}
