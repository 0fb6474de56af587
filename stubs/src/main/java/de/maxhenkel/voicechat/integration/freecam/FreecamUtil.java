// Stand-in for Simple Voice Chat's free-camera helper (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.integration.freecam;

import de.maxhenkel.voicechat.voice.client.camera.CameraState;
import net.minecraft.world.phys.Vec3;

public final class FreecamUtil {
    private FreecamUtil() {
    }

    /** Full volume at the camera, falling linearly to silence at maxDistance from it. */
    public static float getDistanceVolume(CameraState camera, float maxDistance, Vec3 position) {
        if (maxDistance <= 0F) {
            return 0F;
        }
        double distance = camera.position().distanceTo(position);
        return (float) Math.max(0D, Math.min(1D, 1D - distance / maxDistance));
    }
}
