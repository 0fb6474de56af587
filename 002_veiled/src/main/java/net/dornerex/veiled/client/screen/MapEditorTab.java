/*
 * Declares the map editor's tabs in order; each id forms a key such as
 * screen.veiled.map_editor.tab.play_area.
 */
package net.dornerex.veiled.client.screen;

enum MapEditorTab {
    LOCATIONS("locations"),
    PLAY_AREA("play_area"),
    ORDERING("ordering"),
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
