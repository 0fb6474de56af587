/*
 * Registers the core game's ability definitions through AbilityBuilders: one nightly event, the
 * day actions and the night actions. Each registration pairs an ability id with its target rules,
 * availability, use count, reset policy and resolution step, plus an effect lambda that reads the
 * context and intent and queues outcomes on the effects sink (lethal attempts, statuses,
 * protections, observations, memory writes) rather than changing players directly. The po_kill
 * ability carries state from one night to the next under the PO_CHARGE_ROUND ability memory key,
 * which isPoChargedForRound reads in target validation, in the target spec and in the effect. Some
 * abilities are registered through ShabalothRevival and JugglerInformation rather than here.
 */
package net.dornerex.veiled.game.content.core;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.event.ShabalothRevival;
import net.dornerex.veiled.game.content.core.abilities.information.JugglerInformation;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.content.core.roles.policies.HydraRules;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.knowledge.information.domain.PublicBooleanDomains;
import net.dornerex.veiled.game.knowledge.information.domain.PublicInformationDomains;
import net.dornerex.veiled.game.knowledge.information.publicmodel.CandidateRoles;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityEffect;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.TargetValidationPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRule;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecResolver;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.life.ProtectionEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.death.rules.LethalAttackScope;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicies;

/**
 * Static holder of registration methods; the private constructor keeps it from being instantiated.
 */
final class CoreActionAbilities {
    private CoreActionAbilities() {}

