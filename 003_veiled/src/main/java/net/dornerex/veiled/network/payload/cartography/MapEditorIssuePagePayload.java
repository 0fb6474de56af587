/*
 * Carries a page of map editor issues as a view, together with the filter that produced it: a
 * free-text query, a severity, a category and a list of translated codes. Encoding hands the view
 * to MapEditorViewCodec and the filter to EditorIssueFilterCodec, and decoding calls them in the
 * same order, so the two sides must stay aligned.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.List;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.codec.cartography.EditorIssueFilterCodec;
import net.dornerex.veiled.network.codec.cartography.MapEditorViewCodec;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MapEditorIssuePagePayload(MapEditorView view,
                                        String query,
                                        String severity,
                                        String category,
                                        List<String> translatedCodes) implements CustomPacketPayload {
    public static final Type<MapEditorIssuePagePayload> TYPE =
            new Type<>(Veiled.id("map_editor_issue_page_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MapEditorIssuePagePayload> CODEC =
            StreamCodec.of((buffer, value) -> {
                MapEditorViewCodec.CODEC.encode(buffer, value.view());
                EditorIssueFilterCodec.write(buffer, value.query(), value.severity(),
                        value.category(), value.translatedCodes());
            }, buffer -> {
                MapEditorView view = MapEditorViewCodec.CODEC.decode(buffer);
                // The filter is read as one Filter record, and its fields are then spread back
                // into this record's components.
                EditorIssueFilterCodec.Filter filter = EditorIssueFilterCodec.read(buffer);
                return new MapEditorIssuePagePayload(view, filter.query(), filter.severity(),
                        filter.category(), filter.translatedCodes());
            });

    public MapEditorIssuePagePayload {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the payload. It throws NullPointerException for a null list or for null elements.
        translatedCodes = List.copyOf(translatedCodes);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
