/*
 * Initializes participants a few at a time, calling the consumer for each in queue order within
 * per-step limits on count and elapsed time. reinitialize puts a player back at the end of the
 * queue. Callers repeat step until it returns true, and can query per-player and total progress.
 */
package net.dornerex.veiled.server.connection;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;

public final class ParticipantInitializationQueue {
  private final ArrayDeque<UUID> remaining;
  private final Set<UUID> initialized = new HashSet<>();
  private final Consumer<UUID> initialize;

  public ParticipantInitializationQueue(
      Collection<UUID> participants, Consumer<UUID> initialize) {
    this.remaining = new ArrayDeque<>(participants);
    this.initialize = initialize;
  }

  /**
   * The queue never holds an id twice, but an id outside the original participants is also added.
   */
  public void reinitialize(UUID id) {
    initialized.remove(id);
    if (!remaining.contains(id)) remaining.addLast(id);
  }

  public boolean initialized(UUID id) {
    return initialized.contains(id);
  }

  public int completed() {
    return initialized.size();
  }

  /**
   * Stops after maxPlayers players, or once timeBudgetNanos has passed. The budget is checked
   * before each player, so one slow initialize can overrun it, and a zero limit runs nothing. If
   * initialize throws, the id has already left the queue and is never marked initialized.
   */
  public boolean step(int maxPlayers, long timeBudgetNanos) {
    var started = System.nanoTime();
    for (var processed = 0;
        !remaining.isEmpty()
            && processed < maxPlayers
            && System.nanoTime() - started < timeBudgetNanos;
        processed++) {
      var id = remaining.removeFirst();
      try (var ignored = PerformanceTimer.start(PerformanceStage.PARTICIPANT_INITIALIZE)) {
        initialize.accept(id);
      }
      initialized.add(id);
    }
    return remaining.isEmpty();
  }
}
