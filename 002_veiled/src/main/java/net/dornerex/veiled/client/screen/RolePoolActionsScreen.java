/*
 * Offers bulk role-pool operations, each sent to the server as a RolePoolOperationPayload, plus a
 * back button. Enable all sends at once and returns. Disable all first opens a SetupConfirmScreen,
 * and only its confirm action sends the payload and goes back. The screen shows no server state,
 * so refreshing from the view has nothing to redraw.
 */
package net.dornerex.veiled.client.screen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.network.payload.RolePoolOperation;
import net.dornerex.veiled.network.payload.RolePoolOperationPayload;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Bulk operations that configure the whole role pool. */
final class RolePoolActionsScreen extends SetupScreen {
  RolePoolActionsScreen(Screen back) {
    super(back, Component.translatable("screen.veiled.setup.role_pool_actions"));
  }

  @Override
  public void refreshFromView() {}

  @Override
  protected void init() {
    int x = SetupLayout.left(width);
    int w = SetupLayout.contentWidth(width);
    addRenderableWidget(
        Button.builder(
                Component.translatable("screen.veiled.roster_setup.enable_all"),
                _ -> {
                  // The screen leaves right after sending and does not wait for any reply from the
                  // server.
                  ClientPlayNetworking.send(new RolePoolOperationPayload(RolePoolOperation.ENABLE_ALL));
                  goBack();
                })
            .bounds(x, 54, w, 20)
            .build());
    addRenderableWidget(
        Button.builder(
                Component.translatable("screen.veiled.roster_setup.disable_all"),
                _ ->
                    minecraft.gui.setScreen(
                        new SetupConfirmScreen(
                            this,
                            Component.translatable("screen.veiled.setup.disable_all_confirm"),
                            () -> {
                              // goBack here belongs to this screen rather than to the confirmation
                              // screen, so confirming leaves the actions screen as well.
                              ClientPlayNetworking.send(new RolePoolOperationPayload(RolePoolOperation.DISABLE_ALL));
                              goBack();
                            })))
            .bounds(x, 80, w, 20)
            .build());
    addRenderableWidget(
        Button.builder(Component.translatable("gui.veiled.back"), _ -> goBack())
            .bounds(x, SetupLayout.footerY(height), w, 20)
            .build());
  }
}
