/*
 * Holds one renderer for its whole lifetime and, on each render call, packs the given bounds into
 * a viewport before passing the match, grimoire model and mouse position to the public extraction
 * path.
 */
package net.dornerex.veiled.client.screen.diagram;

import net.dornerex.veiled.client.observer.GrimoireDisplayModel;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Observer adapter that draws the public match through the player diagram renderer.
 */
public final class ObserverSeating {
    private final PlayerDiagramRenderer diagram = new PlayerDiagramRenderer();

    /**
     * Bounds are screen coordinates given in left, top, right, bottom order, matching the viewport
     * constructor.
     */
    public void render(GuiGraphicsExtractor graphics, Minecraft client,
                       PublicMatchView match, GrimoireDisplayModel grimoire,
                       int left, int top, int right, int bottom, int mouseX, int mouseY) {
        this.diagram.extractPublic(graphics, client, match, grimoire,
                new DiagramViewport(left, top, right, bottom), mouseX, mouseY);
    }
}
