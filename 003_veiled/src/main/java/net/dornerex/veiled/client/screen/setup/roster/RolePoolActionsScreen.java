/*
 * Shows three full-width buttons: enable all sends an ENABLE_ALL pool operation at once, disable
 * all routes through a confirmation screen, and back leaves. Both operations call goBack right
 * after sending, so the screen closes once the request is out.
 */
package net.dornerex.veiled.client.screen.setup.roster;

import net.dornerex.veiled.client.screen.setup.dashboard.SetupConfirmScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupLayout;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupScreen;
import net.dornerex.veiled.client.setup.ClientSetupOperations;
import net.dornerex.veiled.network.payload.setup.roster.RolePoolOperation;
import net.dornerex.veiled.network.payload.setup.roster.RolePoolOperationPayload;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Pool-wide enable/disable actions. */
final class RolePoolActionsScreen extends SetupScreen {
    RolePoolActionsScreen(Screen back) {
        super(back, Component.translatable("screen.veiled.setup.role_pool_actions"));
    }

    /**
     * Holds no view-derived state, so dashboard refreshes have nothing to update here.
     */
    @Override public void refreshFromView() {}

    @Override protected void init() {
        // Buttons start at the layout's left edge and span its content width; the two actions sit
        // at fixed y 54 and 80, the back button at the layout's footer.
        int x=SetupLayout.left(this.width), innerWidth=SetupLayout.contentWidth(this.width);
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.roster_setup.enable_all"),
                ignored -> {
                    ClientSetupOperations.send(new RolePoolOperationPayload(RolePoolOperation.ENABLE_ALL));
                    goBack();
                }).bounds(x, 54, innerWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.roster_setup.disable_all"),
                ignored -> minecraft.gui.setScreen(new SetupConfirmScreen(this,
                        Component.translatable("screen.veiled.setup.disable_all_confirm"),
                        () -> {
                            ClientSetupOperations.send(new RolePoolOperationPayload(RolePoolOperation.DISABLE_ALL));
                            goBack();
                        }))).bounds(x, 80, innerWidth, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> goBack())
                .bounds(x, SetupLayout.footerY(this.height), innerWidth, 20).build());
    }
}
