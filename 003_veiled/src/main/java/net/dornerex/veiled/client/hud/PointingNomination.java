/*
 * Lets a player whose hand is raised to point, during the discussion part of a meeting, nominate
 * another player by looking at them and pressing attack. A client tick callback refreshes the
 * looked-at player into shared static state each tick, and clears attack suppression once the
 * attack key is seen released. The action bar prompt, entity highlighting and attack-input code
 * read that state through the public methods. Targeting casts a ray from the eye that stops at the
 * first solid block and keeps the nearest player it crosses, and only if that player is listed in
 * the game view. clear resets both fields.
 */
package net.dornerex.veiled.client.hud;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.client.VeiledClientActions;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientHandState;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

public final class PointingNomination {
    /**
     * Length of the aiming ray in world units, measured from the eye.
     */
    private static final double TARGET_RANGE = 32.0;

    /**
     * Player found by the most recent tick, or null; only read for highlighting, since nominating
     * resolves the target again.
     */
    private static UUID target;
    /**
     * Set when an attack press is intercepted, and cleared only by a tick that sees the attack key
     * up, so a press held past the end of pointing stays swallowed.
     */
    private static boolean suppressAttackUntilRelease;

    private PointingNomination() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // This check runs before findTarget, so release is noticed even on ticks where
            // pointing is no longer active.
            if (!client.options.keyAttack.isDown()) suppressAttackUntilRelease = false;
            target = findTarget(client);
        });
    }

    public static Component actionBarPrompt() {
        var client = Minecraft.getInstance();
        // Null means no prompt: either pointing is not active or the cached target cannot be
        // nominated now.
        return active(client) && canNominate(target) ? Component.translatable("hud.veiled.nominate") : null;
    }

    public static boolean active(Minecraft client) {
        var view = ClientGameState.view();
        // All of these must hold: a local player exists, no screen is open, a game view exists,
        // the local hand is POINTING, and the match is in the DISCUSSION state of a MEETING.
        return client.player != null && client.gui.screen() == null && view != null
                && ClientHandState.get(client.player.getUUID()) == HandState.POINTING
                && view.phase() == MatchPhase.MEETING && view.meeting().state() == MeetingState.DISCUSSION;
    }

    private static UUID findTarget(Minecraft client) {
        if (!active(client) || client.level == null) return null;
        var view = ClientGameState.view();
        Vec3 eye = client.player.getEyePosition();
        Vec3 end = eye.add(client.player.getViewVector(1.0F).scale(TARGET_RANGE));
        // Shortens the ray to the first block with a collision shape, ignoring fluids, so players
        // behind walls are never picked.
        end = client.level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player)).getLocation();
        UUID nearestId = null;
        // Starting from the squared distance to the ray's end means only players hit before that
        // wall point can win.
        double nearest = eye.distanceToSqr(end);
        for (var player : client.level.players()) {
            if (player == client.player || player.isSpectator()) continue;
            // Each box is grown by the player's pick radius before the segment test, so aiming
            // slightly off the edge still counts.
            var hit = player.getBoundingBox().inflate(player.getPickRadius()).clip(eye, end);
            if (hit.isEmpty()) continue;
            double distance = eye.distanceToSqr(hit.get());
            if (distance < nearest) {
                nearest = distance;
                nearestId = player.getUUID();
            }
        }
        if (nearestId == null) return null;
        // Entities in the level that are missing from the view's player list yield null even when
        // the ray hits them.
        for (var player : view.players()) if (player.id().equals(nearestId)) return nearestId;
        return null;
    }

    private static boolean canNominate(UUID playerId) {
        var view = ClientGameState.view();
        // Refused for a null id, no view, nominations unavailable, a player already on the meeting
        // board, or a blocked target.
        if (playerId == null || view == null || !view.nomination().available()
                || view.meeting().boardOccupants().contains(playerId)
                || view.nomination().blockedTargets().contains(playerId)) return false;
        for (var player : view.players()) {
            if (!player.id().equals(playerId)) continue;
            var target = view.nomination().targetSpec();
            // A null target spec allows any listed player; otherwise life state, the self rule and
            // the exclusion list must all pass.
            return target == null || (target.life().allows(player.alive())
                    && (target.allowSelf() || !playerId.equals(view.selfId()))
                    && !target.excludedPlayers().contains(playerId));
        }
        return false;
    }

    public static boolean highlighted(Entity entity) {
        return target != null && target.equals(entity.getUUID()) && active(Minecraft.getInstance());
    }

    public static int highlightColor(Entity entity) {
        // White when the entity could be nominated now, red otherwise.
        return canNominate(entity.getUUID()) ? 0xFFFFFF : 0xFF0000;
    }

    public static boolean interceptAttack(Minecraft client) {
        // When pointing is not active, only a still-pending suppression swallows the attack.
        if (!active(client)) return suppressAttackUntilRelease;
        suppressAttackUntilRelease = true;
        // Resolved again at click time instead of using the cached target, which may be up to a
        // tick old.
        UUID resolvedTarget = findTarget(client);
        if (canNominate(resolvedTarget)) {
            VeiledClientActions.toggleHand(HandState.POINTING);
            VeiledClientActions.nominate(resolvedTarget);
            // The local hand is set DOWN at once, so active() is false on the very next check and
            // the prompt and highlight disappear.
            ClientHandState.set(client.player.getUUID(), HandState.DOWN);
            target = null;
        }
        // The attack is consumed whether or not a nomination was sent.
        return true;
    }

    public static boolean suppressAttack(Minecraft client) {
        return active(client) || suppressAttackUntilRelease;
    }

    public static void clear() {
        target = null;
        suppressAttackUntilRelease = false;
    }
}
