/*
 * Names a history section by stream UUID, kind and revision, and writes and reads them in that
 * order as a UUID, an enum ordinal and a var-long.
 */
package net.dornerex.veiled.network.history;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Identifies one section of a history stream at a given revision. */
public record HistoryHead(UUID streamId, Kind kind, long revision) {

    public enum Kind {
        KNOWLEDGE,
        PUBLIC_ACTIONS,
        PUBLIC_DECLARATIONS
    }

    /**
     * Runs for local construction and for read alike, so a decoded revision of 0 or less throws.
     */
    public HistoryHead {
        if (revision < 1) throw new IllegalArgumentException("Invalid history revision");
    }

    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(streamId);
        buffer.writeEnum(kind);
        buffer.writeVarLong(revision);
    }

    public static HistoryHead read(RegistryFriendlyByteBuf buffer) {
        return new HistoryHead(buffer.readUUID(), buffer.readEnum(Kind.class), buffer.readVarLong());
    }
}
