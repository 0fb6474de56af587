// Stand-in for Fabric API's event factory (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker is built from the array of callbacks by the given factory. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBackedEvent<>(type, invokerFactory);
    }

    private static final class ArrayBackedEvent<T> extends Event<T> {
        private final Class<? super T> type;
        private final Function<T[], T> invokerFactory;
        private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
        /** Each phase mapped to the phases that must run after it. */
        private final Map<Identifier, Set<Identifier>> after = new LinkedHashMap<>();

        ArrayBackedEvent(Class<? super T> type, Function<T[], T> invokerFactory) {
            this.type = type;
            this.invokerFactory = invokerFactory;
            phases.put(DEFAULT_PHASE, new ArrayList<>());
            rebuild();
        }

        @Override
        public void register(T listener) {
            register(DEFAULT_PHASE, listener);
        }

        @Override
        public synchronized void register(Identifier phase, T listener) {
            if (listener == null) {
                throw new NullPointerException("Tried to register a null listener");
            }
            phases.computeIfAbsent(phase, ignored -> new ArrayList<>()).add(listener);
            rebuild();
        }

        @Override
        public synchronized void addPhaseOrdering(Identifier firstPhase, Identifier secondPhase) {
            if (firstPhase.equals(secondPhase)) {
                throw new IllegalArgumentException("Tried to add a phase that depends on itself");
            }
            phases.computeIfAbsent(firstPhase, ignored -> new ArrayList<>());
            phases.computeIfAbsent(secondPhase, ignored -> new ArrayList<>());
            after.computeIfAbsent(firstPhase, ignored -> new LinkedHashSet<>()).add(secondPhase);
            rebuild();
        }

        /** Orders the phases so each runs before those declared after it; ties keep first use order. */
        private List<Identifier> orderedPhases() {
            List<Identifier> result = new ArrayList<>();
            Set<Identifier> visiting = new LinkedHashSet<>();
            Set<Identifier> done = new LinkedHashSet<>();
            List<Identifier> all = new ArrayList<>(phases.keySet());
            // Visiting in reverse and reversing the post-order keeps unordered phases in first use order.
            java.util.Collections.reverse(all);
            for (Identifier phase : all) {
                visit(phase, visiting, done, result);
            }
            java.util.Collections.reverse(result);
            return result;
        }

        private void visit(Identifier phase, Set<Identifier> visiting, Set<Identifier> done, List<Identifier> out) {
            if (done.contains(phase)) {
                return;
            }
            if (!visiting.add(phase)) {
                // A cycle in the phase orderings throws here and is raised from the
                // addPhaseOrdering call that closed the cycle. Fabric API does not throw in this
                // case: it breaks the cycle and logs a warning.
                throw new IllegalStateException("Event phase ordering has a cycle through " + phase);
            }
            List<Identifier> successors = new ArrayList<>(after.getOrDefault(phase, Set.of()));
            java.util.Collections.reverse(successors);
            for (Identifier next : successors) {
                visit(next, visiting, done, out);
            }
            visiting.remove(phase);
            done.add(phase);
            out.add(phase);
        }

        @SuppressWarnings("unchecked")
        private void rebuild() {
            List<T> listeners = new ArrayList<>();
            for (Identifier phase : orderedPhases()) {
                listeners.addAll(phases.get(phase));
            }
            T[] array = (T[]) Array.newInstance(type, listeners.size());
            invoker = invokerFactory.apply(listeners.toArray(array));
        }
    }
}
