// Stand-in for Minecraft's Entity (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Something in a level: id, position, rotation, box, riding links and a few flags. */
public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final float width;
    private final float height;
    private boolean removed;
    private boolean invisible;
    private boolean noGravity;
    private boolean glowing;
    private boolean shiftKeyDown;
    private boolean invulnerable;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private final Random random = new Random();
    public boolean noPhysics;

    public Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
    }

    public int getId() { return id; }
    /** A client's copy of an entity takes the id the server gave it. */
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public float getBbHeight() { return height; }
    public float getEyeHeight() { return height * 0.85F; }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 movement) { this.deltaMovement = movement; }
    public Random getRandom() { return random; }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    /** Moves to the position and turns to the rotation, as sent by a client. */
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** Moves by the given offset, as far as collide allows. */
    public void move(Vec3 movement) {
        Vec3 allowed = noPhysics ? movement : collide(movement);
        setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
    }

    /** The part of a movement that the blocks around allow. */
    private Vec3 collide(Vec3 movement) {
        if (level == null || movement.lengthSqr() == 0) return movement;
        AABB box = getBoundingBox();
        return collideBoundingBox(this, movement, box, level, level.getEntityCollisions(this, box.expandTowards(movement)));
    }

    /**
     * How far a box can move before it hits a block or one of the given shapes: the vertical part
     * first, then the larger horizontal part, then the other.
     */
    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> entityShapes) {
        List<AABB> obstacles = new ArrayList<>();
        for (VoxelShape shape : entityShapes) obstacles.addAll(shape.toAabbs());
        for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) obstacles.addAll(shape.toAabbs());
        double dx = movement.x, dy = movement.y, dz = movement.z;
        AABB moved = box;
        dy = clip(obstacles, moved, 1, dy);
        moved = moved.move(0, dy, 0);
        boolean xFirst = Math.abs(dx) >= Math.abs(dz);
        if (xFirst) {
            dx = clip(obstacles, moved, 0, dx);
            moved = moved.move(dx, 0, 0);
        }
        dz = clip(obstacles, moved, 2, dz);
        moved = moved.move(0, 0, dz);
        if (!xFirst) dx = clip(obstacles, moved, 0, dx);
        return new Vec3(dx, dy, dz);
    }

    /** The part of an offset along one axis that the box can travel before touching an obstacle. */
    private static double clip(List<AABB> obstacles, AABB box, int axis, double offset) {
        for (AABB other : obstacles) {
            boolean overlapX = other.maxX > box.minX + 1.0E-7 && other.minX < box.maxX - 1.0E-7;
            boolean overlapY = other.maxY > box.minY + 1.0E-7 && other.minY < box.maxY - 1.0E-7;
            boolean overlapZ = other.maxZ > box.minZ + 1.0E-7 && other.minZ < box.maxZ - 1.0E-7;
            if (axis == 0 && overlapY && overlapZ) {
                if (offset > 0 && other.minX >= box.maxX - 1.0E-7) offset = Math.min(offset, other.minX - box.maxX);
                if (offset < 0 && other.maxX <= box.minX + 1.0E-7) offset = Math.max(offset, other.maxX - box.minX);
            } else if (axis == 1 && overlapX && overlapZ) {
                if (offset > 0 && other.minY >= box.maxY - 1.0E-7) offset = Math.min(offset, other.minY - box.maxY);
                if (offset < 0 && other.maxY <= box.minY + 1.0E-7) offset = Math.max(offset, other.maxY - box.minY);
            } else if (axis == 2 && overlapX && overlapY) {
                if (offset > 0 && other.minZ >= box.maxZ - 1.0E-7) offset = Math.min(offset, other.minZ - box.maxZ);
                if (offset < 0 && other.maxZ <= box.minZ + 1.0E-7) offset = Math.max(offset, other.maxZ - box.minZ);
            }
        }
        return offset;
    }

    /** Whether the eyes are inside a fluid of the tag. */
    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return level != null && level.getFluidState(BlockPos.containing(getEyePosition())).is(fluid);
    }

    public AABB getBoundingBox() {
        double half = width / 2.0;
        return new AABB(getX() - half, getY(), getZ() - half, getX() + half, getY() + height, getZ() + half);
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getY() + getEyeHeight(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        int quarter = Math.floorMod((int) Math.floor(yRot / 90.0 + 0.5), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public double distanceToSqr(double x, double y, double z) {
        return position.distanceToSqr(x, y, z);
    }

    public double distanceToSqr(Entity other) {
        return position.distanceToSqr(other.position);
    }

    /** What the entity looks at within the distance: the nearest block hit, else a miss. */
    public HitResult pick(double distance, float partialTick, boolean includeFluids) {
        Vec3 eye = getEyePosition(partialTick);
        Vec3 end = eye.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                includeFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public boolean isRemoved() { return removed; }

    public void discard() {
        removed = true;
        stopRiding();
        if (level != null) level.removeEntity(this);
    }

    public boolean isAlive() { return !removed; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public void setPermanentlyInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSpectator() { return false; }
    /** Whether a look can pick the entity out; living ones can. */
    public boolean isPickable() { return false; }

    public Entity getVehicle() { return vehicle; }
    public boolean isVehicle() { return !passengers.isEmpty(); }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** Every passenger, and their passengers in turn. */
    public Iterable<Entity> getIndirectPassengers() {
        List<Entity> all = new ArrayList<>();
        for (Entity passenger : passengers) {
            all.add(passenger);
            for (Entity nested : passenger.getIndirectPassengers()) all.add(nested);
        }
        return all;
    }

    /** Where a passenger sits: on top of this entity's box. */
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return new Vec3(getX(), getY() + height, getZ());
    }

    /** The point of this entity that rests on the vehicle: its feet. */
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    /** Pushes this entity away from another one. */
    public void push(Entity other) {
        if (noPhysics || other.noPhysics || isPassengerOf(other) || other.isPassengerOf(this)) return;
        double dx = getX() - other.getX(), dz = getZ() - other.getZ();
        double distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance < 0.01) return;
        double strength = 0.05 / distance;
        setDeltaMovement(deltaMovement.add(dx * strength, 0, dz * strength));
    }

    private boolean isPassengerOf(Entity other) {
        return vehicle == other;
    }

    /** The colour of the glow outline; white without a team. */
    public int getTeamColor() {
        return 0xFFFFFF;
    }

    public Component getName() {
        return Component.literal(getScoreboardName());
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    /** Writes the saved form of this entity (without its type id). */
    public void saveWithoutId(ValueOutput output) {
        output.putString("UUID", uuid.toString());
        output.store("Pos", Vec3.CODEC, position);
        output.store("Rotation", Vec2.CODEC, new Vec2(yRot, xRot));
        if (level != null) output.putString("Dimension", level.dimension().identifier().toString());
    }

    /** Moves to a level and place; the flags set is ignored by the stand-in. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<?> relatives, float yRot, float xRot, boolean resetCamera) {
        if (level != target) {
            if (level != null) level.removeEntity(this);
            level = target;
            target.addFreshEntity(this);
        }
        absSnapTo(x, y, z, yRot, xRot);
        return true;
    }
}
