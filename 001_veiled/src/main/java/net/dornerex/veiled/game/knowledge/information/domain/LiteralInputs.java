/*
 * Wraps a fixed list of information values as domain inputs whose enumeration completes at once
 * with an unmodifiable copy of that list.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;

import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;

public record LiteralInputs(List<InformationValue> values) implements DomainInputs {
    public LiteralInputs { values = List.copyOf(values); }

    @Override
    public ExactWork<List<InformationValue>> beginEnumeration() {
        return ExactWork.completed(values);
    }
}
