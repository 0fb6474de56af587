/*
 * Describes the popup of an inventory menu in one of two shapes. It is either open, with a
 * session, a source item, a source slot, a page position and up to six container slots, or closed.
 * The open flag gates every session field on the wire, while the menu key and generation are
 * always sent. The constructor enforces the same shape for states built locally and states
 * decoded, and closed builds the one closed form the decoder produces.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PopupStatePayload(
        InventoryMenuKey menu,
        boolean open,
        UUID popupSessionId,
        UUID sourceItemId,
        int sourceMenuSlot,
        int page,
        int pageCount,
        List<Integer> containerSlots,
        long generation) implements CustomPacketPayload {
    public static final Type<PopupStatePayload> TYPE =
            new Type<>(Veiled.id("popup_state_v3"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PopupStatePayload> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        InventoryMenuKey.STREAM_CODEC.encode(buf, p.menu());
                        buf.writeBoolean(p.open());
                        if (p.open()) {
                            buf.writeUUID(p.popupSessionId());
                            buf.writeUUID(p.sourceItemId());
                            buf.writeVarInt(p.sourceMenuSlot());
                            buf.writeVarInt(p.page());
                            buf.writeVarInt(p.pageCount());
                            buf.writeVarInt(p.containerSlots().size());
                            p.containerSlots().forEach(buf::writeVarInt);
                        }
                        // The generation is written after the open branch in both cases, so the
                        // decoder reads it last whether or not the popup is open.
                        buf.writeVarLong(p.generation());
                    },
                    buf -> {
                        InventoryMenuKey menu =
                                InventoryMenuKey.STREAM_CODEC.decode(buf);
                        boolean open = buf.readBoolean();
                        // Only the generation follows a closed flag, so the closed state is
                        // rebuilt from defaults. A closed state encoded with source slot 4 decodes
                        // with -1, since sourceMenuSlot is neither checked nor sent when closed.
                        if (!open) return closed(menu, buf.readVarLong());
                        UUID id = buf.readUUID();
                        UUID item = buf.readUUID();
                        int slot = buf.readVarInt();
                        int page = buf.readVarInt();
                        int pageCount = buf.readVarInt();
                        int count = buf.readVarInt();
                        // Bounding the declared count before allocating keeps the list at six
                        // entries at most, matching the constructor's limit.
                        if (count < 0 || count > 6) {
                            throw new IllegalArgumentException(
                                    "Popup page slot count exceeds the visible page");
                        }
                        List<Integer> slots = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            slots.add(buf.readVarInt());
                        }
                        return new PopupStatePayload(
                                menu,
                                true,
                                id,
                                item,
                                slot,
                                page,
                                pageCount,
                                slots,
                                buf.readVarLong());
                    });

    public PopupStatePayload {
        // The copy comes first so every check runs on an unmodifiable snapshot that later changes
        // to the caller's list cannot affect. List.copyOf throws on a null list or a null element.
        containerSlots = List.copyOf(containerSlots);
        // Page 2 with pageCount 2 fails because page must stay below pageCount, and slots [3, 3]
        // fail as duplicates. An open state needs both the session and source item IDs; a closed
        // one needs neither, plus pageCount 1 and no slots.
        if (menu == null || pageCount < 1 || page < 0 || page >= pageCount
                || containerSlots.size() > 6
                || containerSlots.stream().anyMatch(slot -> slot < 0)
                || containerSlots.stream().distinct().count()
                        != containerSlots.size()
                || open == (popupSessionId == null)
                || open == (sourceItemId == null)
                || (!open && (pageCount != 1 || !containerSlots.isEmpty()))) {
            throw new IllegalArgumentException("Invalid popup state");
        }
    }

    /**
     * Produces the closed shape the decoder returns: no IDs, page 0 of 1, no slots and source slot
     * -1.
     */
    public static PopupStatePayload closed(InventoryMenuKey menu, long generation) {
        return new PopupStatePayload(
                menu,
                false,
                null,
                null,
                -1,
                0,
                1,
                List.of(),
                generation);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