    static void nightlyEvents() {
        // The gate passes only after round 0, only for the active hydra holder, and only when the
        // session's locked collective decision belongs to the current round and names this actor
        // as the hydra.
        AbilityBuilders.nightlyEvent("hydra_resolve", EventRules.ANY, ResolutionStep.PROTECTION_AND_LETHAL,
            OwnerLifePolicy.ALIVE_OR_DEAD,
            context -> context.session().round() > 0 && HydraRules.isActiveHolder(context.session(), context.actor().id())
                && context.session().collectiveNightActions().lockedHydra()
                .filter(decision -> decision.round() == context.session().round() && decision.hydra().equals(context.actor().id()))
                .isPresent(), (context, intent, effects) -> {
                // The decision stored in the ability's own memory takes precedence; the session's
                // locked decision is the fallback. orElseThrow relies on the gate above having
                // found a locked decision.
                final var decision = context.ability().memory().get(CoreMemoryKeys.HYDRA_LOCKED_DECISION)
                    .or(() -> context.session().collectiveNightActions().lockedHydra()).orElseThrow();
                // Sorting the selected UUIDs queues effects in a fixed order whatever order the
                // selection set iterates in.
                for (final UUID target : decision.hydraSelection().stream().sorted().toList()) {
                    effects.explicitTarget(target);
                    // A unanimous decision makes each selected player a demon night-kill target. A
                    // split decision only applies POISONED to each of them.
                    if (decision.unanimous()) {
                        effects.lethal(new LethalAttempt(intent.actorId(), target, "hydra_resolve", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
                    } else {
                        effects.status(new StatusApplication(intent.actorId(), target, CoreStatuses.POISONED, 1));
                    }
                }
                return true;
            });
        ShabalothRevival.register();
    }

    static void dayActions() {
        // A single public use that never resets, aimed at another living player during the open
        // day window.
        AbilityBuilders.dayAction("slayer_shot", ActionWindow.OPEN_DAY, TargetRules.OTHER_LIVING_PLAYER,
            TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.NEVER, ActionVisibility.PUBLIC,
            (context, intent, effects) -> {
                final UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                // The archetype checked is the one the target registers as, taken from
                // registration.resolve, which can differ from the seat's actual role. A target
                // that does not register as INSTIGATOR is left unharmed.
                if (context.registration().resolve(target).archetype() == RoleArchetype.INSTIGATOR) {
                    effects.lethal(new LethalAttempt(intent.actorId(), target, "slayer_shot", AttackKind.SPECIAL, LethalPolicy.UNSTOPPABLE));
                }
                // true is returned whether or not the shot kills.
                return true;
            });
        JugglerInformation.registerGuesses();
    }

    static void nightActions() {
        AbilityBuilders.requiredNightAction("advocate_choose", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false),
            AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, effects) -> {
                final UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                effects.status(new StatusApplication(intent.actorId(), target, CoreStatuses.ADVOCATE_PROTECTION, 1));
                return true;
            }, new RuleConcept[0]);
        AbilityBuilders.requiredNightAction("agitator_choose", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false),
            AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL,
            AbilityEffect.singlePlayerStatus(CoreStatuses.AGITATOR_MARK, 1));
        // Two distinct living players are chosen, and target validation checks only the selection.
        // Under dysfunction the result is treated as unreliable information.
        AbilityBuilders.requiredNightAction("fortune_teller_info", TargetRules.exactlyLivingPlayers(2, false),
            TargetSpec.exactlyPlayers(2, true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
            ActionPolicy.information().withTargetValidation(TargetValidationPolicy.SELECTION_ONLY), DysfunctionPolicy.UNRELIABLE_INFORMATION,
            (context, intent, effects) -> {
                final List<UUID> targets = ((AbilityTarget.PlayerListTarget) intent.target()).players();
                // With no red herring stored, the value is null. target.equals(null) is then
                // false, so only the registered archetypes decide the answer.
                final UUID redHerring = context.player(intent.actorId()).role().memory().<UUID>getOrDefault(CoreMemoryKeys.FORTUNE_RED_HERRING, null);
                // The answer is yes if either target registers as INSTIGATOR or is the red
                // herring. For example, with targets A and B where B is the red herring and
                // neither is an instigator, the answer is still yes.
                final boolean instigator = targets.stream().anyMatch(target -> context.registration().resolve(target).archetype() == RoleArchetype.INSTIGATOR
                    || target.equals(redHerring));

                // Built with the InformationSubject.None subject and a public fortune-teller
                // domain recording both targets, delivered only to a living recipient.
                final ObservationRequest request = ObservationRequest.modifiable(intent.actorId(), new InformationSubject.None(),
                    net.dornerex.veiled.game.knowledge.information.delivery.ObservationType.BOOLEAN_RESULT, InformationValue.yesNo(instigator),
                    net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy.ALIVE_ONLY,
                    PublicBooleanDomains.fortuneTeller(intent.actorId(), targets));
                effects.observe(request);
                return true;
            });
        // Not offered on the first night. The resolver removes from the choices a target that
        // would be picked a third night in a row. Protection covers only instigator night kills.
        AbilityBuilders.requiredNightAction("monk_protect", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false),
            TargetSpecResolver.excludingThirdConsecutiveSelection(TargetSpec.player(true, false)), AbilityAvailability.NOT_FIRST_NIGHT,
            1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
                final UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                effects.protect(new ProtectionEffect(intent.actorId(), target, "monk_protect", LethalAttackScope.INSTIGATOR_NIGHT_KILL));
                return true;
            });
        // A locked, deferred action that resolves at the protection-and-lethal step and does
        // nothing when dysfunctional.
        AbilityBuilders.requiredNightAction("gambler_guess", TargetRules.playerRoleGuess(false),
            new TargetSpec(net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind.PLAYER_ROLE_GUESS, 1, 1, true, false),
            AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT, ActionPolicy.lockedDeferred(ResolutionStep.PROTECTION_AND_LETHAL),
            DysfunctionPolicy.NO_EFFECT, (context, intent, effects) -> {
                final AbilityTarget.PlayerRoleGuessTarget guess = (AbilityTarget.PlayerRoleGuessTarget) intent.target();
                // Compares the role id the guessed player registers as. A wrong guess puts a
                // lethal attempt on the gambler, and a right guess has no effect.
                if (!context.registration().resolve(guess.player()).roleId().equals(guess.roleId())) {
                    effects.lethal(new LethalAttempt(intent.actorId(), intent.actorId(), "gambler_guess", AttackKind.SPECIAL, LethalPolicy.NORMAL));
                }
                return true;
            });
        // Two role-memory writes record both which player is the master and the day the choice
        // applies to.
        AbilityBuilders.requiredNightAction("butler_pick_master", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false),
            AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, effects) -> {
                // The master day is the next round, so a pick made in round 3 stores 4.
                effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.BUTLER_MASTER_DAY, context.session().round() + 1));
                effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.BUTLER_MASTER,
                    ((AbilityTarget.PlayerTarget) intent.target()).playerId()));
                return true;
            }, new RuleConcept[0]);
        // TargetRules.LIVING_PLAYER, unlike OTHER_LIVING_PLAYER, does not exclude the poisoner, so
        // any living player can be chosen.
        AbilityBuilders.requiredNightAction("poisoner_poison", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false),
            AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.INFORMATION_MODIFIERS, (context, intent, effects) -> {
                effects.status(new StatusApplication(intent.actorId(), ((AbilityTarget.PlayerTarget) intent.target()).playerId(), CoreStatuses.POISONED, 1));
                return true;
            }, new RuleConcept[0]);
        // Available only when at least one death recorded for the current round had a victim role
        // of archetype BURDENER. Deaths with no recorded victim role are skipped, and round 0
        // never qualifies.
        AbilityBuilders.requiredNightAction("godfather_kill", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), context -> context.session().round() > 0
                && context.session().ledger().deathsToday(context.session().round()).stream()
                .anyMatch(death -> death.victimRole() != null && death.victimRole().archetype() == RoleArchetype.BURDENER),
            1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
                effects.lethal(new LethalAttempt(intent.actorId(), ((AbilityTarget.PlayerTarget) intent.target()).playerId(), "godfather_kill",
                    AttackKind.ABILITY_KILL, LethalPolicy.NORMAL));
                return true;
            }, new RuleConcept[0]);
        // An optional night action with one use that never resets, and its kill is unstoppable.
        AbilityBuilders.nightAction("assassin_kill", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS,
            1, UseResetPolicy.NEVER, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
                effects.lethal(new LethalAttempt(intent.actorId(), ((AbilityTarget.PlayerTarget) intent.target()).playerId(), "assassin_kill",
                    AttackKind.SPECIAL, LethalPolicy.UNSTOPPABLE));
                return true;
            });
        // Offered only while more than three players are alive. With exactly three alive the curse
        // cannot be cast.
        AbilityBuilders.requiredNightAction("witch_curse", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false),
            context -> context.session().players().stream().filter(net.dornerex.veiled.game.participant.player.GamePlayer::alive).count() > 3,
            1, UseResetPolicy.EACH_NIGHT, ResolutionStep.INFORMATION_MODIFIERS, (context, intent, effects) -> {
                effects.status(new StatusApplication(intent.actorId(), ((AbilityTarget.PlayerTarget) intent.target()).playerId(), CoreStatuses.WITCH_CURSE, 1));
                return true;
            }, new RuleConcept[0]);
        AbilityBuilders.requiredNightAction("vote_curse", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS,
            1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, AbilityEffect.singlePlayerStatus(CoreStatuses.VOTE_CURSE, 1));
        AbilityBuilders.standardNightLethal("imp_kill");
        AbilityBuilders.requiredNightAction("shabaloth_kill", TargetRules.exactlyLivingPlayers(2, true),
            TargetSpec.exactlyPlayers(2, true, true), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
            ActionPolicy.lockedDeferred(ResolutionStep.PROTECTION_AND_LETHAL), DysfunctionPolicy.NO_EFFECT, (context, intent, effects) -> {
                for (final UUID target : ((AbilityTarget.PlayerListTarget) intent.target()).players()) {
                    // Resolution is deferred, so each target's life is checked again here. A
                    // target already dead by then gets no lethal attempt.
                    if (!context.session().player(target).alive()) {
                        continue;
                    }
                    effects.lethal(new LethalAttempt(intent.actorId(), target, "shabaloth_kill", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
                }
                return true;
            });
        // Validates po_kill selections. When not charged, either an empty list (a deliberate pass)
        // or exactly one living player is accepted. When charged, exactly three living players are
        // required.
        final TargetRule poTargets = (context, target) -> {
            if (!(target instanceof AbilityTarget.PlayerListTarget list)) {
                return false;
            }
            // Validation judges the charge against the session's current round.
            final boolean charged = isPoChargedForRound(context.ability(), context.session().round());
            if (!charged && list.players().isEmpty()) {
                return true;
            }
            final int count = charged ? 3 : 1;
            return list.players().size() == count && TargetRules.exactlyLivingPlayers(count, true).valid(context, target);
        };
        // The static spec allows zero or one player. The dynamic spec switches to exactly three
        // players when the ability is charged for the current round.
        final var poInput = new net.dornerex.veiled.game.mechanics.ability.definition.AbilityInputSpec(
            net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow.NIGHT, poTargets, TargetSpec.playerList(0, 1, true, true),
            context -> isPoChargedForRound(context.ability(), context.session().round())
                ? TargetSpec.exactlyPlayers(3, true, true) : TargetSpec.playerList(0, 1, true, true),
            net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement.REQUIRED,
            PromptTimeoutPolicies.WAIT,
            net.dornerex.veiled.game.mechanics.ability.definition.AutomaticPassPolicy.DISABLED);
        AbilityBuilders.requiredNightAction("po_kill", poInput, AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
            ActionPolicy.lockedDeferred(ResolutionStep.PROTECTION_AND_LETHAL), (context, intent, effects) -> {
                final AbilityInstance ability = context.ability();
                // The effect judges the charge by context.selectedRound() rather than the session
                // round, so a deferred resolution follows the round in which the choice was made.
                final boolean charged = isPoChargedForRound(context.ability(), context.selectedRound());
                final List<UUID> targets = ((AbilityTarget.PlayerListTarget) intent.target()).players();
                // An empty pass while uncharged stores the current round as the charge round. For
                // example, a pass in round 4 stores 4, and in round 5 isPoChargedForRound gives
                // true.
                if (!charged && targets.isEmpty()) {
                    effects.abilityMemory(new net.dornerex.veiled.game.mechanics.action.effect.memory.AbilityMemoryEffect.Set<>(intent.actorId(),
                        ability.instanceId(), CoreMemoryKeys.PO_CHARGE_ROUND, context.session().round()));
                } else if (charged) {
                    // A charged night attacks every selected player still alive, then removes the
                    // charge so the following night reverts to a single target.
                    for (final UUID target : targets) {
                        if (!context.session().player(target).alive()) {
                            continue;
                        }
                        effects.lethal(new LethalAttempt(intent.actorId(), target, "po_kill", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
                    }
                    effects.abilityMemory(new net.dornerex.veiled.game.mechanics.action.effect.memory.AbilityMemoryEffect.Remove(
                        intent.actorId(), ability.instanceId(), CoreMemoryKeys.PO_CHARGE_ROUND));
                } else {
                    // Only the single-target case is left here. Any stored charge round is removed
                    // first, and the validated list holds exactly one player.
                    effects.abilityMemory(new net.dornerex.veiled.game.mechanics.action.effect.memory.AbilityMemoryEffect.Remove(
                        intent.actorId(), ability.instanceId(), CoreMemoryKeys.PO_CHARGE_ROUND));
                    // The lone target is attacked only if still alive when the deferred action
                    // resolves.
                    if (context.session().player(targets.getFirst()).alive()) {
                        effects.lethal(new LethalAttempt(intent.actorId(), targets.getFirst(), "po_kill", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
                    }
                }
                return true;
            });
        AbilityBuilders.requiredNightAction("greater_imp_kill", TargetRules.exactlyLivingPlayers(2, true),
            TargetSpec.exactlyPlayers(2, true, true), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
            ActionPolicy.lockedDeferred(ResolutionStep.PROTECTION_AND_LETHAL), DysfunctionPolicy.NO_EFFECT, (context, intent, effects) -> {
                final List<UUID> targets = ((AbilityTarget.PlayerListTarget) intent.target()).players();
                // If the actor picked themself, only the actor receives a lethal attempt and the
                // other chosen player is spared. Otherwise each chosen player still alive is
                // attacked.
                if (targets.contains(intent.actorId())) {
                    effects.lethal(new LethalAttempt(intent.actorId(), intent.actorId(), "greater_imp_kill",
                        AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
                } else {
                    for (final UUID target : targets) {
                        if (!context.session().player(target).alive()) {
                            continue;
                        }
                        effects.lethal(new LethalAttempt(intent.actorId(), target, "greater_imp_kill", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
                    }
                }
                return true;
            });
        AbilityBuilders.requiredNightAction("dreamer_info", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false),
            AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
            ActionPolicy.information().withTargetValidation(TargetValidationPolicy.SELECTION_ONLY),
            DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
                final UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                final var registration = context.registration().resolve(target);
                // Candidate pairs are built from the role id and team the target registers as. One
                // pair is chosen with the session's random source and delivered as a custom
                // observation.
                final List<InformationValue> pairs = CandidateRoles.dreamerPairs(context.session(), registration.roleId(), registration.team());
                CoreInformationAbilities.observe(effects, intent.actorId(), target,
                    net.dornerex.veiled.game.knowledge.information.delivery.ObservationType.CUSTOM, context.session().random().choose(pairs),
                    net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.dreamerPair(intent.actorId(), target));
                return true;
            });
    }

    /**
     * Returns true only when round is exactly one past the stored charge round. A missing key
     * gives false. With a charge round of 4, round 5 gives true and round 6 gives false, so an
     * unused charge lapses after one night.
     */
    static boolean isPoChargedForRound(final net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance ability, final int round) {
        final Integer chargeRound = ability.memory().get(CoreMemoryKeys.PO_CHARGE_ROUND).orElse(null);
        return chargeRound != null && round == chargeRound + 1;
    }
}
