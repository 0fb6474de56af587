/*
 * Full-screen host for RosterSetupPage. init defines the body rectangle above the footer, mounts
 * the page with this screen's widget add and remove callbacks, and adds a footer back button.
 * Refreshes and ticks are forwarded to the page, wheel events over the body scroll it first, and
 * page content is drawn after the screen's own render state.
 */
package net.dornerex.veiled.client.screen.setup.roster;

import net.dornerex.veiled.client.screen.setup.dashboard.SetupLayout;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomPageHost;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class RosterSetupScreen extends SetupScreen {
    /**
     * Kept for the screen's lifetime, and mount rebuilds all of its widgets on each init.
     */
    private final RosterSetupPage page = new RosterSetupPage();
    /**
     * Null until init runs; mouseScrolled and extractRenderState check for that.
     */
    private UiRect body;

    public RosterSetupScreen() {
        this(null);
    }

    public RosterSetupScreen(final Screen back) {
        super(back, Component.translatable("screen.veiled.roster_setup"));
    }

    @Override
    protected void init() {
        // Recomputed on every init so the page lays out against the current window size.
        body = new UiRect(0, 18, width, SetupLayout.footerY(height) - 4);
        page.mount(new RoomPageHost(this, this::addRenderableWidget, this::removeWidget, body));
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), _ -> onClose())
                .bounds(SetupLayout.left(width), SetupLayout.footerY(height), SetupLayout.contentWidth(width), 20)
                .build());
    }

    @Override
    public void refreshFromView() {
        refresh();
    }

    public void refresh() {
        page.refresh();
    }

    @Override
    public void tick() {
        super.tick();
        page.tick();
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // While the search box has focus, the inventory key goes to the box instead of the
        // screen's own key handling.
        if (page.search() != null
                && getFocused() == page.search()
                && minecraft.options.keyInventory.matches(event)) {
            return page.search().keyPressed(event);
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(final double x,
                                 final double y,
                                 final double horizontal,
                                 final double vertical) {
        // The page scrolls only when the pointer is over the body and the page reports movement;
        // otherwise the screen's default handling runs.
        return (body != null && body.contains(x, y) && page.scroll(vertical))
                || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void extractRenderState(final net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                                   final int mouseX,
                                   final int mouseY,
                                   final float delta) {
        // The screen's own state is extracted first, so page content is drawn on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (body != null) page.extractContent(graphics, mouseX, mouseY);
    }
}
