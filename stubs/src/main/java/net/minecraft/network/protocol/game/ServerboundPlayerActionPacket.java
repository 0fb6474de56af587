// Stand-in for Minecraft's ServerboundPlayerActionPacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A player's action that is not a click on something: releasing the use key. */
public record ServerboundPlayerActionPacket(Action action) implements Packet<Object> {
    public enum Action {
        RELEASE_USE_ITEM
    }
}
