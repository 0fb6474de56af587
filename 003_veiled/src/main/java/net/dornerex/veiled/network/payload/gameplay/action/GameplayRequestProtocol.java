/*
 * Defines the messages that sequence gameplay requests: a scope message, a match window message, a
 * receipt reporting a request's status, and a control message that refers to an earlier request by
 * sequence and fingerprint. The fingerprint helper hashes a payload's type id together with its
 * encoded bytes. Control accepts only the 64 lowercase hex digits that helper produces, so both
 * ends must encode a payload to identical bytes for their fingerprints to match.
 */
package net.dornerex.veiled.network.payload.gameplay.action;

import io.netty.buffer.Unpooled;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Payloads and fingerprinting for sequenced gameplay requests. */
public final class GameplayRequestProtocol {
    /**
     * Only a holder for nested types and a static helper, so it is not instantiated.
     */
    private GameplayRequestProtocol() {
    }

    public record Scope(UUID nonce, long itemRequestMillis) implements CustomPacketPayload {
        public static final Type<Scope> TYPE = new Type<>(Veiled.id("gameplay_request_scope"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Scope> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeUUID(value.nonce());
                    // Written as a fixed eight-byte long rather than a VarLong.
                    buf.writeLong(value.itemRequestMillis());
                },
                buf -> new Scope(buf.readUUID(), buf.readLong()));

        @Override
        public Type<Scope> type() {
            return TYPE;
        }
    }

    public record Window(UUID nonce, UUID matchId, UUID token, int round, MatchPhase phase)
            implements CustomPacketPayload {
        public static final Type<Window> TYPE = new Type<>(Veiled.id("gameplay_request_window"));
        /**
         * No presence flag here, unlike GameplayRequestHeader: every field is written, and the
         * phase travels as its enum ordinal.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Window> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeUUID(value.nonce());
                    buf.writeUUID(value.matchId());
                    buf.writeUUID(value.token());
                    buf.writeVarInt(value.round());
                    buf.writeEnum(value.phase());
                },
                buf -> new Window(buf.readUUID(), buf.readUUID(), buf.readUUID(), buf.readVarInt(), buf.readEnum(MatchPhase.class)));

        @Override
        public Type<Window> type() {
            return TYPE;
        }
    }

    public record Receipt(UUID nonce, long sequence, Status status, long expectedSequence, int retryTicks)
            implements CustomPacketPayload {
        public static final Type<Receipt> TYPE = new Type<>(Veiled.id("gameplay_request_receipt"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Receipt> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeUUID(value.nonce());
                    buf.writeVarLong(value.sequence());
                    buf.writeEnum(value.status());
                    buf.writeVarLong(value.expectedSequence());
                    buf.writeVarInt(value.retryTicks());
                },
                buf -> new Receipt(buf.readUUID(), buf.readVarLong(), buf.readEnum(Status.class), buf.readVarLong(),
                        buf.readVarInt()));

        @Override
        public Type<Receipt> type() {
            return TYPE;
        }
    }

    /** Refers to a request by sequence and payload fingerprint, optionally abandoning it. */
    public record Control(UUID nonce, long sequence, String fingerprint, boolean abandon) implements CustomPacketPayload {
        public static final Type<Control> TYPE = new Type<>(Veiled.id("gameplay_request_control"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Control> CODEC = StreamCodec.of(
                (buf, value) -> {
                    buf.writeUUID(value.nonce());
                    buf.writeVarLong(value.sequence());
                    // The 64-character limit on both write and read matches the length of a
                    // SHA-256 hex fingerprint.
                    buf.writeUtf(value.fingerprint(), 64);
                    buf.writeBoolean(value.abandon());
                },
                buf -> new Control(buf.readUUID(), buf.readVarLong(), buf.readUtf(64), buf.readBoolean()));

        public Control {
            // Runs on decode as well, so a control with sequence 0 or a fingerprint that is not
            // exactly 64 lowercase hex digits fails to decode; uppercase hex is rejected.
            if (sequence < 1 || !fingerprint.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid gameplay control");
            }
        }

        @Override
        public Type<Control> type() {
            return TYPE;
        }
    }

    /**
     * Receipt sends these through writeEnum by ordinal, so their order is part of the wire format
     * and reordering them changes what the other side reads.
     */
    public enum Status {
        ACCEPTED,
        BUSY,
        STALE,
        REJECTED,
        FAULTED,
        ABANDONED,
        RETIRED,
        OUT_OF_ORDER
    }

    /** SHA-256 fingerprint of a payload type id and its encoded bytes. */
    public static <P extends CustomPacketPayload> String fingerprint(RegistryAccess registryAccess,
            StreamCodec<RegistryFriendlyByteBuf, P> codec, P payload) {
        // A fresh unpooled buffer carries the registry access so codecs that depend on registries
        // can encode into it.
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        try {
            // Prefixing the type id keeps two payload types whose fields encode to the same bytes
            // from sharing a fingerprint.
            buffer.writeIdentifier(payload.type().id());
            codec.encode(buffer, payload);
            var digest = MessageDigest.getInstance("SHA-256");
            // nioBuffer covers the readable bytes, which here are everything written since the
            // buffer started empty.
            digest.update(buffer.nioBuffer());
            // The 32-byte digest becomes 64 lowercase hex characters, the exact form Control
            // requires.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException unavailable) {
            // Every Java platform must provide SHA-256, so this is wrapped as unchecked rather
            // than declared.
            throw new IllegalStateException(unavailable);
        } finally {
            // Released in finally so the buffer is freed even when encoding throws.
            buffer.release();
        }
    }
}
