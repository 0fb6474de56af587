// Stand-in for Simple Voice Chat's distance gain (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import net.minecraft.world.phys.Vec3;

public final class PositionalAudioUtils {
    private PositionalAudioUtils() {
    }

    /** Full volume at the listener, falling linearly to silence at maxDistance from the camera. */
    public static float getDistanceVolume(float maxDistance, Vec3 position) {
        return volume(ClientManager.getCameraState().position(), maxDistance, position);
    }

    static float volume(Vec3 listener, float maxDistance, Vec3 position) {
        if (maxDistance <= 0F) {
            return 0F;
        }
        double distance = listener.distanceTo(position);
        return (float) Math.max(0D, Math.min(1D, 1D - distance / maxDistance));
    }
}
