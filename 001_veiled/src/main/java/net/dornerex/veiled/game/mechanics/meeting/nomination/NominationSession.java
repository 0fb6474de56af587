/*
 * Holds the mutable state of one open nomination: its id, the two players, an extra yes
 * requirement and the board placement effects collected while it runs.
 */
package net.dornerex.veiled.game.mechanics.meeting.nomination;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.board.BoardPlacementEffect;

public final class NominationSession {
    private final long nominationId;
    private final UUID nominator;
    private final UUID nominee;
    private final List<BoardPlacementEffect> placementEffects = new ArrayList<>();
    private int additionalRequiredYes;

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

    public int additionalRequiredYes() {
        return additionalRequiredYes;
    }

    /**
     * Replaces the current value rather than adding to it, so callers that combine several
     * modifiers must sum them before calling.
     */
    public void requireAdditionalYes(int amount) {
        additionalRequiredYes = amount;
    }

    public void addPlacementEffect(BoardPlacementEffect effect) {
        placementEffects.add(effect);
    }

    /**
     * Returns an unmodifiable copy, so later additions do not show up in it and callers cannot
     * change the session's list through it.
     */
    public List<BoardPlacementEffect> placementEffects() {
        return List.copyOf(placementEffects);
    }
}
