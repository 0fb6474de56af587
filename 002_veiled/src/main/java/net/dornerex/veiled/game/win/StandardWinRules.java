/*
 * Built-in win rules. Good wins when no living instigator remains, and a living instigator's team
 * wins at three or fewer living players. A qualified Saint execution gives the win to the opposing
 * team. globalRules returns only the session-wide good rule.
 */
package net.dornerex.veiled.game.win;

import java.util.List;

import net.dornerex.veiled.game.core.CoreMemoryKeys;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleEffectDudPolicy;
import net.dornerex.veiled.game.role.Team;

public final class StandardWinRules {
	public static final String GOOD_NO_INSTIGATOR_ID = "standard_good_no_instigator";
	public static final String BAD_FINAL_THREE_ID = "standard_bad_final_three";

	public static final RoleWinRule GOOD_NO_INSTIGATOR = new RoleWinRule(
			GOOD_NO_INSTIGATOR_ID,
			"win.veiled.good.no_instigator",
			WinPriority.STANDARD,
			WinRecipient.OWNER_TEAM,
			context -> !context.hasLivingArchetype(RoleArchetype.INSTIGATOR)
	);

	/**
	 * Same check as GOOD_NO_INSTIGATOR, run on the session, with the same id, so suppressing that
	 * id blocks both.
	 */
	public static final GlobalWinRule GOOD_NO_INSTIGATOR_GLOBAL = new GlobalWinRule(
			GOOD_NO_INSTIGATOR_ID,
			"win.veiled.good.no_instigator",
			WinPriority.STANDARD,
			Team.GOOD,
			session -> session.players().stream()
					.noneMatch(player -> player.alive()
							&& player.role().definition().archetype() == RoleArchetype.INSTIGATOR)
	);

	/**
	 * With 3 living players this fires; with 4 it does not.
	 */
	public static final RoleWinRule BAD_FINAL_THREE = new RoleWinRule(
			BAD_FINAL_THREE_ID,
			"win.veiled.bad.final_three",
			WinPriority.STANDARD,
			WinRecipient.OWNER_TEAM,
			context -> context.owner().alive()
					&& context.role().archetype() == RoleArchetype.INSTIGATOR
					&& context.livingPlayers() <= 3
	);

	/**
	 * Outranks STANDARD claims and ignores dud abilities. It fires once the owner's role memory
	 * flag is true.
	 */
	public static final RoleWinRule SAINT_EXECUTED = new RoleWinRule(
			"saint_executed",
			"win.veiled.saint.executed",
			WinPriority.ROLE_OVERRIDE,
			WinRecipient.OPPOSING_TEAM,
			context -> context.owner().role().memory()
					.getOrDefault(CoreMemoryKeys.SAINT_EXECUTION_QUALIFIED, false),
			RoleEffectDudPolicy.UNAFFECTED
	);

	private StandardWinRules() {}

	public static List<GlobalWinRule> globalRules() {
		return List.of(GOOD_NO_INSTIGATOR_GLOBAL);
	}
}
