/*
 * Lets a player who is pointing during a meeting discussion nominate another player by attacking
 * them. Each end of tick recomputes the looked-at player and clears attack suppression once the
 * attack key is released. interceptAttack() and suppressAttack() decide the outcome of an attack
 * press, and highlighted() and highlightColor() describe an entity's outline.
 */
package net.dornerex.veiled.client;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.meeting.HandState;
import net.dornerex.veiled.game.meeting.MeetingState;
import net.dornerex.veiled.network.payload.ToggleHandPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

/** While pointing during discussion, attacking a highlighted player nominates them. */
public final class PointingNomination {
    private static final double TARGET_RANGE = 32.0;

    private static UUID target;
    /**
     * Armed by any attack handled while active and kept until release, so both attack methods
     * still return true while the key stays held after pointing ends.
     */
    private static boolean suppressAttackUntilRelease;

    private PointingNomination() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!client.options.keyAttack.isDown()) suppressAttackUntilRelease = false;
            target = findTarget(client);
        });
    }

    public static Component actionBarPrompt() {
        return active(Minecraft.getInstance()) && canNominate(target)
                ? Component.translatable("hud.veiled.nominate") : null;
    }

    public static boolean active(Minecraft client) {
        var view = ClientGameState.view();
        return client.player != null
                && client.gui.screen() == null
                && view != null
                && ClientHandState.get(client.player.getUUID()) == HandState.POINTING
                && view.phase() == MatchPhase.MEETING
                && view.meeting().state() == MeetingState.DISCUSSION;
    }

    @SuppressWarnings("null")
    private static UUID findTarget(Minecraft client) {
        if (!active(client) || client.level == null) return null;
        var view = ClientGameState.view();
        // The ray reaches 32 blocks from the eyes and is cut at the first colliding block, so
        // players behind walls are never picked.
        Vec3 start = client.player.getEyePosition();
        Vec3 end = start.add(client.player.getViewVector(1.0f).scale(TARGET_RANGE));
        var block = client.level.clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, client.player));
        end = block.getLocation();
        // Starts from the block hit's squared distance. Any closer player hit replaces the
        // candidate, leaving the nearest player in front of the wall.
        double nearest = start.distanceToSqr(end);
        UUID lookedAt = null;
        for (var player : client.level.players()) {
            // The local player and spectators are skipped, and each hitbox is grown by its pick
            // radius before the ray test.
            if (player == client.player || player.isSpectator()) continue;
            var hit = player.getBoundingBox().inflate(player.getPickRadius()).clip(start, end);
            if (hit.isEmpty()) continue;
            double distance = start.distanceToSqr(hit.get());
            if (distance < nearest) {
                nearest = distance;
                lookedAt = player.getUUID();
            }
        }
        if (lookedAt == null) return null;
        // Only players listed in the game view are returned, so other entities are ignored.
        for (var player : view.players()) if (player.id().equals(lookedAt)) return lookedAt;
        return null;
    }

    /**
     * False when nomination is unavailable, or the player is on the board, blocked or not in the
     * view. A null target spec allows anyone listed; otherwise life state, self-nomination and the
     * exclusion list are all checked.
     */
    private static boolean canNominate(UUID playerId) {
        var view = ClientGameState.view();
        if (playerId == null || view == null || !view.nomination().available()
                || view.meeting().boardOccupants().contains(playerId)
                || view.nomination().blockedTargets().contains(playerId)) return false;
        var public_ = view.players();
        for (var player : public_) {
            if (!player.id().equals(playerId)) continue;
            var spec = view.nomination().targetSpec();
            return spec == null
                    || (spec.life().allows(player.alive())
                    && (spec.allowSelf() || !playerId.equals(view.selfId()))
                    && !spec.excludedPlayers().contains(playerId));
        }
        return false;
    }

    public static boolean highlighted(Entity entity) {
        return target != null && target.equals(entity.getUUID()) && active(Minecraft.getInstance());
    }

    public static int highlightColor(Entity entity) {
        // White marks a valid nominee; red marks one that cannot be nominated.
        return canNominate(entity.getUUID()) ? 0xFFFFFF : 0xFF0000;
    }

    /**
     * While active, always returns true and arms suppression, whether or not a nomination is sent.
     * After nominating, it sends a POINTING toggle, sets the local hand to DOWN at once and clears
     * the target, so the prompt and highlight stop.
     */
    public static boolean interceptAttack(Minecraft client) {
        if (!active(client)) return suppressAttackUntilRelease;
        suppressAttackUntilRelease = true;
        var nominee = findTarget(client);
        if (canNominate(nominee)) {
            VeiledClientActions.nominate(nominee);
            ClientPlayNetworking.send(new ToggleHandPayload(HandState.POINTING));
            ClientHandState.set(client.player.getUUID(), HandState.DOWN);
            target = null;
        }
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
