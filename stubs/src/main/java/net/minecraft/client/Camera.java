// Stand-in for the Minecraft client's Camera (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The camera: follows its entity's eyes, or a fixed panoramic setup. */
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean panoramicMode;

    public Entity entity() {
        return entity;
    }

    public Vec3 position() {
        return position;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public void alignWithEntity(float partialTicks) {
        if (entity == null) return;
        setRotation(entity.getYRot(), entity.getXRot());
        Vec3 eyes = entity.getEyePosition(partialTicks);
        setPosition(eyes.x, eyes.y, eyes.z);
    }

    protected void setRotation(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
    }

    protected void setPosition(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public float calculateFov(float partialTicks) {
        return panoramicMode ? 90.0F : 70.0F;
    }

    public void enablePanoramicMode() {
        panoramicMode = true;
    }

    public void disablePanoramicMode() {
        panoramicMode = false;
    }
}
