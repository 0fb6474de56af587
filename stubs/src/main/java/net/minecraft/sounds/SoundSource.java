// Stand-in for Minecraft's SoundSource (host game, not served by any registry); written from this mod's callers.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, PLAYERS, AMBIENT
}
