package net.dornerex.veiled.network.view;

/** One indexed player start in the editor view. */
public record MapEditorSlotView(
        int index,
        MapEditorRegionView house,
        MapEditorRegionView seat) {}
