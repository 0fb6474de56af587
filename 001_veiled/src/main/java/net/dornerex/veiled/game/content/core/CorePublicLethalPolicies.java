/*
 * Builds the table of public lethal declarations keyed by ability id, and the grant rules that let
 * a seat borrow an attack it does not own. It answers one question: which sets of tonight's
 * victims each ability could publicly account for, and under which role assumptions about other
 * seats. Both parts share the same stream helpers. living and laterNight gate on the round and on
 * the source being alive, and groups enumerates seat-ordered victim subsets up to a capacity.
 * Callers either read declarations() once, or call grants with a catalog and a candidate role set
 * and apply the returned rule per night, source and role.
 */
package net.dornerex.veiled.game.content.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.synergy.RoleCapabilities;
import net.dornerex.veiled.game.content.role.synergy.RoleCapability;
import net.dornerex.veiled.game.knowledge.information.publicmodel.LethalDeclaration;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicLethalPolicy;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicNightInputs;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationModifier;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionTiming;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;

public final class CorePublicLethalPolicies {
    /**
     * Static initialisers run in textual order, so buildDeclarations runs before MUTABLE_ATTACKS
     * and ACQUIRED_ATTACKS are assigned and must not read either set.
     */
    private static final Map<String, LethalDeclaration> DECLARATIONS = buildDeclarations();

    private CorePublicLethalPolicies() {
    }

    /**
     * Returns the map produced by Map.copyOf, so callers cannot modify it.
     */
    public static Map<String, LethalDeclaration> declarations() {
        return DECLARATIONS;
    }

    /**
     * Attack ids that grants may hand to a role when "potential_man_burdener" is a possible role.
     * An id only counts if some role in the pool lists it among its abilities.
     */
    private static final Set<String> MUTABLE_ATTACKS = Set.of(
            "imp_kill", "fang_gu_kill", "headsman_kill", "mimic_kill", "marionettist_kill",
            "shabaloth_kill", "greater_imp_kill", "po_kill", "tyrant_kill", "hitman_kill",
            "hunter_guess", "tribunal_kill", "godfather_kill", "assassin_kill",
            "scythe_anchor", "potential_man_attempt", "reaper_kill", "reaper_execution_attack",
            "gambler_guess", "floh_check", "plaguebearer_infect", "slayer_shot",
            "suicide_bomber_detonate");

    /**
     * Attack ids an instigator role in the pool can pass to a seat holding "snake_charmer_choose".
     * Each id must resolve in the catalog's public declarations, except "po_kill" and
     * "reaper_execution_attack", which acquisitions builds itself.
     */
    private static final Set<String> ACQUIRED_ATTACKS = Set.of(
            "imp_kill", "fang_gu_kill", "headsman_kill", "mimic_kill", "marionettist_kill", "shabaloth_kill",
            "greater_imp_kill", "po_kill", "tyrant_kill", "hitman_kill", "hunter_guess", "tribunal_kill",
            "scythe_anchor", "potential_man_attempt", "reaper_kill", "reaper_execution_attack", "hydra_resolve");

    /**
     * Precomputes everything that depends only on the possible roles, then returns a per-night
     * rule that concatenates mutation grants and acquisition grants for one source seat and its
     * assumed role.
     */
    public static PublicLethalPolicy.Grants grants(ContentCatalog content, Set<String> possibleRoles) {
        // Sorting the ids first makes the pool, and so the order of every grant derived from it,
        // independent of the set's iteration order.
        var pool = possibleRoles.stream().sorted().map(content::role).toList();
        var attacks = pool.stream()
                .flatMap(role -> role.abilityIds().stream())
                .filter(MUTABLE_ATTACKS::contains)
                .distinct().sorted()
                .map(content::ability).toList();
        var instigators = pool.stream()
                .filter(role -> role.archetype() == RoleArchetype.INSTIGATOR)
                .toList();
        // Mutations are considered only when this exact role id is possible. Otherwise that half
        // of the stream is empty for every night.
        boolean mutationPossible = possibleRoles.contains("potential_man_burdener");

        // The two halves are independent. A role can receive both mutation and acquisition grants
        // on the same night.
        return (inputs, source, role) -> Stream.concat(
                mutationPossible
                        ? mutations(content, pool, attacks, inputs, source, role)
                        : Stream.empty(),
                role.abilityIds().contains("snake_charmer_choose")
                        ? acquisitions(content, instigators, inputs, source)
                        : Stream.empty());
    }

