/*
 * Records one fact a player has been told: its subject, the delivered value, its source, the round
 * and phase it came from, and the values that were plausible for it.
 */
package net.dornerex.veiled.game.information;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.MatchPhase;

public record KnowledgeEntry(
		ObservationType type,
		InformationSubject subject,
		InformationValue value,
		String source,
		int round,
		MatchPhase phase,
		List<InformationValue> plausibleValues) {
	public KnowledgeEntry {
		Objects.requireNonNull(subject);
		// Immutable copy; a null list or a null element throws.
		plausibleValues = List.copyOf(plausibleValues);
	}

	public KnowledgeEntry(
			ObservationType type,
			InformationSubject subject,
			InformationValue value,
			String source,
			int round,
			MatchPhase phase) {
		// Without alternatives, the value is its own only plausible value; List.of rejects a null
		// value.
		this(type, subject, value, source, round, phase, List.of(value));
	}

	public KnowledgeEntry(
			ObservationType type,
			UUID targetPlayer,
			InformationValue value,
			String source) {
		// A null target becomes an empty subject, and round 0 with STARTING fills in the missing
		// timing.
		this(type, InformationSubject.of(targetPlayer), value, source, 0,
				net.dornerex.veiled.game.MatchPhase.STARTING);
	}

	public KnowledgeEntry(ObservationType type, UUID targetPlayer, String value, String source) {
		this(type, InformationSubject.of(targetPlayer), InformationValue.text(value), source, 0,
				net.dornerex.veiled.game.MatchPhase.STARTING);
	}
}
