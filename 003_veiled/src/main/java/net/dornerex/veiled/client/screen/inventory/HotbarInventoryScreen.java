/*
 * Base container screen that places its menu at the vanilla hotbar position instead of the screen
 * centre and draws the hotbar behind the subclass background. init creates a HotbarMenuLayout
 * once, applies it for the player's main arm, and then calls initVeiledWidgets. containerTick
 * reapplies the layout when the main arm changes, and removed restores it. slotClicked first
 * offers each click to handlePopupClick. For a VeiledInventoryMenu it then blocks throws, swaps
 * and bulk moves that touch inaccessible slots or the slot an open popup came from.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class HotbarInventoryScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
	/** Hotbar position and the extent of its chrome, in GUI coordinates. */
	public record ChromeBounds(int x, int y, int top, int left, int right) {
	}

	/** Chrome bounds for the given screen size and main arm. */
	public static ChromeBounds chromeBounds(int width, int height, HumanoidArm mainArm) {
		// left and right are absolute GUI coordinates: x plus the arm-dependent chrome offsets.
		int x = HotbarLayout.x(width);
		return new ChromeBounds(
			x,
			HotbarLayout.y(height),
			HotbarLayout.chromeTop(height),
			x + HotbarLayout.chromeLeft(mainArm),
			x + HotbarLayout.chromeRight(mainArm));
	}

	protected final Player player;
	/** Created on the first init and reused afterwards. */
	private HotbarMenuLayout hotbarLayout;
	/** Main arm the layout was last applied for. */
	private HumanoidArm appliedMainArm;

	protected HotbarInventoryScreen(M menu, Player player, Component title) {
		// 182 by 22 becomes the vanilla image width and height of this screen.
		super(menu, player.getInventory(), title, 182, 22);
		this.player = player;
	}

	@Override
	protected final void init() {
		super.init();
		// Reuse the layout when the screen is initialised again.
		if (hotbarLayout == null) {
			hotbarLayout = new HotbarMenuLayout(menu);
		}
		// Replaces the centred position that super.init computed, so the slots sit where
		// extractBackground draws the hotbar.
		leftPos = HotbarLayout.x(width);
		topPos = HotbarLayout.y(height);
		appliedMainArm = player.getMainArm();
		// The arm is recorded so containerTick can spot a later change; the layout is applied
		// before subclass widgets are created.
		hotbarLayout.apply(appliedMainArm);
		initVeiledWidgets();
	}

	protected abstract void initVeiledWidgets();

	@Override
	public final void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		// Drawn between the vanilla background and the subclass background, so subclass drawing
		// lands on top of the hotbar.
		HotbarRenderer.extract(graphics, player, leftPos, topPos);
		extractVeiledBackground(graphics, mouseX, mouseY, partialTick);
	}

	protected void extractVeiledBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
	}

	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
	}

	@Override
	protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
		// Clicks on the chrome around the hotbar are not treated as outside the screen.
		if (HotbarLayout.containsInventoryChrome(mouseX, mouseY, left, top, player.getMainArm())) {
			return false;
		}
		return super.hasClickedOutside(mouseX, mouseY, left, top);
	}

	@Override
	protected void slotClicked(Slot slot, int slotId, int buttonNum, ContainerInput input) {
		// A subclass popup gets the first chance to consume any click.
		if (handlePopupClick(slot, slotId, buttonNum, input)) {
			return;
		}
		if (menu instanceof VeiledInventoryMenu veil && input == ContainerInput.THROW) {
			// Throws are refused for a null slot, for inaccessible slots, and for the source slot
			// of an open popup.
			if (slot == null || !veil.isAccessibleInventorySlot(slotId) || veil.isPopupOpen() && slotId == veil.popupSourceMenuSlot()) {
				return;
			}
			super.slotClicked(slot, slotId, buttonNum, input);
			return;
		}
		if (menu instanceof VeiledInventoryMenu veil && veil.isPopupOpen()) {
			// While a popup is open, double-click collection, drag distribution and shift-moves
			// are all refused.
			if (input == ContainerInput.PICKUP_ALL || input == ContainerInput.QUICK_CRAFT || input == ContainerInput.QUICK_MOVE) {
				return;
			}
			if (input == ContainerInput.SWAP) {
				if (!veil.isPlayerInventorySlot(slotId)) {
					return;
				}
				// Hotbar keys map to menu slots 0-8, the offhand key to slot 9.
				int swappedMenuSlot = buttonNum == 40 ? 9
					: buttonNum >= 0 && buttonNum < 9 ? buttonNum
					: -1;
				if (swappedMenuSlot < 0) {
					return;
				}
				int source = veil.popupSourceMenuSlot();
				// A swap must leave the popup's source slot untouched on both sides. For example,
				// buttonNum 2 over slot 12 swaps with menu slot 2 unless either slot is the
				// source.
				if (slotId == source || swappedMenuSlot == source) {
					return;
				}
			}
		}
		// Any other click on the popup's source slot is refused while the popup is open.
		if (menu instanceof VeiledInventoryMenu veil && veil.isPopupOpen() && slotId == veil.popupSourceMenuSlot()) {
			return;
		}
		// Double-click collection may only start from a slot that maps to a hotbar index.
		if (input == ContainerInput.PICKUP_ALL && (slot == null || HotbarMenuLayout.hotbarIndex(menu, slotId).isEmpty())) {
			return;
		}
		super.slotClicked(slot, slotId, buttonNum, input);
	}

	protected boolean handlePopupClick(Slot slot, int menuSlot, int mouseButton, ContainerInput input) {
		return false;
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		HumanoidArm currentArm = player.getMainArm();
		// The null check skips ticks before the first init; afterwards the layout is reapplied
		// only when the arm has changed.
		if (hotbarLayout != null && currentArm != appliedMainArm) {
			appliedMainArm = currentArm;
			hotbarLayout.apply(currentArm);
		}
	}

	@Override
	public void removed() {
		// Undo the slot layout applied for this screen.
		if (hotbarLayout != null) {
			// Restores the slot layout before vanilla removal runs; does nothing if init never
			// ran.
			hotbarLayout.restore();
		}
		super.removed();
	}
}
