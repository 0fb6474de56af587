/*
 * Shows a PublishedCartographyBrowser full-screen, not embedded, passing itself as the browser's
 * shell and forwarding init, tick and rendering to it. Whether it is closed or simply removed, the
 * browser's leave runs so that a pending catalogue request is cancelled. onClose, which the
 * browser also calls from its plain list, then returns to the previous screen.
 */
package net.dornerex.veiled.client.screen.cartography.viewer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PublishedCartographyScreen extends Screen {
   private final Screen back;
   private final PublishedCartographyBrowser browser = new PublishedCartographyBrowser(this);

   public PublishedCartographyScreen(Screen back) {
      super(Component.translatable("screen.veiled.room.maps"));
      this.back = back;
   }

   @Override
   protected void init() {
      this.browser.init(this.width, this.height);
      this.addWidget(this.browser);
   }

   @Override
   public void tick() {
      this.browser.tick();
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
      this.browser.extractRenderState(g, mouseX, mouseY, delta);
   }

   @Override
   public boolean isPauseScreen() {
      return false;
   }

   @Override
   public void onClose() {
      this.browser.leave();
      this.minecraft.gui.setScreen(this.back);
   }

   @Override
   public void removed() {
      this.browser.leave();
      super.removed();
   }
}
