/*
 * Turns a right-click inside the diagram into a player click on the interaction controller. It
 * then asks the caller to rebuild and, if the role picker opened, to reset its role page.
 */
package net.dornerex.veiled.client.screen.diagram;

import net.dornerex.veiled.client.session.ClientGameState;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Adapts right-clicks on the diagram to the interaction controller.
 */
public final class DiagramInputAdapter {
    private final PlayerDiagramRenderer diagram;
    private final DiagramInteractionController interaction;

    public DiagramInputAdapter(PlayerDiagramRenderer diagram, DiagramInteractionController interaction) {
        this.diagram = diagram;
        this.interaction = interaction;
    }

    public boolean click(
            MouseButtonEvent event,
            boolean insideDiagram,
            Runnable resetRolePage,
            Runnable rebuild
    ) {
        // Only button 1, the right button, is handled, and only during an active interaction with
        // no submission pending and inside the diagram. Any other click returns false so other
        // handlers can take it.
        if (event.button() != 1 || !interaction.active() || interaction.pendingSubmission() || !insideDiagram) {
            return false;
        }
        DiagramPlayer target = diagram.playerAt(event.x(), event.y());
        if (target != null && ClientGameState.view() != null) {
            interaction.clickPlayer(target.player().id());
            if (interaction.rolePickerOpen()) {
                resetRolePage.run();
            }
            rebuild.run();
        }
        // Right-clicks inside an active diagram are consumed even when no player was hit or there
        // is no game view.
        return true;
    }
}
