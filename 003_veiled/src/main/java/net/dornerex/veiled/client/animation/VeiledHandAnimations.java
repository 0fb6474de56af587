/*
 * Poses each visible player's main hand as down, raised or pointing on a dedicated animation
 * layer. register installs a per-player controller factory and an end-of-tick hook. Each tick
 * works out the wanted pose for every player in the client level and compares it with the pose and
 * main arm recorded in APPLIED on the previous tick. A pose change plays a transition clip picked
 * from the old and new pose. A first sighting, or a main-arm change with the pose unchanged, jumps
 * straight to the held pose. Records for players who have left the level are dropped.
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
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.session.ClientHandState;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.item.VeiledItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;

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
    private static final Identifier LOWER_POINT_LEFT_HAND =
            Veiled.id("lower_point_left_hand");
    private static final Identifier POINT_RIGHT_HAND = Veiled.id("point_right_hand");
    private static final Identifier RIGHT_HAND_POINTING =
            Veiled.id("right_hand_pointing");
    private static final Identifier LOWER_POINT_RIGHT_HAND =
            Veiled.id("lower_point_right_hand");
    private static final Identifier RAISED_TO_POINT_LEFT_HAND =
            Veiled.id("raised_to_point_left_hand");
    private static final Identifier RAISED_TO_POINT_RIGHT_HAND =
            Veiled.id("raised_to_point_right_hand");
    private static final Identifier POINT_TO_RAISED_LEFT_HAND =
            Veiled.id("point_to_raised_left_hand");
    private static final Identifier POINT_TO_RAISED_RIGHT_HAND =
            Veiled.id("point_to_raised_right_hand");
    /**
     * Last pose and main arm sent to each player's layer, keyed by UUID. Animations are triggered
     * only when this record differs, not on every tick.
     */
    private static final Map<UUID, AppliedState> APPLIED = new HashMap<>();

    private VeiledHandAnimations() {
    }

    public static void register() {
        // Each player gets one controller under LAYER_ID. Its own state handler always returns
        // STOP, so the poses come only from the triggerAnimation and stop calls in this class.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER_ID,
                1500,
                player -> {
                    PlayerAnimationController controller = new PlayerAnimationController(
                            player,
                            (_, _, _) -> PlayState.STOP
                    );
                    controller.setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
                    // Only the main arm, the one the poses move, is shown in first person.
                    // configureFirstPerson repeats this setting if the main arm changes later.
                    controller.setFirstPersonConfiguration(new FirstPersonConfiguration()
                            .setShowLeftArm(player.getMainArm() == HumanoidArm.LEFT)
                            .setShowRightArm(player.getMainArm() == HumanoidArm.RIGHT));
                    controller.setFirstPersonFollowsCamera(true);
                    controller.setFirstPersonTransitionLength(3);
                    controller.addModifierLast(new FirstPersonOffsetModifier());
                    return controller;
                }
        );
        ClientTickEvents.END_CLIENT_TICK.register(VeiledHandAnimations::tick);
    }

    private static void tick(Minecraft client) {
        // With no level loaded, every record is dropped, so players seen again later start from an
        // initial pose rather than a transition.
        if (client.level == null) {
            APPLIED.clear();
            return;
        }

        Set<UUID> visiblePlayers = new HashSet<>();
        for (AbstractClientPlayer player : client.level.players()) {
            UUID playerId = player.getUUID();
            visiblePlayers.add(playerId);
            HandState desired = desiredState(client, playerId);
            HumanoidArm mainArm = player.getMainArm();
            AppliedState previous = APPLIED.get(playerId);

            // A pose change wins even when the arm also changed, because the transition is picked
            // using the new arm. When only the arm changed, the held pose is replayed on the other
            // side.
            if (previous == null) {
                applyInitialState(player, desired, mainArm);
            } else if (previous.state() != desired) {
                applyTransition(player, previous.state(), desired, mainArm);
            } else if (previous.mainArm() != mainArm) {
                applyInitialState(player, desired, mainArm);
            }

            // First-person arm visibility depends only on the arm, so it is refreshed on a first
            // sighting or an arm change, whatever the pose branch did.
            if (previous == null || previous.mainArm() != mainArm) {
                configureFirstPerson(player, mainArm);
            }
            // The record is stored even when no controller layer was found. A missing layer is
            // therefore not retried until the pose or the arm changes again.
            APPLIED.put(playerId, new AppliedState(desired, mainArm));
        }
        // Players absent from this tick's level are forgotten, so they get an initial pose if they
        // reappear.
        APPLIED.keySet().removeIf(id -> !visiblePlayers.contains(id));
    }

    /**
     * Priority order: a camera-kind item in use forces DOWN for any player. Next, the local player
     * with a map editor view open and pointing gets POINTING. Otherwise the pose tracked by
     * ClientHandState is used.
     */
    private static HandState desiredState(Minecraft client, UUID playerId) {
        if (client.level != null) {
            Player player = client.level.getPlayerByUUID(playerId);
            if (player != null && player.isUsingItem()
                && VeiledItems.kind(player.getUseItem().getItem()) == ItemKind.CAMERA) {
                return HandState.DOWN;
            }
        }
        if (client.player != null
            && client.player.getUUID().equals(playerId)
            && ClientMapEditorState.view() != null
            && ClientMapEditorState.pointing()) {
            return HandState.POINTING;
        }
        return ClientHandState.get(playerId);
    }

    private static void applyInitialState(
            AbstractClientPlayer player,
            HandState state,
            HumanoidArm mainArm
    ) {
        PlayerAnimationController controller = controller(player);
        if (controller == null) {
            return;
        }
        // The held-pose clips are used without a lead-in. DOWN stops the layer instead of playing
        // a clip.
        if (state == HandState.UP) {
            controller.triggerAnimation(mainArm == HumanoidArm.LEFT
                    ? LEFT_HAND_UP
                    : RIGHT_HAND_UP);
        } else if (state == HandState.POINTING) {
            controller.triggerAnimation(mainArm == HumanoidArm.LEFT
                    ? LEFT_HAND_POINTING
                    : RIGHT_HAND_POINTING);
        } else {
            controller.stop();
        }
    }

    private static void applyTransition(
            AbstractClientPlayer player,
            HandState previous,
            HandState state,
            HumanoidArm mainArm
    ) {
        PlayerAnimationController controller = controller(player);
        if (controller == null) {
            return;
        }

        boolean left = mainArm == HumanoidArm.LEFT;
        // The clip depends on the previous pose. For example, POINTING to UP on a left-handed
        // player plays POINT_TO_RAISED_LEFT_HAND, while DOWN to UP plays RAISE_LEFT_HAND. Going
        // DOWN from POINTING uses the pointing-specific lowering clip.
        controller.triggerAnimation(switch (state) {
            case UP -> previous == HandState.POINTING
                    ? left ? POINT_TO_RAISED_LEFT_HAND : POINT_TO_RAISED_RIGHT_HAND
                    : left ? RAISE_LEFT_HAND : RAISE_RIGHT_HAND;
            case POINTING -> previous == HandState.UP
                    ? left ? RAISED_TO_POINT_LEFT_HAND : RAISED_TO_POINT_RIGHT_HAND
                    : left ? POINT_LEFT_HAND : POINT_RIGHT_HAND;
            case DOWN -> previous == HandState.POINTING
                    ? left ? LOWER_POINT_LEFT_HAND : LOWER_POINT_RIGHT_HAND
                    : left ? LOWER_LEFT_HAND : LOWER_RIGHT_HAND;
        });
    }

    private static void configureFirstPerson(AbstractClientPlayer player, HumanoidArm mainArm) {
        PlayerAnimationController controller = controller(player);
        if (controller == null) {
            return;
        }
        controller.setFirstPersonConfiguration(new FirstPersonConfiguration()
                .setShowLeftArm(mainArm == HumanoidArm.LEFT)
                .setShowRightArm(mainArm == HumanoidArm.RIGHT));
    }

    /**
     * Returns null when the player has no layer under LAYER_ID or the layer is not a controller.
     * Every caller then does nothing.
     */
    private static PlayerAnimationController controller(AbstractClientPlayer player) {
        IAnimation layer = PlayerAnimationAccess.getPlayerAnimationLayer(player, LAYER_ID);
        return layer instanceof PlayerAnimationController controller ? controller : null;
    }

    /**
     * Forgets every record, so the next tick re-applies initial poses and first-person settings to
     * all players.
     */
    public static void clear() {
        APPLIED.clear();
    }

    private record AppliedState(HandState state, HumanoidArm mainArm) {
    }
}