    /**
     * Lists the pool attacks the source could be running instead of one of its own night actions,
     * each requiring that a living seat other than the source is "potential_man_burdener".
     */
    private static Stream<PublicLethalPolicy.GrantedAttack> mutations(
            ContentCatalog content, List<RoleDefinition> pool,
            List<AbilityDefinition> attacks, PublicNightInputs inputs, UUID source, RoleDefinition role) {
        // A seat that was already dead when the night began cannot act, so it gets no grants.
        if (!inputs.aliveBeforeNight().contains(source)) return Stream.empty();

        // Origins are the role's own abilities that could have been the disguised action: active
        // at night, aimed at a living player, and available this round. NOT_FIRST_NIGHT abilities
        // count only from round 1 on.
        var origins = role.abilityIds().stream()
                .map(content::ability)
                .filter(ability -> ability.trigger() == AbilityTrigger.ACTIVE_NIGHT)
                .filter(ability -> ability.targetRule() == TargetRules.LIVING_PLAYER
                        || ability.targetRule() == TargetRules.OTHER_LIVING_PLAYER)
                .filter(ability -> ability.availabilityRule() == AbilityAvailability.ALWAYS
                        || inputs.round() > 0
                        && ability.availabilityRule() == AbilityAvailability.NOT_FIRST_NIGHT)
                .toList();
        if (origins.isEmpty()) return Stream.empty();

        // Witness seats, in seat order, are the seats alive before the night other than the
        // source. With no such seat, no requirement could be met and nothing is granted.
        var witnesses = inputs.seats().stream()
                .filter(inputs.aliveBeforeNight()::contains)
                .filter(player -> !player.equals(source))
                .toList();
        if (witnesses.isEmpty()) return Stream.empty();
        var potentialMan = new PublicLethalPolicy.Requirement(witnesses,
                candidate -> candidate.id().equals("potential_man_burdener"));

        // Instigator night kills are only granted to a BAD role. An attack also needs an origin
        // with a different id, and a NIGHT_LOCK attack needs a NIGHT_LOCK origin. Attacks whose
        // policy resolves to null are dropped.
        return attacks.stream()
                .filter(attack -> !RoleCapabilities.abilityHas(
                        attack.id(), RoleCapability.INSTIGATOR_NIGHT_KILL)
                        || role.team() == Team.BAD)
                .filter(attack -> origins.stream()
                        .anyMatch(origin -> !origin.id().equals(attack.id())
                                && (attack.resolutionTiming() != ResolutionTiming.NIGHT_LOCK
                                || origin.resolutionTiming() == ResolutionTiming.NIGHT_LOCK)))
                .map(attack -> mutationPolicy(content, pool, attack.id()))
                .filter(Objects::nonNull)
                .map(policy -> new PublicLethalPolicy.GrantedAttack(
                        role, policy, List.of(potentialMan), null));
    }

