/*
 * Builds and places item entities for the ground-item actions. Each entity gets the caller's UUID,
 * an unlimited lifetime and no pickup delay, and holds its own copy of the stack. Spawning is
 * refused whenever the entity's bounding box overlaps any block collision; otherwise the result of
 * addFreshEntity is returned.
 */
package net.dornerex.veiled.server.item.physical;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class GroundItemMaterializer {
    public ItemEntity create(ServerLevel level, UUID entityId, Vec3 position, ItemStack stack) {
        ItemEntity entity = new ItemEntity(level, position.x, position.y, position.z, stack.copy());
        entity.setUUID(entityId);
        entity.setUnlimitedLifetime();
        entity.setPickUpDelay(0);
        return entity;
    }

    public boolean spawn(ServerLevel level, ItemEntity entity) {
        return level.getBlockCollisions(entity, entity.getBoundingBox()).iterator().hasNext() ? false : level.addFreshEntity(entity);
    }

    public Vec3 dropPosition(ServerPlayer player) {
        // Drops start at the player's x and z, 0.3 blocks below eye height.
        return new Vec3(player.getX(), player.getEyePosition().y - 0.3D, player.getZ());
    }
}
