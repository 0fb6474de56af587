// Stand-in for Minecraft's DisconnectionDetails (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

/** Why a connection closed. */
public record DisconnectionDetails(Component reason) {
}
