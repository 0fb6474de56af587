/*
 * A non-pausing screen that shows a heading, a cancel button, the player's hotbar chrome and a
 * player diagram built from a fixed PlayerGameView. The constructor reconciles the interaction
 * controller with the view once. Each frame then passes the controller's snapshot and the mouse
 * position to the diagram renderer. The screen closes through the cancel button or the inventory
 * key.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.client.screen.diagram.DiagramInteractionController;
import net.dornerex.veiled.client.screen.diagram.PlayerDiagramRenderer;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InventoryOpeningScreen extends Screen {
    private final PlayerGameView view;
    private final PlayerDiagramRenderer diagram = new PlayerDiagramRenderer();
    private final DiagramInteractionController interaction = new DiagramInteractionController();

    public InventoryOpeningScreen(PlayerGameView view) {
        super(Component.translatable("screen.veiled.main"));
        this.view = view;
        // The view field is final, so this single reconcile covers the screen's whole lifetime.
        interaction.reconcile(view);
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> onClose())
                .bounds(Math.max(0, width / 2 - 50), 24, Math.min(100, width), 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, Component.translatable("screen.veiled.inventory.opening"),
                width / 2, 8, 0xFFF2E8D2);
        // With no local player the hotbar is skipped, but the diagram is still drawn.
        if (minecraft.player != null) {
            HotbarRenderer.extract(
                    graphics,
                    minecraft.player,
                    HotbarLayout.x(width),
                    HotbarLayout.y(height)
            );
        }
        diagram.extract(
                graphics,
                minecraft,
                view,
                VeiledScreenLayout.calculate(width, height, false).diagram(),
                interaction.snapshot(),
                mouseX,
                mouseY
        );
        // The super call comes last, so the cancel button draws after the heading, hotbar and
        // diagram.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The inventory key closes this screen and consumes the event instead of passing it on to
        // super.
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
