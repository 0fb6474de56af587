/*
 * Session-wide win rule with no owning player. Whenever the predicate holds for the session, the
 * evaluator emits a claim for the fixed winning team.
 */
package net.dornerex.veiled.game.mechanics.win.rules;

import java.util.function.Predicate;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.session.state.GameSession;

public record GlobalWinRule(
        String id,
        String descriptionTranslationKey,
        WinPriority priority,
        Team winningTeam,
        Predicate<GameSession> predicate
) {
}
