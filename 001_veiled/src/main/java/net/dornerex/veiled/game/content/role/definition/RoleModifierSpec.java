/*
 * Groups a role's bindings by mechanic kind: votes, nominations, board qualification, death
 * interception, registration, lethal immunity and lethal replacement. Each list is stored as an
 * unmodifiable copy, so later changes to the caller's lists do not reach the spec.
 */
package net.dornerex.veiled.game.content.role.definition;

import java.util.List;

import net.dornerex.veiled.game.knowledge.information.registration.RegistrationModifier;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptor;
import net.dornerex.veiled.game.mechanics.death.rules.LethalImmunityRule;
import net.dornerex.veiled.game.mechanics.death.rules.LethalReplacementRule;
import net.dornerex.veiled.game.mechanics.meeting.VoteModifier;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardQualificationRule;
import net.dornerex.veiled.game.mechanics.meeting.nomination.NominationModifier;

/** Mechanics installed by a role. */
public record RoleModifierSpec(
        List<RoleModifierBinding<VoteModifier>> votes,
        List<RoleModifierBinding<NominationModifier>> nominations,
        List<RoleModifierBinding<BoardQualificationRule>> boardQualification,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrations,
        List<RoleModifierBinding<LethalImmunityRule>> immunities,
        List<RoleModifierBinding<LethalReplacementRule>> replacements) {

    /**
     * List.copyOf throws NullPointerException on a null list or a null element, so every component
     * must be a non-null list without null bindings; pass List.of() for an empty kind.
     */
    public RoleModifierSpec {
        votes = List.copyOf(votes);
        nominations = List.copyOf(nominations);
        boardQualification = List.copyOf(boardQualification);
        deathInterceptors = List.copyOf(deathInterceptors);
        registrations = List.copyOf(registrations);
        immunities = List.copyOf(immunities);
        replacements = List.copyOf(replacements);
    }

    /**
     * Gives a spec with all seven lists empty, for a role that installs no mechanics.
     */
    public static RoleModifierSpec none() {
        return new RoleModifierSpec(List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
    }
}
