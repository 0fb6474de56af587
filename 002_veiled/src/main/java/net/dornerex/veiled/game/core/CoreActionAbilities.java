/*
 * Registers role abilities with AbilityBuilders in three groups: nightly events, day actions and
 * night actions. Each registration pairs target rules, a target spec, availability, a use count
 * and reset policy, and a resolution step with a lambda. The lambda reads the session and queues
 * effects on the effects sink (lethal attempts, statuses, protection, revives, memory writes,
 * observations) instead of changing players itself. State that carries across rounds sits in role
 * memory and ability memory: the moonchild's pending target, the juggler's guesses, the butler's
 * master and the po charge round. The po charge round is read back through isPoChargedForRound by
 * target validation, target spec and resolution alike.
 */
package net.dornerex.veiled.game.core;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityAvailability;
import net.dornerex.veiled.game.ability.AbilityAvailabilityRule;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.ActionWindow;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.EventRules;
import net.dornerex.veiled.game.ability.OwnerLifePolicy;
import net.dornerex.veiled.game.ability.PlayerRoleGuess;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.ability.TargetRule;
import net.dornerex.veiled.game.ability.TargetRules;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.TargetValidationPolicy;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.action.AbilityMemoryEffect;
import net.dornerex.veiled.game.action.CollectiveNightActionService;
import net.dornerex.veiled.game.action.LethalAttempt;
import net.dornerex.veiled.game.action.LethalPolicy;
import net.dornerex.veiled.game.action.ObservationRequest;
import net.dornerex.veiled.game.action.ProtectionEffect;
import net.dornerex.veiled.game.action.ReviveEffect;
import net.dornerex.veiled.game.action.RoleMemoryEffect;
import net.dornerex.veiled.game.action.StatusApplication;
import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.death.LethalAttackScope;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.Team;

final class CoreActionAbilities {
	/**
	 * Gates the moonchild event on a pending target in the owner's role memory; the resolve lambda
	 * queues removal of that same key.
	 */
	private static final AbilityAvailabilityRule MOONCHILD_PENDING = context ->
		context.actor().role().memory().get(CoreMemoryKeys.MOONCHILD_PENDING_TARGET).isPresent();
	private CoreActionAbilities() {
	}

