// Stand-in for Minecraft's Services (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server;

import com.mojang.authlib.minecraft.SessionService;

/** The outside account services a server uses. */
public record Services(SessionService sessionService) {
}
