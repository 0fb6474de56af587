/*
 * Forwards almost all of its work to one BookAndLettersPanel. Init sizes the panel and registers
 * it as a widget, and ticks, background and foreground rendering, key presses, view refreshes and
 * removal all call through to it. The screen itself decides only closing, which returns to the
 * back screen, and the input rules around the panel: movement stays allowed, gameplay hotkeys
 * follow BookGameplayInput, and the game does not pause. Its workspace token is whatever the panel
 * reports.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.Set;

import net.dornerex.veiled.client.BookGameplayInput;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.VeiledScreenInputPolicy;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.book.BookWorkspaceSurface;
import net.dornerex.veiled.client.screen.book.BookWorkspaceToken;
import net.dornerex.veiled.client.screen.book.screen.BookSurface;
import net.dornerex.veiled.client.screen.inventory.PanelInventoryScreen;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.UiDomain;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Book-and-letter screen over the player's container menu: the hotbar stays usable while one
 * BookAndLettersPanel shows the book, the letters and the envelope dock. Book position and letter
 * state live in the shared ClientLetterPresentationStore, so they survive rebuilds and reopening.
 */
public final class BookAndLetterScreen<M extends AbstractContainerMenu> extends PanelInventoryScreen<M>
        implements LiveVeiledScreen, BookSurface, VeiledScreenInputPolicy, BookWorkspaceSurface {
    private final Screen back;
    private final BookAndLettersPanel panel;

    public BookAndLetterScreen(M menu, Player player) {
        this(menu, player, null, null);
    }

    public BookAndLetterScreen(M menu, Player player, Screen back) {
        this(menu, player, back, null);
    }

    /**
     * initialLetter asks for one letter kind to be shown on the first init only; back is the
     * screen restored on close.
     */
    public BookAndLetterScreen(M menu, Player player, Screen back, LetterKind initialLetter) {
        super(menu, player, Component.translatable("screen.veiled.book_and_letter"));
        this.back = back;
        // The panel gets suppliers, not values, so it reads the main arm and game view at the time
        // of use.
        this.panel = new BookAndLettersPanel(this, player::getMainArm, ClientGameState::view, initialLetter);
    }

    @Override
    public BookWorkspaceToken bookWorkspaceToken() {
        return panel.workspaceToken();
    }

    @Override
    protected void initVeiledWidgets() {
        // The panel is sized before it is registered, so it has a layout by the time events reach
        // it.
        panel.init(width, height);
        addWidget(panel);
    }

    @Override
    protected GuiEventListener panelInput() {
        return panel;
    }

    @Override
    protected boolean clearPanelDraggingOnRelease() {
        return true;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The base container tick runs before the panel's.
        panel.tick();
    }

    @Override
    protected void extractVeiledBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        panel.extractBackground(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The panel draws after the base screen, so its content lies over the inventory rendering.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        panel.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The book key and the inventory key both close the screen unless text is being edited; other
     * keys go to the panel first.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!RoomNavigation.editingText(this)
                && (VeiledKeyMappings.matchesBookAndLetter(event) || minecraft.options.keyInventory.matches(event))) {
            onClose();
            return true;
        }
        // The panel sees the key first; the base screen gets it only when the panel does not
        // consume it.
        return panel.keyPressed(event) || super.keyPressed(event);
    }

    @Override
    public void refreshFromView() {
        panel.refreshFromView();
    }

    @Override
    public void refreshFromView(Set<UiDomain> changes) {
        // Passes on which UI domains changed, so the panel can refresh only what they affect.
        panel.refreshFromView(changes);
    }

    public void openTerm(String termId) {
        panel.openTerm(termId);
    }

    @Override
    public boolean allowMovement() {
        return true;
    }

    @Override
    public boolean allowGameplayHotkeys() {
        return BookGameplayInput.eligible(this);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the book is open.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(back);
    }

    @Override
    public void removed() {
        // The panel is told first, before the base screen finishes its own removal.
        panel.removed();
        super.removed();
    }
}