    /**
     * Picks the policy a mutated attack follows. Three ids get rules that differ from their normal
     * declaration, and every other id uses the catalog's declaration or yields null when none
     * exists.
     */
    private static PublicLethalPolicy mutationPolicy(
            ContentCatalog content, List<RoleDefinition> pool, String abilityId) {
        return switch (abilityId) {
            case "po_kill" -> laterNight(1, true);
            // One non-self victim from round 0 on, valid only if that victim's role could register
            // as an instigator given the pool.
            case "slayer_shot" -> (inputs, source) -> living(0, ignored -> 1, false)
                    .contributions(inputs, source)
                    .map(group -> requiring(group, group.victims().stream().toList(),
                            role -> canRegisterAsInstigator(role, pool)));
            // Needs at least six seats alive before the night. Up to two victims with self
            // allowed, but a pair must contain the source: with source S, {A}, {S} and {A,S} pass
            // while {A,B} is dropped.
            case "suicide_bomber_detonate" -> (inputs, source) -> inputs.aliveBeforeNight().size() < 6
                    ? Stream.<PublicLethalPolicy.Contribution>empty()
                    : living(0, ignored -> 2, true)
                            .contributions(inputs, source)
                            .filter(group -> group.victims().size() == 1
                                    || group.victims().contains(source));
            default -> {
                var declaration = content.publicLethalDeclarations().get(abilityId);
                yield declaration == null ? null : declaration.policy();
            }
        };
    }

    /**
     * Starts from the role's own identity and lets each registration modifier in turn expand every
     * identity into its public possibilities. The role qualifies if any final identity has the
     * INSTIGATOR archetype.
     */
    private static boolean canRegisterAsInstigator(RoleDefinition role, List<RoleDefinition> pool) {
        Stream<RegistrationIdentity> identities = Stream.of(new RegistrationIdentity(
                role.id(), role.team(), role.archetype()));
        for (RoleModifierBinding<RegistrationModifier> binding : role.registrationModifiers()) {
            identities = identities.flatMap(identity -> binding.modifier()
                    .publicPossibilities(pool, identity).stream());
        }
        // If a modifier returns no possibilities for every identity, the stream is empty and
        // anyMatch gives false.
        return identities.anyMatch(identity -> identity.archetype() == RoleArchetype.INSTIGATOR);
    }

    /**
     * Gives the source one grant per instigator role, per acquired attack of that role, per other
     * seat that was alive before the night. That seat is recorded as the former holder and must
     * itself be that role.
     */
    private static Stream<PublicLethalPolicy.GrantedAttack> acquisitions(
            ContentCatalog content, List<RoleDefinition> instigators,
            PublicNightInputs inputs, UUID source) {
        if (!inputs.aliveBeforeNight().contains(source)) return Stream.empty();
        return instigators.stream().flatMap(role -> role.abilityIds().stream()
                .filter(ACQUIRED_ATTACKS::contains)
                .flatMap(ability -> inputs.seats().stream()
                        .filter(inputs.aliveBeforeNight()::contains)
                        .filter(old -> !old.equals(source))
                        .map(old -> {
                            // The requirement ties this grant to the assumption that the former
                            // holder seat is exactly this instigator role.
                            var witness = new PublicLethalPolicy.Requirement(
                                    List.of(old), candidate -> candidate.id().equals(role.id()));
                            // "po_kill" is granted as a flat single later-night kill, not its
                            // round-dependent declaration. "reaper_execution_attack" gets the
                            // former holder so the reaper rule can account for it. Any other id
                            // takes its catalog policy directly.
                            PublicLethalPolicy policy = ability.equals("po_kill")
                                    ? laterNight(1, true)
                                    : ability.equals("reaper_execution_attack")
                                    ? (in, actor) -> reaperExecution(in, actor, old)
                                    : content.publicLethalDeclarations().get(ability).policy();
                            return new PublicLethalPolicy.GrantedAttack(
                                    role, policy, List.of(witness), old);
                        })));
    }

