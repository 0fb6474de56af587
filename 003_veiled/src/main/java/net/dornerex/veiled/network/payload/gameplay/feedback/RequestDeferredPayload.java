/*
 * Tells a participant that a request was put off and when to retry it. The payload names the
 * request family, the context it belongs to, an operation id and a retry delay. The constructor
 * rejects family and context pairs that accepts refuses, and delays outside 1 to MAX_RETRY_TICKS.
 * Because the decoder builds through that constructor, an invalid payload fails on read as well as
 * on creation. Each context is written as a tag byte followed by its own fields.
 */
package net.dornerex.veiled.network.payload.gameplay.feedback;

import java.util.EnumSet;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.inventory.InventoryMenuKey;
import net.dornerex.veiled.network.view.setup.room.ReadyToken;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RequestDeferredPayload(
        Family family,
        Context context,
        UUID operationId,
        int retryAfterTicks) implements CustomPacketPayload {
    /**
     * Families allowed only in a menu context. READY belongs only to the waiting room and every
     * other family to a match, except INVENTORY_OUTCOME, which fits both a match and a menu.
     */
    public static final EnumSet<Family> MENU_FAMILIES = EnumSet.of(
            Family.INVENTORY_CANCEL, Family.POPUP_OPEN, Family.POPUP_PAGE,
            Family.POPUP_CLOSE, Family.POPUP_ACTION);
    public static final int MAX_RETRY_TICKS = 200;
    public static final Type<RequestDeferredPayload> TYPE =
            new Type<>(Veiled.id("participant_request_deferred"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestDeferredPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeEnum(payload.family());
                writeContext(buf, payload.context());
                buf.writeUUID(payload.operationId());
                buf.writeVarInt(payload.retryAfterTicks());
            },
            buf -> new RequestDeferredPayload(
                    buf.readEnum(Family.class), readContext(buf), buf.readUUID(), buf.readVarInt()));

    public static boolean accepts(Family family, Context context) {
        if (family == null || context == null) return false;
        // Checked first because it is the only family accepted in two contexts.
        if (family == Family.INVENTORY_OUTCOME) {
            return context instanceof Context.Match || context instanceof Context.Menu;
        }
        // Examples: POPUP_OPEN passes in a Menu but fails in a Match, INVENTORY_OPEN passes in a
        // Match but fails in a Menu, and READY passes only in a WaitingRoom.
        return switch (context) {
            case Context.WaitingRoom ignored -> family == Family.READY;
            case Context.Menu ignored -> MENU_FAMILIES.contains(family);
            case Context.Match ignored -> family != Family.READY && !MENU_FAMILIES.contains(family);
        };
    }

    public RequestDeferredPayload {
        Objects.requireNonNull(operationId);
        // A delay of 0 or 201 ticks throws here, and so does a READY request in a match context.
        if (!accepts(family, context) || retryAfterTicks < 1 || retryAfterTicks > MAX_RETRY_TICKS) {
            throw new IllegalArgumentException("Invalid participant request deferral");
        }
    }

    public static void writeContext(RegistryFriendlyByteBuf buf, Context context) {
        // The switch covers the three sealed Context records without a default branch; a null
        // context throws.
        switch (context) {
            case Context.Match match -> {
                buf.writeByte(0);
                buf.writeUUID(match.id());
            }
            case Context.WaitingRoom waiting -> {
                buf.writeByte(1);
                ReadyToken token = waiting.token();
                // readContext passes these five values positionally to the ReadyToken constructor,
                // so this write order must match that constructor's parameter order.
                buf.writeUUID(token.roomEpoch());
                buf.writeVarLong(token.waitingCycle());
                buf.writeVarLong(token.selectionRevision());
                buf.writeVarLong(token.publicRulesRevision());
                buf.writeVarLong(token.rosterRevision());
            }
            case Context.Menu menu -> {
                buf.writeByte(2);
                InventoryMenuKey.STREAM_CODEC.encode(buf, menu.key());
            }
        }
    }

    public static Context readContext(RegistryFriendlyByteBuf buf) {
        // The tag byte chooses the record: 0 is a match, 1 is a waiting room and 2 is a menu; any
        // other value throws.
        return switch (buf.readUnsignedByte()) {
            case 0 -> new Context.Match(buf.readUUID());
            case 1 -> new Context.WaitingRoom(new ReadyToken(
                    buf.readUUID(), buf.readVarLong(), buf.readVarLong(),
                    buf.readVarLong(), buf.readVarLong()));
            case 2 -> new Context.Menu(InventoryMenuKey.STREAM_CODEC.decode(buf));
            default -> throw new IllegalArgumentException("Invalid participant request context");
        };
    }

    @Override
    public Type<RequestDeferredPayload> type() {
        return TYPE;
    }

    /**
     * writeEnum sends each constant's ordinal, so reordering constants or inserting one before the
     * end changes what existing numbers mean on the wire.
     */
    public enum Family {
        DOCUMENT_READ,
        DOCUMENT_EDIT,
        DOCUMENT_TEAR,
        SHOP_READ,
        SHOP_PURCHASE,
        SHOP_CANCEL,
        READY,
        CAMERA_CAPTURE,
        PHOTO_UPLOAD,
        PHOTO_STATUS,
        EXPOSURE_CANCEL,
        CAPTURE_CANCEL,
        INVENTORY_OPEN,
        INVENTORY_CANCEL,
        POPUP_OPEN,
        POPUP_PAGE,
        POPUP_CLOSE,
        POPUP_ACTION,
        GROUND_INTERACTION,
        THROW_BEGIN,
        THROW_FINISH,
        THROW_CANCEL,
        INVENTORY_OUTCOME,
    }

    /**
     * Sealed, so the switches in accepts and writeContext can be exhaustive without a default
     * branch.
     */
    public sealed interface Context {
        record Match(UUID id) implements Context {}

        record WaitingRoom(ReadyToken token) implements Context {}

        record Menu(InventoryMenuKey key) implements Context {}
    }
}
