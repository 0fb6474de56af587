/*
 * Decides when a single history page request should be resent, abandoned or restarted. It compares
 * an injected nanosecond clock against one deadline. pageSent arms a response deadline, busy
 * pushes that deadline out without counting a send, cooldown and terminal park the schedule, and
 * poll turns an expired deadline into the next action.
 */
package net.dornerex.veiled.client.history;

import java.time.Duration;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class HistoryRetrySchedule {
  private final LongSupplier clock;
  private final int maximumSends;
  private final long responseNanos;
  private final long busyNanos;
  private final long cooldownNanos;
  private State state = State.IDLE;
  private int sends;
  private long deadline;

  public HistoryRetrySchedule(
      LongSupplier clock,
      int maximumSends,
      Duration responseTimeout,
      Duration busyDelay,
      Duration cooldown) {
    this.clock = Objects.requireNonNull(clock);
    if (maximumSends <= 0) {
      throw new IllegalArgumentException("Positive send limit required");
    }
    this.maximumSends = maximumSends;
    responseNanos = positive(responseTimeout);
    busyNanos = positive(busyDelay);
    cooldownNanos = positive(cooldown);
  }

  public State state() {
    return state;
  }

  public void pageSent() {
    // The count resets for each new page, so the send limit applies per page rather than per
    // stream.
    sends = 1;
    state = State.WAITING;
    deadline = clock.getAsLong() + responseNanos;
  }

  public void busy() {
    if (state == State.WAITING) {
      deadline = clock.getAsLong() + busyNanos;
    }
  }

  public void cooldown() {
    state = State.COOLDOWN;
    deadline = clock.getAsLong() + cooldownNanos;
  }

  public void terminal() {
    state = State.TERMINAL;
  }

  public void cancel() {
    state = State.IDLE;
    sends = 0;
  }

  /**
   * Subtracting before comparing keeps the check correct if clock values wrap. Example with eight
   * sends allowed: pageSent counts one send, the next seven timeouts each return RESEND, and the
   * eighth timeout returns DISCARD_ATTEMPT and starts the cooldown.
   */
  public Due poll() {
    if (state == State.IDLE
        || state == State.TERMINAL
        || clock.getAsLong() - deadline < 0L) {
      return Due.NONE;
    }
    if (state == State.COOLDOWN) {
      state = State.IDLE;
      sends = 0;
      return Due.RESTART;
    }
    if (sends >= maximumSends) {
      cooldown();
      return Due.DISCARD_ATTEMPT;
    }
    sends += 1;
    deadline = clock.getAsLong() + responseNanos;
    return Due.RESEND;
  }

  private static long positive(Duration value) {
    long nanos = Objects.requireNonNull(value).toNanos();
    if (nanos <= 0L) {
      throw new IllegalArgumentException("Positive duration required");
    }
    return nanos;
  }

  public enum State {
    IDLE,
    WAITING,
    COOLDOWN,
    TERMINAL
  }

  public enum Due {
    NONE,
    RESEND,
    DISCARD_ATTEMPT,
    RESTART
  }
}