	static void nightlyEvents() {
		// Available only after round 0, only to the active hydra holder, and only when the locked
		// collective decision belongs to the current round and names this actor as hydra. The
		// owner may be alive or dead.
		AbilityBuilders.nightlyEvent("hydra_resolve", EventRules.ANY, ResolutionStep.PROTECTION_AND_LETHAL, OwnerLifePolicy.ALIVE_OR_DEAD, context -> context.session().round() > 0 &&
			HydraRules.isActiveHolder(context.session(), context.actor().id()) &&
			context.session().collectiveNightActions().lockedHydra()
				.filter(decision -> decision.round() == context.session().round() &&
					decision.hydra().equals(context.actor().id()))
				.isPresent(), (context, intent, effects) -> {
			// orElseThrow relies on the availability check above having already seen a matching
			// locked decision.
			CollectiveNightActionService.LockedHydraDecision decision =
				context.session().collectiveNightActions().lockedHydra()
					.orElseThrow();
			// Targets are sorted by UUID so effects are queued in the same order whatever order
			// they were selected in. A unanimous decision queues a demon night kill on each
			// target; a split decision only poisons them.
			for (UUID target : decision.hydraSelection().stream().sorted().toList()) {
				effects.explicitTarget(target);
				if (decision.unanimous())
					effects.lethal(new LethalAttempt(intent.actorId(), target, "hydra_resolve",
						AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
				else effects.status(new StatusApplication(intent.actorId(), target, CoreStatuses.POISONED, 1));
			}
			return true;
		});
		AbilityBuilders.nightlyEvent("moonchild_resolve", EventRules.ANY, ResolutionStep.PROTECTION_AND_LETHAL, OwnerLifePolicy.DEAD_ONLY, MOONCHILD_PENDING, (context, intent, effects) -> {
			GamePlayer owner = context.player(intent.actorId());
			UUID target = owner.role().memory()
				.get(CoreMemoryKeys.MOONCHILD_PENDING_TARGET).orElse(null);
			// Returning false reports that nothing resolved when the pending key is gone.
			if (target == null) return false;
			// The pending key is cleared before the victim check, so it is dropped even when the
			// victim is missing or already dead.
			effects.roleMemory(new RoleMemoryEffect.Remove(owner.id(), CoreMemoryKeys.MOONCHILD_PENDING_TARGET));
			GamePlayer victim = context.session().findPlayer(target);
			if (victim != null && victim.alive())
				effects.lethal(new LethalAttempt(owner.id(), target, "moonchild_resolve", AttackKind.SPECIAL,
					LethalPolicy.NORMAL));
			return true;
		});
		// Shabaloth revival runs after lethal resolution, only while the owner lives, and never on
		// the first night.
		AbilityBuilders.nightlyEvent("shabaloth_revival", EventRules.ANY, ResolutionStep.POST_LETHAL, OwnerLifePolicy.ALIVE_ONLY, AbilityAvailability.NOT_FIRST_NIGHT, (context, intent, effects) -> {
			GamePlayer owner = context.player(intent.actorId());
			// A death qualifies only if it happened in an earlier round, the victim is still dead,
			// it is the victim's latest death record, and one of its sources is this owner's
			// shabaloth_kill. Example: killed by shabaloth in round 2, revived, then killed by
			// imp_kill in round 4; the latest record has no shabaloth source, so the player is not
			// eligible in round 5. distinct() stops one victim appearing twice.
			List<UUID> eligible = context.session().ledger().deaths().stream()
				.filter(death -> death.round() < context.session().round())
				.filter(death -> !context.session().player(death.victim()).alive())
				.filter(death ->
					context.session().ledger().latestDeath(death.victim())
						.filter(current -> current == death).isPresent())
				.filter(death -> death.sources().stream()
					.anyMatch(source -> owner.id().equals(source.actor()) &&
						"shabaloth_kill".equals(source.abilityId())))
				.map(DeathRecord::victim)
				.distinct()
				.toList();
			// The && short-circuit means no chance roll is made when nobody is eligible; at most
			// one victim is revived per night.
			if (!eligible.isEmpty() &&
				context.session().random().chance(CoreRoleParameters.SHABALOTH_REVIVE.asDouble()))
				effects.revive(new ReviveEffect(owner.id(), context.session().random().choose(eligible)));
			return true;
		});
	}

	static void dayActions() {
		// One use for the whole game, public. The kill happens only when the archetype that
		// registration resolves for the target is INSTIGATOR, and it is unstoppable; a miss still
		// returns true.
		AbilityBuilders.dayAction("slayer_shot", ActionWindow.OPEN_DAY, TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.NEVER, net.dornerex.veiled.game.ability.ActionVisibility.PUBLIC, (context, intent, effects) -> {
			UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
			if (context.registration().resolve(target).archetype() == net.dornerex.veiled.game.role.RoleArchetype.INSTIGATOR)
				effects.lethal(new LethalAttempt(intent.actorId(), target, "slayer_shot", AttackKind.SPECIAL,
					LethalPolicy.UNSTOPPABLE));
			return true;
		});
		// First day only, with one to five guesses. The unreliable-information flag is stored now
		// next to the guesses, so whatever reads them later knows the state at the time of
		// guessing.
		AbilityBuilders.dayAction("juggler_guesses", TargetRules.guessList(1, 5), new TargetSpec(net.dornerex.veiled.game.ability.TargetInputKind.GUESS_LIST, 1, 5, false, false), AbilityAvailability.FIRST_DAY_ONLY, 1, UseResetPolicy.NEVER, net.dornerex.veiled.game.ability.ActionVisibility.PUBLIC, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
			List<PlayerRoleGuess> guesses =
				((AbilityTarget.GuessListTarget) intent.target()).guesses();
			// Both memory writes go to the actor's role memory under separate keys.
			effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(),
				CoreMemoryKeys.JUGGLER_GUESSES, guesses));
			effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(),
				CoreMemoryKeys.JUGGLER_RESULT_UNRELIABLE, context.unreliableInformation()));
			return true;
		});
	}

	static void nightActions() {
		// Applies ADVOCATE_PROTECTION to another living player at the control step.
		AbilityBuilders.requiredNightAction("advocate_choose", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.CONTROL, (context, intent, effects) -> {
				UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
				effects.status(new StatusApplication(intent.actorId(), target, CoreStatuses.ADVOCATE_PROTECTION, 1));
				return true;
			});
		// Same shape as advocate_choose, but marks the target with AGITATOR_MARK.
		AbilityBuilders.requiredNightAction("agitator_choose", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.CONTROL, (context, intent, effects) -> {
				UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
				effects.status(new StatusApplication(intent.actorId(), target, CoreStatuses.AGITATOR_MARK, 1));
				return true;
			});
		AbilityBuilders.requiredNightAction("fortune_teller_info", TargetRules.exactlyLivingPlayers(2, false), TargetSpec.exactlyPlayers(2, true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.INFORMATION, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
				List<UUID> targets = ((AbilityTarget.PlayerListTarget) intent.target()).players();
				// With no stored red herring the default is null, and target.equals(null) is false
				// for any target, so only instigator registration can give yes.
				UUID redHerring = context.player(intent.actorId()).role().memory()
					.getOrDefault(CoreMemoryKeys.FORTUNE_RED_HERRING, null);
				// Yes when either of the two targets registers as INSTIGATOR or is the red
				// herring.
				boolean instigator = targets.stream().anyMatch(target ->
					context.registration().resolve(target).archetype() == net.dornerex.veiled.game.role.RoleArchetype.INSTIGATOR ||
						target.equals(redHerring));
				// The yes/no answer goes out with a public domain built from the actor and both
				// targets, to living recipients only.
				ObservationRequest request = ObservationRequest.modifiable(
					intent.actorId(),
					new net.dornerex.veiled.game.information.InformationSubject.None(),
					net.dornerex.veiled.game.information.ObservationType.BOOLEAN_RESULT,
					net.dornerex.veiled.game.information.InformationValue.yesNo(instigator),
					net.dornerex.veiled.game.information.InformationRecipientPolicy.ALIVE_ONLY,
					net.dornerex.veiled.game.information.PublicBooleanDomains.fortuneTeller(intent.actorId(), targets));
				effects.observe(request);
				return true;
			});
		// Protection covers only the INSTIGATOR_NIGHT_KILL scope and is unavailable on the first
		// night.
		AbilityBuilders.requiredNightAction("monk_protect", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
				UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
				effects.protect(new ProtectionEffect(intent.actorId(), target, "monk_protect",
					LethalAttackScope.INSTIGATOR_NIGHT_KILL));
				return true;
			});
		AbilityBuilders.requiredNightAction("gambler_guess", TargetRules.playerRoleGuess(false), new TargetSpec(net.dornerex.veiled.game.ability.TargetInputKind.PLAYER_ROLE_GUESS, 1, 1, true, false), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
				AbilityTarget.PlayerRoleGuessTarget guess = (AbilityTarget.PlayerRoleGuessTarget) intent.target();
				// The guess is compared with the role ID the target registers as. A wrong guess
				// queues a lethal attempt on the gambler; a right guess queues nothing.
				if (!context.registration().resolve(guess.player()).roleId().equals(guess.roleId()))
					effects.lethal(new LethalAttempt(intent.actorId(), intent.actorId(), "gambler_guess",
						AttackKind.SPECIAL, LethalPolicy.NORMAL));
				return true;
			});
		AbilityBuilders.requiredNightAction("butler_pick_master", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.CONTROL, (context, intent, effects) -> {
				// Each night overwrites the stored master with the new choice.
				effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.BUTLER_MASTER,
					((AbilityTarget.PlayerTarget) intent.target()).playerId()));
				return true;
			});
		// Poison is applied at the information-modifier step.
		AbilityBuilders.requiredNightAction("poisoner_poison", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.INFORMATION_MODIFIERS, (context, intent, effects) -> {
				effects.status(new StatusApplication(intent.actorId(),
					((AbilityTarget.PlayerTarget) intent.target()).playerId(), CoreStatuses.POISONED, 1));
				return true;
			});
		// Available only when, in the current round after round 0, some death has a non-null
		// victim role of archetype BURDENER.
		AbilityBuilders.requiredNightAction("godfather_kill", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), context -> context.session().round() > 0 &&
			context.session().ledger().deathsToday(context.session().round()).stream()
				.anyMatch(death -> death.victimRole() != null && death.victimRole().archetype() == net.dornerex.veiled.game.role.RoleArchetype.BURDENER), 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
				effects.lethal(new LethalAttempt(intent.actorId(),
					((AbilityTarget.PlayerTarget) intent.target()).playerId(),
					"godfather_kill", AttackKind.ABILITY_KILL, LethalPolicy.NORMAL));
				return true;
			});
		// Optional rather than required, one use for the whole game, unstoppable.
		AbilityBuilders.nightAction("assassin_kill", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.NEVER,
			ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
				effects.lethal(new LethalAttempt(intent.actorId(),
					((AbilityTarget.PlayerTarget) intent.target()).playerId(),
					"assassin_kill", AttackKind.SPECIAL, LethalPolicy.UNSTOPPABLE));
				return true;
			});
		// Available only while more than three players live: four alive allows it, three does not.
		AbilityBuilders.requiredNightAction("witch_curse", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), context -> context.session().players().stream().filter(GamePlayer::alive).count() > 3,
			1, UseResetPolicy.EACH_NIGHT, ResolutionStep.INFORMATION_MODIFIERS, (context, intent, effects) -> {
				effects.status(new StatusApplication(intent.actorId(),
					((AbilityTarget.PlayerTarget) intent.target()).playerId(), CoreStatuses.WITCH_CURSE, 1));
				return true;
			});
		AbilityBuilders.requiredNightAction("vote_curse", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.CONTROL, (context, intent, effects) -> {
				UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
				effects.status(new StatusApplication(intent.actorId(), target, CoreStatuses.VOTE_CURSE, 1));
				return true;
			});
		AbilityBuilders.requiredNightAction("imp_kill", TargetRules.LIVING_PLAYER, TargetSpec.player(true, true), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
				effects.lethal(new LethalAttempt(intent.actorId(),
					((AbilityTarget.PlayerTarget) intent.target()).playerId(),
					"imp_kill", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
				return true;
			});
		// Two demon night kills under the ability ID shabaloth_kill, which shabaloth_revival
		// searches for in death sources.
		AbilityBuilders.requiredNightAction("shabaloth_kill", TargetRules.exactlyLivingPlayers(2, true), TargetSpec.exactlyPlayers(2, true, true), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
				for (UUID target : ((AbilityTarget.PlayerListTarget) intent.target()).players())
					effects.lethal(new LethalAttempt(intent.actorId(), target, "shabaloth_kill",
						AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
				return true;
			});
		// An empty selection charges the next night, which then takes exactly three targets
		TargetRule poTargets = (context, target) -> {
			// Any target that is not a player list is rejected.
			if (!(target instanceof AbilityTarget.PlayerListTarget list)) return false;
			boolean charged = isPoChargedForRound(context.session(), context.ability());
			// An empty list is valid only when uncharged; that choice is what stores the charge.
			if (!charged && list.players().isEmpty()) return true;
			// Charged nights need exactly three living players, uncharged ones exactly one.
			// Example: charged, two players picked, size 2 is not 3, so the selection is invalid.
			int count = charged ? 3 : 1;
			return list.players().size() == count &&
				TargetRules.exactlyLivingPlayers(count, true).valid(context, target);
		};
		// The fixed spec allows zero or one player; the per-context spec switches to exactly three
		// on a charged round, matching poTargets.
		AbilityBuilders.requiredNightAction("po_kill", poTargets,
			TargetSpec.playerList(0, 1, true, true), context ->
				isPoChargedForRound(context.session(), context.ability())
					? TargetSpec.exactlyPlayers(3, true, true)
					: TargetSpec.playerList(0, 1, true, true),
			AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
				AbilityInstance ability = context.ability();
				boolean charged = isPoChargedForRound(context.session(), context.ability());
				List<UUID> targets = ((AbilityTarget.PlayerListTarget) intent.target()).players();
				// An uncharged empty selection stores the current round as the charge round.
				// Example: no pick in round 3 stores 3, so round 4 counts as charged.
				if (!charged && targets.isEmpty())
					effects.abilityMemory(new AbilityMemoryEffect.Set<>(intent.actorId(),
						ability.instanceId(), CoreMemoryKeys.PO_CHARGE_ROUND, context.session().round()));
				else if (charged) {
					// A charged night attacks every target, then clears the charge.
					for (UUID target : targets)
						effects.lethal(new LethalAttempt(intent.actorId(), target, "po_kill",
							AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
					effects.abilityMemory(new AbilityMemoryEffect.Remove(intent.actorId(), ability.instanceId(),
						CoreMemoryKeys.PO_CHARGE_ROUND));
				} else {
					// A single pick clears any stale charge round left from an earlier, unused
					// charge, then attacks that one player.
					effects.abilityMemory(new AbilityMemoryEffect.Remove(intent.actorId(),
						ability.instanceId(), CoreMemoryKeys.PO_CHARGE_ROUND));
					effects.lethal(new LethalAttempt(intent.actorId(), targets.getFirst(),
						"po_kill", AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
				}
				return true;
			});
		AbilityBuilders.requiredNightAction("greater_imp_kill", TargetRules.exactlyLivingPlayers(2, true), TargetSpec.exactlyPlayers(2, true, true), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
			ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
				List<UUID> targets = ((AbilityTarget.PlayerListTarget) intent.target()).players();
				// Naming itself as one of the two targets queues only a self-attack, sparing the
				// other target; otherwise both are attacked.
				if (targets.contains(intent.actorId()))
					effects.lethal(new LethalAttempt(intent.actorId(), intent.actorId(), "greater_imp_kill",
						AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
				else for (UUID target : targets)
					effects.lethal(new LethalAttempt(intent.actorId(), target, "greater_imp_kill",
						AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
				return true;
			});
		// Targets are checked only at selection time, under the information action policy.
		AbilityBuilders.requiredNightAction("dreamer_info", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT,
			ActionPolicy.information().withTargetValidation(TargetValidationPolicy.SELECTION_ONLY),
			DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
				UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
				String actual = context.registration().resolve(target).roleId();
				// Candidate roles are sorted before the random pick so the choice depends only on
				// the session random. The target's registered role is left out of both lists.
				List<String> good = context.session().possibleRoleIds().stream().sorted()
					.map(context.session().content()::role)
					.filter(role -> role.team() == Team.GOOD)
					.map(RoleDefinition::id)
					.filter(role -> !role.equals(actual)).toList();
				List<String> bad = context.session().possibleRoleIds().stream().sorted()
					.map(context.session().content()::role)
					.filter(role -> role.team() == Team.BAD)
					.map(RoleDefinition::id)
					.filter(role -> !role.equals(actual)).toList();
				List<String> pair = new java.util.ArrayList<>();
				// A GOOD-registering target gives its real role first and a BAD role second; any
				// other target gives a GOOD role first and its real role second. An empty
				// candidate list puts the real role in both slots.
				if (context.registration().resolve(target).team() == Team.GOOD) {
					pair.add(actual);
					pair.add(bad.isEmpty() ? actual : context.session().random().choose(bad));
				} else {
					pair.add(good.isEmpty() ? actual : context.session().random().choose(good));
					pair.add(actual);
				}
				CoreInformationAbilities.observe(effects, intent.actorId(), target,
					net.dornerex.veiled.game.information.ObservationType.CUSTOM,
					net.dornerex.veiled.game.information.InformationValue.roles(pair),
					net.dornerex.veiled.game.information.InformationRecipientPolicy.ALIVE_ONLY,
					net.dornerex.veiled.game.information.PublicInformationDomains.dreamerPair(intent.actorId(), target));
				return true;
			});
	}

	static boolean isPoChargedForRound(GameSession session, AbilityInstance ability) {
		// The charge round lives in this ability instance's memory, not in role memory.
		Integer chargeRound = ability.memory()
				.get(CoreMemoryKeys.PO_CHARGE_ROUND).orElse(null);
		// Charged only in the round right after the stored one; no stored value means uncharged.
		// Example: stored 3 gives true in round 4 and false in round 5.
		return chargeRound != null && session.round() == chargeRound + 1;
	}
}
