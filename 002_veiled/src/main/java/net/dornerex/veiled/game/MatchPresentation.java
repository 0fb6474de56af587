/*
 * Player-facing effects of a match: starting and ending it, restoring a player, revealing life
 * states, nominee glow, the defending speaker's countdown, vote sounds and title splashes given as
 * translation keys. Splash overloads fall back step by step. The priority form drops priority and
 * group, and the four-argument form drops the argument, so an implementation overriding only short
 * forms loses all three.
 */
package net.dornerex.veiled.game;

import java.util.UUID;

import net.dornerex.veiled.game.meeting.VoteIntent;
import net.dornerex.veiled.network.notice.UiNoticePriority;

public interface MatchPresentation {
    void beginMatch();

    void restoreParticipant(UUID playerId);

    void revealLifeState(UUID playerId);

    void revealAllLifeStates();

    boolean publiclyAlive(UUID playerId);

    void endMatch();

    void setNomineeGlow(UUID playerId, boolean glow);

    void setDefendingSpeaker(UUID playerId, double remainingTicks);

    void clearDefendingSpeaker();

    default void playVoteSound(UUID playerId, VoteIntent intent) {
    }

    void splash(UUID playerId, String titleKey, String subtitleKey);

    default void splash(UUID playerId, String titleKey, String subtitleKey, String argument) {
        splash(playerId, titleKey, subtitleKey);
    }

    void splashAll(String titleKey, String subtitleKey);

    void splashAll(String titleKey, String subtitleKey, String argument);

    default void splash(UUID playerId, String titleKey, String subtitleKey, String argument, UiNoticePriority priority, String coalescenceGroup) {
        splash(playerId, titleKey, subtitleKey, argument);
    }

    default void splashAll(String titleKey, String subtitleKey, String argument, UiNoticePriority priority, String coalescenceGroup) {
        splashAll(titleKey, subtitleKey, argument);
    }
}
