/*
 * Holds at most one active notice and a bounded list of waiting ones, chosen by priority rank.
 * offer merges notices that share a key and lets a higher-ranked arrival push the active notice
 * back into the list. tick must be called once per client tick: it ages waiting notices, drops
 * those that waited too long, and counts down the active one, promoting the best waiting notice
 * when it ends. Overflow evicts the lowest-ranked waiting notice.
 */
package net.dornerex.veiled.client.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.network.notice.UiNoticePriority;

public final class UiNoticeQueue<T> {
    /**
     * queuedAtTick is the queueTick value at enqueue, and expiry is measured from it.
     */
    private record Pending<T>(UiNotice<T> notice, long queuedAtTick) {}

    private final List<Pending<T>> pending = new ArrayList<>();
    /**
     * Advanced only by tick, so waiting times count ticks, not wall time.
     */
    private long queueTick;
    private final int maximumPending;
    private UiNotice<T> active;

    public UiNoticeQueue() { this(8); }

    public UiNoticeQueue(int maximumPending) {
        // Zero is accepted; then every waiting notice ranked below role assignment is evicted as
        // soon as it is queued.
        if (maximumPending < 0) throw new IllegalArgumentException("Negative queue capacity");
        this.maximumPending = maximumPending;
    }

    public void offer(UiNotice<T> incoming) {
        for (int index = 0; index < pending.size(); index++) {
            if (!pending.get(index).notice().key().equals(incoming.key())) continue;
            // While something is active and the arrival does not outrank it, the waiting copy with
            // the same key is replaced in place and keeps its original queue time, so its expiry
            // clock is not reset.
            if (active != null && incoming.priority().rank() <= active.priority().rank()) {
                pending.set(index, new Pending<>(incoming, pending.get(index).queuedAtTick()));
                enforceCapacity();
                return;
            }
            // Otherwise the old copy is dropped and the arrival is placed as new below.
            pending.remove(index);
            break;
        }
        // An arrival with the active notice's key replaces it outright, whatever its rank,
        // restarting its display time.
        if (active == null || active.key().equals(incoming.key())) active = incoming;
        else if (incoming.priority().rank() > active.priority().rank()) {
            // The displaced active notice goes to the front with the current tick, so its wait
            // clock restarts and it wins ties when promoted again.
            pending.addFirst(new Pending<>(active, queueTick));
            active = incoming;
        } else pending.add(new Pending<>(incoming, queueTick));
        enforceCapacity();
    }

    public void tick() {
        queueTick++;
        pending.removeIf(entry -> {
            long maximum = maximumWait(entry.notice());
            // A notice expires once queueTick - queuedAtTick reaches its limit; priorities mapped
            // to Long.MAX_VALUE never expire.
            return maximum != Long.MAX_VALUE && queueTick - entry.queuedAtTick() >= maximum;
        });
        // A remaining count of 1 means this is its last tick, so the next notice is promoted now
        // instead of counting down to zero.
        if (active == null || active.remainingTicks() == 1) advance();
        else active = active.withRemaining(active.remainingTicks() - 1);
    }

    private void advance() {
        int best = -1;
        for (int index = 0; index < pending.size(); index++) {
            // Strict comparison keeps the earliest index among equal ranks, so the front of the
            // list wins ties.
            if (best < 0 || pending.get(index).notice()
                    .priority().rank() > pending.get(best).notice().priority().rank()) {
                best = index;
            }
        }
        active = best < 0 ? null : pending.remove(best).notice();
    }

    public void invalidateGroup(String group) { removeIf(notice -> notice.group().equals(group)); }

    public void removeIf(Predicate<UiNotice<T>> predicate) {
        pending.removeIf(entry -> predicate.test(entry.notice()));
        // An active notice that matches is replaced by the best waiting notice, or by null.
        if (active != null && predicate.test(active)) advance();
    }

    public T current() { return active == null ? null : active.content(); }
    public int pendingCount() { return pending.size(); }
    public void clear() { active = null; pending.clear(); }

    private void enforceCapacity() {
        while (pending.size() > maximumPending) {
            int candidate = -1;
            for (int index = 0; index < pending.size(); index++) {
                var notice = pending.get(index).notice();
                // Notices ranked at or above role assignment are never dropped.
                if (notice.priority().rank() >= UiNoticePriority.ROLE_ASSIGNMENT.rank()) continue;
                if (candidate < 0 || notice.priority().rank()
                        < pending.get(candidate).notice().priority().rank()) candidate = index;
            }
            // When every waiting notice is protected, eviction stops and the list may stay above
            // capacity.
            if (candidate < 0) return;
            pending.remove(candidate);
        }
    }

    private static long maximumWait(UiNotice<?> notice) {
        return switch (notice.priority()) {
            case INFORMATION -> VeiledTicks.seconds(6);
            case PHASE, NOMINATION -> VeiledTicks.seconds(4);
            default -> Long.MAX_VALUE;
        };
    }
}