    /**
     * Registers every declaration in a LinkedHashMap. Each add call creates a DIRECT declaration
     * and rejects a repeated id. The later put calls store declarations with other productions or
     * with a description and no policy.
     */
    private static Map<String, LethalDeclaration> buildDeclarations() {
        var declarations = new LinkedHashMap<String, LethalDeclaration>();
        add(declarations, laterNight(1, true), "imp_kill", "fang_gu_kill", "headsman_kill",
                "mimic_kill", "marionettist_kill");
        add(declarations, laterNight(2, true), "shabaloth_kill", "hydra_resolve");
        // Up to two victims with self allowed, but a pair may not include the source. A lone
        // self-victim still passes.
        add(declarations, (inputs, source) -> laterNight(2, true)
                .contributions(inputs, source)
                .filter(group -> group.victims().size() == 1
                        || !group.victims().contains(source)), "greater_imp_kill");
        // Capacity is read from the inputs each night: three victims from round 2 on, otherwise
        // one.
        add(declarations, (inputs, source) -> laterNight(
                inputs.round() > 1 ? 3 : 1, true).contributions(inputs, source), "po_kill");
        // Two victims when no execution is recorded, one otherwise. The source is never among
        // them.
        add(declarations, (inputs, source) -> laterNight(
                inputs.executions().isEmpty() ? 2 : 1, false).contributions(inputs, source), "tyrant_kill");
        add(declarations, laterNight(1, false), "hitman_kill");
        // The single victim must be a non-BAD role for this group to count.
        add(declarations, (inputs, source) -> laterNight(1, false)
                .contributions(inputs, source)
                .map(group -> requiring(group, group.victims().stream().toList(),
                        role -> role.team() != Team.BAD)), "hunter_guess");
        // Every victim must be among the tribunal targets computed for this source.
        add(declarations, (inputs, source) -> laterNight(1, false)
                .contributions(inputs, source)
                .filter(group -> tribunalTargets(inputs, source).containsAll(group.victims())), "tribunal_kill");
        // Requires at least one daytime victim. The requirement is placed on the daytime victims,
        // not on the night victim, and asks for the BURDENER archetype.
        add(declarations, (inputs, source) -> inputs.daytimeVictims().isEmpty()
                ? Stream.<PublicLethalPolicy.Contribution>empty()
                : laterNight(1, false).contributions(inputs, source)
                        .map(group -> requiring(group, inputs.daytimeVictims(),
                                role -> role.archetype() == RoleArchetype.BURDENER)), "godfather_kill");
        add(declarations, living(0, inputs -> 1, false), "assassin_kill", "scythe_anchor");
        add(declarations, laterNight(1, false), "scythe_step");
        add(declarations, laterNight(1, true), "harbinger_kill");
        add(declarations, living(0, inputs -> 1, true), "potential_man_attempt");
        // Only produces groups on nights with no recorded execution. Otherwise the execution
        // variant below applies.
        add(declarations, (inputs, source) -> inputs.executions().isEmpty()
                ? laterNight(1, true).contributions(inputs, source)
                : Stream.empty(), "reaper_kill");
        add(declarations, CorePublicLethalPolicies::reaperExecution, "reaper_execution_attack");
        // A group counts only if the source is one of its victims. Self is allowed and the
        // capacity is one, so the group is exactly {source}.
        add(declarations, (inputs, source) -> laterNight(1, true)
                .contributions(inputs, source)
                .filter(group -> group.victims().contains(source)), "gambler_guess");
        // Seats listed as compliant produce nothing. Others can only account for their own death.
        add(declarations, (inputs, source) -> inputs.flohCompliant().contains(source)
                ? Stream.<PublicLethalPolicy.Contribution>empty()
                : laterNight(1, true).contributions(inputs, source)
                        .filter(group -> group.victims().contains(source)), "floh_check");
        add(declarations, CorePublicLethalPolicies::grandmother, "grandmother_death");
        // Uses the victim the source chose, if that seat died tonight, and requires it to be GOOD.
        // This rule does not check whether the source was alive.
        add(declarations, (inputs, source) -> {
            UUID choice = inputs.moonchildChoices().get(source);
            if (choice == null || !inputs.victims().contains(choice)) return Stream.empty();
            return Stream.of(new PublicLethalPolicy.Contribution(Set.of(choice), inputs.round(),
                    List.of(new PublicLethalPolicy.Requirement(List.of(choice),
                            role -> role.team() == Team.GOOD)), null));
        }, "moonchild_choice");
        // From round 0 on, one non-self victim whose role is BURDENER or ACCOMPLICE.
        add(declarations, (inputs, source) -> living(0, ignored -> 1, false)
                .contributions(inputs, source)
                .map(group -> requiring(group, group.victims().stream().toList(),
                        role -> role.archetype() == RoleArchetype.BURDENER
                                || role.archetype() == RoleArchetype.ACCOMPLICE)), "plaguebearer_infect");
        // Accounts for the source's own death only when the night has more than one victim.
        add(declarations, (inputs, source) -> self(inputs, source)
                .filter(group -> inputs.victims().size() > 1), "tinkerer_death_check");
        add(declarations, CorePublicLethalPolicies::self, "tinkerer_targeted_check");

        // The put calls below overwrite without the duplicate check add performs, so each id must
        // not also be passed to add.
        declarations.put("hostage_kill", new LethalDeclaration(Set.of(
                LethalDeclaration.Production.DIRECT, LethalDeclaration.Production.SCHEDULED), null,
                "Daytime or after the Coroner reading"));
        // Looks back one resolved night. The source must have been alive before that night.
        // Victims are one non-self seat, tagged with the previous round rather than the current
        // one.
        declarations.put("adder_poison", new LethalDeclaration(
                LethalDeclaration.Production.SCHEDULED, (inputs, source) -> inputs.previousResolvedRound() >= 0
                && inputs.aliveBeforePreviousNight().contains(source)
                ? groups(inputs, source, 1, false, inputs.previousResolvedRound())
                : Stream.empty(), null));
        declarations.put("vendetta_retaliation", new LethalDeclaration(
                LethalDeclaration.Production.SCHEDULED, CorePublicLethalPolicies::vendetta, null));
        // These ids carry a description and no policy, so mutationPolicy handles "slayer_shot" and
        // "suicide_bomber_detonate" with its own cases.
        for (String id : List.of("slayer_shot", "suicide_bomber_detonate", "witch_trigger",
                "vote_curse_trigger", "tinkerer_morning_check", "tinkerer_meeting_check",
                "tinkerer_evening_check", "tinkerer_nominate_check", "tinkerer_nominated_check",
                "tinkerer_yes_vote_check", "tinkerer_board_check", "tinkerer_early_end_check",
                "plaguebearer_spread")) declarations.put(id, new LethalDeclaration(
                LethalDeclaration.Production.DIRECT, null, "Outside night resolution"));
        declarations.put("virgin_trigger", new LethalDeclaration(
                LethalDeclaration.Production.EXECUTION, null, "Meeting execution"));
        declarations.put("devourer_devour", new LethalDeclaration(LethalDeclaration.Production.NONE,
                null, "Applies Devoured without a death"));
        // Map.copyOf returns an unmodifiable map with unspecified iteration order, so the
        // registration order above is not kept.
        return Map.copyOf(declarations);
    }

