// Stand-in for Minecraft's CommonListenerCookie (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

/** What the login phase hands on to the later phases: the account and its latency. */
public record CommonListenerCookie(GameProfile gameProfile, int latency) {
    public static CommonListenerCookie createInitial(GameProfile profile) {
        return new CommonListenerCookie(profile, 0);
    }
}
