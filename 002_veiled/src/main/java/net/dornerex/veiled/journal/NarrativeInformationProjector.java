/*
 * Builds the private-information entries of the dossier from ledger facts, handling only
 * observations and knowledge grants; any other value yields empty. An observation entry gets the
 * delivered result, the mechanical result when it differs, changed registrations, related
 * terminology, a reliability explanation and a knowledge boundary. A knowledge grant gets only the
 * delivered result, the boundary and the terms tied to its value.
 */
package net.dornerex.veiled.journal;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.dornerex.veiled.game.history.KnowledgeGrantRecord;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.Observation;
import net.dornerex.veiled.game.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.information.registration.RegistrationResolution;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.text.GameTerm;

final class NarrativeInformationProjector {
    private final JournalFormatter format;
    private final NarrativeSourceLabeler sourceLabels;
    private final JournalInformationRenderer information;
    private final KnowledgeBoundaryRenderer boundaries = new KnowledgeBoundaryRenderer();
    private final NarrativeUnreliabilityRenderer unreliability = new NarrativeUnreliabilityRenderer();

    NarrativeInformationProjector(final JournalFormatter format, final NarrativeSourceLabeler sourceLabels) {
        this.format = format;
        this.sourceLabels = sourceLabels;
        this.information = new JournalInformationRenderer(format);
    }

    Optional<NarrativeInformation> project(final RecordedFact<?> fact) {
        if (fact.value() instanceof final Observation observation)
            return Optional.of(observation(fact, observation));
        if (fact.value() instanceof final KnowledgeGrantRecord grant)
            return Optional.of(knowledgeGrant(fact, grant));
        return Optional.empty();
    }

    /**
     * Both results are rendered through the same JournalInformationRenderer, so when they differ,
     * the difference shows in the wording alone.
     */
    NarrativeInformation observation(final RecordedFact<?> fact, final Observation observation) {
        final String delivered = information.render(observation, observation.deliveredValue());
        // Left null when the mechanical value equals the delivered one. The entry then reports
        // distorted() as false, and the renderer prints no undistorted line.
        final String mechanical = observation.mechanicalValue().equals(observation.deliveredValue()) ? null
                : information.render(observation, observation.mechanicalValue());

        // Only registrations whose resolution changed are kept. Each identity is rendered as
        // "<role> [<team>, <archetype>]" by registrationIdentity.
        final List<NarrativeRegistration> registrations = observation.provenance().registrations().stream()
                .filter(RegistrationResolution::changed)
                .map(value -> new NarrativeRegistration(
                        value.subject(),
                        registrationIdentity(value.actualIdentity()),
                        registrationIdentity(value.registeredIdentity())))
                .toList();

        // The set merges terms from unreliability causes, from the delivered value's type, and
        // from the flags below. A term contributed by several sources is kept once.
        final Set<GameTerm> terms =
                new LinkedHashSet<>(unreliability.terminology(observation.provenance().unreliabilityCauses()));
        terms.addAll(valueTerminology(observation.deliveredValue()));
        if (observation.unreliable())
            terms.add(GameTerm.UNRELIABLE_INFORMATION);
        // The registration and true-identity terms are added only when at least one changed
        // registration was kept.
        if (!registrations.isEmpty()) {
            terms.add(GameTerm.REGISTRATION);
            terms.add(GameTerm.TRUE_IDENTITY);
        }

        // describe may return null, and the fallback below handles the unreliable case without a
        // recorded cause.
        String reliability = unreliability.describe(observation);
        // Unreliable information stays marked even when no cause was recorded
        if (observation.unreliable() && reliability == null)
            reliability = "the recorded information was unreliable; no cause was recorded";
        return new NarrativeInformation(fact.id(), observation.observer(),
                NarrativeVocabulary.phase(fact.context().phase()),
                sourceLabels.information(observation.observer(), observation.sourceAbilityId()), delivered, mechanical,
                reliability, boundaries.describe(observation.deliveredValue()), registrations, terms);
    }

    /**
     * Grants carry no undistorted result, reliability text or registrations. The renderer
     * therefore writes only the recipient, timing, source, delivered result and knowledge boundary
     * for them.
     */
    NarrativeInformation knowledgeGrant(final RecordedFact<?> fact, final KnowledgeGrantRecord grant) {
        return new NarrativeInformation(fact.id(), grant.recipient(),
                NarrativeVocabulary.phase(fact.context().phase()),
                sourceLabels.information(grant.recipient(), grant.sourceAbilityId()),
                information.render(grant.sourceAbilityId(), grant.entry().value()), null, null,
                boundaries.describe(grant.entry().value()), List.of(), valueTerminology(grant.entry().value()));
    }

    /**
     * Candidate-role and player-role-pair values bring in the registration term, a grimoire value
     * brings in the grimoire term, and every other type adds none.
     */
    private Set<GameTerm> valueTerminology(final InformationValue value) {
        return switch (value.type()) {
            case CANDIDATE_ROLE, PLAYER_ROLE_PAIRS -> Set.of(GameTerm.REGISTRATION);
            case GRIMOIRE -> Set.of(GameTerm.GRIMOIRE);
            default -> Set.of();
        };
    }

    private String registrationIdentity(final RegistrationIdentity identity) {
        // The BAD team is written as "Evil" instead of going through the formatter's team label.
        // All other teams use format.team.
        return format.role(identity.roleId()) + " ["
                + (identity.team() == Team.BAD ? "Evil" : format.team(identity.team())) + ", "
                + format.archetype(identity.archetype()) + "]";
    }

}
