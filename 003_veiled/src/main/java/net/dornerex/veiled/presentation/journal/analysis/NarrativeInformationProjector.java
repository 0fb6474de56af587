/*
 * Turns recorded history facts into journal information entries. project dispatches observations
 * and knowledge grants to their builders and returns empty for any other fact. For an observation
 * it renders the delivered value, renders the mechanical value only when it differs, lists the
 * registrations that changed, builds a reliability explanation and gathers glossary terms. A
 * knowledge grant yields only its rendered value, boundary text and value terms. Source labels
 * come from the shared NarrativeSourceLabeler, and values are rendered through a
 * JournalInformationRenderer built on the same formatter used for registration identities.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.information.KnowledgeGrantRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.presentation.journal.model.NarrativeInformation;
import net.dornerex.veiled.presentation.journal.model.NarrativeRegistration;
import net.dornerex.veiled.presentation.journal.render.JournalFormatter;
import net.dornerex.veiled.presentation.journal.render.JournalInformationRenderer;
import net.dornerex.veiled.presentation.journal.render.KnowledgeBoundaryRenderer;
import net.dornerex.veiled.presentation.journal.render.NarrativeUnreliabilityRenderer;
import net.dornerex.veiled.presentation.journal.render.NarrativeVocabulary;
import net.dornerex.veiled.presentation.text.GameTerm;

final class NarrativeInformationProjector {
    private final JournalFormatter format;
    private final NarrativeSourceLabeler sourceLabels;
    private final JournalInformationRenderer information;
    private final KnowledgeBoundaryRenderer boundaries = new KnowledgeBoundaryRenderer();
    private final NarrativeUnreliabilityRenderer unreliability =
            new NarrativeUnreliabilityRenderer();

    NarrativeInformationProjector(JournalFormatter format,
                                  NarrativeSourceLabeler sourceLabels) {
        this.format = format;
        this.sourceLabels = sourceLabels;
        // The renderer shares the injected formatter, so role and team names in rendered results
        // match those produced by registrationIdentity.
        this.information = new JournalInformationRenderer(format);
    }

    /**
     * Callers can pass every recorded fact. Any fact whose value is neither an Observation nor a
     * KnowledgeGrantRecord gives an empty Optional.
     */
    Optional<NarrativeInformation> project(RecordedFact<?> fact) {
        if (fact.value() instanceof Observation observation) {
            return Optional.of(observation(fact, observation));
        }
        if (fact.value() instanceof KnowledgeGrantRecord grant) {
            return Optional.of(knowledgeGrant(fact, grant));
        }
        return Optional.empty();
    }

    NarrativeInformation observation(RecordedFact<?> fact, Observation observation) {
        String delivered = information.render(observation, observation.deliveredValue());
        // The mechanical value is left null when it equals the delivered value.
        // NarrativeInformation.distorted() reads exactly this null to decide whether the result
        // was distorted.
        String mechanical = observation.mechanicalValue().equals(observation.deliveredValue()) ? null
                : information.render(observation, observation.mechanicalValue());
        // Only resolutions that report changed are kept. Each one becomes a subject plus its
        // actual and registered identities, formatted as display strings.
        List<NarrativeRegistration> registrations = observation.provenance()
                .registrations()
                .stream()
                .filter(RegistrationResolution::changed)
                .map(value -> new NarrativeRegistration(value.subject(),
                        registrationIdentity(value.actualIdentity()),
                        registrationIdentity(value.registeredIdentity())))
                .toList();

        // The set starts with the terms for the recorded unreliability causes, then adds the value
        // terms, then the flag terms below. Duplicate terms collapse into one entry.
        Set<GameTerm> terms = new LinkedHashSet<>(unreliability.terminology(
                observation.provenance().unreliabilityCauses()));
        terms.addAll(valueTerminology(observation.deliveredValue()));
        if (observation.unreliable()) {
            terms.add(GameTerm.UNRELIABLE_INFORMATION);
        }
        // Any changed registration adds both REGISTRATION and TRUE_IDENTITY, so the glossary can
        // explain the identity mismatch.
        if (!registrations.isEmpty()) {
            terms.add(GameTerm.REGISTRATION);
            terms.add(GameTerm.TRUE_IDENTITY);
        }
        String reliability = unreliability.describe(observation);
        // If the observation is flagged unreliable but no cause text was produced, a fixed
        // fallback sentence is used. A reliable observation with no description keeps a null
        // explanation.
        if (observation.unreliable() && reliability == null) {
            reliability = "the recorded information was unreliable; no cause was recorded";
        }

        return new NarrativeInformation(
                fact.id(),
                observation.observer(),
                NarrativeVocabulary.phase(fact.context().phase()),
                sourceLabels.information(observation.observer(), observation.sourceAbilityId()),
                delivered,
                mechanical,
                reliability,
                boundaries.describe(observation.deliveredValue()),
                registrations,
                terms);
    }

    /**
     * A grant is never shown as distorted or unreliable: the undistorted result and the
     * explanation are null, and the registration list is empty. The value is rendered against the
     * ability id rather than an observation.
     */
    NarrativeInformation knowledgeGrant(RecordedFact<?> fact,
                                        KnowledgeGrantRecord grant) {
        return new NarrativeInformation(
                fact.id(),
                grant.recipient(),
                NarrativeVocabulary.phase(fact.context().phase()),
                sourceLabels.information(grant.recipient(), grant.sourceAbilityId()),
                information.render(grant.sourceAbilityId(), grant.entry().value()),
                null,
                null,
                boundaries.describe(grant.entry().value()),
                List.of(),
                valueTerminology(grant.entry().value()));
    }

    /**
     * PLAYER_ROLE_PAIRS and CANDIDATE_ROLE values map to REGISTRATION, and GRIMOIRE values map to
     * GRIMOIRE. Every other type adds no terms.
     */
    private Set<GameTerm> valueTerminology(InformationValue value) {
        return switch (value.type()) {
            case PLAYER_ROLE_PAIRS, CANDIDATE_ROLE -> Set.of(GameTerm.REGISTRATION);
            case GRIMOIRE -> Set.of(GameTerm.GRIMOIRE);
            default -> Set.of();
        };
    }

    /**
     * Produces "role [team, archetype]". Team BAD is always written as "Evil" instead of using the
     * formatter's team name, so a bad-team identity reads "role [Evil, archetype]".
     */
    private String registrationIdentity(RegistrationIdentity identity) {
        return format.role(identity.roleId())
                + " ["
                + (identity.team() == Team.BAD
                ? "Evil"
                : format.team(identity.team()))
                + ", "
                + format.archetype(identity.archetype())
                + "]";
    }
}
