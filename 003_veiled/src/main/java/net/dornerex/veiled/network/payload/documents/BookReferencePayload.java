/*
 * Wraps one public reference document for the network and serializes it field by field. The
 * encoder writes the key's room epoch and match id, the revision, the book view, a presence flag
 * with an optional settings view, then a count and at most 64 issue key strings. The decoder reads
 * the same fields in the same order and rebuilds the key, the content and the document. Changing
 * either side's order without the other corrupts every field that follows. The matchId, view and
 * settings accessors reach into the wrapped document so the encoder can read those values
 * directly.
 */
package net.dornerex.veiled.network.payload.documents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.reference.BookReferenceViewCodec;
import net.dornerex.veiled.network.codec.reference.PublicMatchSettingsViewCodec;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicMatchSettingsView;
import net.dornerex.veiled.network.view.reference.PublicReferenceContent;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.network.view.reference.ReferenceKey;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BookReferencePayload(PublicReferenceDocument document) implements CustomPacketPayload {
    public static final UUID WAITING = new UUID(0L, 0L);
    public static final CustomPacketPayload.Type<BookReferencePayload> TYPE =
            new CustomPacketPayload.Type<>(Veiled.id("book_reference_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BookReferencePayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.document().key().roomEpoch());
                buf.writeUUID(p.matchId());
                buf.writeVarLong(p.document().revision());
                BookReferenceViewCodec.CODEC.encode(buf, p.view());
                // A one-byte flag comes before the settings, so a null view costs no further bytes
                // and decodes back to null.
                buf.writeBoolean(p.settings() != null);
                if (p.settings() != null) {
                    PublicMatchSettingsViewCodec.CODEC.encode(buf, p.settings());
                }
                // The decoder rejects counts above 64, so the issue key list must hold at most 64
                // entries to round-trip.
                buf.writeVarInt(p.document().content().issueKeys().size());
                for (String key : p.document().content().issueKeys()) {
                    buf.writeUtf(key, 256);
                }
            },
            buf -> {
                // Java evaluates arguments left to right, so the first UUID read, which is the
                // room epoch, becomes the key's first constructor argument.
                ReferenceKey key = new ReferenceKey(buf.readUUID(), buf.readUUID());
                long revision = buf.readVarLong();
                BookReferenceView view = BookReferenceViewCodec.CODEC.decode(buf);
                PublicMatchSettingsView settings = buf.readBoolean()
                        ? PublicMatchSettingsViewCodec.CODEC.decode(buf)
                        : null;
                int count = buf.readVarInt();
                // The count is checked before it sizes the list: 0 gives an empty list, while -1
                // or 65 throws before any key is read.
                if (count < 0 || count > 64) {
                    throw new IllegalArgumentException("Invalid reference issue count");
                }
                List<String> keys = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    keys.add(buf.readUtf(256));
                }
                return new BookReferencePayload(new PublicReferenceDocument(
                        key, revision, new PublicReferenceContent(view, settings, keys)));
            });

    public UUID matchId() {
        return document.key().matchId();
    }

    public BookReferenceView view() {
        return document.content().book();
    }

    public PublicMatchSettingsView settings() {
        return document.content().settings();
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