    /**
     * Registers one shared policy under several ids as a DIRECT declaration, failing fast if any
     * id is already present.
     */
    private static void add(Map<String, LethalDeclaration> declarations,
                            PublicLethalPolicy policy, String... ids) {
        for (String id : ids) {
            if (declarations.putIfAbsent(id, new LethalDeclaration(
                    LethalDeclaration.Production.DIRECT, policy, null)) != null) {
                throw new IllegalArgumentException("Duplicate lethal declaration for " + id);
            }
        }
    }

    /**
     * Same as living, but only from round 1 and with a fixed capacity.
     */
    private static PublicLethalPolicy laterNight(int maximum, boolean allowSelf) {
        return living(1, inputs -> maximum, allowSelf);
    }

    /**
     * Gives nothing before firstRound or when the source was dead before the night. Otherwise it
     * enumerates victim groups of size 1 up to the capacity computed for these inputs.
     */
    private static PublicLethalPolicy living(
            int firstRound, ToIntFunction<PublicNightInputs> capacity, boolean allowSelf) {
        return (inputs, source) -> inputs.round() >= firstRound
                && inputs.aliveBeforeNight().contains(source)
                ? groups(inputs, source, capacity.applyAsInt(inputs), allowSelf, inputs.round())
                : Stream.empty();
    }

