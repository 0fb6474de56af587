/*
 * Builds the table that maps each role id to an acquisition descriptor: the acquisition kinds it
 * accepts, the identity it takes and the policy that runs. Most roles share one descriptor whose
 * policy only returns true. A few roles get policies that read role memory in prepare, check in
 * current that the memory still matches, and in install write only what prepare decided. The four
 * policies written as anonymous classes carry their snapshot in a private record or boxed value,
 * so current can detect memory that changed after prepare.
 */
package net.dornerex.veiled.game.content.core.roles.policies;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.CoreSelectedRoles;
import net.dornerex.veiled.game.content.core.abilities.event.NominationExecutionAbilities;
import net.dornerex.veiled.game.content.core.roles.definition.AcquisitionRoleCatalog;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.roles.state.HitmanContract;
import net.dornerex.veiled.game.content.role.transition.RoleAcquisitionService;
import net.dornerex.veiled.game.content.role.transition.policy.AcquisitionDescriptor;
import net.dornerex.veiled.game.content.role.transition.policy.AcquisitionPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;

public final class CoreAcquisitionPolicies {
    /**
     * Kinds accepted by every descriptor here; only the lunatic adds APPARENT.
     */
    private static final Set<AcquisitionDescriptor.Kind> STANDARD =
            Set.of(AcquisitionDescriptor.Kind.ADMINISTRATIVE, AcquisitionDescriptor.Kind.NATURAL);
    /**
     * ORDINARY, INSTIGATORS and ADDITIONAL only feed the loop in declarations. An id found in
     * several sets, or also in CoreSelectedRoles or the catalog, just maps to the same descriptor
     * again.
     */
    private static final Set<String> ORDINARY = Set.of(
            "monk", "ravenkeeper", "virgin", "slayer", "soldier", "mayor", "gambler",
            "oracle", "empath", "undertaker", "town_crier", "flowergirl", "dreamer",
            "coroner", "seamstress", "chambermaid", "nightwatchman", "exorcist", "professor",
            "advocate", "farmer", "butler", "recluse", "saint", "moonchild", "tinkerer",
            "zealot", "klutz", "poisoner", "spy", "scarlet_woman", "baron", "assassin",
            "witch", "harridan", "agitator", "mastermind", "hostess", "taster",
            "innkeeper", "mourner", "beloved", "bodyguard", "pardoner", "fearmonger",
            "goblin", "martyr", "demagogue", "provocateur", "turncoat", "heretic");
    private static final Set<String> INSTIGATORS = Set.of(
            "imp", "shabaloth", "po", "greater_imp", "fang_gu", "adder", "general",
            "devourer", "scythe", "plaguebearer", "hydra", "hitman", "hunter");
    private static final Set<String> ADDITIONAL = Set.of(
            "washerwoman", "librarian", "investigator", "chef", "bellkeeper",
            "fortune_teller", "grandmother", "clockmaker", "juggler", "sage", "steward",
            "knight", "noble", "shugenja", "snitch", "godfather", "lookout", "healer",
            "suicide_bomber", "trap_maker", "floh");
    /**
     * Ability ids for which preparesStartEffect answers true; twin_pair and hostage_identity are
     * abilities registered in IdentityRoleDefinitions.
     */
    private static final Set<String> START_EFFECTS = Set.of(
            "washerwoman_info", "librarian_info", "investigator_info", "chef_info",
            "fortune_teller_setup", "grandmother_setup", "clockmaker_info", "godfather_info",
            "steward_info", "knight_info", "noble_info", "shugenja_info",
            "snitch_safe_claims", "twin_pair", "goon_slot", "hostage_identity");

    private CoreAcquisitionPolicies() {
    }

