/*
 * A sub-screen that centres a LobbyStatusPanel above a back button and refreshes it from
 * ClientRoomState when the lobby-status or context domains change. The panel's release button
 * opens a LobbyReleaseBrowserScreen that is cached for the current room epoch. The screen returns
 * focus to that button when it comes back. refreshFromView drops the cached browser when the epoch
 * changes or the admin view disappears. Closing goes back to the parent and then runs the supplied
 * callback.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

/** Shows the lobby status panel with a back button. */
public final class LobbyStatusScreen extends VeiledSubScreen {
    /**
     * Kept as a field so the scroll position survives init being rerun, for example on resize.
     */
    private final VerticalScrollState scroll = new VerticalScrollState();
    private final Runnable returned;
    private LobbyStatusPanel panel;
    /**
     * Set when leaving for the browser so that the next init focuses the release button again.
     */
    private boolean restoreBrowserFocus;
    private LobbyReleaseBrowserScreen releaseBrowser;
    /**
     * Room epoch that the cached browser screen was built for; null when nothing is cached.
     */
    private UUID browserEpoch;

    public LobbyStatusScreen(Screen parent, Runnable returned) {
        super(parent, Component.translatable("screen.veiled.lobby.status"));
        this.returned = returned;
    }

    @Override
    protected void init() {
        // The content is at most 360 wide and at least 1. For example, a 300-wide screen gives 284
        // with left at 8. The panel spans from y 28 to height minus 34, above the back button at
        // height minus 26.
        int contentWidth = Math.max(1, Math.min(width - 16, 360));
        int left = (width - contentWidth) / 2;
        panel = new LobbyStatusPanel(minecraft, scroll, this::addRenderableWidget, left, 28, contentWidth,
                Math.max(1, height - 62), () -> {
                    RoomView room = ClientRoomState.view();
                    if (room == null) return;
                    // Reuses the cached browser for the same epoch and builds a new one when the
                    // epoch differs.
                    if (!room.roomEpoch().equals(browserEpoch)) {
                        browserEpoch = room.roomEpoch();
                        releaseBrowser = new LobbyReleaseBrowserScreen(this, browserEpoch);
                    }
                    restoreBrowserFocus = true;
                    minecraft.gui.setScreen(releaseBrowser);
                });
        // The text widget is added as a plain widget, not a renderable one, because the panel
        // draws it itself under the clip.
        addWidget(panel.details());
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), button -> onClose())
                .bounds(left, height - 26, contentWidth, 20).build());
        refreshFromView();
        // Focus returns to the release button only if it is still visible after the refresh.
        if (restoreBrowserFocus && panel.releaseBrowserButton().visible) setFocused(panel.releaseBrowserButton());
        restoreBrowserFocus = false;
    }

    @Override
    public void refreshFromView() {
        if (panel == null) return;
        RoomView room = ClientRoomState.view();
        // Any epoch change or loss of the admin view discards the cached browser, so the next
        // click builds a fresh one.
        if (room == null || !room.roomEpoch().equals(browserEpoch)
                || room.lobbyStatus().flatMap(status -> status.administration()).isEmpty()) {
            browserEpoch = null;
            releaseBrowser = null;
        }
        panel.update(room);
        // Focus is dropped from a widget that the refresh has hidden.
        if (getFocused() instanceof AbstractWidget widget && !widget.visible) setFocused(null);
    }

    @Override
    public void refreshFromView(Set<UiDomain> changes) {
        if (changes.contains(UiDomain.LOBBY_STATUS) || changes.contains(UiDomain.CONTEXT)) refreshFromView();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // The panel scrolls only when the pointer is within its vertical band from 28 to height
        // minus 34. Otherwise, or when the scroll does not move, the event goes to the superclass.
        return panel != null && y >= 28 && y < height - 34 && panel.scroll(vertical)
                || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The inventory key closes the screen just as the back button does.
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        if (panel != null) {
            // Page Up passes +1 and Page Down passes -1 to the panel; when the scroll does not
            // move, the key goes on to normal handling.
            if (event.key() == SDLScancode.SDL_SCANCODE_PAGEUP && panel.scroll(1)) return true;
            if (event.key() == SDLScancode.SDL_SCANCODE_PAGEDOWN && panel.scroll(-1)) return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        goBack();
        returned.run();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The clipped panel text is drawn before the superclass draws the registered widgets.
        if (panel != null) panel.extract(graphics, mouseX, mouseY, delta);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
