/*
 * Describes one role as an immutable record: id and text keys, team and archetype, ability IDs,
 * and bindings or rules for votes, board qualification, death interception, registration, lethal
 * immunity and replacement, winning and win suppression, plus scores, a setup hook and setup
 * constraints. Each shorter constructor fills the components it lacks with empty lists,
 * RoleScores.UNSCORED or RoleSetupHooks.NONE, then chains, sometimes through two others, to the
 * canonical constructor. The compact constructor copies all ten list components and replaces a
 * null score or hook. The with methods return changed copies instead of editing this record.
 */
package net.dornerex.veiled.game.role;

import java.util.List;

import net.dornerex.veiled.game.death.DeathInterceptor;
import net.dornerex.veiled.game.death.LethalImmunityRule;
import net.dornerex.veiled.game.death.LethalReplacementRule;
import net.dornerex.veiled.game.information.registration.RegistrationModifier;
import net.dornerex.veiled.game.meeting.BoardQualificationRule;
import net.dornerex.veiled.game.meeting.VoteModifier;
import net.dornerex.veiled.game.win.RoleWinRule;
import net.dornerex.veiled.game.win.WinSuppressionRule;

/**
 * The canonical constructor takes these 17 components in this order, with lethalReplacements and
 * setupConstraints last, after winSuppressions.
 */