    /**
     * Later puts overwrite earlier ones, so the loop must run first. Hitman, hydra, hunter and
     * plaguebearer sit in INSTIGATORS and mummer in the catalog; each is first given the ordinary
     * descriptor and then replaced below.
     */
    public static Map<String, AcquisitionDescriptor> declarations() {
        HashMap<String, AcquisitionDescriptor> roles = new HashMap<>();
        // One descriptor instance is shared by every id the loop adds.
        AcquisitionDescriptor ordinary = new AcquisitionDescriptor(
                STANDARD, AcquisitionDescriptor.Identity.ACTUAL, ORDINARY_POLICY);
        for (Set<String> ids : List.of(ORDINARY, INSTIGATORS, ADDITIONAL,
                CoreSelectedRoles.ROLE_IDS, AcquisitionRoleCatalog.IDS)) {
            for (String id : ids) {
                roles.put(id, ordinary);
            }
        }
        // Drunk and mummer keep the standard kinds and the ordinary policy but acquire with their
        // own identity instead of ACTUAL.
        roles.put("drunk", new AcquisitionDescriptor(
                STANDARD, AcquisitionDescriptor.Identity.DRUNK, ORDINARY_POLICY));
        roles.put("mummer", new AcquisitionDescriptor(
                STANDARD, AcquisitionDescriptor.Identity.MUMMER, ORDINARY_POLICY));
        roles.put("lunatic", new AcquisitionDescriptor(
                Set.of(AcquisitionDescriptor.Kind.ADMINISTRATIVE,
                        AcquisitionDescriptor.Kind.NATURAL, AcquisitionDescriptor.Kind.APPARENT),
                AcquisitionDescriptor.Identity.LUNATIC, ORDINARY_POLICY));
        // From here on each role keeps ACTUAL identity and the standard kinds; only the policy
        // differs.
        roles.put("prosecutor", new AcquisitionDescriptor(
                STANDARD, AcquisitionDescriptor.Identity.ACTUAL, PROSECUTOR));
        roles.put("hitman", new AcquisitionDescriptor(
                STANDARD, AcquisitionDescriptor.Identity.ACTUAL, HITMAN));
        roles.put("hydra", new AcquisitionDescriptor(
                STANDARD, AcquisitionDescriptor.Identity.ACTUAL, HYDRA));
        roles.put("hunter", new AcquisitionDescriptor(
                STANDARD, AcquisitionDescriptor.Identity.ACTUAL, HUNTER));
        roles.put("plaguebearer", new AcquisitionDescriptor(
                STANDARD, AcquisitionDescriptor.Identity.ACTUAL, PLAGUEBEARER));
        // Map.copyOf returns an unmodifiable map, so callers cannot alter the table.
        return Map.copyOf(roles);
    }

    /**
     * A plain membership test; a null abilityId makes the immutable set's contains throw.
     */
    public static boolean preparesStartEffect(String abilityId) {
        return START_EFFECTS.contains(abilityId);
    }

    /**
     * Declared after declarations but initialised with the class, before any outside call can
     * reach it. Its prepared value is just true, with no memory snapshot to compare.
     */
    private static final AcquisitionPolicy<Boolean> ORDINARY_POLICY = context -> true;

    /**
     * Records the plague start round as identity memory at the first available night, then returns
     * the same true as the ordinary policy.
     */
    private static final AcquisitionPolicy<Boolean> PLAGUEBEARER = context -> {
        context.prepareIdentityMemory(CoreMemoryKeys.PLAGUE_START_ROUND, context.firstAvailableNight());
        return true;
    };

    /**
     * owner is the acquiring player. observed is the target already stored, or null. target is the
     * player the observation reports, equal to observed when one was stored.
     */
    private record Prosecutor(UUID owner, UUID observed, UUID target) {
    }

    private static final AcquisitionPolicy<Prosecutor> PROSECUTOR = new AcquisitionPolicy<>() {
        @Override
        public Prosecutor prepare(AcquisitionPolicy.Prepare context) {
            // A stored target is reused as both observed and target, so re-acquiring keeps the
            // same player and install writes nothing.
            UUID observed = context.memory(CoreMemoryKeys.PROSECUTOR_TARGET).orElse(null);
            if (observed != null) {
                return new Prosecutor(context.owner(), observed, observed);
            }
            // With nothing stored, a fresh target is drawn at random from the eligible list, and
            // an empty list rejects the acquisition.
            List<UUID> eligible = context.prosecutorTargets();
            if (eligible.isEmpty()) {
                throw new RoleAcquisitionService.AcquisitionRejected("PROSECUTOR_TARGET_UNAVAILABLE");
            }
            return new Prosecutor(context.owner(), null, context.random().choose(eligible));
        }

        @Override
        public boolean current(AcquisitionPolicy.Read context, Prosecutor prepared) {
            // True only while memory still holds what prepare saw and, for a fresh draw, the
            // target is still eligible for this owner. Example: prepare drew T with nothing
            // stored; if T was stored meanwhile, memory no longer equals null and this returns
            // false.
            return Objects.equals(context.memory(CoreMemoryKeys.PROSECUTOR_TARGET).orElse(null),
                    prepared.observed()) && (prepared.observed() != null
                    || context.eligibleProsecutorTarget(prepared.owner(), prepared.target()));
        }

        @Override
        public void install(AcquisitionPolicy.Commit context, Prosecutor prepared) {
            // Only a fresh draw is written, because a reused target is already in memory.
            if (prepared.observed() == null) {
                context.setMemory(CoreMemoryKeys.PROSECUTOR_TARGET, prepared.target());
            }
        }

        @Override
        public List<ObservationRequest> observations(Prosecutor prepared) {
            // Always one observation of owner and target, for reused and fresh targets alike.
            return List.of(NominationExecutionAbilities
                    .prosecutorObservation(prepared.owner(), prepared.target()));
        }
    };

    /**
     * observed is the contract in memory at prepare time; prepared is a newly drawn contract, or
     * null when none is to be installed.
     */
    private record Hitman(HitmanContract observed, HitmanContract prepared) {
    }

