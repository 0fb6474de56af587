/*
 * Base for inventory screens that pair the hotbar inventory with a panel that takes pointer input.
 * HotbarLayout decides from the screen position and the player's main arm whether a point lies on
 * the inventory chrome. Clicks and releases there go to the normal container handling, and all
 * others go to the listener that subclasses return from panelInput. Drags and scrolls always go to
 * the panel, wherever the pointer is.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.Optional;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class PanelInventoryScreen<M extends AbstractContainerMenu> extends HotbarInventoryScreen<M> {
    protected PanelInventoryScreen(M menu, Player player, Component title) {
        super(menu, player, title);
    }

    protected abstract GuiEventListener panelInput();

    protected abstract boolean clearPanelDraggingOnRelease();

    private boolean inventoryChrome(double mouseX, double mouseY) {
        return HotbarLayout.containsInventoryChrome(mouseX, mouseY, leftPos, topPos, player.getMainArm());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks on the chrome never reach the panel.
        if (inventoryChrome(event.x(), event.y())) return super.mouseClicked(event, doubleClick);
        var input = panelInput();
        boolean handled = input.mouseClicked(event, doubleClick);
        if (handled) {
            setFocused(input);
            // A handled click focuses the panel, and the dragging flag is set only for button 1.
            setDragging(event.button() == 1);
        }
        return handled;
    }

    @Override
    public Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
        // Returning empty over the chrome keeps the default child lookup from sending input there
        // to panel widgets.
        return inventoryChrome(mouseX, mouseY) ? Optional.empty() : super.getChildAt(mouseX, mouseY);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return panelInput().mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (inventoryChrome(event.x(), event.y())) return super.mouseReleased(event);
        // Subclasses choose whether a release off the chrome clears the dragging flag before the
        // panel sees it.
        if (clearPanelDraggingOnRelease()) setDragging(false);
        return panelInput().mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return panelInput().mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
