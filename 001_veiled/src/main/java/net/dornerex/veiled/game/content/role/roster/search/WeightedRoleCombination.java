package net.dornerex.veiled.game.content.role.roster.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.ToDoubleFunction;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;

/**
 * Weighted sampling of a fixed number of distinct roles.
 *
 * <p>{@code suffix[i][k]} is the summed weight product of all {@code k}-role subsets
 * of the roles from index {@code i} on. Taking each role with its marginal
 * probability therefore samples every subset with probability proportional to the
 * product of its role weights.
 */
public final class WeightedRoleCombination {
    private WeightedRoleCombination() { }

    public static double[][] suffixWeights(
            List<RoleDefinition> roles,
            int slots,
            ToDoubleFunction<RoleDefinition> weight
    ) {
        if (slots < 0 || slots > roles.size()) {
            throw new IllegalArgumentException("Invalid slot count");
        }
        // The last row stands for the empty suffix: one empty subset with product 1, and 0 for
        // every larger size.
        final var suffix = new double[roles.size() + 1][slots + 1];
        suffix[roles.size()][0] = 1D;
        for (var index = roles.size() - 1; index >= 0; index--) {
            suffix[index][0] = 1D;
            final var roleWeight = weight.applyAsDouble(roles.get(index));
            // Weights must be positive and finite. The negated comparison also rejects NaN.
            if (!(roleWeight > 0D) || !Double.isFinite(roleWeight)) {
                throw new IllegalArgumentException("Invalid role weight");
            }
            for (var remaining = 1; remaining <= slots; remaining++) {
                // A k-subset either skips role i or takes it plus a (k-1)-subset of the rest.
                // Example: weights 2 and 3 give 5 for k=1 and 6 for k=2.
                suffix[index][remaining] = suffix[index + 1][remaining]
                        + roleWeight * suffix[index + 1][remaining - 1];
            }
        }
        return suffix;
    }

    public static List<RoleDefinition> sample(
            List<RoleDefinition> roles,
            int slots,
            ToDoubleFunction<RoleDefinition> weight,
            Random random
    ) {
        final var suffix = suffixWeights(roles, slots, weight);
        // Rejects a total that overflowed to infinity.
        if (!(suffix[0][slots] > 0D) || !Double.isFinite(suffix[0][slots])) {
            throw new IllegalArgumentException("Invalid combination weight");
        }
        final var selected = new ArrayList<RoleDefinition>();
        var remaining = slots;
        for (var index = 0; index < roles.size() && remaining > 0; index++) {
            final double included = weight.applyAsDouble(roles.get(index))
                    * suffix[index + 1][remaining - 1];
            // Includes role i with probability weight × suffix[i+1][r-1] / suffix[i][r]. Example:
            // weights 2 and 3 with one slot take the first role with probability 2/5.
            if (random.nextDouble() * suffix[index][remaining] < included) {
                selected.add(roles.get(index));
                remaining--;
            }
        }
        if (remaining != 0) throw new IllegalStateException("Incomplete selection");
        return List.copyOf(selected);
    }
}