    private static final AcquisitionPolicy<Hitman> HITMAN = new AcquisitionPolicy<>() {
        @Override
        public Hitman prepare(AcquisitionPolicy.Prepare context) {
            HitmanContract observed = context.memory(CoreMemoryKeys.HITMAN_CONTRACT).orElse(null);
            // An existing contract is kept, and a non-administrative acquisition never draws one.
            // In both cases prepare returns without a new contract, so with nothing stored a
            // non-administrative acquisition installs none.
            if (observed != null || !context.administrative()) {
                return new Hitman(observed, null);
            }
            if (context.publicHitmanContract()) {
                throw new RoleAcquisitionService.AcquisitionRejected("PUBLIC_CONTRACT_UNAVAILABLE");
            }
            List<String> eligible = context.hitmanTargetRoles();
            int count = context.hitmanContractSize();
            // The size must lie between 1 and the number of eligible roles. Example: with 5
            // eligible roles a size of 3 passes, and the first 3 of the shuffle form the contract
            // with an empty set; a size of 0 or 6 rejects.
            if (count < 1 || count > eligible.size()) {
                throw new RoleAcquisitionService.AcquisitionRejected("HITMAN_CONTRACT_UNAVAILABLE");
            }
            HitmanContract prepared = new HitmanContract(
                    context.random().shuffled(eligible).stream().limit(count).toList(), Set.of());
            return new Hitman(null, prepared);
        }

        @Override
        public boolean current(AcquisitionPolicy.Read context, Hitman prepared) {
            // Compared with ==, so this holds only while memory returns the same contract object
            // prepare read, or still none when prepare saw none.
            return context.memory(CoreMemoryKeys.HITMAN_CONTRACT).orElse(null) == prepared.observed();
        }

        @Override
        public void install(AcquisitionPolicy.Commit context, Hitman prepared) {
            // Writes only a contract drawn in prepare, so a contract that existed then is never
            // overwritten.
            if (prepared.prepared() != null) {
                context.setMemory(CoreMemoryKeys.HITMAN_CONTRACT, prepared.prepared());
            }
        }
    };

    /**
     * owner is the acquiring player; observed is the recorded active holder at prepare time, or
     * null.
     */
    private record Hydra(UUID owner, UUID observed) {
    }

    private static final AcquisitionPolicy<Hydra> HYDRA = new AcquisitionPolicy<>() {
        @Override
        public Hydra prepare(AcquisitionPolicy.Prepare context) {
            UUID observed = context.memory(CoreMemoryKeys.HYDRA_ACTIVE_HOLDER).orElse(null);
            // Rejects only when the recorded holder is another player who is also the current
            // living holder. Example: A is recorded and B acquires; if livingHydraHolder returns A
            // the call throws, and if it returns null B proceeds.
            if (observed != null && !observed.equals(context.owner())
                    && observed.equals(context.livingHydraHolder())) {
                throw new RoleAcquisitionService.AcquisitionRejected("HYDRA_HOLDER_EXISTS");
            }
            return new Hydra(context.owner(), observed);
        }

        @Override
        public boolean current(AcquisitionPolicy.Read context, Hydra prepared) {
            // Current when memory is unchanged and the recorded holder is none, is the owner, or
            // there is no living holder at all.
            return Objects.equals(context.memory(CoreMemoryKeys.HYDRA_ACTIVE_HOLDER).orElse(null),
                    prepared.observed()) && (prepared.observed() == null
                    || prepared.observed().equals(prepared.owner())
                    || context.livingHydraHolder() == null);
        }

        @Override
        public void install(AcquisitionPolicy.Commit context, Hydra prepared) {
            // Always records the owner as the active holder, replacing any earlier one that passed
            // the checks.
            context.setMemory(CoreMemoryKeys.HYDRA_ACTIVE_HOLDER, prepared.owner());
        }
    };

    /**
     * The prepared value is the stored trophy count, or null when none is stored.
     */
    private static final AcquisitionPolicy<Integer> HUNTER = new AcquisitionPolicy<>() {
        @Override
        public Integer prepare(AcquisitionPolicy.Prepare context) {
            return context.memory(CoreMemoryKeys.HUNTER_TROPHIES).orElse(null);
        }

        @Override
        public boolean current(AcquisitionPolicy.Read context, Integer prepared) {
            // Objects.equals treats two nulls as equal, so memory that is still empty stays
            // current.
            return Objects.equals(context.memory(CoreMemoryKeys.HUNTER_TROPHIES).orElse(null), prepared);
        }

        @Override
        public void install(AcquisitionPolicy.Commit context, Integer prepared) {
            // Starts the count at 0 only when none existed, so a stored count survives
            // re-acquisition.
            if (prepared == null) {
                context.setMemory(CoreMemoryKeys.HUNTER_TROPHIES, 0);
            }
        }
    };
}
