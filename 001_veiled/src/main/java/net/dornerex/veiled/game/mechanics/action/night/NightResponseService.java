/*
 * Keeps a revision number for each viewer during night selection and publishes that viewer
 * whenever their content changes. In any other phase, changes are ignored.
 */
package net.dornerex.veiled.game.mechanics.action.night;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.dornerex.veiled.game.session.state.MatchPhase;

public final class NightResponseService {

    private final Supplier<MatchPhase> phase;
    private final Consumer<UUID> publish;
    private final Map<UUID, Long> revisions = new HashMap<>();

    public NightResponseService(Supplier<MatchPhase> phase, Consumer<UUID> publish) {
        this.phase = Objects.requireNonNull(phase);
        this.publish = Objects.requireNonNull(publish);
    }

    /**
     * Viewers with no recorded change report 1, so their first change moves them to 2.
     */
    public long revision(UUID viewer) {
        return revisions.getOrDefault(viewer, 1L);
    }

    public void contentChanged(UUID viewer) {
        // Outside NIGHT_SELECTION, the revision does not advance and nothing is published.
        if (phase.get() != MatchPhase.NIGHT_SELECTION) {
            return;
        }
        // incrementExact throws ArithmeticException rather than wrapping past Long.MAX_VALUE.
        revisions.put(viewer, Math.incrementExact(revision(viewer)));
        publish.accept(viewer);
    }

    public void clear() {
        // Afterwards every viewer reports revision 1 again.
        revisions.clear();
    }
}