    /**
     * Candidates are tonight's victims in seat order, excluding the source unless allowSelf. For
     * example, candidates [A,B,C] with maximum 2 give {A}, {B}, {C}, {A,B}, {A,C}, {B,C}.
     */
    private static Stream<PublicLethalPolicy.Contribution> groups(
            PublicNightInputs inputs, UUID source, int maximum, boolean allowSelf, int roleRound) {
        var candidates = inputs.seats().stream()
                .filter(inputs.victims()::contains)
                .filter(player -> allowSelf || !player.equals(source))
                .toList();
        // Capping at the candidate count means zero victims yields an empty stream, not a
        // zero-size group.
        return IntStream.rangeClosed(1, Math.min(maximum, candidates.size())).boxed()
                .flatMap(size -> groups(candidates, size, 0, Set.of()))
                .map(group -> new PublicLethalPolicy.Contribution(group, roleRound, List.of(), null));
    }

    // Every combination of `left` further victims taken in seat order from index `next` on.
    private static Stream<Set<UUID>> groups(
            List<UUID> victims, int left, int next, Set<UUID> chosen) {
        if (left == 0) return Stream.of(chosen);
        // The upper bound leaves room for the remaining picks. With three victims and two still to
        // choose, the first index runs 0..1 only.
        return IntStream.rangeClosed(next, victims.size() - left).boxed().flatMap(index -> {
            var group = new LinkedHashSet<>(chosen);
            group.add(victims.get(index));
            return groups(victims, left - 1, index + 1, group);
        });
    }

    /**
     * A single-victim contribution of the source itself, when it was alive before the night and is
     * among the victims.
     */
    private static Stream<PublicLethalPolicy.Contribution> self(PublicNightInputs inputs, UUID source) {
        return inputs.aliveBeforeNight().contains(source) && inputs.victims().contains(source)
                ? Stream.of(new PublicLethalPolicy.Contribution(Set.of(source),
                        inputs.round(), List.of(), null))
                : Stream.empty();
    }

    /**
     * For each other victim, the source's own death is paired with that victim, which must be GOOD
     * and is recorded as the contribution's last field.
     */
    private static Stream<PublicLethalPolicy.Contribution> grandmother(
            PublicNightInputs inputs, UUID source) {
        return self(inputs, source).flatMap(ownDeath -> inputs.seats().stream()
                .filter(inputs.victims()::contains)
                .filter(linked -> !linked.equals(source))
                .map(linked -> new PublicLethalPolicy.Contribution(ownDeath.victims(), inputs.round(),
                        List.of(new PublicLethalPolicy.Requirement(List.of(linked),
                                role -> role.team() == Team.GOOD)), linked)));
    }

    /**
     * Tribunal targets are the counted voters of the latest execution who were alive before the
     * night, excluding the source. With no execution, or no such voter, every seat alive before
     * the night is a target.
     */
    private static Set<UUID> tribunalTargets(PublicNightInputs inputs, UUID source) {
        if (inputs.executions().isEmpty()) return inputs.aliveBeforeNight();
        var voters = inputs.executions().getLast().countedVoters().stream()
                .filter(inputs.aliveBeforeNight()::contains)
                .filter(voter -> !voter.equals(source))
                .toList();
        return voters.isEmpty() ? inputs.aliveBeforeNight() : Set.copyOf(voters);
    }

    private static Stream<PublicLethalPolicy.Contribution> reaperExecution(
            PublicNightInputs inputs, UUID source) {
        return reaperExecution(inputs, source, null);
    }

