// Stand-in for the Minecraft client's SoundEngine (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.sounds;

public class SoundEngine {
    public enum PlayResult {
        STARTED, NOT_STARTED
    }
}
