/*
 * Defines a two-phase contract for acquiring a role. prepare computes a state value from a Prepare
 * context; later, current checks through Read that the state still holds, install writes it
 * through Commit, and observations lists requests to issue. bind wraps one prepared state in a
 * Prepared object, so callers can run the later steps without knowing the state type. By default a
 * state always counts as current, installs nothing and asks for no observations.
 */
package net.dornerex.veiled.game.content.role.transition.policy;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.memory.MemoryKey;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.session.random.GameRandom;

public interface AcquisitionPolicy<S> {
    S prepare(Prepare context);

    default boolean current(Read context, S state) {
        return true;
    }

    default void install(Commit context, S state) {
    }

    default List<ObservationRequest> observations(S state) {
        return List.of();
    }

    /**
     * prepare runs once, right away; every later call on the returned object reuses that same
     * state.
     */
    default Prepared bind(Prepare context) {
        S state = prepare(context);
        return new Prepared() {
            @Override
            public boolean current(Read read) {
                return AcquisitionPolicy.this.current(read, state);
            }

            @Override
            public void install(Commit commit) {
                AcquisitionPolicy.this.install(commit, state);
            }

            @Override
            public List<ObservationRequest> observations() {
                return AcquisitionPolicy.this.observations(state);
            }
        };
    }

    interface Read {
        <T> Optional<T> memory(MemoryKey<T> key);

        boolean eligibleProsecutorTarget(UUID prosecutor, UUID target);

        UUID livingHydraHolder();
    }

    /**
     * Extends Read so preparation can check the same memory and targets that later validation
     * uses.
     */
    interface Prepare extends Read {
        UUID owner();

        boolean administrative();

        GameRandom random();

        List<UUID> prosecutorTargets();

        List<String> hitmanTargetRoles();

        boolean publicHitmanContract();

        int hitmanContractSize();

        int firstAvailableNight();

        <T> void prepareIdentityMemory(MemoryKey<T> key, T value);
    }

    /**
     * Commit only writes memory; install cannot reach other session state through it.
     */
    interface Commit {
        <T> void setMemory(MemoryKey<T> key, T value);
    }

    interface Prepared {
        boolean current(Read read);

        void install(Commit commit);

        List<ObservationRequest> observations();
    }
}