    /**
     * Walks the seats clockwise from the latest executed seat and collects living non-source seats
     * in that order. The one victim picked by laterNight must be in that list, every earlier seat
     * must be non-GOOD, and the victim itself must be GOOD unless it is the former holder.
     */
    private static Stream<PublicLethalPolicy.Contribution> reaperExecution(
            PublicNightInputs inputs, UUID source, UUID formerHolder) {
        if (inputs.executions().isEmpty()) return Stream.empty();
        UUID executed = inputs.executions().getLast().victim();
        var candidates = new ArrayList<UUID>();
        // Example: seats [A,B,C,D] with B executed and source D give candidates C then A.
        int start = inputs.seats().indexOf(executed);
        for (int offset = 1; offset < inputs.seats().size(); offset++) {
            UUID candidate = inputs.seats().get((start + offset) % inputs.seats().size());
            if (!candidate.equals(source) && inputs.aliveBeforeNight().contains(candidate)) {
                candidates.add(candidate);
            }
        }
        return laterNight(1, false).contributions(inputs, source).flatMap(group -> {
            // laterNight(1, false) limits each group to one victim, so the first element is the
            // whole group.
            UUID target = group.victims().iterator().next();
            int index = candidates.indexOf(target);
            if (index < 0) return Stream.empty();
            var requirements = new ArrayList<PublicLethalPolicy.Requirement>();
            // If the former holder sits before the target in the walk, this grant cannot explain
            // the death. A null former holder is never in the list.
            if (candidates.subList(0, index).contains(formerHolder)) return Stream.empty();
            if (!target.equals(formerHolder)) {
                requirements.add(new PublicLethalPolicy.Requirement(
                        List.of(target), role -> role.team() == Team.GOOD));
            }
            candidates.subList(0, index).forEach(earlier ->
                    requirements.add(new PublicLethalPolicy.Requirement(
                            List.of(earlier), role -> role.team() != Team.GOOD)));
            return Stream.of(new PublicLethalPolicy.Contribution(
                    group.victims(), group.roleRound(), requirements, null));
        });
    }

    /**
     * Combines retaliations for all recorded executions and drops the combination where no
     * execution retaliated.
     */
    private static Stream<PublicLethalPolicy.Contribution> vendetta(
            PublicNightInputs inputs, UUID source) {
        return retaliations(inputs, 0, Set.of(), List.of()).filter(result -> !result.victims().isEmpty());
    }

    /**
     * For each execution in order, either skips it or picks one of its counted voters who died
     * tonight, was alive before the night and is not yet chosen. Each pick requires the executed
     * seat to be an ACCOMPLICE. Two executions with distinct eligible voters V1 and V2 give {},
     * {V2}, {V1} and {V1,V2}.
     */
    private static Stream<PublicLethalPolicy.Contribution> retaliations(
            PublicNightInputs inputs, int next, Set<UUID> victims,
            List<PublicLethalPolicy.Requirement> requirements) {
        if (next == inputs.executions().size()) {
            return Stream.of(new PublicLethalPolicy.Contribution(victims, inputs.round(), requirements, null));
        }
        var execution = inputs.executions().get(next);
        return Stream.concat(retaliations(inputs, next + 1, victims, requirements), execution.countedVoters().stream()
                .filter(inputs.victims()::contains)
                .filter(inputs.aliveBeforeNight()::contains)
                .filter(victim -> !victims.contains(victim))
                .flatMap(victim -> {
                    var chosen = new LinkedHashSet<>(victims);
                    chosen.add(victim);
                    var prerequisites = new ArrayList<>(requirements);
                    prerequisites.add(new PublicLethalPolicy.Requirement(List.of(execution.victim()),
                            role -> role.archetype() == RoleArchetype.ACCOMPLICE));
                    return retaliations(inputs, next + 1, chosen, prerequisites);
                }));
    }

    /**
     * Rebuilds the contribution with one requirement in place of its existing list, keeping
     * victims, round and the last field.
     */
    private static PublicLethalPolicy.Contribution requiring(
            PublicLethalPolicy.Contribution contribution, List<UUID> witnesses,
            Predicate<RoleDefinition> requirement) {
        return new PublicLethalPolicy.Contribution(contribution.victims(), contribution.roleRound(),
                List.of(new PublicLethalPolicy.Requirement(witnesses, requirement)),
                contribution.instigatorVictim());
    }
}
