/*
 * Requests a page of issues from a report in a map editor session, starting at an offset and
 * narrowed by the same filter fields that MapEditorIssuePagePayload carries back. The codec writes
 * the session id, report id and offset, then hands the filter to EditorIssueFilterCodec. The
 * decoder reads in that same order and rebuilds the record from the decoded Filter.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.cartography.EditorIssueFilterCodec;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MapEditorIssuePageRequest(UUID sessionId,
                                        UUID reportId,
                                        int offset,
                                        String query,
                                        String severity,
                                        String category,
                                        List<String> translatedCodes) implements CustomPacketPayload {
    public static final Type<MapEditorIssuePageRequest> TYPE =
            new Type<>(Veiled.id("map_editor_issue_page_request_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MapEditorIssuePageRequest> CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeUUID(value.sessionId());
                buffer.writeUUID(value.reportId());
                // The offset is a variable-length int and is not range-checked here. A negative
                // value still encodes and decodes unchanged.
                buffer.writeVarInt(value.offset());
                EditorIssueFilterCodec.write(buffer, value.query(), value.severity(),
                        value.category(), value.translatedCodes());
            }, buffer -> {
                UUID session = buffer.readUUID();
                UUID report = buffer.readUUID();
                int offset = buffer.readVarInt();
                EditorIssueFilterCodec.Filter filter = EditorIssueFilterCodec.read(buffer);
                return new MapEditorIssuePageRequest(session, report, offset, filter.query(),
                        filter.severity(), filter.category(), filter.translatedCodes());
            });

    public MapEditorIssuePageRequest {
        // The filter codes are held as an unmodifiable copy. A null list or a null code throws
        // NullPointerException at construction, including while decoding.
        translatedCodes = List.copyOf(translatedCodes);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
