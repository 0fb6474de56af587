package net.dornerex.veiled.game.knowledge.information.publicmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;

/**
 * The conditions under which one role could cause public deaths, given the
 * public night inputs.
 */
@FunctionalInterface
public interface PublicLethalPolicy {
    /**
     * Returns the lethal contributions the actor could make under these inputs. An empty stream
     * means none.
     */
    Stream<Contribution> contributions(PublicNightInputs inputs, UUID actor);

    /**
     * Produces the attacks granted for a player and role.
     */
    @FunctionalInterface
    interface Grants {
        Stream<GrantedAttack> attacks(
            PublicNightInputs inputs,
            UUID target,
            RoleDefinition convertedFrom
        );
    }

    /**
     * An attack granted to a role, resolved with the given policy under the
     * given prerequisites.
     */
    record GrantedAttack(
        RoleDefinition attackingRole,
        PublicLethalPolicy policy,
        List<Requirement> prerequisites,
        UUID retiredSource
    ) {
        public GrantedAttack {
            // The copy rejects null entries and keeps later changes to the caller's list out.
            prerequisites = List.copyOf(prerequisites);
        }
    }

    /**
     * Public victims caused by one lethal source, valid only when every
     * requirement holds. The budget key defaults to {@code night_attack}.
     */
    record Contribution(
        Set<UUID> victims,
        int roleRound,
        List<Requirement> requirements,
        UUID instigatorVictim,
        String budgetKey
    ) {
        public Contribution(
            Set<UUID> victims,
            int roleRound,
            List<Requirement> requirements,
            UUID instigatorVictim
        ) {
            // The four-argument form always uses the night_attack budget key.
            this(victims, roleRound, requirements, instigatorVictim, "night_attack");
        }

        public Contribution {
            // The copies reject null elements and are unmodifiable. Duplicate victims collapse
            // into one.
            victims = Set.copyOf(victims);
            requirements = List.copyOf(requirements);
        }

        /**
         * Returns a new contribution with the prerequisites appended after the existing
         * requirements. Victims, round, instigator victim and budget key are kept, and this
         * contribution is unchanged.
         */
        public Contribution requiring(List<Requirement> prerequisites) {
            var combined = new ArrayList<>(requirements);
            combined.addAll(prerequisites);
            return new Contribution(
                victims, roleRound, combined, instigatorVictim, budgetKey
            );
        }
    }

    /**
     * Witnesses whose roles must satisfy the role predicate.
     */
    record Requirement(List<UUID> witnesses, Predicate<RoleDefinition> role) {
        public Requirement {
            // Witness order and duplicates are kept in an unmodifiable copy.
            witnesses = List.copyOf(witnesses);
        }
    }
}
