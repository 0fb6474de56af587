// Stand-in for Fabric API's access to a screen's widgets (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.impl.client.screen;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

/** Implemented by the host's screen: its own, modifiable list of widgets. */
public interface ScreenWidgetList {
    List<AbstractWidget> fabricWidgets();
}
