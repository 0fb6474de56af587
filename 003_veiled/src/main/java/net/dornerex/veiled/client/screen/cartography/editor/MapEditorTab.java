/*
 * Enumerates the map editor tabs. translationKey appends each tab's id to a shared prefix, e.g.
 * PLAY_AREA gives screen.veiled.map_editor.tab.play_area.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

enum MapEditorTab {
    LOCATIONS("locations"),
    PLAY_AREA("play_area"),
    ORDERING("ordering"),
    CARTOGRAPHY("cartography"),
    RULES("rules"),
    VALIDATION("validation"),
    SAVE("save");

    private final String id;

    MapEditorTab(String id) {
        this.id = id;
    }

    String translationKey() {
        return "screen.veiled.map_editor.tab." + id;
    }
}
