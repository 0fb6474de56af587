/*
 * Drives hand raise and pointing poses on a dedicated animation layer for every player in the
 * client's current level. register creates one controller per player at layer priority 1500 and
 * hooks tick to the end of each client tick. Each tick compares the wanted hand state and main arm
 * with what APPLIED says was last applied. It then plays a transition animation when the state
 * changes, or jumps to a steady pose when a player is first seen or switches main arm. APPLIED is
 * the only shared state: it is pruned to the players present each tick, and it is emptied when
 * there is no level or clear is called.
 */
package net.dornerex.veiled.client.animation;

import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.FirstPersonOffsetModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.ClientHandState;
import net.dornerex.veiled.client.ClientMapEditorState;
import net.dornerex.veiled.game.meeting.HandState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Client-side hand raise animations for visible players. The local player's
 * {@link HandState#POINTING} state uses the same layer while map editing.
 */
public final class VeiledHandAnimations {
	private static final Identifier LAYER_ID = Veiled.id("hand_animation");
	private static final Identifier RAISE_LEFT_HAND = Veiled.id("raise_left_hand");
	private static final Identifier LEFT_HAND_UP = Veiled.id("left_hand_up");
	private static final Identifier LOWER_LEFT_HAND = Veiled.id("lower_left_hand");

	private static final Identifier RAISE_RIGHT_HAND = Veiled.id("raise_right_hand");
	private static final Identifier RIGHT_HAND_UP = Veiled.id("right_hand_up");
	private static final Identifier LOWER_RIGHT_HAND = Veiled.id("lower_right_hand");

	private static final Identifier POINT_LEFT_HAND = Veiled.id("point_left_hand");
	private static final Identifier LEFT_HAND_POINTING = Veiled.id("left_hand_pointing");
	private static final Identifier LOWER_POINT_LEFT_HAND = Veiled.id("lower_point_left_hand");

	private static final Identifier POINT_RIGHT_HAND = Veiled.id("point_right_hand");
	private static final Identifier RIGHT_HAND_POINTING = Veiled.id("right_hand_pointing");
	private static final Identifier LOWER_POINT_RIGHT_HAND = Veiled.id("lower_point_right_hand");

	private static final Identifier RAISED_TO_POINT_LEFT_HAND =
			Veiled.id("raised_to_point_left_hand");
	private static final Identifier RAISED_TO_POINT_RIGHT_HAND =
			Veiled.id("raised_to_point_right_hand");
	private static final Identifier POINT_TO_RAISED_LEFT_HAND =
			Veiled.id("point_to_raised_left_hand");
	private static final Identifier POINT_TO_RAISED_RIGHT_HAND =
			Veiled.id("point_to_raised_right_hand");
	/**
	 * Last hand state and main arm pushed to each player's layer, keyed by UUID. A player with no
	 * entry is treated as new and gets the steady pose instead of a transition.
	 */
	private static final Map<UUID, AppliedState> APPLIED = new HashMap<>();

	private VeiledHandAnimations() {}

	private record AppliedState(HandState state, HumanoidArm mainArm) {}

	/**
	 * Must run once before any tick; the factory builds each player's controller lazily, and the
	 * tick listener only ever looks layers up through controller().
	 */
	public static void register() {
		PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
				LAYER_ID,
				1500,
				player -> {
					// The controller's own handler always returns STOP, so the layer shows only
					// what this class starts with triggerAnimation.
					PlayerAnimationController controller = new PlayerAnimationController(
							player, (animationController, state, animationSetter) -> PlayState.STOP);
					controller.setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
					// Only the main arm is shown in first person, fixed by the main arm at
					// creation time; configureFirstPerson updates it when the arm later changes.
					controller.setFirstPersonConfiguration(
							new FirstPersonConfiguration()
									.setShowLeftArm(player.getMainArm() == HumanoidArm.LEFT)
									.setShowRightArm(player.getMainArm() == HumanoidArm.RIGHT));
					controller.setFirstPersonFollowsCamera(true);
					controller.setFirstPersonTransitionLength(3);
					controller.addModifierLast(new FirstPersonOffsetModifier());
					return controller;
				});
		ClientTickEvents.END_CLIENT_TICK.register(VeiledHandAnimations::tick);
	}

	private static void tick(Minecraft client) {
		// Without a level (for example on the title screen) all players are forgotten, so everyone
		// gets steady poses once a world is loaded again.
		if (client.level == null) {
			APPLIED.clear();
			return;
		}
		// Holds the UUIDs seen this tick, used to prune APPLIED below.
		Set<UUID> visiblePlayers = new HashSet<>();
		for (AbstractClientPlayer player : client.level.players()) {
			UUID playerId = player.getUUID();
			visiblePlayers.add(playerId);
			HandState desired = desiredState(client, playerId);
			HumanoidArm mainArm = player.getMainArm();
			AppliedState previous = APPLIED.get(playerId);
			// Three cases. An unseen player jumps to the pose. A changed state plays a transition,
			// e.g. UP to DOWN on a left-handed player triggers lower_left_hand. An unchanged state
			// with a swapped arm jumps straight to the other arm's steady pose.
			if (previous == null) {
				applyInitialState(player, desired, mainArm);
			} else if (previous.state() != desired) {
				applyTransition(player, previous.state(), desired, mainArm);
			} else if (previous.mainArm() != mainArm) {
				applyInitialState(player, desired, mainArm);
			}
			// First-person arm visibility only needs refreshing when the main arm may differ from
			// what the controller was last given.
			if (previous == null || previous.mainArm() != mainArm) {
				configureFirstPerson(player, mainArm);
			}
			// Written every tick, so the next tick compares against exactly what was just applied.
			APPLIED.put(playerId, new AppliedState(desired, mainArm));
		}
		// Players who left the level lose their entry; if they return they start again from the
		// steady pose.
		APPLIED.keySet().removeIf(id -> !visiblePlayers.contains(id));
	}

	/**
	 * The local player is forced to POINTING while the map editor view is open and pointing; every
	 * other case uses the synced hand state.
	 */
	private static HandState desiredState(Minecraft client, UUID playerId) {
		if (client.player != null
				&& client.player.getUUID().equals(playerId)
				&& ClientMapEditorState.view() != null
				&& ClientMapEditorState.pointing()) {
			return HandState.POINTING;
		}
		return ClientHandState.get(playerId);
	}

	/**
	 * Jumps to the held pose without a raise motion. DOWN and any other state stop the controller.
	 * If the player has no controller layer, nothing happens and the caller still records the
	 * state.
	 */
	private static void applyInitialState(
			AbstractClientPlayer player, HandState state, HumanoidArm mainArm) {
		PlayerAnimationController controller = controller(player);
		if (controller == null) {
			return;
		}
		if (state == HandState.UP) {
			controller.triggerAnimation(mainArm == HumanoidArm.LEFT ? LEFT_HAND_UP : RIGHT_HAND_UP);
		} else if (state == HandState.POINTING) {
			controller.triggerAnimation(
					mainArm == HumanoidArm.LEFT ? LEFT_HAND_POINTING : RIGHT_HAND_POINTING);
		} else {
			controller.stop();
		}
	}

	/**
	 * The animation depends on both the old and new state. For example, POINTING to UP uses
	 * point_to_raised, while DOWN to UP uses the plain raise. Lowering from POINTING uses the
	 * pointing-specific lower animation.
	 */
	private static void applyTransition(
			AbstractClientPlayer player, HandState previous, HandState state, HumanoidArm mainArm) {
		PlayerAnimationController controller = controller(player);
		if (controller == null) {
			return;
		}
		boolean left = mainArm == HumanoidArm.LEFT;
		Identifier animation =
				switch (state) {
					case UP ->
							previous == HandState.POINTING
									? (left ? POINT_TO_RAISED_LEFT_HAND : POINT_TO_RAISED_RIGHT_HAND)
									: (left ? RAISE_LEFT_HAND : RAISE_RIGHT_HAND);
					case POINTING ->
							previous == HandState.UP
									? (left ? RAISED_TO_POINT_LEFT_HAND : RAISED_TO_POINT_RIGHT_HAND)
									: (left ? POINT_LEFT_HAND : POINT_RIGHT_HAND);
					case DOWN ->
							previous == HandState.POINTING
									? (left ? LOWER_POINT_LEFT_HAND : LOWER_POINT_RIGHT_HAND)
									: (left ? LOWER_LEFT_HAND : LOWER_RIGHT_HAND);
				};
		controller.triggerAnimation(animation);
	}

	private static void configureFirstPerson(AbstractClientPlayer player, HumanoidArm mainArm) {
		PlayerAnimationController controller = controller(player);
		if (controller == null) {
			return;
		}
		controller.setFirstPersonConfiguration(
				new FirstPersonConfiguration()
						.setShowLeftArm(mainArm == HumanoidArm.LEFT)
						.setShowRightArm(mainArm == HumanoidArm.RIGHT));
	}

	/**
	 * Returns null when the player has no layer under LAYER_ID or it is not a
	 * PlayerAnimationController; every caller then skips its work.
	 */
	private static PlayerAnimationController controller(AbstractClientPlayer player) {
		IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, LAYER_ID);
		return layer instanceof PlayerAnimationController animationController
				? animationController
				: null;
	}

	/**
	 * Only forgets applied states and does not stop any controller. The next tick re-applies
	 * steady poses to every visible player.
	 */
	public static void clear() {
		APPLIED.clear();
	}
}
