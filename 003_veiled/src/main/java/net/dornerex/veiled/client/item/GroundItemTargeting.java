/*
 * Picks, once per client tick, the ground item the local player is aiming at and caches it for
 * currentTarget, which the prompt renderer reads. A reach-length ray from the eyes is first cut
 * short at the first block collider. It is then tested against each living item entity's bounding
 * box, grown by a margin, and the closest hit is kept. The cached target is dropped when the level
 * object changes and is null whenever targeting is suppressed.
 */
package net.dornerex.veiled.client.item;

import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Finds the nearest ground item within the player's reach that no block obstructs. */
public final class GroundItemTargeting {
    /**
     * Snapshot of one targeted item. itemId is null and revision is -1 for items without an
     * instance id, and stack is a copy.
     */
    public record GroundItemTarget(
            int entityId,
            UUID entityUuid,
            UUID itemId,
            long revision,
            Vec3 labelPosition,
            ItemStack stack
    ) {
    }

    /**
     * Grows the search box and each item box, so items slightly off the ray are still selectable;
     * it also lifts the label above the item.
     */
    private static final double SELECTION_MARGIN = 0.25D;

    private static GroundItemTarget target;
    /**
     * Last seen level, compared by reference to notice world changes, including unloading to null.
     */
    private static Object levelIdentity;

    private GroundItemTargeting() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // A new or unloaded level discards the old target before a fresh search.
            if (client.level != levelIdentity) {
                levelIdentity = client.level;
                clear();
            }
            target = findNow(client);
        });
    }

    public static GroundItemTarget currentTarget() {
        return target;
    }

    public static void clear() {
        target = null;
    }

    public static GroundItemTarget findNow(Minecraft client) {
        final PlayerGameView view = ClientGameState.view();
        // No target while a screen is open, without a game view, while observing, or while aiming
        // the camera.
        if (client.player == null || client.level == null || client.gui.screen() != null || view == null
                || ClientAudienceState.observing() || CameraViewfinderState.isAiming()) {
            return null;
        }

        final LocalPlayer player = client.player;
        final double reach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        final Vec3 eyes = player.getEyePosition();
        final Vec3 look = player.getViewVector(1.0F);
        Vec3 end = eyes.add(look.scale(reach));
        // Only block colliders stop the ray and fluids are ignored. The end point becomes the
        // block hit location, so an item behind a wall cannot be chosen.
        final BlockHitResult blockHit = client.level.clip(new ClipContext(
                eyes, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        end = blockHit.getLocation();

        final AABB search = new AABB(eyes, end).inflate(SELECTION_MARGIN);
        ItemEntity closest = null;
        // Starting from the squared distance to the ray's end means only items strictly in front
        // of the blocking point count. Comparing squared distances avoids square roots.
        double nearest = eyes.distanceToSqr(end);
        for (final ItemEntity entity : client.level.getEntitiesOfClass(ItemEntity.class, search, Entity::isAlive)) {
            final Optional<Vec3> hit = entity.getBoundingBox().inflate(SELECTION_MARGIN).clip(eyes, end);
            if (hit.isEmpty()) {
                continue;
            }

            final double distance = eyes.distanceToSqr(hit.get());
            // Strict less-than keeps the first item found when distances tie.
            if (distance < nearest) {
                nearest = distance;
                closest = entity;
            }
        }

        return closest == null ? null : fromEntity(closest);
    }

    private static GroundItemTarget fromEntity(ItemEntity entity) {
        // Copied so the snapshot does not follow later changes to the entity's stack.
        final ItemStack stack = entity.getItem().copy();
        final String rawItemId = stack.get(VeiledItems.ITEM_INSTANCE);
        UUID itemId = null;
        long revision = -1L;
        // A tagged item needs a parsable UUID and a stored revision; without either it cannot be
        // targeted.
        if (rawItemId != null) {
            try {
                itemId = UUID.fromString(rawItemId);
                final Long rawRevision = stack.get(VeiledItems.ITEM_REVISION);
                if (rawRevision == null) {
                    return null;
                }
                revision = rawRevision;
            } catch (IllegalArgumentException malformed) {
                return null;
            }
        } else if (VeiledItems.kind(stack.getItem()) != null) {
            return null;
        }

        // The label sits one margin above the top of the entity's box, at the entity's x and z.
        return new GroundItemTarget(
                entity.getId(),
                entity.getUUID(),
                itemId,
                revision,
                new Vec3(entity.getX(), entity.getBoundingBox().maxY + SELECTION_MARGIN, entity.getZ()),
                stack
        );
    }
}
