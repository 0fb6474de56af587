/*
 * Describes one role as an immutable record grouped into identity, setup, modifier and victory
 * specs, plus ability ids and rule concepts. The many flat constructors chain through this(...)
 * calls down to the widest 18-argument one, which packs loose lists into the four specs and then
 * reaches the canonical constructor through the six-argument form with an empty concept set.
 * Shorter overloads fill each omitted list with List.of(), scores with RoleScores.UNSCORED and the
 * hook with RoleSetupHooks.NONE. The with* methods return new records that replace one part and
 * keep the rest, and the flat accessors at the end read values back out of the specs.
 */
package net.dornerex.veiled.game.content.role.definition;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.game.content.role.roster.model.RosterModifier;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraint;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHook;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationModifier;
import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.death.rules.DeathInterceptor;
import net.dornerex.veiled.game.mechanics.death.rules.LethalImmunityRule;
import net.dornerex.veiled.game.mechanics.death.rules.LethalReplacementRule;
import net.dornerex.veiled.game.mechanics.meeting.VoteModifier;
import net.dornerex.veiled.game.mechanics.meeting.board.BoardQualificationRule;
import net.dornerex.veiled.game.mechanics.meeting.nomination.NominationModifier;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.mechanics.win.rules.WinSuppressionRule;

/**
 * Equality and hashCode come from all seven components, not from id alone, so two definitions
 * sharing an id but holding different lists or concepts can compare unequal.
 */
