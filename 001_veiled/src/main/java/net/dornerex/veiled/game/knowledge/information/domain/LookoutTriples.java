/*
 * Walks every unordered triple of distinct positions in the role list in lexicographic index
 * order. It keeps triples that contain at least one GOOD role, at least one BAD role and at least
 * one role in the possible set. For each kept triple it collects whatever the expand function
 * produces from the three ids. One budget unit is spent per triple, so the walk can pause and
 * resume between triples.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;

public final class LookoutTriples<T> implements ExactWork<List<T>> {
    private final List<LookoutInputs.RoleIdentity> roles;
    private final Set<String> possible;
    private final Function<List<String>, Collection<T>> expand;
    private final List<T> values = new ArrayList<>();
    /**
     * The rule first < second < third always holds. The walk starts at (0,1,2).
     */
    private int first, second = 1, third = 2;
    private List<T> result;

    public LookoutTriples(List<LookoutInputs.RoleIdentity> roles, Set<String> possible,
            Function<List<String>, Collection<T>> expand) {
        this.roles = List.copyOf(roles); this.possible = Set.copyOf(possible); this.expand = expand;
    }

    @Override
    public boolean advance(ResolutionWorkBudget budget) {
        if (result != null) return true;
        // With fewer than three roles the loop never runs and the result is empty.
        while (first < roles.size() - 2) {
            if (!budget.trySpend()) return false;
            List<LookoutInputs.RoleIdentity> triple = List.of(roles.get(first), roles.get(second), roles.get(third));
            if (triple.stream().anyMatch(role -> role.team() == Team.GOOD)
                    && triple.stream().anyMatch(role -> role.team() == Team.BAD)
                    && triple.stream().anyMatch(role -> possible.contains(role.id()))) {
                values.addAll(expand.apply(triple.stream().map(LookoutInputs.RoleIdentity::id).toList()));
            }
            if (++third == roles.size()) {
                // With four roles the walk visits (0,1,2), (0,1,3), (0,2,3) and (1,2,3). After the
                // last triple, first becomes 2, which fails first < size-2 and ends the loop.
                if (++second == roles.size() - 1) second = ++first + 1;
                third = second + 1;
            }
        }
        result = Collections.unmodifiableList(values);
        return true;
    }
    @Override public List<T> completedValue() { if (result == null) throw new IllegalStateException("Lookout triples are incomplete"); return result; }
}
