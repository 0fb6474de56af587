// Stand-in for Fabric API's HUD element registry (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Mod HUD layers, each drawn just before the vanilla layer it was attached to. */
public final class HudElementRegistry {
    private static final List<Attached> ELEMENTS = new ArrayList<>();

    private HudElementRegistry() {
    }

    public static synchronized void attachElementBefore(Identifier beforeThis, Identifier identifier, HudElement element) {
        for (Attached attached : ELEMENTS) {
            if (attached.id.equals(identifier)) {
                throw new IllegalArgumentException("HUD element " + identifier + " is already registered");
            }
        }
        ELEMENTS.add(new Attached(beforeThis, identifier, element));
    }

    /** Called by the host's HUD right before it draws the given vanilla layer. */
    public static void extractBefore(Identifier vanillaLayer, GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<Attached> elements;
        synchronized (HudElementRegistry.class) {
            elements = List.copyOf(ELEMENTS);
        }
        for (Attached attached : elements) {
            if (attached.before.equals(vanillaLayer)) {
                attached.element.extractRenderState(graphics, deltaTracker);
            }
        }
    }

    private record Attached(Identifier before, Identifier id, HudElement element) {
    }
}
