/*
 * Holds one resolved observation. It keeps both the mechanical value and the value actually
 * delivered, together with who may receive it, when and from which ability it arose, its
 * provenance and its plausible alternatives. The convenience constructors each fill in some
 * missing parts and pass on until the canonical one is reached. The with methods return changed
 * copies because the record cannot be changed in place.
 */
package net.dornerex.veiled.game.information;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.MatchPhase;

public record Observation(
		ObservationType type,
		UUID observer,
		InformationSubject subject,
		InformationValue mechanicalValue,
		InformationValue deliveredValue,
		InformationRecipientPolicy recipientPolicy,
		int sourceRound,
		MatchPhase sourcePhase,
		String sourceAbilityId,
		boolean unreliable,
		InformationProvenance provenance,
		List<InformationValue> plausibleValues) {
	public Observation {
		Objects.requireNonNull(subject);
		// Immutable copy; a null list or a null element throws.
		plausibleValues = List.copyOf(plausibleValues);
	}

	public Observation(
			ObservationType type,
			UUID observer,
			InformationSubject subject,
			InformationValue mechanicalValue,
			InformationValue deliveredValue,
			InformationRecipientPolicy recipientPolicy,
			int sourceRound,
			MatchPhase sourcePhase,
			String sourceAbilityId,
			boolean unreliable,
			InformationProvenance provenance) {
		// Without explicit alternatives, the mechanical value is the only plausible one, even when
		// the delivered value differs.
		this(
				type,
				observer,
				subject,
				mechanicalValue,
				deliveredValue,
				recipientPolicy,
				sourceRound,
				sourcePhase,
				sourceAbilityId,
				unreliable,
				provenance,
				List.of(mechanicalValue));
	}

	public Observation(
			ObservationType type,
			UUID observer,
			UUID target,
			InformationValue mechanicalValue,
			InformationValue deliveredValue,
			InformationRecipientPolicy recipientPolicy,
			int sourceRound,
			MatchPhase sourcePhase,
			String sourceAbilityId,
			boolean unreliable) {
		// A raw target id is accepted, so null becomes an empty subject, and provenance starts
		// empty.
		this(
				type,
				observer,
				InformationSubject.of(target),
				mechanicalValue,
				deliveredValue,
				recipientPolicy,
				sourceRound,
				sourcePhase,
				sourceAbilityId,
				unreliable,
				InformationProvenance.empty());
	}

	public Observation(
			ObservationType type,
			UUID observer,
			UUID target,
			InformationValue mechanicalValue,
			InformationValue deliveredValue,
			InformationRecipientPolicy recipientPolicy,
			int sourceRound,
			MatchPhase sourcePhase) {
		// unreliable is worked out from whether the values differ: text("a") against text("b")
		// gives true, and equal values give false. The source ability is null, so deliverStored
		// throws for such an observation until withSourceAbility sets one.
		this(
				type,
				observer,
				target,
				mechanicalValue,
				deliveredValue,
				recipientPolicy,
				sourceRound,
				sourcePhase,
				null,
				!mechanicalValue.equals(deliveredValue));
	}

	public Observation(
			ObservationType type,
			UUID observer,
			UUID target,
			String mechanicalValue,
			String deliveredValue) {
		// Both strings become text values, the policy is ALIVE_ONLY, and the timing is round 0 in
		// STARTING.
		this(
				type,
				observer,
				target,
				InformationValue.text(mechanicalValue),
				InformationValue.text(deliveredValue),
				InformationRecipientPolicy.ALIVE_ONLY,
				0,
				net.dornerex.veiled.game.MatchPhase.STARTING,
				null,
				!mechanicalValue.equals(deliveredValue));
	}

	public Observation(
			ObservationType type,
			UUID observer,
			UUID target,
			InformationValue mechanicalValue,
			InformationValue deliveredValue) {
		// Same defaults as the string form, for values that are already built.
		this(
				type,
				observer,
				target,
				mechanicalValue,
				deliveredValue,
				InformationRecipientPolicy.ALIVE_ONLY,
				0,
				net.dornerex.veiled.game.MatchPhase.STARTING,
				null,
				!mechanicalValue.equals(deliveredValue));
	}

	public Observation(
			ObservationType type,
			UUID observer,
			UUID target,
			InformationValue mechanicalValue,
			InformationValue deliveredValue,
			InformationRecipientPolicy recipientPolicy) {
		// Same defaults, with a recipient policy chosen by the caller.
		this(
				type,
				observer,
				target,
				mechanicalValue,
				deliveredValue,
				recipientPolicy,
				0,
				net.dornerex.veiled.game.MatchPhase.STARTING,
				null,
				!mechanicalValue.equals(deliveredValue));
	}

	/**
	 * Keeps unreliable as it was, even if the new value now matches the mechanical one.
	 */
	public Observation withDeliveredValue(InformationValue newValue) {
		return new Observation(
				type,
				observer,
				subject,
				mechanicalValue,
				newValue,
				recipientPolicy,
				sourceRound,
				sourcePhase,
				sourceAbilityId,
				unreliable,
				provenance,
				plausibleValues);
	}

	/**
	 * Sets the flag directly instead of working it out from the two values.
	 */
	public Observation withSourceAbility(String abilityId, boolean isUnreliable) {
		return new Observation(
				type,
				observer,
				subject,
				mechanicalValue,
				deliveredValue,
				recipientPolicy,
				sourceRound,
				sourcePhase,
				abilityId,
				isUnreliable,
				provenance,
				plausibleValues);
	}

	public Observation withProvenance(InformationProvenance value) {
		return new Observation(
				type,
				observer,
				subject,
				mechanicalValue,
				deliveredValue,
				recipientPolicy,
				sourceRound,
				sourcePhase,
				sourceAbilityId,
				unreliable,
				value,
				plausibleValues);
	}
}
