/*
 * A session-wide win rule: when its predicate holds, its named team wins.
 */
package net.dornerex.veiled.game.win;

import java.util.function.Predicate;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.role.Team;

public record GlobalWinRule(
	String id,
	String descriptionTranslationKey,
	WinPriority priority,
	Team winningTeam,
	Predicate<GameSession> predicate
) {}
