/*
 * Abstract screen that owns one BookAndLettersPanel and forwards almost every lifecycle, render,
 * mouse, key and refresh call to it. The constructor chosen decides how the panel opens: on a
 * reference context, on an initial letter when that context is null, or on a fixed preview
 * document. init sizes the panel and registers it as the child widget, and removed lets the panel
 * clean up before the base class does. While the screen is open the game is not paused and
 * movement stays allowed.
 */
package net.dornerex.veiled.client.screen.book.screen;

import java.util.Set;
import java.util.function.Supplier;

import net.dornerex.veiled.client.BookGameplayInput;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.VeiledScreenInputPolicy;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.book.BookWorkspaceSurface;
import net.dornerex.veiled.client.screen.book.BookWorkspaceToken;
import net.dornerex.veiled.client.screen.book.reference.BookReferenceContext;
import net.dornerex.veiled.client.screen.book.workspace.BookAndLettersPanel;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;

public abstract class BookPanelScreen extends Screen implements LiveVeiledScreen, BookSurface, VeiledScreenInputPolicy, BookWorkspaceSurface {
	protected final BookAndLettersPanel panel;

	@Override
	public BookWorkspaceToken bookWorkspaceToken() {
		return panel.workspaceToken();
	}

	protected BookPanelScreen(Supplier<HumanoidArm> arm, Supplier<PlayerGameView> game,
							  LetterKind initialLetter, BookReferenceContext reference) {
		super(Component.translatable("screen.veiled.book_and_letter"));
		// A null reference makes the panel open on initialLetter; otherwise the reference context
		// decides what it shows and initialLetter is not passed.
		this.panel = reference == null ? new BookAndLettersPanel(this, arm, game, initialLetter)
				: new BookAndLettersPanel(this, arm, game, reference);
	}

	/** Opens the panel on a fixed preview document instead of the live reference. */
	protected BookPanelScreen(Supplier<HumanoidArm> arm, Supplier<PlayerGameView> game, PublicReferenceDocument preview) {
		super(Component.translatable("screen.veiled.book_and_letter"));
		this.panel = new BookAndLettersPanel(this, arm, game, null, preview);
	}

	/** Initializes the panel and registers it as the screen's only child widget. */
	@Override
	protected void init() {
		// The panel is laid out before it is added, so it already has the current width and height
		// when it is registered. Minecraft clears widgets and calls init again on resize, so this
		// pair runs once per rebuild.
		panel.init(width, height);
		addWidget(panel);
	}

	@Override
	public void tick() {
		panel.tick();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractBackground(graphics, mouseX, mouseY, partialTick);
		panel.extractBackground(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		panel.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// The panel is focused only when it handles the click. The dragging flag is set only for
		// button 1, the right button in GLFW numbering.
		boolean handled = panel.mouseClicked(event, doubleClick);
		if (handled) {
			setFocused(panel);
			setDragging(event.button() == 1);
		}
		return handled;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Dragging is cleared before forwarding, so the flag resets even when the panel does not
		// handle the release.
		setDragging(false);
		return panel.mouseReleased(event);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		// Drags go to the panel whether or not the dragging flag was set.
		return panel.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		return panel.mouseScrolled(x, y, horizontal, vertical);
	}

	/**
	 * Closes on the book-and-letter or inventory key unless text is being edited or input is captured;
	 * otherwise delegates the key to the panel.
	 */
	@Override
	public boolean keyPressed(KeyEvent event) {
		// The close check runs before the panel sees the key, so these keys never reach it while
		// they close the screen. The text-editing check keeps a typed letter that matches either
		// key from closing the screen mid-edit.
		if (!RoomNavigation.editingText(this) && !isInputCaptured()
				&& (VeiledKeyMappings.matchesBookAndLetter(event) || minecraft.options.keyInventory.matches(event))) {
			onClose();
			return true;
		}
		// Keys the panel does not handle fall through to the base screen, which handles keys such
		// as Escape.
		return panel.keyPressed(event) || super.keyPressed(event);
	}

	@Override
	public void refreshFromView() {
		panel.refreshFromView();
	}

	@Override
	public void refreshFromView(Set<UiDomain> changes) {
		panel.refreshFromView(changes);
	}

	public void openTerm(String key) {
		panel.openTerm(key);
	}

	@Override
	public boolean allowMovement() {
		return true;
	}

	/** Gameplay hotkeys are allowed only when {@link BookGameplayInput} deems this screen eligible. */
	@Override
	public boolean allowGameplayHotkeys() {
		return BookGameplayInput.eligible(this);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void removed() {
		// The panel is torn down first so it can still reach this screen during its own cleanup.
		panel.removed();
		super.removed();
	}
}