public record RoleDefinition(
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
        List<RoleSetupConstraint> setupConstraints
) {
    /**
     * This is the text-key form without lethal replacements or setup constraints; every
     * constructor except the canonical one and the next one reaches the canonical constructor
     * through here.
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
            List<WinSuppressionRule> winSuppressions
    ) {
        // Passes an empty lethal-replacement list to the 16-argument constructor, which then adds
        // the empty setup constraints.
        this(id, text, team, archetype, abilityIds, rosterModifier, voteModifiers,
                boardQualificationRules, deathInterceptors, registrationModifiers, lethalImmunities,
                scores, setupHook, winRules, winSuppressions, List.of());
    }

    /**
     * This form adds lethal replacements, while setup constraints start empty and can be set
     * afterwards with withSetupConstraints.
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
            List<RoleModifierBinding<LethalReplacementRule>> lethalReplacements
    ) {
        // Appends an empty setup-constraint list to reach the canonical constructor.
        this(id, text, team, archetype, abilityIds, rosterModifier, voteModifiers, boardQualificationRules,
                deathInterceptors, registrationModifiers, lethalImmunities, scores, setupHook, winRules,
                winSuppressions, lethalReplacements, List.of());
    }

    /**
     * This name-and-description form has no board rules, scores, hook or win rules; they become an
     * empty list, UNSCORED, NONE and two empty lists.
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
            List<RoleModifierBinding<LethalImmunityRule>> lethalImmunities
    ) {
        // Because the second argument is now RoleTextKeys rather than a String, these 15 arguments
        // resolve to the text-key constructor, not to the 15-parameter name-and-description one.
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
                List.of()
        );
    }

    /**
     * This is the full name-and-description form; only lethal replacements and setup constraints
     * are left empty.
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
            List<WinSuppressionRule> winSuppressions
    ) {
        // The converted call has 15 arguments and lands on the text-key constructor without lethal
        // replacements.
        this(
                id,
                legacyText(name, description),
                team,
                archetype,
                abilityIds,
                rosterModifier,
                voteModifiers,
                boardQualificationRules,
                deathInterceptors,
                registrationModifiers,
                lethalImmunities,
                scores,
                setupHook,
                winRules,
                winSuppressions
        );
    }

    /**
     * This form is the full name-and-description form minus board qualification rules, which
     * become an empty list.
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
            List<WinSuppressionRule> winSuppressions
    ) {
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
                scores,
                setupHook,
                winRules,
                winSuppressions
        );
    }

    /**
     * This form also omits scores, so the role is UNSCORED, and its board rules are empty.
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
            List<WinSuppressionRule> winSuppressions
    ) {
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
                setupHook,
                winRules,
                winSuppressions
        );
    }

    /** Wraps raw vote modifiers in alive-only bindings with a shared ID. */
    public RoleDefinition(
            String id,
            String name,
            String description,
            Team team,
            RoleArchetype archetype,
            List<String> abilityIds,
            RosterModifier rosterModifier,
            List<VoteModifier> voteModifiers
    ) {
        // All wrapped modifiers share the same binding ID and are ALIVE_ONLY and AFFECTED_BY_DUD.
        // These 14 arguments resolve to the text-key constructor with scores and without board
        // rules, which then adds an empty board-rule list. Death interceptors, registration
        // modifiers and lethal immunities stay empty.
        this(
                id,
                legacyText(name, description),
                team,
                archetype,
                abilityIds,
                rosterModifier,
                voteModifiers.stream()
                        .map(modifier -> RoleModifierBinding.aliveOnly("legacy_vote_modifier", modifier))
                        .toList(),
                List.of(),
                List.of(),
                List.of(),
                RoleScores.UNSCORED,
                RoleSetupHooks.NONE,
                List.of(),
                List.of()
        );
    }

    /**
     * This text-key form has neither board rules nor scores; it fills them with an empty list and
     * UNSCORED before chaining.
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
            List<WinSuppressionRule> winSuppressions
    ) {
        this(id, text, team, archetype, abilityIds, rosterModifier, voteModifiers,
                List.of(), deathInterceptors, registrationModifiers, lethalImmunities,
                RoleScores.UNSCORED, setupHook, winRules, winSuppressions);
    }

    /**
     * This text-key form has scores but no board qualification rules; the empty board list is
     * inserted in eighth position.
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
            List<WinSuppressionRule> winSuppressions
    ) {
        this(id, text, team, archetype, abilityIds, rosterModifier, voteModifiers,
                List.of(), deathInterceptors, registrationModifiers, lethalImmunities,
                scores, setupHook, winRules, winSuppressions);
    }

    /**
     * This text-key form takes plain vote modifiers. It wraps each one like the
     * name-and-description variant and leaves every other rule list empty, with UNSCORED and
     * RoleSetupHooks.NONE.
     */
    public RoleDefinition(
            String id,
            RoleTextKeys text,
            Team team,
            RoleArchetype archetype,
            List<String> abilityIds,
            RosterModifier rosterModifier,
            List<VoteModifier> voteModifiers
    ) {
        this(
                id,
                text,
                team,
                archetype,
                abilityIds,
                rosterModifier,
                voteModifiers.stream()
                        .map(modifier -> RoleModifierBinding.aliveOnly("legacy_vote_modifier", modifier))
                        .toList(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                RoleScores.UNSCORED,
                RoleSetupHooks.NONE,
                List.of(),
                List.of()
        );
    }

    /**
     * List.copyOf throws NullPointerException on a null list or a null element, so every list
     * argument must be non-null and free of nulls; the copies also keep later edits to a caller's
     * list out of the record.
     */
    public RoleDefinition {
        abilityIds = List.copyOf(abilityIds);
        voteModifiers = List.copyOf(voteModifiers);
        boardQualificationRules = List.copyOf(boardQualificationRules);
        deathInterceptors = List.copyOf(deathInterceptors);
        registrationModifiers = List.copyOf(registrationModifiers);
        lethalImmunities = List.copyOf(lethalImmunities);
        lethalReplacements = List.copyOf(lethalReplacements);
        setupConstraints = List.copyOf(setupConstraints);
        winRules = List.copyOf(winRules);
        winSuppressions = List.copyOf(winSuppressions);
        // Only setupHook and scores get defaults for null; the other non-list components are
        // stored as given.
        if (setupHook == null) {
            setupHook = RoleSetupHooks.NONE;
        }
        if (scores == null) {
            scores = RoleScores.UNSCORED;
        }
    }

    /**
     * Returns a copy whose lethal replacements are swapped for the given list; every other
     * component is carried over, setup constraints included.
     */
    public RoleDefinition withLethalReplacements(List<RoleModifierBinding<LethalReplacementRule>> rules) {
        return new RoleDefinition(id, text, team, archetype, abilityIds, rosterModifier,
                voteModifiers, boardQualificationRules, deathInterceptors, registrationModifiers,
                lethalImmunities, scores, setupHook, winRules, winSuppressions, rules, setupConstraints);
    }

    /**
     * Replaces the setup constraints rather than adding to them, so calling with no arguments
     * clears them; List.of rejects a null element.
     */
    public RoleDefinition withSetupConstraints(RoleSetupConstraint... constraints) {
        return new RoleDefinition(id, text, team, archetype, abilityIds, rosterModifier,
                voteModifiers, boardQualificationRules, deathInterceptors, registrationModifiers,
                lethalImmunities, scores, setupHook, winRules, winSuppressions, lethalReplacements,
                List.of(constraints));
    }

    /**
     * The four key accessors each read one component of text and add no fallback when a key is
     * empty.
     */
    public String nameTranslationKey() {
        return text.name();
    }

    public String timingTranslationKey() {
        return text.timing();
    }

    public String abilityTranslationKey() {
        return text.ability();
    }

    public String afterDeathTranslationKey() {
        return text.afterDeath();
    }

    /**
     * Puts the name in the first slot and the description in the third slot of RoleTextKeys, with
     * empty strings in the second and fourth.
     */
    private static RoleTextKeys legacyText(String name, String description) {
        return new RoleTextKeys(name, "", description, "");
    }
}
