/*
 * Builds a multi-line text widget and a column of full-width buttons for the lobby status, and
 * keeps them in step with a room view. Each button is registered through the supplied callback at
 * construction, so the constructor must run before update. update asks LobbyStatusPresenter for
 * the text and sets each button's active flag from the room, the admin view and the tutorial
 * state, then calls layout. layout and scroll share the scroll state and contentHeight. They first
 * stack the buttons below the text in content coordinates, then shift everything by top minus the
 * scroll offset.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.session.ClientLobbyTutorialState;
import net.dornerex.veiled.client.setup.ClientLobbyActions;
import net.dornerex.veiled.client.setup.ClientSetupDelivery;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialActionPayload;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialStatusPayload;
import net.dornerex.veiled.network.view.setup.room.LobbyActionToken;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminAction;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminView;
import net.dornerex.veiled.network.view.setup.room.LobbyStatusView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Scrollable lobby status text with the action buttons laid out below it. */
final class LobbyStatusPanel {
    private final VerticalScrollState scroll;
    private final Minecraft client;
    private final MultiLineTextWidget details;
    private final Button setup;
    private final Button resend;
    private final Button releaseBrowser;
    /**
     * EnumMap iterates in enum ordinal order, so layout stacks these buttons in the order the
     * constants are declared; the same holds for the admin action map below.
     */
    private final EnumMap<LobbyTutorialActionPayload.Action, Button> tutorialActions =
            new EnumMap<>(LobbyTutorialActionPayload.Action.class);
    private final EnumMap<LobbyAdminAction, Button> actions = new EnumMap<>(LobbyAdminAction.class);
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    /**
     * Action token from the admin view of the last update. The admin-action buttons send it and do
     * nothing while it is null.
     */
    private LobbyActionToken displayedToken;
    /**
     * Height of the text plus the active buttons and gaps, measured from the content origin.
     * layout sets it, and it bounds the scroll range.
     */
    private int contentHeight;

    LobbyStatusPanel(Minecraft client, VerticalScrollState scroll, Consumer<AbstractWidget> add, int left,
            int top, int width, int height, Runnable browseReleases) {
        this.client = client;
        this.scroll = scroll;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // The text starts at the panel's top-left with an empty message and wraps at the panel
        // width.
        details = new MultiLineTextWidget(left, top, Component.empty(), client.font).setMaxWidth(width);
        setup = addButton(add, Component.translatable("lobby.veiled.open_setup"),
                () -> ClientSetupDelivery.open(client, ClientSetupDelivery.Destination.DASHBOARD, 0L));
        // One button per admin action. The click handler reads displayedToken when it runs, not
        // when it is built, so it always sends the token from the latest update.
        for (LobbyAdminAction action : LobbyAdminAction.values()) {
            actions.put(action, addButton(add, LobbyStatusPresenter.action(action), () -> {
                if (displayedToken != null) ClientLobbyActions.request(action, displayedToken);
            }));
        }
        // The label key is "veiled.tutorial.action." followed by the action's constant name in
        // lower case with the root locale.
        for (LobbyTutorialActionPayload.Action action : LobbyTutorialActionPayload.Action.values()) {
            tutorialActions.put(action, addButton(add,
                    Component.translatable("veiled.tutorial.action."
                            + action.name().toLowerCase(Locale.ROOT)),
                    () -> ClientLobbyTutorialState.request(action)));
        }
        releaseBrowser = addButton(add, Component.translatable("lobby.veiled.browser.title"), browseReleases);
        resend = addButton(add, Component.translatable("lobby.veiled.action.resend"), ClientLobbyActions::retry);
    }

    /**
     * Every button starts at (left, top) with the panel width and a height of 20. layout later
     * moves it to its real Y.
     */
    private Button addButton(Consumer<AbstractWidget> add, Component label, Runnable run) {
        Button button = Button.builder(label, ignored -> run.run()).bounds(left, top, width, 20).build();
        add.accept(button);
        return button;
    }

