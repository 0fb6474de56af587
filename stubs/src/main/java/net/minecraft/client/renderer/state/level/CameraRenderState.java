// Stand-in for the Minecraft client's CameraRenderState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** Where the camera was when the frame was extracted. */
public class CameraRenderState {
    public Vec3 pos;
    public final Quaternionf orientation = new Quaternionf();
    public boolean isFirstPerson = true;
    public final EntityRenderState entityRenderState = new EntityRenderState();

    /** What the camera entity is. */
    public static class EntityRenderState {
        public boolean isPlayer;
        public boolean isLiving;
    }
}
