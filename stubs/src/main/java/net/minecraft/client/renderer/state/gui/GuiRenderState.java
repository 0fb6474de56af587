// Stand-in for the Minecraft client's GuiRenderState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

/** What the gui extracted this frame, in drawing order; reset before each frame. */
public class GuiRenderState {
    public PanoramaRenderState panoramaRenderState;
    public boolean isHudHidden;
    private final List<Drawn> drawn = new ArrayList<>();
    private int stratum;

    /** One drawn thing: its kind (text, fill, outline, blit, sprite, item, tooltip, element), text, place, colour. */
    public record Drawn(String kind, String text, int x, int y, int width, int height, int color, int stratum, Object subject) {
    }

    public void add(Drawn element) {
        drawn.add(element);
    }

    public void addGuiElement(GuiElementRenderState element) {
        drawn.add(new Drawn("element", "", 0, 0, 0, 0, 0, stratum, element));
    }

    public void nextStratum() {
        stratum++;
    }

    public int stratum() {
        return stratum;
    }

    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    public void reset() {
        drawn.clear();
        stratum = 0;
        panoramaRenderState = null;
        isHudHidden = false;
    }
}
