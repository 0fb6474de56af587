/*
 * Turns the unreliability causes recorded in an observation's provenance into an English
 * explanation, and picks the game terms the narrator needs to understand those causes.
 */
package net.dornerex.veiled.journal;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dornerex.veiled.game.information.InformationUnreliabilityCause;
import net.dornerex.veiled.game.information.Observation;
import net.dornerex.veiled.text.GameTerm;

public final class NarrativeUnreliabilityRenderer
{
    public String describe(Observation observation)
    {
        Set<InformationUnreliabilityCause> causes = observation.provenance().unreliabilityCauses();
        // Returns null rather than an empty string when the information had no unreliability
        // cause, so callers can leave the clause out.
        if (causes.isEmpty())
            return null;

        // Sorting by the enum's natural order makes the text independent of the set's iteration
        // order; the clauses are joined with "; ".
        return String.join("; ", causes.stream()
            .sorted()
            .map(cause -> switch (cause)
            {
                case DUD_ABILITY -> "the information came from a Dud Ability";
                case DEVOURED -> "the source player was Devoured";
                case POISONED -> "the source player was Poisoned";
                // Only FORCED names an ability, looked up through the observation's source ability
                // id.
                case FORCED -> EnglishCatalog.abilityName(observation.sourceAbilityId())
                    + " was recorded as producing unreliable information";
            })
            .toList());
    }

    public Set<GameTerm> terminology(Set<InformationUnreliabilityCause> causes)
    {
        var result = new LinkedHashSet<GameTerm>();
        // Any cause adds the general unreliable-information term. Only Dud Ability and Poisoned
        // add a term of their own, so Devoured and Forced add nothing beyond it.
        if (!causes.isEmpty())
            result.add(GameTerm.UNRELIABLE_INFORMATION);
        if (causes.contains(InformationUnreliabilityCause.DUD_ABILITY))
            result.add(GameTerm.DUD_ABILITY);
        if (causes.contains(InformationUnreliabilityCause.POISONED))
            result.add(GameTerm.POISONED);
        // Returns an immutable copy.
        return Set.copyOf(result);
    }
}
