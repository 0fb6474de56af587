/*
 * Describes one thread of the match story for the narrator. A thread holds the kind of event, how
 * it relates to other events, how important it is, a title, the ids of the journal facts behind
 * it, a hint and the game terms it needs. The shorter constructors chain into the canonical one.
 * Along the way they fill in a default title from the kind, an empty term set and the EXPLANATORY
 * relationship, so every path ends in the same validation and copying.
 */
package net.dornerex.veiled.journal;

import java.util.List;
import java.util.Set;

import net.dornerex.veiled.text.GameTerm;

public record StoryThread(
    Kind kind,
    Relationship relationship,
    Importance importance,
    String title,
    List<Long> supportingFacts,
    String narratorHint,
    Set<GameTerm> terminology
)
{
    public StoryThread(
        Kind kind,
        Relationship relationship,
        Importance importance,
        List<Long> supportingFacts,
        String narratorHint,
        Set<GameTerm> terminology
    )
    {
        // The title comes from defaultTitle, which returns a non-blank string for every kind, so
        // this path always passes the title check.
        this(kind, relationship, importance, defaultTitle(kind), supportingFacts, narratorHint, terminology);
    }

    public StoryThread(
        Kind kind,
        Relationship relationship,
        Importance importance,
        List<Long> supportingFacts,
        String narratorHint
    )
    {
        // Threads given no terminology get an empty set.
        this(kind, relationship, importance, supportingFacts, narratorHint, Set.of());
    }

    public StoryThread(
        Kind kind,
        Importance importance,
        List<Long> supportingFacts,
        String narratorHint
    )
    {
        // Leaving out the relationship means EXPLANATORY.
        this(kind, Relationship.EXPLANATORY, importance, supportingFacts, narratorHint);
    }

    public StoryThread(
        Kind kind,
        Relationship relationship,
        Importance importance,
        String title,
        List<Long> supportingFacts,
        String narratorHint,
        Set<GameTerm> terminology
    )
    {
        // A null or blank title is rejected, so callers that pass a title explicitly must supply a
        // real one.
        if (title == null || title.isBlank())
            throw new IllegalArgumentException("Story thread title is required");
        // List.copyOf and Set.copyOf make immutable copies, so later changes to the caller's
        // collections do not reach the record. Both throw NullPointerException on a null
        // collection or a null element, and Set.copyOf also drops duplicates.
        supportingFacts = List.copyOf(supportingFacts);
        terminology = Set.copyOf(terminology);
        this.kind = kind;
        this.relationship = relationship;
        this.importance = importance;
        this.title = title;
        this.supportingFacts = supportingFacts;
        this.narratorHint = narratorHint;
        this.terminology = terminology;
    }

    private static String defaultTitle(Kind kind)
    {
        // Exhaustive switch over Kind with no default, so a new Kind needs a title here or
        // compilation fails.
        return switch (kind)
        {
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

    public enum Kind
    {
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

    public enum Relationship
    {
        CAUSAL,
        EXPLANATORY,
        CONTEXTUAL,
        OUTCOME_BOUNDARY,
        COINCIDENCE
    }

    public enum Importance
    {
        NOTABLE,
        TURNING_POINT
    }
}
