/*
 * A narrative lead: its kind, how strongly its facts relate, its importance, a title, the ids of
 * supporting facts, a hint for the narrator, and glossary terms. The convenience constructors fill
 * in defaults, namely EXPLANATORY relationship, a title taken from the kind, and no terms. Every
 * constructor ends in the canonical one, which requires a non-blank title and copies both
 * collections.
 */
package net.dornerex.veiled.presentation.journal.model;

import java.util.List;
import java.util.Set;

import net.dornerex.veiled.presentation.text.GameTerm;

/**
 * A narrative lead backed by supporting facts.
 */
public record StoryThread(Kind kind,
                          Relationship relationship,
                          Importance importance,
                          String title,
                          List<Long> supportingFacts,
                          String narratorHint,
                          Set<GameTerm> terminology) {

    public enum Kind {
        INFORMATION_INTERACTION,
        VOTE_QUALIFICATION,
        GHOST_VOTE,
        NIGHT_DEATH,
        PROTECTION,
        ROLE_CHANGE,
        EXECUTION,
        OUTCOME,
        MECHANICAL_REGISTRATION,
        REVIVAL,
        ABILITY_SUPPRESSION,
        LETHAL_REPLACEMENT,
        WIN_SUPPRESSION
    }

    public enum Relationship {
        /** Strong sequence and supporting facts establish an explicit mechanical relationship. */
        CAUSAL,
        /** Useful context, but not a complete causal attribution. */
        EXPLANATORY,
        CONTEXTUAL,
        OUTCOME_BOUNDARY,
        COINCIDENCE
    }

    public enum Importance {
        NOTABLE,
        TURNING_POINT
    }

    /**
     * The shortest form defaults the relationship to EXPLANATORY and leaves the title and terms to
     * the next constructor.
     */
    public StoryThread(Kind kind,
                       Importance importance,
                       List<Long> supportingFacts,
                       String narratorHint) {
        this(kind, Relationship.EXPLANATORY, importance, supportingFacts, narratorHint);
    }

    public StoryThread(Kind kind,
                       Relationship relationship,
                       Importance importance,
                       List<Long> supportingFacts,
                       String narratorHint) {
        // The title comes from defaultTitle(kind) and the term set is empty.
        this(kind, relationship, importance, defaultTitle(kind), supportingFacts,
                narratorHint, Set.of());
    }

    public StoryThread(Kind kind,
                       Relationship relationship,
                       Importance importance,
                       List<Long> supportingFacts,
                       String narratorHint,
                       Set<GameTerm> terminology) {
        this(kind, relationship, importance, defaultTitle(kind), supportingFacts,
                narratorHint, terminology);
    }

    /**
     * The title is checked first. defaultTitle never returns blank text, so the convenience
     * constructors always pass. The copies reject null collections or elements, while kind,
     * relationship and importance are not checked.
     */
    public StoryThread {
        if (title == null || title.isBlank()) {
            throw new IllegalArgumentException("Story thread title is required");
        }
        supportingFacts = List.copyOf(supportingFacts);
        terminology = Set.copyOf(terminology);
    }

    /**
     * This switch expression on an enum has no default branch, so adding a Kind constant without a
     * title case here fails to compile.
     */
    private static String defaultTitle(Kind kind) {
        return switch (kind) {
            case INFORMATION_INTERACTION -> "Information changes an event";
            case VOTE_QUALIFICATION -> "Nomination qualification";
            case GHOST_VOTE -> "Ghost vote affects qualification";
            case NIGHT_DEATH -> "Night death";
            case PROTECTION -> "Protection";
            case ROLE_CHANGE -> "Role change";
            case EXECUTION -> "Execution";
            case OUTCOME -> "Match outcome";
            case MECHANICAL_REGISTRATION -> "Registration changes";
            case REVIVAL -> "Revival";
            case ABILITY_SUPPRESSION -> "Ability suppression";
            case LETHAL_REPLACEMENT -> "Lethal replacement";
            case WIN_SUPPRESSION -> "Victory suppression";
        };
    }
}
