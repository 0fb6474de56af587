package net.dornerex.veiled.game.knowledge.information.publicmodel;

import java.util.Set;

/**
 * The night-power families from which an attack could have come, together
 * with either a public policy or an excluded boundary.
 *
 * <p>The set is never empty. If {@code NONE} is present, the set is exactly
 * {@code {NONE}}. The given set is copied.</p>
 */
public record LethalDeclaration(
    Set<Production> productions,
    PublicLethalPolicy policy,
    String excludedBoundary
) {
    public enum Production {
        DIRECT,
        SCHEDULED,
        EXECUTION,
        NONE
    }

    /** Convenience constructor for single-family declarations. */
    public LethalDeclaration(Production production, PublicLethalPolicy policy, String excludedBoundary) {
        this(Set.of(production), policy, excludedBoundary);
    }

    public LethalDeclaration {
        // The set is copied before the check, so a null set or element is rejected and the check
        // sees the final unmodifiable set.
        productions = Set.copyOf(productions);
        // {DIRECT, SCHEDULED} is accepted. {} and {NONE, DIRECT} are rejected.
        if (productions.isEmpty()
            || (productions.contains(Production.NONE) && productions.size() > 1)) {
            throw new IllegalArgumentException("Invalid lethal production families");
        }
        // Exactly one of policy and a non-blank excluded boundary must be given.
        if ((policy == null) == (excludedBoundary == null || excludedBoundary.isBlank())) {
            throw new IllegalArgumentException(
                "A lethal declaration needs a public policy or an excluded boundary"
            );
        }
    }
}
