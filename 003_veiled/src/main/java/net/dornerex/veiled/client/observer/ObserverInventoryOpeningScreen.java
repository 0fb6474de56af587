/*
 * Holds the place of the observer inventory while the request is pending, showing a title, a
 * cancel button and the observed match's seating diagram. Both the button and the inventory key
 * close it. ClientObserverInventory.screenChanged treats any screen other than this one as the end
 * of the outstanding request.
 */
package net.dornerex.veiled.client.observer;

import net.dornerex.veiled.client.screen.diagram.ObserverSeating;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientObserverView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/// Screen shown while an observer inventory request resolves.
final class ObserverInventoryOpeningScreen extends Screen {
    private final ObserverSeating seating = new ObserverSeating();

    ObserverInventoryOpeningScreen() {
        super(Component.translatable("screen.veiled.inventory.opening"));
    }

    @Override
    protected void init() {
        // The button is 100 pixels wide, or the screen width if narrower, centred with its left
        // edge clamped at 0.
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> onClose())
                .bounds(Math.max(0, width / 2 - 50), 24, Math.min(100, width), 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, title, width / 2, 8, 0xfff2e8d2);
        ClientObserverView observer = ClientAudienceState.view();
        if (observer != null) {
            // The diagram fills the area below the button, inset 8 pixels from the sides and 48
            // from the top and bottom.
            seating.render(graphics, minecraft, observer.match(), null,
                    8, 48, width - 8, height - 48, mouseX, mouseY);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The inventory key closes the screen, the same way it closes an ordinary inventory.
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the request resolves.
        return false;
    }
}
