// Stand-in for Minecraft's CustomPacketPayload (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod-defined packet body, named by its type. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The channel id of one payload kind. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
