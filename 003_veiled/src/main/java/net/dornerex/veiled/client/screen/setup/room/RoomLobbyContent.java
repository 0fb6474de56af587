/*
 * Builds the widgets for the room lobby body, shifted up by scrollOffset, hands each one to add,
 * and returns the height of the content so the caller can size its scrolling. Its modes are a
 * preset list, a single cartography button, or the default lobby. The default lobby shows start
 * issues, the local player's ready toggle, each player with join-state choices, and then issue,
 * preset and book buttons. Widgets outside the body are still added but hidden.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.screen.RoomScreenAccess;
import net.dornerex.veiled.client.screen.cartography.viewer.PublishedCartographyScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.MatchSetupIssueText;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingText;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.setup.ClientSetupOperations;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.network.payload.setup.room.SetLobbyParticipantStatePayload;
import net.dornerex.veiled.network.payload.setup.snapshot.ApplyMatchPresetPayload;
import net.dornerex.veiled.network.view.setup.room.ReadyState;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

record RoomLobbyContent(
        PrivateRoomScreen screen,
        UiRect body,
        Consumer<AbstractWidget> add
) {
    /**
     * presets takes precedence over map. The returned height excludes scrollOffset because it is
     * measured from initial.
     */
    int mount(RoomView room, boolean map, boolean presets, int scrollOffset) {
        var capabilities = room.capabilities();
        var model = SetupDashboardModel.get();
        var minecraft = Minecraft.getInstance();
        var font = minecraft.font;
        // initial records the scrolled starting point, so the returned height does not change with
        // scrolling.
        int y = body.top() + 4 - scrollOffset;
        int x = body.left() + 8;
        int w = Math.max(1, body.width() - 16);
        int initial = y;
        if (presets) {
            // The preset list takes 24 per row: two fixed buttons and one per preset, so three
            // presets return 120.
            bodyButton(Component.translatable("screen.veiled.dashboard.players"), x, y, w, screen::showLobby);
            y += 24;
            bodyButton(Component.translatable("screen.veiled.room.undo_preset"), x, y, w, model::undoPreset)
                    .active = model.canUndoPreset();
            y += 24;
            var snapshot = ClientSetupSnapshotState.available();
            // Without an available snapshot only the two fixed buttons are shown, and the height
            // is 48.
            if (snapshot != null) for (var preset : snapshot.matchPresets()) {
                var control = bodyButton(Component.literal(preset.id()), x, y, w,
                        () -> ClientSetupOperations.send(new ApplyMatchPresetPayload(preset.id())));
                // A preset stays disabled without edit rights, when the preset is not applicable,
                // or while the model is busy.
                control.active = capabilities.editSetup() && preset.applicable() && !model.busy();
                var tooltip = Component.translatable("screen.veiled.setup.match_preset_help");
                // The tooltip adds one line per change in the form "setting: current → proposed",
                // and the error key follows when the preset cannot be applied.
                for (var change : preset.changes()) tooltip.append("\n")
                        .append(Component.translatable(
                                "setting.veiled." + GameSettingText.snakeCase(change.settingId())))
                        .append(": " + change.currentValue() + " → " + change.proposedValue());
                if (!preset.applicable()) tooltip.append("\n").append(Component.translatable(preset.errorKey()));
                control.setTooltip(Tooltip.create(tooltip));
                y += 24;
            }
            return y - initial;
        }
        if (map) {
            bodyButton(Component.translatable("screen.veiled.dashboard.browse_cartography"), x, y, w,
                    () -> minecraft.gui.setScreen(
                            RoomNavigation.referenceChild(this.screen, new PublishedCartographyScreen(this.screen))));
            // A single button row, so the height is always 24.
            return 24;
        }
        // Each issue wraps to w. Its height is lines × (lineHeight + 2) + 4, so two lines at
        // lineHeight 9 give 26. It is shown only when it lies entirely inside the body.
        if (!room.startStatus().issues().isEmpty()) for (var issue : room.startStatus().issues()) {
            var message = MatchSetupIssueText.message(issue);
            int bodyLines = font.split(message, Math.max(1, w)).size();
            int messageHeight = bodyLines * (font.lineHeight + 2) + 4;
            var requirement = new MultiLineTextWidget(x, y, message, font).setMaxWidth(Math.max(1, w));
            requirement.visible = y >= body.top() && y + messageHeight <= body.bottom();
            add.accept(requirement);
            y += messageHeight;
        }
        // The local player's entry is found by UUID. It is null when there is no player or the
        // player is not listed.
        var own = minecraft.player == null ? null : room.players().stream()
                .filter(player -> player.playerId().equals(minecraft.player.getUUID())).findFirst().orElse(null);
        // The ready toggle is shown only to players without the manageSharing capability. A
        // pending ready request relabels the button as a retry.
        if (own != null && !capabilities.manageSharing()) {
            var ready = bodyButton(
                    Component.translatable(ClientRoomState.readyPending()
                            ? "screen.veiled.room.retry_ready"
                            : own.readiness() == ReadyState.READY
                            ? "screen.veiled.room.not_ready"
                            : "screen.veiled.room.ready"), x, y, w,
                    () -> ClientRoomState.setReady(own.readiness() != ReadyState.READY));
            screen.readyControl(ready);
            ready.active = own.maySetReady();
            // A disabled ready button explains the player's readiness status in its tooltip.
            if (!ready.active) {
                ready.setTooltip(Tooltip.create(
                        Component.translatable("screen.veiled.room.readiness."
                                + RoomPlayerStatus.from(own, room.stage(), room.mode()).readiness())));
            }
            y += 24;
        }
        // Each player takes labelHeight + 4 for the label, plus 24 for the row of join-state
        // buttons.
        for (var player : room.players()) {
            var label = RoomPlayerRows.label(player, room.stage(), room.mode());
            int labelHeight = RoomPlayerRows.labelHeight(font, player, room.stage(), room.mode(), w);
            var paragraph = new MultiLineTextWidget(x + 4, y + 2, label, font)
                    .setMaxWidth(Math.max(1, w - 8));
            add.accept(paragraph);
            paragraph.visible = y >= body.top() && y + labelHeight <= body.bottom();
            y += labelHeight + 4;
            /// One equally wide button per join state, left to right; the player's
            /// current state shows as a disabled button.
            int choiceWidth = Math.max(1, w / 3);
            for (var state : JoinState.values()) {
                int buttonX = x + state.ordinal() * choiceWidth;
                var choice = bodyButton(Component.translatable(
                                "screen.veiled.room.participation." + state.name().toLowerCase(Locale.ROOT)),
                        buttonX, y, choiceWidth, () -> {
                            var current = ClientRoomState.view();
                            if (current != null && current.capabilities().editSetup())
                                ClientPlayNetworking.send(new SetLobbyParticipantStatePayload(
                                        room.roomEpoch(), UUID.randomUUID(), room.preferenceRevision(),
                                        player.playerId(), state));
                        });
                // The button for the player's current state is disabled, as are all of them
                // without edit rights.
                choice.active = capabilities.editSetup() && player.state() != state;
            }
            y += 24;
        }
        var session = ClientSetupSnapshotState.available();
        if (session != null && !session.matchSetup().issues().isEmpty()) {
            bodyButton(Component.translatable("screen.veiled.setup.issues"), x, y, w,
                    () -> minecraft.gui.setScreen(RoomScreenAccess.issues(screen)));
            y += 24;
        }
        if (capabilities.editSetup()) {
            bodyButton(Component.translatable("screen.veiled.dashboard.presets"), x, y, w, screen::openPresets);
            y += 24;
        }
        bodyButton(Component.translatable("screen.veiled.room.book"), x, y, w, screen::showBook)
                .active = capabilities.viewReferences();
        // The book button is added without advancing y, so its row's 24 is added here.
        return y + 24 - initial;
    }

    /**
     * Buttons are 20 tall within 24-row steps and are hidden unless they lie entirely inside the
     * body.
     */
    private Button bodyButton(Component label, int x, int y, int width, Runnable action) {
        var button = Button.builder(label, ignored -> action.run()).bounds(x, y, width, 20).build();
        button.visible = y >= body.top() && y + button.getHeight() <= body.bottom();
        add.accept(button);
        return button;
    }
}
