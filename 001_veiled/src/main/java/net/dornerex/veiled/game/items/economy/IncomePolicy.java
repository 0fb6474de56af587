/*
 * Describes how daily income is sized: a minimum amount plus one supplement drawn by weight. Two
 * weight lists select between a normal draw and a bonus draw. The constructor copies the lists and
 * rejects any shape or range that IncomeService could not draw from safely.
 */
package net.dornerex.veiled.game.items.economy;

import java.util.List;

public record IncomePolicy(
        int minimumDailyIncome,
        List<Integer> supplements,
        List<Integer> normalWeights,
        List<Integer> bonusWeights) {
    public IncomePolicy {
        supplements = List.copyOf(supplements);
        normalWeights = List.copyOf(normalWeights);
        bonusWeights = List.copyOf(bonusWeights);
        // The three lists must be the same length and non-empty, supplements non-negative and
        // weights positive. Each weight sum, and the minimum plus the largest supplement, must fit
        // in an int. That keeps IncomeService's toIntExact and addExact from overflowing.
        if (minimumDailyIncome < 0
                || supplements.isEmpty()
                || supplements.size() != normalWeights.size()
                || supplements.size() != bonusWeights.size()
                || supplements.stream().anyMatch(v -> v < 0)
                || normalWeights.stream().anyMatch(v -> v <= 0)
                || bonusWeights.stream().anyMatch(v -> v <= 0)
                || normalWeights.stream().mapToLong(Integer::longValue).sum()
                        > Integer.MAX_VALUE
                || bonusWeights.stream().mapToLong(Integer::longValue).sum()
                        > Integer.MAX_VALUE
                || (long) minimumDailyIncome
                                + supplements.stream().mapToInt(Integer::intValue).max().orElse(0)
                        > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid income policy");
        }
    }

    /**
     * Both weight lists total 20. A normal draw gives supplement 0 with chance 6/20, while a bonus
     * draw gives 8 with chance 6/20.
     */
    public static IncomePolicy standard(int minimumDailyIncome) {
        return new IncomePolicy(
                minimumDailyIncome,
                List.of(0, 2, 4, 6, 8),
                List.of(6, 5, 4, 3, 2),
                List.of(2, 3, 4, 5, 6));
    }
}