public record RoleDefinition(
        String id,
        RoleIdentitySpec identity,
        List<String> abilityIds,
        RoleSetupSpec setup,
        RoleModifierSpec modifiers,
        RoleVictorySpec victory,
        java.util.Set<RuleConcept> concepts) {

    /**
     * Rejects a null identity, setup, modifiers or victory with NullPointerException; id itself is
     * not checked here and is stored as given.
     */
    public RoleDefinition {
        Objects.requireNonNull(identity); Objects.requireNonNull(setup);
        Objects.requireNonNull(modifiers); Objects.requireNonNull(victory);
        // List.copyOf stores an unmodifiable list, so later edits to the caller's list do not show
        // through, and it throws on a null list or a null element.
        abilityIds = List.copyOf(abilityIds);
        // Set.copyOf likewise freezes the concepts and throws on null, while repeated entries in
        // the input collapse into one without error.
        concepts = java.util.Set.copyOf(concepts);
    }

    /**
     * Six-argument form used by RoleDefinitionBuilder and by the widest flat constructor; both
     * therefore produce definitions with no concepts until withConcepts is called.
     */
    public RoleDefinition(String id, RoleIdentitySpec identity, List<String> abilityIds,
                          RoleSetupSpec setup, RoleModifierSpec modifiers, RoleVictorySpec victory) {
        this(id, identity, abilityIds, setup, modifiers, victory, java.util.Set.of());
    }

    /**
     * Widest flat form: every modifier list arrives separately and is grouped into
     * RoleIdentitySpec, RoleSetupSpec, RoleModifierSpec and RoleVictorySpec before delegating.
     */
    public RoleDefinition(
        String id,
        RoleTextKeys text,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<BoardQualificationRule>> boardQualificationRules,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities,
        RoleScores scores,
        RoleSetupHook setupHook,
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> winSuppressions,
        List<RoleModifierBinding<LethalReplacementRule>> lethalReplacements,
        List<RoleSetupConstraint> setupConstraints,
        List<RoleModifierBinding<NominationModifier>> nominationModifiers) {
        // RoleModifierSpec takes votes, nominations, board qualification, death interceptors,
        // registrations, immunities and replacements in that order, which differs from this
        // constructor's parameter order, so a new list must be slotted by position in both places.
        this(id,
                new RoleIdentitySpec(text, team, archetype, scores),
                abilityIds,
                new RoleSetupSpec(rosterModifier, setupHook, setupConstraints),
                new RoleModifierSpec(voteModifiers, nominationModifiers, boardQualificationRules,
                        deathInterceptors, registrationModifiers,
                        lethalImmunities, lethalReplacements),
                new RoleVictorySpec(winRules, winSuppressions));
    }

    /**
     * Same as the widest form without nomination modifiers, which are passed on as an empty list
     * in the last position.
     */
    public RoleDefinition(
        String id,
        RoleTextKeys text,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<BoardQualificationRule>> boardQualificationRules,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities,
        RoleScores scores,
        RoleSetupHook setupHook,
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> winSuppressions,
        List<RoleModifierBinding<LethalReplacementRule>> lethalReplacements,
        List<RoleSetupConstraint> setupConstraints) {
        this(id, text, team, archetype, abilityIds, rosterModifier, voteModifiers, boardQualificationRules,
                deathInterceptors, registrationModifiers, lethalImmunities, scores, setupHook, winRules,
                winSuppressions, lethalReplacements, setupConstraints, List.of());
    }

    /**
     * Also omits setup constraints; each of these RoleTextKeys overloads drops the last trailing
     * list of the one before it and supplies List.of() in its place.
     */
    public RoleDefinition(
        String id,
        RoleTextKeys text,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<BoardQualificationRule>> boardQualificationRules,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities,
        RoleScores scores,
        RoleSetupHook setupHook,
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> winSuppressions,
        List<RoleModifierBinding<LethalReplacementRule>> lethalReplacements) {
        this(id, text, team, archetype, abilityIds, rosterModifier, voteModifiers, boardQualificationRules,
                deathInterceptors, registrationModifiers, lethalImmunities, scores, setupHook, winRules,
                winSuppressions, lethalReplacements, List.of());
    }

    /**
     * Fifteen-argument form that every string-based and shorter RoleTextKeys overload below
     * delegates to; through the next two steps its roles always end up with no lethal
     * replacements, setup constraints or nomination modifiers.
     */
    public RoleDefinition(
        String id,
        RoleTextKeys text,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<BoardQualificationRule>> boardQualificationRules,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities,
        RoleScores scores,
        RoleSetupHook setupHook,
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> winSuppressions) {
        this(id, text, team, archetype, abilityIds, rosterModifier, voteModifiers, boardQualificationRules,
                deathInterceptors, registrationModifiers, lethalImmunities, scores, setupHook, winRules,
                winSuppressions, List.of());
    }

    /**
     * Legacy form taking name and description strings instead of RoleTextKeys; board qualification
     * rules, win rules and suppressions are empty, scores are UNSCORED and the hook is
     * RoleSetupHooks.NONE.
     */
    public RoleDefinition(
        String id,
        String name,
        String description,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities) {
        // These fifteen arguments match the RoleTextKeys overload above, so the first List.of()
        // lands in the board qualification slot right after voteModifiers and the last two in win
        // rules and suppressions.
        this(
                id,
                legacyText(name, description),
                team,
                archetype,
                abilityIds,
                rosterModifier,
                voteModifiers,
                List.of(),
                deathInterceptors,
                registrationModifiers,
                lethalImmunities,
                RoleScores.UNSCORED,
                RoleSetupHooks.NONE,
                List.of(),
                List.of());
    }

    /**
     * Legacy strings with every list up to win suppressions; only name and description are
     * converted into RoleTextKeys.
     */
    public RoleDefinition(
        String id,
        String name,
        String description,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<BoardQualificationRule>> boardQualificationRules,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities,
        RoleScores scores,
        RoleSetupHook setupHook,
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> winSuppressions) {
        // Argument order is unchanged apart from the text, which keeps this call aligned with the
        // fifteen-argument overload.
        this(id, legacyText(name, description), team, archetype, abilityIds, rosterModifier, voteModifiers,
                boardQualificationRules, deathInterceptors, registrationModifiers, lethalImmunities, scores,
                setupHook, winRules, winSuppressions);
    }

    /**
     * Same as the previous legacy form without board qualification rules, which are passed as
     * List.of() between the vote modifiers and the death interceptors.
     */
    public RoleDefinition(
        String id,
        String name,
        String description,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities,
        RoleScores scores,
        RoleSetupHook setupHook,
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> winSuppressions) {
        this(id, legacyText(name, description), team, archetype, abilityIds, rosterModifier,
                voteModifiers, List.of(), deathInterceptors, registrationModifiers, lethalImmunities,
                scores, setupHook, winRules, winSuppressions);
    }

    /**
     * Also omits scores, which default to RoleScores.UNSCORED in the delegated call.
     */
    public RoleDefinition(
        String id,
        String name,
        String description,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities,
        RoleSetupHook setupHook,
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> winSuppressions) {
        this(id, legacyText(name, description), team, archetype, abilityIds, rosterModifier,
                voteModifiers, List.of(), deathInterceptors, registrationModifiers, lethalImmunities,
                RoleScores.UNSCORED, setupHook, winRules, winSuppressions);
    }

    /** Wraps plain vote modifiers as alive-only bindings. */
    public RoleDefinition(
        String id,
        String name,
        String description,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<VoteModifier> voteModifiers) {
        // The fourteen arguments match the RoleTextKeys overload that takes scores, so the three
        // List.of() become death interceptors, registrations and immunities; every wrapped
        // modifier shares the binding key legacy_vote_modifier.
        this(id, legacyText(name, description), team, archetype, abilityIds, rosterModifier,
                voteModifiers.stream().map(modifier -> RoleModifierBinding.aliveOnly("legacy_vote_modifier", modifier)).toList(),
                List.of(), List.of(), List.of(), RoleScores.UNSCORED, RoleSetupHooks.NONE, List.of(), List.of());
    }

    /**
     * RoleTextKeys form without board rules or scores; it supplies List.of() for the rules and
     * RoleScores.UNSCORED for the scores.
     */
    public RoleDefinition(
        String id,
        RoleTextKeys text,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities,
        RoleSetupHook setupHook,
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> winSuppressions) {
        this(id, text, team, archetype, abilityIds, rosterModifier, voteModifiers, List.of(), deathInterceptors,
                registrationModifiers, lethalImmunities, RoleScores.UNSCORED, setupHook, winRules,
                winSuppressions);
    }

    /**
     * RoleTextKeys form with scores but no board rules; the string-based plain-vote overload also
     * lands here before reaching the fifteen-argument form.
     */
    public RoleDefinition(
        String id,
        RoleTextKeys text,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<RoleModifierBinding<VoteModifier>> voteModifiers,
        List<RoleModifierBinding<DeathInterceptor>> deathInterceptors,
        List<RoleModifierBinding<RegistrationModifier>> registrationModifiers,
        List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities,
        RoleScores scores,
        RoleSetupHook setupHook,
        List<RoleWinRule> winRules,
        List<WinSuppressionRule> winSuppressions) {
        this(id, text, team, archetype, abilityIds, rosterModifier, voteModifiers, List.of(), deathInterceptors,
                registrationModifiers, lethalImmunities, scores, setupHook, winRules, winSuppressions);
    }

    /**
     * Smallest RoleTextKeys form: plain vote modifiers are wrapped as alive-only bindings under
     * legacy_vote_modifier, and every other list starts empty.
     */
    public RoleDefinition(
        String id,
        RoleTextKeys text,
        Team team,
        RoleArchetype archetype,
        List<String> abilityIds,
        RosterModifier rosterModifier,
        List<VoteModifier> voteModifiers) {
        // Fifteen arguments reach the overload with board rules, so the four List.of() fill board
        // qualification, death interceptors, registrations and immunities in that order.
        this(id, text, team, archetype, abilityIds, rosterModifier,
                voteModifiers.stream().map(modifier -> RoleModifierBinding.aliveOnly("legacy_vote_modifier", modifier)).toList(),
                List.of(),
                List.of(), List.of(), List.of(), RoleScores.UNSCORED, RoleSetupHooks.NONE, List.of(), List.of());
    }

    /** Returns a copy carrying the given rule concepts. */
    public RoleDefinition withConcepts(RuleConcept... values) {
        // Replaces rather than adds to the current concepts; Set.of throws
        // IllegalArgumentException on a repeated value and NullPointerException on null, and a
        // call with no values leaves the copy with no concepts.
        return new RoleDefinition(id, identity, abilityIds, setup, modifiers, victory,
                java.util.Set.of(values));
    }

    /**
     * Keeps the other six modifier lists and the concepts unchanged; only the nomination bindings
     * are swapped.
     */
    public RoleDefinition withNominationModifiers(List<RoleModifierBinding<NominationModifier>> nominationModifiers) {
        return withModifiers(new RoleModifierSpec(modifiers.votes(), nominationModifiers,
                modifiers.boardQualification(), modifiers.deathInterceptors(),
                modifiers.registrations(), modifiers.immunities(), modifiers.replacements()));
    }

    /**
     * Same pattern for vote bindings, with the other six lists read from the current spec.
     */
    public RoleDefinition withVoteModifiers(List<RoleModifierBinding<VoteModifier>> votes) {
        return withModifiers(new RoleModifierSpec(votes, modifiers.nominations(),
                modifiers.boardQualification(), modifiers.deathInterceptors(),
                modifiers.registrations(), modifiers.immunities(), modifiers.replacements()));
    }

    /**
     * Same pattern for lethal immunities, the sixth RoleModifierSpec argument.
     */
    public RoleDefinition withLethalImmunities(List<RoleModifierBinding<LethalImmunityRule>> immunities) {
        return withModifiers(new RoleModifierSpec(modifiers.votes(), modifiers.nominations(),
                modifiers.boardQualification(), modifiers.deathInterceptors(),
                modifiers.registrations(), immunities, modifiers.replacements()));
    }

    /**
     * Same pattern for lethal replacements, the last RoleModifierSpec argument.
     */
    public RoleDefinition withLethalReplacements(List<RoleModifierBinding<LethalReplacementRule>> replacements) {
        return withModifiers(new RoleModifierSpec(modifiers.votes(), modifiers.nominations(),
                modifiers.boardQualification(), modifiers.deathInterceptors(),
                modifiers.registrations(), modifiers.immunities(), replacements));
    }

    /**
     * Shared tail of the modifier setters; passing concepts through keeps those set by an earlier
     * withConcepts call, which any flat constructor would reset to empty.
     */
    private RoleDefinition withModifiers(RoleModifierSpec value) {
        return new RoleDefinition(id, identity, abilityIds, setup, value, victory, concepts);
    }

    /** Returns a copy whose setup constraints are replaced by the given ones. */
    public RoleDefinition withSetupConstraints(RoleSetupConstraint... constraints) {
        // Keeps the roster modifier and hook and carries the concepts over; List.of throws on a
        // null constraint, and a call with no arguments leaves the setup with no constraints.
        return new RoleDefinition(id, identity, abilityIds,
                new RoleSetupSpec(setup.rosterModifier(), setup.hook(), List.of(constraints)),
                modifiers, victory, concepts);
    }
    /**
     * The translation-key accessors read straight from the identity's RoleTextKeys, so legacy
     * roles return whatever legacyText put in each slot.
     */
    public String nameTranslationKey() { return identity.text().name(); }

    /** The mummer is rostered as a villager whatever its archetype. */
    public RoleArchetype rosterArchetype() {
        // Only the id is compared, so a role with id mummer and archetype INSTIGATOR rosters as
        // VILLAGER while archetype() still returns INSTIGATOR.
        return id.equals("mummer") ? RoleArchetype.VILLAGER : identity.archetype();
    }
    public String timingTranslationKey() { return identity.text().timing(); }
    public String abilityTranslationKey() { return identity.text().ability(); }
    public String afterDeathTranslationKey() { return identity.text().afterDeath(); }
    /**
     * Name fills the first RoleTextKeys component and description the third; the second and fourth
     * are left blank for roles built from plain strings.
     */
    private static RoleTextKeys legacyText(String name, String description) {
        return new RoleTextKeys(name, "", description, "");
    }

    /**
     * Entry point to RoleDefinitionBuilder, whose constructor is package-private.
     */
    public static RoleDefinitionBuilder builder(String id) { return new RoleDefinitionBuilder(id); }

    /**
     * The accessors below flatten the four specs, so callers can ignore how the record is grouped
     * internally.
     */
    public RoleTextKeys text() { return identity.text(); }

    public Team team() { return identity.team(); }

    public RoleArchetype archetype() { return identity.archetype(); }

    public RoleScores scores() { return identity.scores(); }

    public RosterModifier rosterModifier() { return setup.rosterModifier(); }

    public RoleSetupHook setupHook() { return setup.hook(); }

    public List<RoleSetupConstraint> setupConstraints() { return setup.constraints(); }

    /**
     * The modifier lists come from RoleModifierSpec; the with* methods above are how a single list
     * is replaced on a copy.
     */
    public List<RoleModifierBinding<VoteModifier>> voteModifiers() { return modifiers.votes(); }

    public List<RoleModifierBinding<BoardQualificationRule>> boardQualificationRules() { return modifiers.boardQualification(); }

    public List<RoleModifierBinding<DeathInterceptor>> deathInterceptors() { return modifiers.deathInterceptors(); }

    public List<RoleModifierBinding<RegistrationModifier>> registrationModifiers() { return modifiers.registrations(); }

    public List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities() { return modifiers.immunities(); }

    public List<RoleModifierBinding<LethalReplacementRule>> lethalReplacements() { return modifiers.replacements(); }

    public List<RoleModifierBinding<NominationModifier>> nominationModifiers() { return modifiers.nominations(); }

    /**
     * The victory lists come from RoleVictorySpec, which only the constructors and the builder
     * set.
     */
    public List<RoleWinRule> winRules() { return victory.winRules(); }

    public List<WinSuppressionRule> winSuppressions() { return victory.suppressions(); }
}
