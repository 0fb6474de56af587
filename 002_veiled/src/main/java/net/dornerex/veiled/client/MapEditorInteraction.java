/*
 * Claims the use input for the editor only when it is open, pointing, has a target, is in the
 * right world and no screen is open.
 */
package net.dornerex.veiled.client;

public final class MapEditorInteraction {
    private MapEditorInteraction() {
    }

    public static boolean consumesUse(boolean editorOpen, boolean pointing, boolean targetSelected,
            boolean correctWorld, boolean screenOpen) {
        return editorOpen && pointing && targetSelected && correctWorld && !screenOpen;
    }
}
