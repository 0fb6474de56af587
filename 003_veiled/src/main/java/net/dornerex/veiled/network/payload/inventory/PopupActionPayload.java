/*
 * Defines the popup action payload and its Action enum. Encoding nests the InventoryMenuKey codec,
 * and the constructor ties the optional target item to its expected revision so that encoding and
 * decoding stay symmetric.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A document action scoped to an open popup session of an inventory menu, with an optional target player and target item. */
public record PopupActionPayload(
        UUID nonce, InventoryMenuKey menu, UUID popupSessionId, long generation, UUID requestId,
        Action action, UUID targetPlayer, UUID targetItemId, long expectedTargetRevision) implements CustomPacketPayload {
    public static final Type<PopupActionPayload> TYPE =
            new Type<>(Veiled.id("popup_action_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PopupActionPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.nonce());
                InventoryMenuKey.STREAM_CODEC.encode(buf, p.menu());
                buf.writeUUID(p.popupSessionId());
                buf.writeVarLong(p.generation());
                buf.writeUUID(p.requestId());
                // The action goes out as its ordinal, so the order of the constants is part of the
                // wire format.
                buf.writeEnum(p.action());
                // The target player and the target item each get a presence flag. The revision is
                // written only inside the item branch: an action with item X at revision 5 sends
                // true, X, 5, and one without an item sends just false.
                buf.writeBoolean(p.targetPlayer() != null);
                if (p.targetPlayer() != null) buf.writeUUID(p.targetPlayer());
                buf.writeBoolean(p.targetItemId() != null);
                if (p.targetItemId() != null) {
                    buf.writeUUID(p.targetItemId());
                    buf.writeVarLong(p.expectedTargetRevision());
                }
            },
            buf -> {
                UUID nonce = buf.readUUID();
                InventoryMenuKey menu = InventoryMenuKey.STREAM_CODEC.decode(buf);
                UUID popupSessionId = buf.readUUID();
                long generation = buf.readVarLong();
                UUID requestId = buf.readUUID();
                Action action = buf.readEnum(Action.class);
                UUID target = buf.readBoolean() ? buf.readUUID() : null;
                UUID targetItem = buf.readBoolean() ? buf.readUUID() : null;
                // When no item was sent, the revision is rebuilt as -1, which is the negative
                // value the constructor requires for an absent item.
                return new PopupActionPayload(
                        nonce,
                        menu,
                        popupSessionId,
                        generation,
                        requestId,
                        action,
                        target,
                        targetItem,
                        targetItem == null ? -1L : buf.readVarLong());
            });

    public PopupActionPayload {
        // The last clause parses as (targetItemId == null) != (revision < 0), so an item needs a
        // revision of 0 or more and no item needs a negative one. The generation must also be
        // non-negative, while targetPlayer may be null.
        if (nonce == null || menu == null || popupSessionId == null || generation < 0L
                || requestId == null || action == null
                || targetItemId == null != (expectedTargetRevision < 0L)) {
            throw new IllegalArgumentException("Invalid popup action");
        }
    }

    public enum Action {
        MAKE_LETTER, MAKE_CONTRACT, MAKE_WILL, SEND_LETTER,
        SIGN_CONTRACT, REGISTER_WILL, OPEN_NOTEBOOK, READ_DOCUMENT,
        INSPECT_ITEM;

        /**
         * Matches constant names ignoring case, so "sign_contract" gives SIGN_CONTRACT; an unknown
         * or null id returns null.
         */
        public static Action fromId(String id) {
            for (Action action : values()) if (action.name().equalsIgnoreCase(id)) return action;
            return null;
        }
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
