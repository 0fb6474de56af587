/*
 * Holds one nomination's id, nominator and nominee, plus board placement effects added while the
 * nomination is open.
 */
package net.dornerex.veiled.game.meeting;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class NominationSession {
    private final long nominationId;
    private final UUID nominator;
    private final UUID nominee;
    private final List<BoardPlacementEffect> placementEffects = new ArrayList<>();

    public NominationSession(long nominationId, UUID nominator, UUID nominee) {
        this.nominationId = nominationId;
        this.nominator = nominator;
        this.nominee = nominee;
    }

    public long nominationId() {
        return nominationId;
    }

    public UUID nominator() {
        return nominator;
    }

    public UUID nominee() {
        return nominee;
    }

    public void addPlacementEffect(BoardPlacementEffect effect) {
        placementEffects.add(effect);
    }

    /**
     * Returns an unmodifiable copy so callers cannot change the internal list; List.copyOf throws
     * on null elements.
     */
    public List<BoardPlacementEffect> placementEffects() {
        return List.copyOf(placementEffects);
    }
}
