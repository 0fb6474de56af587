/*
 * Immutable record of one piece of information given to one observer, stored as a HistoryFact. Its
 * constructors form a chain in which each shorter form fills defaults and calls a longer one,
 * ending at the canonical constructor, which checks subject and validity and copies the plausible
 * values. The with methods each return a new record that differs only in the named fields and
 * keeps every other component unchanged.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.session.state.MatchPhase;

/**
 * One observation for a player.
 *
 * <p>The delivered value is what the player is told. Constructors without reliability metadata
 * mark the observation unreliable when the delivered value differs from the mechanical value.
 */
public record Observation(ObservationType type, UUID observer, InformationSubject subject,
        InformationValue mechanicalValue, InformationValue deliveredValue,
        InformationRecipientPolicy recipientPolicy, int sourceRound, MatchPhase sourcePhase,
        String sourceAbilityId, boolean unreliable, InformationProvenance provenance,
        List<InformationValue> plausibleValues, ActionExecutionId executionId, long generationFactId,
        InformationValidity validity)
        implements HistoryFact {
    /**
     * A null subject or validity throws NullPointerException at construction. plausibleValues is
     * replaced by an immutable copy, and that copy also rejects a null list or null elements.
     */
    public Observation {
        Objects.requireNonNull(subject);
        Objects.requireNonNull(validity);
        plausibleValues = List.copyOf(plausibleValues);
    }

    /**
     * Constructors that take no validity get InformationValidity.Always.
     */
    public Observation(ObservationType type, UUID observer, InformationSubject subject, InformationValue mechanicalValue,
            InformationValue deliveredValue, InformationRecipientPolicy recipientPolicy, int sourceRound,
            MatchPhase sourcePhase, String sourceAbilityId, boolean unreliable, InformationProvenance provenance,
            List<InformationValue> plausibleValues, ActionExecutionId executionId, long generationFactId) {
        this(type, observer, subject, mechanicalValue, deliveredValue, recipientPolicy, sourceRound, sourcePhase,
                sourceAbilityId, unreliable, provenance, plausibleValues, executionId, generationFactId,
                new InformationValidity.Always());
    }

    /**
     * Without correlation data, executionId is null and generationFactId is 0.
     */
    public Observation(ObservationType type, UUID observer, InformationSubject subject, InformationValue mechanicalValue,
            InformationValue deliveredValue, InformationRecipientPolicy recipientPolicy, int sourceRound,
            MatchPhase sourcePhase, String sourceAbilityId, boolean unreliable, InformationProvenance provenance,
            List<InformationValue> plausibleValues) {
        this(type, observer, subject, mechanicalValue, deliveredValue, recipientPolicy, sourceRound, sourcePhase,
                sourceAbilityId, unreliable, provenance, plausibleValues, null, 0L);
    }

    /**
     * The single plausible value defaults to the mechanical value, so List.of throws if
     * mechanicalValue is null.
     */
    public Observation(ObservationType type, UUID observer, InformationSubject subject, InformationValue mechanicalValue,
            InformationValue deliveredValue, InformationRecipientPolicy recipientPolicy, int sourceRound,
            MatchPhase sourcePhase, String sourceAbilityId, boolean unreliable, InformationProvenance provenance) {
        this(type, observer, subject, mechanicalValue, deliveredValue, recipientPolicy, sourceRound, sourcePhase,
                sourceAbilityId, unreliable, provenance, List.of(mechanicalValue));
    }

    /**
     * The target UUID becomes the subject through InformationSubject.of, with empty provenance.
     */
    public Observation(ObservationType type, UUID observer, UUID target, InformationValue mechanicalValue,
            InformationValue deliveredValue, InformationRecipientPolicy recipientPolicy, int sourceRound,
            MatchPhase sourcePhase, String sourceAbilityId, boolean unreliable) {
        this(type, observer, InformationSubject.of(target), mechanicalValue, deliveredValue, recipientPolicy,
                sourceRound, sourcePhase, sourceAbilityId, unreliable, InformationProvenance.empty());
    }

    /**
     * The source ability is left null and unreliable is derived from the values. With mechanical 2
     * and delivered 2 it is false; with delivered 3 it is true.
     */
    public Observation(ObservationType type, UUID observer, UUID target, InformationValue mechanicalValue,
            InformationValue deliveredValue, InformationRecipientPolicy recipientPolicy, int sourceRound,
            MatchPhase sourcePhase) {
        this(type, observer, target, mechanicalValue, deliveredValue, recipientPolicy, sourceRound, sourcePhase, null,
                !mechanicalValue.equals(deliveredValue));
    }

    /**
     * Both strings are wrapped as text values, and the unreliable flag compares the raw strings.
     * The defaults are the ALIVE_ONLY policy, round 0, the STARTING phase and no source ability.
     */
    public Observation(ObservationType type, UUID observer, UUID target, String mechanicalValue, String deliveredValue) {
        this(type, observer, target, InformationValue.text(mechanicalValue), InformationValue.text(deliveredValue),
                InformationRecipientPolicy.ALIVE_ONLY, 0, MatchPhase.STARTING, null,
                !mechanicalValue.equals(deliveredValue));
    }

    /**
     * Uses the same defaults as the string form but takes InformationValue objects directly.
     */
    public Observation(ObservationType type, UUID observer, UUID target, InformationValue mechanicalValue,
            InformationValue deliveredValue) {
        this(type, observer, target, mechanicalValue, deliveredValue, InformationRecipientPolicy.ALIVE_ONLY, 0,
                MatchPhase.STARTING, null, !mechanicalValue.equals(deliveredValue));
    }

    /**
     * The caller picks the recipient policy; round, phase and ability use the same defaults as the
     * forms above.
     */
    public Observation(ObservationType type, UUID observer, UUID target, InformationValue mechanicalValue,
            InformationValue deliveredValue, InformationRecipientPolicy recipientPolicy) {
        this(type, observer, target, mechanicalValue, deliveredValue, recipientPolicy, 0, MatchPhase.STARTING, null,
                !mechanicalValue.equals(deliveredValue));
    }

    /**
     * Returns a copy with the new validity; correlation and every other field are kept.
     */
    public Observation withValidity(InformationValidity value) {
        return new Observation(type, observer, subject, mechanicalValue, deliveredValue, recipientPolicy,
                sourceRound, sourcePhase, sourceAbilityId, unreliable, provenance, plausibleValues, executionId,
                generationFactId, value);
    }

    /**
     * The unreliable flag is kept as it is and is not recomputed against the new delivered value.
     * plausibleValues is also left unchanged.
     */
    public Observation withDeliveredValue(InformationValue newValue) {
        return new Observation(type, observer, subject, mechanicalValue, newValue, recipientPolicy,
                sourceRound, sourcePhase, sourceAbilityId, unreliable, provenance, plausibleValues, executionId,
                generationFactId, validity);
    }

    /**
     * Replaces the ability id and the unreliable flag together in one copy.
     */
    public Observation withSourceAbility(String abilityId, boolean isUnreliable) {
        return new Observation(type, observer, subject, mechanicalValue, deliveredValue, recipientPolicy,
                sourceRound, sourcePhase, abilityId, isUnreliable, provenance, plausibleValues, executionId,
                generationFactId, validity);
    }

    /**
     * Returns a copy with the new provenance and all other fields kept.
     */
    public Observation withProvenance(InformationProvenance value) {
        return new Observation(type, observer, subject, mechanicalValue, deliveredValue, recipientPolicy,
                sourceRound, sourcePhase, sourceAbilityId, unreliable, value, plausibleValues, executionId,
                generationFactId, validity);
    }

    /**
     * Sets the execution id and the generation fact id together. Passing null and 0 gives the same
     * values the uncorrelated constructors use.
     */
    public Observation withCorrelation(ActionExecutionId id, long factId) {
        return new Observation(type, observer, subject, mechanicalValue, deliveredValue, recipientPolicy,
                sourceRound, sourcePhase, sourceAbilityId, unreliable, provenance, plausibleValues, id, factId,
                validity);
    }
}
