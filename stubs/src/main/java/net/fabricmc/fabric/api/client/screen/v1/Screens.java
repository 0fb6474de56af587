// Stand-in for Fabric API's screen helpers (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.fabricmc.fabric.impl.client.screen.ScreenWidgetList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    /** The screen's own widget list; adding or removing here changes the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return ((ScreenWidgetList) screen).fabricWidgets();
    }
}
