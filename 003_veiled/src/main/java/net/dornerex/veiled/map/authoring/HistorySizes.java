package net.dornerex.veiled.map.authoring;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.persistence.MapJson;

/**
 * Byte estimates for the editor's undo-history budget: the UTF-8 size of the map JSON a retained
 * entry holds.
 */
public final class HistorySizes {
    private static final Gson JSON = MapJson.create();

    private HistorySizes() {
    }

    /** The draft fields plus its cartography, so a state that keeps a large book counts it. */
    public static long fullState(MapDraftState state) {
        MapDraftState withoutCartography = new MapDraftState(state.displayName(), state.playArea(),
                state.verticalBounds(), state.daySpawn(), state.playerSlots(), state.executionPositions(),
                state.gameDefaults(), state.meetingArea(), null, state.kind(), state.spatial(),
                state.panorama());
        return utf8(JSON.toJson(withoutCartography)) + cartography(state.cartography());
    }

    public static long cartography(CartographyDefinition definition) {
        return definition == null ? 0L : utf8(JSON.toJson(definition));
    }

    private static long utf8(String json) {
        return json.getBytes(StandardCharsets.UTF_8).length;
    }
}
