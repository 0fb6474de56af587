/*
 * Explains why a delivered observation may be unreliable and picks the glossary terms those
 * reasons need. describe turns an observation's recorded unreliability causes into one readable
 * sentence, or null when there are none. terminology maps a set of causes to the GameTerm entries
 * a narrator needs to read them.
 */
package net.dornerex.veiled.presentation.journal.render;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dornerex.veiled.game.knowledge.information.delivery.InformationUnreliabilityCause;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.presentation.text.GameTerm;

public final class NarrativeUnreliabilityRenderer
{
    /**
     * The causes are sorted in enum order so the sentence is stable whatever the set's iteration
     * order. Phrases are joined with "; ". The FORCED case names the source ability through
     * EnglishCatalog.
     */
    public String describe(Observation observation)
    {
        var causes = observation.provenance().unreliabilityCauses();

        if (causes.isEmpty()) {
            return null;
        }
        return String.join("; ", causes.stream().sorted().map(cause -> switch (cause) {
            case DUD_ABILITY -> "the information came from a Dud Ability";
            case DEVOURED -> "the source player was Devoured";
            case POISONED -> "the source player was Poisoned";
            case FORCED -> EnglishCatalog.abilityName(observation.sourceAbilityId())
                    + " was recorded as producing unreliable information";
        }).toList());
    }

    /**
     * Any cause adds UNRELIABLE_INFORMATION. DUD_ABILITY and POISONED each add their own term,
     * while DEVOURED and FORCED add none. Set.copyOf returns an unmodifiable set without the
     * insertion order.
     */
    public Set<GameTerm> terminology(Set<InformationUnreliabilityCause> causes)
    {
        var result = new LinkedHashSet<GameTerm>();

        if (!causes.isEmpty()) {
            result.add(GameTerm.UNRELIABLE_INFORMATION);
        }
        if (causes.contains(InformationUnreliabilityCause.DUD_ABILITY)) {
            result.add(GameTerm.DUD_ABILITY);
        }
        if (causes.contains(InformationUnreliabilityCause.POISONED)) {
            result.add(GameTerm.POISONED);
        }
        return Set.copyOf(result);
    }
}
