// Stand-in for authlib's session service (no registry serves it); written from this mod's callers.
package com.mojang.authlib.minecraft;

import java.net.InetAddress;

import com.mojang.authlib.services.ProfileResult;

/** Confirms that a player joined this server with its account; null when it did not. */
public interface SessionService {
    ProfileResult hasJoinedServer(String profileName, String serverId, InetAddress address);
}
