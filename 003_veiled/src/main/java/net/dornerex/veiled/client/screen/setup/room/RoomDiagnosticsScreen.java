/*
 * Five buttons each start an asynchronous ClientDiagnostics operation, and the text area below
 * shows the diagnostics status and the last result. A click sets pending and rebuilds the widgets,
 * so every action button is recreated inactive until the operation completes. Completion runs on
 * the client thread and is ignored if the room session token differs from the one captured when
 * the screen was created. The result text is wrapped to the screen width and scrolled one line per
 * wheel notch.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class RoomDiagnosticsScreen extends VeiledSubScreen {
    /**
     * Session token taken when the screen is created; results arriving under a different token are
     * dropped.
     */
    private final ClientRoomSession.Token owner = ClientRoomSession.token();
    private String status = "";
    private boolean pending;
    private int statusScroll;

    RoomDiagnosticsScreen(Screen parent) {
        super(parent, Component.translatable("screen.veiled.room.diagnostics"));
    }

    @Override
    protected void init() {
        // For example, a 400-wide screen gives w 360, x 20 and half 178. Paired buttons sit side
        // by side with a 4-pixel gap.
        int w = Math.min(360, width - 16), x = (width - w) / 2, half = (w - 4) / 2;
        action(x, 28, w, Component.translatable("screen.veiled.diagnostics.report"), ClientDiagnostics::reportIssue);
        action(x, 76, half, Component.translatable("screen.veiled.diagnostics.export"), ClientDiagnostics::exportLocal);
        action(x + half + 4, 76, half, Component.translatable("screen.veiled.diagnostics.test"), ClientDiagnostics::testUpload);
        action(x, 98, half, Component.translatable("screen.veiled.diagnostics.profile_start"), () -> ClientDiagnostics.profile(true));
        action(x + half + 4, 98, half, Component.translatable("screen.veiled.diagnostics.profile_save"), () -> ClientDiagnostics.profile(false));
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(x, height - 24, w, 20).build());
    }

    /**
     * Each rebuild reruns init, which calls this again, so the active flag always reflects the
     * current pending value.
     */
    private void action(int x, int y, int w, Component label, Supplier<CompletableFuture<String>> operation) {
        ((Button) addRenderableWidget(Button.builder(label, b -> {
            pending = true;
            rebuildWidgets();
            // The completion callback is moved onto the client thread with execute before it
            // touches screen state.
            operation.get().whenComplete((message, failure) -> minecraft.execute(() -> {
                if (!owner.equals(ClientRoomSession.token())) return;
                pending = false;
                // A failure replaces the message with a generic failed text, and the scroll is
                // reset to the top.
                status = failure == null ? message : Component.translatable("screen.veiled.diagnostics.failed").getString();
                statusScroll = 0;
                // Widgets are rebuilt only if this screen is still showing.
                if (minecraft.gui.screen() == this) rebuildWidgets();
            }));
        }).bounds(x, y, w, 20).build())).active = !pending;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // At least one row is shown. For example, height 236 with a line height of 9 gives 80 / 9
        // = 8 rows.
        int lineY = 126, rows = Math.max(1, (height - 156) / font.lineHeight);
        var lines = font.split(Component.literal(ClientDiagnostics.status() + "\n" + status), Math.max(1, width - 16));
        // Clamping here corrects any overshoot left by the wheel handler, which bounds only the
        // lower end.
        statusScroll = Math.clamp(statusScroll, 0, Math.max(0, lines.size() - rows));
        for (var line : lines.stream().skip(statusScroll).limit(rows).toList()) {
            graphics.text(font, line, 8, lineY, 0xFFFFFFFF, false);
            lineY += font.lineHeight;
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Each notch moves one line whatever its size, and scrolling up lowers the offset. The
        // event is always consumed.
        statusScroll = Math.max(0, statusScroll - (int) Math.signum(vertical));
        return true;
    }

    @Override
    public void refreshFromView() {}
}
