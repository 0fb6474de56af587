package net.dornerex.veiled.client.screen;

import java.util.List;

/** Navigation actions supported by semantic letter references. */
sealed interface LetterAction
	permits
	LetterAction.OpenRole,
	LetterAction.OpenTerm,
	LetterAction.OpenGrimoire {
	/** Opens one role reference. */
	record OpenRole(String roleId) implements LetterAction {
	}

	/** Opens one term reference. */
	record OpenTerm(String termId) implements LetterAction {
	}

	/** Opens the Grimoire entries carried by the letter; the list is copied. */
	record OpenGrimoire(List<net.dornerex.veiled.game.information.GrimoireEntry> entries)
		implements LetterAction {
		/**
		 * Copying stops the caller's later changes from reaching the action. List.copyOf rejects a
		 * null list or null elements.
		 */
		public OpenGrimoire {
			entries = List.copyOf(entries);
		}
	}
}
