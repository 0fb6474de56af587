/*
 * Registers night abilities that end in lethal attempts: two plain single-target kills, a
 * role-guess kill and a two-part scythe attack. Each resolver queues a LethalAttempt on the
 * effects accumulator at the protection-and-lethal step and returns true, so the kill is settled
 * later, where protection can act on it. The scythe's action and its nightly event share state
 * only through the owner's SCYTHE_ROUTE role memory. The action is offered while that key is empty
 * and stores a starting point and direction. The event then runs while the key is present and
 * moves the attack one living seat further each night.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.List;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.roles.state.ScytheRoute;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetExclusion;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.memory.MatchMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class InstigatorAttackAbilities {
	private InstigatorAttackAbilities() {
	}

	/**
	 * Targets one living player per night from the second night on. The cast to PlayerTarget
	 * depends on the target having passed the living-player rule.
	 */
	public static void registerHitman() {
		AbilityBuilders.requiredNightAction("hitman_kill", TargetRules.LIVING_PLAYER,
				TargetSpec.player(true, false), AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
				ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
			effects.lethal(new LethalAttempt(
					intent.actorId(),
					((AbilityTarget.PlayerTarget) intent.target()).playerId(),
					"hitman_kill",
					AttackKind.DEMON_NIGHT_KILL,
					LethalPolicy.NORMAL
			));
			return true;
		});
	}

	/**
	 * The guess is checked against the role that the registration resolves for the chosen player.
	 * The target spec is rebuilt per actor by hunterTargetSpec so that the actor's allies are
	 * excluded.
	 */
	public static void registerHunter() {
		AbilityBuilders.requiredNightAction("hunter_guess", TargetRules.hunterRoleGuess(),
				new TargetSpec(TargetInputKind.PLAYER_ROLE_GUESS, 1, 1, true, false),
				InstigatorAttackAbilities::hunterTargetSpec,
				AbilityAvailability.NOT_FIRST_NIGHT,
				1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
			AbilityTarget.PlayerRoleGuessTarget guess = (AbilityTarget.PlayerRoleGuessTarget) intent.target();
			boolean correct = context.registration().resolve(guess.player()).roleId().equals(guess.roleId());
			// A poisoned hunter's guess succeeds by chance instead of by the real role.
			if (context.session().statuses().hasFlag(
					context.player(intent.actorId()), StatusFlag.POISONED)) {
				correct = context.session().random().chance(0.5D);
			}
			// A wrong guess ends the resolution with nothing queued, neither trophy nor attack.
			if (!correct) {
				return true;
			}
			// A correct guess adds one trophy to match memory and also queues the lethal attempt
			// on the guessed player.
			effects.matchMemory(new MatchMemoryEffect.Increment(CoreMemoryKeys.HUNTER_TROPHIES, 1));
			effects.lethal(new LethalAttempt(intent.actorId(), guess.player(), "hunter_guess",
					AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
			return true;
		});
	}

	/**
	 * The anchor is only available while the owner has no stored route. Once it resolves, the key
	 * is set, so the action is not offered again and the nightly step takes over.
	 */
	public static void registerScythe() {
		// Only a direction target is accepted, and its chosen player must pass the same check as
		// an ordinary living-player target.
		AbilityBuilders.requiredNightAction("scythe_anchor", (context, target) -> target instanceof AbilityTarget.PlayerDirectionTarget selected
						&& TargetRules.LIVING_PLAYER.valid(context, new AbilityTarget.PlayerTarget(selected.playerId())),
				new TargetSpec(TargetInputKind.PLAYER_DIRECTION, 1, 1, true, false),
				context -> context.actor().role().memory().get(CoreMemoryKeys.SCYTHE_ROUTE).isEmpty(),
				1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
			AbilityTarget.PlayerDirectionTarget selection = (AbilityTarget.PlayerDirectionTarget) intent.target();
			// Stores the chosen player as the route's cursor, and the attack below hits that same
			// player this night.
			effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.SCYTHE_ROUTE,
					new ScytheRoute(selection.playerId(), selection.direction())));
			effects.lethal(new LethalAttempt(intent.actorId(), selection.playerId(), "scythe_attack",
					AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
			return true;
		});
		// Runs each night for a living owner once a route exists and the round is above zero. For
		// example, with the cursor on seat 3 and a clockwise route, the next living seat clockwise
		// becomes the new cursor and is attacked.
		AbilityBuilders.nightlyEvent("scythe_step", EventRules.ANY, ResolutionStep.PROTECTION_AND_LETHAL,
				OwnerLifePolicy.ALIVE_ONLY, context -> context.actor().role().memory().get(CoreMemoryKeys.SCYTHE_ROUTE).isPresent()
						&& context.session().round() > 0, (context, intent, effects) -> {
			// The event's condition requires the route to be present, so orElseThrow is expected
			// to find it here.
			ScytheRoute route = context.roleMemory(intent.actorId()).get(CoreMemoryKeys.SCYTHE_ROUTE).orElseThrow();
			GamePlayer cursor = context.session().player(route.cursor());
			GamePlayer target = route.direction() == net.dornerex.veiled.game.mechanics.ability.target.SeatDirection.CLOCKWISE
					? context.session().seats().nextAlive(cursor)
					: context.session().seats().previousAlive(cursor);
			// The scythe skips over its own owner; if nobody else is left, the step does nothing.
			if (target.id().equals(intent.actorId())) {
				target = route.direction() == net.dornerex.veiled.game.mechanics.ability.target.SeatDirection.CLOCKWISE
						? context.session().seats().nextAlive(target)
						: context.session().seats().previousAlive(target);
			}
			// If the second step lands on the owner again, there is no other living player to
			// reach, and the route is left as it was.
			if (target.id().equals(intent.actorId())) {
				return true;
			}
			// The cursor moves to the new target and the direction is kept, so the next night
			// continues from here.
			effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.SCYTHE_ROUTE,
					new ScytheRoute(target.id(), route.direction())));
			effects.lethal(new LethalAttempt(intent.actorId(), target.id(), "scythe_attack",
					AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
			return true;
		});
	}

	/**
	 * Excludes every other player whose effective team is BAD, each tagged with the hunter-ally
	 * tooltip key. No life filter is applied, so dead allies are listed as well. For example, with
	 * two other BAD players in the session, the spec carries two exclusions.
	 */
	private static TargetSpec hunterTargetSpec(TargetSpecContext context) {
		List<TargetExclusion> exclusions = context.session().players().stream()
				.filter(player -> !player.id().equals(context.actor().id()))
				.filter(player -> player.effectiveTeam() == Team.BAD)
				.map(player -> new TargetExclusion(player.id(), "tooltip.veiled.target.hunter_ally"))
				.toList();
		return new TargetSpec(TargetInputKind.PLAYER_ROLE_GUESS, 1, 1, true, false)
				.withExclusions(exclusions);
	}

	/**
	 * Works the same way as the hitman kill, but its player spec is built from an explicit LIVING
	 * life requirement.
	 */
	public static void registerFangGu() {
		AbilityBuilders.requiredNightAction("fang_gu_kill", TargetRules.LIVING_PLAYER,
				TargetSpec.player(TargetLifeRequirement.LIVING, true),
				AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT,
				ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, out) -> {
					out.lethal(new LethalAttempt(intent.actorId(),
							((AbilityTarget.PlayerTarget) intent.target()).playerId(), "fang_gu_kill",
							AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
					return true;
				});
	}
}
