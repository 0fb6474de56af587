/*
 * Base for screens built on the player's inventory menu that show only the hotbar and offhand slot
 * along the bottom edge. init puts the container origin at the hotbar's spot. It then lets
 * HotbarMenuLayout move the hotbar and offhand slots into place for the current main arm and
 * disable every other slot, and then calls the subclass hook. Each tick reapplies the layout if
 * the main arm changed, and closing the screen restores the menu.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

abstract class HotbarInventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    protected final Player player;
    /**
     * Built once, on the first init, so its snapshot holds the slots before any apply moved or
     * wrapped them; later inits reuse it.
     */
    private HotbarMenuLayout hotbarLayout;
    private HumanoidArm appliedMainArm;

    protected HotbarInventoryScreen(Player player, Component title) {
        super(player.inventoryMenu, player.getInventory(), title, HotbarLayout.WIDTH, HotbarLayout.HEIGHT);
        this.player = player;
    }

    @Override
    protected final void init() {
        super.init();
        if (hotbarLayout == null) hotbarLayout = new HotbarMenuLayout(menu);
        // Replaces the origin super.init computed, so slot coordinates are relative to the hotbar
        // itself.
        leftPos = HotbarLayout.x(width);
        topPos = HotbarLayout.y(height);
        appliedMainArm = player.getMainArm();
        hotbarLayout.apply(appliedMainArm);
        initVeiledWidgets();
    }

    protected abstract void initVeiledWidgets();

    @Override
    public final void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        extractVeiledBackground(graphics, mouseX, mouseY, partialTick);
        HotbarRenderer.extract(graphics, player, leftPos, topPos);
    }

    protected void extractVeiledBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // No title or inventory labels are drawn.
    }

    /**
     * Clicks on the hotbar or offhand frame are never treated as outside the container.
     */
    @Override
    protected boolean hasClickedOutside(
            double mouseX, double mouseY, int screenLeft, int screenTop) {
        if (HotbarLayout.containsInventoryChrome(mouseX, mouseY, screenLeft, screenTop, player.getMainArm())) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, screenLeft, screenTop);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int buttonNum, ContainerInput containerInput) {
        // Shift-click moves are dropped, and double-click collecting is allowed only from a hotbar
        // slot.
        if (containerInput == ContainerInput.QUICK_MOVE) return;
        if (containerInput == ContainerInput.PICKUP_ALL
                && (slot == null
                        || slotId < InventoryMenu.USE_ROW_SLOT_START
                        || slotId >= InventoryMenu.USE_ROW_SLOT_END)) {
            return;
        }
        super.slotClicked(slot, slotId, buttonNum, containerInput);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        HumanoidArm currentArm = player.getMainArm();
        if (hotbarLayout != null && currentArm != appliedMainArm) {
            appliedMainArm = currentArm;
            hotbarLayout.apply(currentArm);
        }
    }

    @Override
    public void removed() {
        // Puts the original slots back before the screen goes away; skipped if init never ran.
        if (hotbarLayout != null) hotbarLayout.restore();
        super.removed();
    }
}
