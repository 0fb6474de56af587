/*
 * Describes a kind of status: its id, display key, expiry, flags and grimoire visibility.
 */
package net.dornerex.veiled.game.status;

import java.util.Set;

public record StatusDefinition(
	String id,
	String displayTranslationKey,
	StatusExpiry expiry,
	Set<StatusFlag> flags,
	boolean grimoireVisible
) {
	public StatusDefinition(String id, String displayTranslationKey, StatusExpiry expiry, Set<StatusFlag> flags) {
		this(id, displayTranslationKey, expiry, flags, false);
	}

	/**
	 * Shortest form: expires after rounds, has no flags and is hidden from the grimoire.
	 */
	public StatusDefinition(String id, String displayTranslationKey) {
		this(id, displayTranslationKey, StatusExpiry.AFTER_ROUNDS, Set.of(), false);
	}
}
