package net.dornerex.veiled.client.screen.book.workspace;

import java.util.Map;
import java.util.Objects;

/**
 * Remembers the letter-relevant inputs last accepted, keyed by letter id, so that a new view only
 * counts as a letter change when one of those inputs differs.
 */
final class LetterInboxLedger {
    /**
     * One keyed input. Only visible inputs make a letter exist; a change of value counts only for
     * tracked inputs.
     */
    record Input<T>(T value, boolean visible, boolean tracked) {
    }

    private Map<String, Input<Object>> inputs = Map.of();

    /** Stores the inputs and reports whether a letter appeared, vanished or changed. */
    boolean accept(Map<String, Input<Object>> next) {
        boolean changed = false;
        for (var entry : next.entrySet()) {
            Input<Object> previous = inputs.get(entry.getKey());
            Input<Object> input = entry.getValue();
            if (previous == null ? input.visible() : previous.visible() != input.visible()
                    || input.tracked() && !Objects.equals(previous.value(), input.value())) {
                changed = true;
            }
        }
        for (var entry : inputs.entrySet()) {
            if (entry.getValue().visible() && !next.containsKey(entry.getKey())) changed = true;
        }
        inputs = Map.copyOf(next);
        return changed;
    }

    void clear() {
        inputs = Map.of();
    }
}
