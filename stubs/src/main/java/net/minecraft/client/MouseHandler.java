// Stand-in for the Minecraft client's MouseHandler (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** Mouse input of the window (in gui coordinates): to the open screen, else to the key mappings. */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) return;
        Screen screen = minecraft.gui.screen();
        double dx = x - xpos;
        double dy = y - ypos;
        xpos = x;
        ypos = y;
        if (screen != null && screen.isDragging()) {
            // Drags always report button 0 with no modifiers in this stub, whereas the game passes
            // the button being held.
            screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), dx, dy);
        }
    }

    /** A button went down (press) or up. */
    public void onButton(long window, MouseButtonInfo button, boolean press) {
        if (window != minecraft.getWindow().handle()) return;
        Screen screen = minecraft.gui.screen();
        MouseButtonEvent event = new MouseButtonEvent(xpos, ypos, button);
        if (screen != null) {
            if (press) {
                // The double-click flag is always false in this stub; the game sets it from the
                // time since the last click.
                if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, event)) screen.mouseClicked(event, false);
            } else {
                ScreenMouseEvents.beforeMouseRelease(screen).invoker().beforeMouseRelease(screen, event);
                screen.mouseReleased(event);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button.button());
        KeyMapping.set(key, press);
        if (press) KeyMapping.click(key);
    }

    public void onScroll(long window, double horizontal, double vertical) {
        if (window != minecraft.getWindow().handle()) return;
        Screen screen = minecraft.gui.screen();
        if (screen != null && ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, xpos, ypos, horizontal, vertical)) {
            screen.mouseScrolled(xpos, ypos, horizontal, vertical);
        }
    }
}
