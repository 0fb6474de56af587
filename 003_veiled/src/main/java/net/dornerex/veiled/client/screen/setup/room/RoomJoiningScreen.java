/*
 * Waiting overlay shown while a room join is pending, with a Cancel button and nothing else. The
 * session token and connection are captured once in init. Cancel acts only if that same credential
 * still owns the session and the phase is still AWAITING_ROOM, then starts closing and
 * disconnects. Escape does not close the overlay, and the game is not paused.
 */
package net.dornerex.veiled.client.screen.setup.room;

import net.dornerex.veiled.client.session.ClientRoomSession;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

final class RoomJoiningScreen extends Screen {
    /// The waiting overlay may release only the exact credential, not whichever
    /// room is current when Cancel is pressed.
    private record WaitingTarget(ClientRoomSession.Token token, Connection connection) {}

    RoomJoiningScreen() { super(Component.translatable("connect.joining")); }

    @Override
    protected void init() {
        // With no connection or no token, target is null and Cancel does nothing. A screen resize
        // reruns init and recaptures the credential.
        ClientPacketListener listener = Minecraft.getInstance().getConnection();
        Connection connection = listener == null ? null : listener.getConnection();
        var token = connection == null ? null : ClientRoomSession.token(connection);
        var target = token == null ? null : new WaitingTarget(token, connection);
        addRenderableWidget(Button.builder(
                Component.translatable("gui.cancel"),
                ignored -> cancelWaiting(target)
        ).bounds(width / 2 - 100, height / 2 + 24, 200, 20).build());
    }

    /**
     * Returns silently unless the captured token still owns the captured connection and the
     * session is still awaiting a room.
     */
    private static void cancelWaiting(WaitingTarget target) {
        if (target == null
                || !ClientRoomSession.owns(target.token(), target.connection())
                || ClientRoomSession.phase() != ClientRoomSession.Phase.AWAITING_ROOM) {
            return;
        }
        // The session is moved to closing before the disconnect is issued.
        ClientRoomSession.beginClosing(target.token());
        Minecraft.getInstance().disconnectFromWorld(
                Component.translatable("screen.veiled.room.join_cancelled")
        );
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.centeredText(font, getTitle(), width / 2, height / 2, 0xffffffff);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * With Escape disabled, Cancel is the only way to leave this screen.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