    void update(RoomView room) {
        MutableComponent text = Component.empty();
        LobbyStatusView status = room == null ? null : room.lobbyStatus().orElse(null);
        // With no room or no lobby status, the text is a single unavailable line, and every button
        // that depends on the status or admin view turns inactive below.
        if (status == null) text.append(Component.translatable("lobby.veiled.destination.unavailable"));
        else {
            // With no local player the UUID is null, and the presenter then reports the presence
            // as transitioning.
            UUID player = client.player == null ? null : client.player.getUUID();
            for (Component line : LobbyStatusPresenter.details(room, player, ClientLobbyActions.pending(),
                    ClientLobbyActions.feedback())) {
                // Presenter lines are joined with a blank line between them. Checking for existing
                // siblings keeps a gap from appearing before the first line.
                if (!text.getSiblings().isEmpty()) text.append("\n\n");
                text.append(line);
            }
        }
        details.setMessage(text);
        LobbyAdminView admin = status == null ? null : status.administration().orElse(null);
        // The release browser button is usable only when the status carries an admin view.
        releaseBrowser.active = admin != null;
        displayedToken = admin == null ? null : admin.actionToken().orElse(null);
        LobbyTutorialStatusPayload.Status tutorialStatus = ClientLobbyTutorialState.status();
        List<LobbyTutorialActionPayload.Action> allowed =
                ClientLobbyTutorialState.availableActions(tutorialStatus);
        tutorialActions.forEach((action, button) -> button.active =
                status != null && allowed.contains(action));
        // The setup button depends only on the room's editSetup capability, not on the lobby
        // status.
        setup.active = room != null && room.capabilities().editSetup();
        // Resend is active only while an admin view exists and a request is pending. The admin
        // actions below are then disabled. For example, if the admin view lists an action and a
        // request is pending, that action's button goes inactive and resend becomes active, so
        // only a retry can be clicked.
        resend.active = admin != null && ClientLobbyActions.pending();
        actions.forEach((action, button) -> button.active =
                admin != null && admin.actions().contains(action) && !resend.active);
        // The text height and the set of active buttons may have changed, so the positions are
        // recomputed.
        layout();
    }

    /**
     * Returns false when the scroll state reports no movement and leaves the layout untouched; the
     * screen uses false to pass the event on.
     */
    boolean scroll(double amount) {
        if (!scroll.scroll(amount, contentHeight, height)) return false;
        layout();
        return true;
    }

    Button releaseBrowserButton() {
        return releaseBrowser;
    }

    MultiLineTextWidget details() {
        return details;
    }

    /**
     * Clips the text to the panel rectangle. Buttons are drawn by the screen, and their visible
     * flag set in place keeps them inside the panel.
     */
    void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.enableScissor(left, top, left + width, top + height);
        details.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.disableScissor();
    }

    private void layout() {
        // Positions are first computed from a content origin of 0, with an 8-pixel gap below the
        // text. For example, with text 30 high, setup goes at 38. If setup is active, the release
        // button goes at 62. An inactive button shares its Y with the next one and takes no space.
        int y = details.getHeight() + 8;
        setup.setY(y);
        if (setup.active) y += 24;
        releaseBrowser.setY(y);
        if (releaseBrowser.active) y += 24;
        for (Button button : actions.values()) {
            button.setY(y);
            if (button.active) y += 24;
        }
        for (Button button : tutorialActions.values()) {
            button.setY(y);
            if (button.active) y += 24;
        }
        resend.setY(y);
        if (resend.active) y += 24;
        // The final y includes the last 24-pixel step, so contentHeight covers every active
        // button.
        contentHeight = y;
        // Clamping before the offset is read keeps a shrunken content from leaving the offset past
        // its end.
        scroll.clamp(contentHeight, height);
        details.setY(top - scroll.offset());
        place(setup);
        place(releaseBrowser);
        actions.values().forEach(this::place);
        tutorialActions.values().forEach(this::place);
        place(resend);
    }

    private void place(Button button) {
        // Converts a content Y to a screen Y. For example, with top 28 and offset 10, content Y 38
        // becomes 56. This works only because layout resets every Y before place adds the offset.
        int y = button.getY() + top - scroll.offset();
        button.setY(y);
        // A button is shown only when it is active and lies wholly inside the panel; a partly
        // clipped button is hidden.
        button.visible = button.active && y >= top && y + button.getHeight() <= top + height;
    }
}
