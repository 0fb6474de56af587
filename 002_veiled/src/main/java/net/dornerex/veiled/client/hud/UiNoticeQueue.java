/*
 * Holds one active notice plus a bounded list of waiting ones, driven by offer, tick and the
 * removal methods. offer places or replaces a notice by key, and pushes a lower-ranked active
 * notice back to the front of the list. tick, called once per game tick, drops waiting notices
 * that waited too long, counts the active one down and promotes the highest-ranked waiting notice
 * when it ends. Capacity is enforced after each offer by discarding the lowest-ranked entries, but
 * never those ranked at or above ROLE_ASSIGNMENT.
 */
package net.dornerex.veiled.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.dornerex.veiled.config.VeiledTicks;
import net.dornerex.veiled.network.notice.UiNoticePriority;

/**
 * Priority queue for the transient gameplay HUD.
 *
 * <p>Critical information is never evicted; lower-priority information ages out so a busy match
 * remains readable on a capped display.</p>
 */
public final class UiNoticeQueue<T> {
    /**
     * Pairs a waiting notice with the queue tick at which it was queued, which the expiry check in
     * tick measures against.
     */
    private record Pending<T>(UiNotice<T> notice, long queuedAtTick) {
    }

    /**
     * List order breaks ties: advance and enforceCapacity each pick the earliest index among equal
     * ranks.
     */
    private final List<Pending<T>> pending = new ArrayList<>();
    /**
     * Counts calls to tick; clear leaves it unchanged.
     */
    private long queueTick;
    private final int maximumPending;
    private UiNotice<T> active;

    public UiNoticeQueue() {
        this(8);
    }

    public UiNoticeQueue(int maximumPending) {
        if (maximumPending < 0) {
            throw new IllegalArgumentException("Negative queue capacity");
        }
        this.maximumPending = maximumPending;
    }

    public void offer(UiNotice<T> incoming) {
        for (int index = 0; index < pending.size(); index++) {
            if (!pending.get(index).notice().key().equals(incoming.key())) {
                continue;
            }
            // A waiting notice with the same key is dropped when the incoming one can take over as
            // active, so the key is not held twice; otherwise it is updated in place and keeps its
            // original queue tick, so its expiry deadline does not move.
            if (active == null || incoming.priority().rank() > active.priority().rank()) {
                pending.remove(index);
                break;
            }
            pending.set(index, new Pending<>(incoming, pending.get(index).queuedAtTick()));
            enforceCapacity();
            return;
        }
        // A notice with the active notice's key replaces it, refreshing its content and remaining
        // time.
        if (active == null || active.key().equals(incoming.key())) {
            active = incoming;
        } else if (incoming.priority().rank() > active.priority().rank()) {
            // The displaced notice goes to the front so it wins ties in advance and resumes before
            // other notices of its rank; it is stamped with the current tick, so its wait starts
            // anew.
            pending.addFirst(new Pending<>(active, queueTick));
            active = incoming;
        } else {
            pending.add(new Pending<>(incoming, queueTick));
        }
        enforceCapacity();
    }

    public void tick() {
        queueTick++;
        pending.removeIf(entry -> {
            long maximum = maximumWait(entry.notice());
            // Example: an INFORMATION notice queued at tick 10 is dropped on the first tick where
            // queueTick minus 10 reaches the ticks in six seconds.
            return maximum != Long.MAX_VALUE && queueTick - entry.queuedAtTick() >= maximum;
        });
        // A remaining count of 1 means this tick is the notice's last, so the next notice is
        // promoted instead of counting down to zero.
        if (active == null || active.remainingTicks() == 1L) {
            advance();
        } else {
            active = active.withRemaining(active.remainingTicks() - 1L);
        }
    }

    private void advance() {
        int best = -1;
        for (int index = 0; index < pending.size(); index++) {
            // Strict comparison keeps the earliest entry among equal ranks.
            if (best < 0 || pending.get(index).notice().priority().rank()
                    > pending.get(best).notice().priority().rank()) {
                best = index;
            }
        }
        active = best < 0 ? null : pending.remove(best).notice();
    }

    /** Removes every notice of the given group, including the active one. */

    public void invalidateGroup(String group) {
        removeIf(notice -> notice.group().equals(group));
    }

    public void removeIf(Predicate<UiNotice<T>> predicate) {
        pending.removeIf(entry -> predicate.test(entry.notice()));
        // Pending is filtered first, so advance cannot promote a notice the predicate has just
        // matched.
        if (active != null && predicate.test(active)) {
            advance();
        }
    }

    public T current() {
        return active == null ? null : active.content();
    }

    public int pendingCount() {
        return pending.size();
    }

    public void clear() {
        active = null;
        pending.clear();
    }

    private void enforceCapacity() {
        while (pending.size() > maximumPending) {
            int candidate = -1;
            for (int index = 0; index < pending.size(); index++) {
                UiNotice<T> notice = pending.get(index).notice();
                // Notices at or above ROLE_ASSIGNMENT rank are never evicted; if only such notices
                // remain, the method returns and the list may stay above maximumPending.
                if (notice.priority().rank() >= UiNoticePriority.ROLE_ASSIGNMENT.rank()) {
                    continue;
                }
                if (candidate < 0 || notice.priority().rank() < pending.get(candidate).notice().priority().rank()) {
                    candidate = index;
                }
            }
            if (candidate < 0) {
                return;
            }
            pending.remove(candidate);
        }
    }

    /**
     * Notices of other priorities get Long.MAX_VALUE, which tick treats as never expiring.
     */
    private static long maximumWait(UiNotice<?> notice) {
        return switch (notice.priority()) {
            case INFORMATION -> VeiledTicks.seconds(6L);
            case PHASE, NOMINATION -> VeiledTicks.seconds(4L);
            default -> Long.MAX_VALUE;
        };
    }
}
