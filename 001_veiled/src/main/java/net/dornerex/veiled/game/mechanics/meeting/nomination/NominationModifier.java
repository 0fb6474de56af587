/*
 * Lets code raise how many yes votes a nomination needs, given the session, both players and the
 * nomination's id.
 */
package net.dornerex.veiled.game.mechanics.meeting.nomination;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

@FunctionalInterface
public interface NominationModifier {
    int additionalRequiredYes(Context context);

    record Context(GameSession session, GamePlayer nominator, GamePlayer nominee, long nominationId) {}
}
