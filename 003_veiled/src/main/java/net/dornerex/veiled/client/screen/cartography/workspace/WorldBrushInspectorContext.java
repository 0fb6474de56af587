/*
 * Declares what a world-brush inspector needs from its host: the page, the paint settings, the
 * brush diameter as text and the player's block height. It also covers starting the world brush
 * with an action, opening a paint slot's brush colour, and keyed local fields whose text and
 * number are read back by key.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.function.Predicate;

import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.minecraft.client.gui.components.EditBox;

interface WorldBrushInspectorContext extends InspectorWidgets {
    MapPage page();
    CartographyPaintSettings paintSettings();
    String brushDiameter();
    int playerBlockY();
    boolean worldBrushActive();
    void startWorldBrush(MapEditorAction action);
    void openBrushColor(CartographyPaintSettings.Slot slot);
    EditBox localField(String key, String hint, int width, Predicate<String> validator);
    String value(String key);
    int number(String key);
    @Override
    void checked(Runnable operation);
    @Override
    void rebuild();
}
