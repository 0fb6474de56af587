/*
 * Drains named shutdown resources, keeping each one's latest outcome in insertion order so
 * shutdown can be retried and reported. A resource already settled is returned as it is. Otherwise
 * it stays retained while any prerequisite is unsettled, or its action runs and a thrown
 * RuntimeException becomes a failed outcome.
 */
package net.dornerex.veiled.server.lifecycle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

public final class ServerShutdown {
    public record Report(List<DrainOutcome> outcomes) {
        public Report { outcomes = List.copyOf(outcomes); }
        /**
         * An empty report counts as settled, since allMatch over no outcomes is true.
         */
        public boolean isSettled() { return outcomes.stream().allMatch(DrainOutcome::isSettled); }
    }

    private final LinkedHashMap<String, DrainOutcome> outcomes = new LinkedHashMap<>();

    public DrainOutcome run(String resource, Runnable action) {
        return drain(resource, () -> {
            action.run();
            return DrainOutcome.settled(resource);
        });
    }

    public DrainOutcome drain(String resource, Supplier<DrainOutcome> action,
            DrainOutcome... prerequisites) {
        DrainOutcome previous = outcomes.get(resource);
        // A settled resource is never run again, so a later pass retries only retained or failed
        // ones.
        if (previous != null && previous.isSettled()) return previous;

        DrainOutcome result = null;
        for (DrainOutcome prerequisite : prerequisites) {
            if (!prerequisite.isSettled()) {
                result = DrainOutcome.retained(resource, "Waiting for " + prerequisite.resource());
                break;
            }
        }
        if (result == null) {
            try {
                result = action.get();
            } catch (RuntimeException failure) {
                result = DrainOutcome.failed(resource, failure);
            }
        }
        outcomes.put(resource, result);
        return result;
    }

    public Report report() { return new Report(List.copyOf(outcomes.values())); }
}
