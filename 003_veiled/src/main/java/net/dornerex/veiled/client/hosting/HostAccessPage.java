/*
 * Room page that shows a host's access controls: regenerate or reconnect, lock, retry remembering,
 * and approve or reject buttons for each pending join request. rebuild takes a snapshot of the
 * model's summary, remembering-failure flag, deciding flag, result and relay status, and recreates
 * every button from it. refresh compares the model against that snapshot on each tick and rebuilds
 * only on a change; otherwise it just updates the first button's label and enabled state. In
 * requestsOnly mode the host buttons and the context text are left out. Buttons are placed through
 * the page host, offset by the scroll state.
 */
package net.dornerex.veiled.client.hosting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.dornerex.veiled.client.hosting.admission.HostAccessModel;
import net.dornerex.veiled.client.hosting.admission.HostAdmissionPresenter;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.screen.setup.room.RoomPage;
import net.dornerex.veiled.client.screen.setup.room.RoomPageHost;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.server.hosting.HostedAdmissions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class HostAccessPage implements RoomPage {

    protected final HostAccessModel access;

    /**
     * Each button keeps a stable id and its unscrolled y, so focus can be restored after a rebuild
     * and position() can reapply the scroll offset.
     */
    private record Control(String id, AbstractWidget widget, int y) {}

    private final List<Control> controls = new ArrayList<>();
    private final VerticalScrollState scroll = new VerticalScrollState();
    private RoomPageHost pageHost;
    private HostAdmissionPresenter.Summary shown;
    private boolean shownRemember;
    private boolean shownDeciding;
    private String shownResult;
    private String shownRelayStatus;
    private int contentHeight;
    private final boolean requestsOnly;

    public HostAccessPage(HostAccessModel access) {
        this(access, false);
    }

    protected HostAccessPage(HostAccessModel access, boolean requestsOnly) {
        this.access = access;
        this.requestsOnly = requestsOnly;
    }

    @Override
    public void mount(RoomPageHost host) {
        pageHost = host;
        rebuild();
    }

    private void rebuild() {
        // Remembers which control had focus by id, because the widgets are replaced below.
        var focused = controls.stream().filter(control -> pageHost.screen().getFocused() == control.widget())
                .map(Control::id).findFirst().orElse(null);
        controls.forEach(control -> pageHost.remove().accept(control.widget()));
        controls.clear();
        shown = access.summary();
        shownRemember = access.rememberingFailed();
        shownDeciding = access.deciding();
        shownResult = access.result();
        shownRelayStatus = access.relayStatus();
        // Leaves room for the context text that extractContent draws at 12 px spacing: three lines
        // need 44, the extra relay status line needs 56, and requestsOnly draws no text, so it
        // starts at 4.
        int y = requestsOnly ? 4 : shownRelayStatus == null ? 44 : 56;
        int x = pageHost.body().left() + 4;
        int width = Math.max(1, pageHost.body().width() - 8);
        if (!requestsOnly && shown != null) {
            var controller = access.host();
            // Label priority: reconnect when the internet link is down, else retry while the code
            // is unconfirmed, else regenerate.
            var retryKey = controller.internetDisconnected()
                    ? "hosting.veiled.reconnect_internet"
                    : controller.inviteView().codeState() == HostController.CodeState.UNCONFIRMED
                    ? "hosting.veiled.invite.retry_code"
                    : "hosting.veiled.regenerate";
            Button regenerate = button("regenerate",
                    Component.translatable(retryKey), x, y,
                    width, access::regenerate);
            regenerate.active = controller.canReconnect() || controller.canRegenerate();
            y += 24;
            Button lock = button("lock", Component.translatable(shown.locked()
                    ? "hosting.veiled.unlock" : "hosting.veiled.lock"), x, y, width, access::lock);
            lock.active = access.relayControlsAvailable();
            y += 24;
        }
        if (shownRemember) {
            Button retry = button("retry", Component.translatable("hosting.veiled.retry_remember"), x, y, width, access::retryRemembering);
            retry.active = !shownDeciding;
            y += 24;
        }
        // Each request takes 48 px: approve-once spans the full width, and the row below splits
        // into remember and reject; with width 300, remember is 236 wide and reject sits at x+240
        // with width 60.
        if (shown != null) for (var request : shown.requests()) {
            Button once = button(request.id() + "/once", Component.translatable("hosting.veiled.approve_once", request.name()), x, y, width,
                    () -> access.decide(request.id(), HostedAdmissions.Decision.APPROVE_FOR_ROOM));
            once.active = access.canDecide(request.id(), HostedAdmissions.Decision.APPROVE_FOR_ROOM);
            Button remember = button(request.id() + "/remember", Component.translatable("hosting.veiled.approve_remember"), x, y + 22,
                    Math.max(1, width - 64), () -> access.decide(request.id(), HostedAdmissions.Decision.APPROVE_AND_REMEMBER));
            remember.active = access.canDecide(request.id(), HostedAdmissions.Decision.APPROVE_AND_REMEMBER);
            Button reject = button(request.id() + "/reject", Component.translatable("hosting.veiled.reject"), x + Math.max(0, width - 60),
                    y + 22, Math.min(60, width), () -> access.decide(request.id(), HostedAdmissions.Decision.REJECT));
            reject.active = access.canDecide(request.id(), HostedAdmissions.Decision.REJECT);
            y += 48;
        }
        // Reserves 24 px for the result line, which extractContent draws at contentHeight - 20.
        contentHeight = y + (shownResult == null ? 0 : 24);
        scroll.clamp(contentHeight, pageHost.body().height());
        position();
        // Focus returns only to a control with the same id that is still visible.
        if (focused != null) controls.stream().filter(control -> focused.equals(control.id()) && control.widget().visible)
                .findFirst().ifPresent(control -> pageHost.screen().setFocused(control.widget()));
    }

    private Button button(String id, Component text, int x, int y, int width, Runnable action) {
        Button button = Button.builder(text, ignored -> action.run()).bounds(x, y, width, 20).build();
        controls.add(new Control(id, button, y));
        pageHost.add().accept(button);
        return button;
    }

    private void position() {
        for (Control control : controls) pageHost.position(control.widget(), control.y() - scroll.offset());
    }

    @Override
    public void refresh() {
        if (pageHost == null) return;
        // Any difference from the snapshot rebuilds everything; comparing first avoids recreating
        // widgets on every tick.
        if (!Objects.equals(shown, access.summary()) || shownRemember != access.rememberingFailed()
                || shownDeciding != access.deciding() || !Objects.equals(shownResult, access.result())
                || !Objects.equals(shownRelayStatus, access.relayStatus())) rebuild();
        else if (!requestsOnly && shown != null && !controls.isEmpty()) {
            // When host buttons are shown, regenerate is always the first control, because rebuild
            // adds it first in exactly that case.
            Button regenerate = (Button) controls.getFirst().widget();
            var controller = access.host();
            regenerate.active = controller.canReconnect() || controller.canRegenerate();
            regenerate.setMessage(Component.translatable(controller.internetDisconnected()
                    ? "hosting.veiled.reconnect_internet"
                    : controller.inviteView().codeState() == HostController.CodeState.UNCONFIRMED
                    ? "hosting.veiled.invite.retry_code" : "hosting.veiled.regenerate"));
        }
    }

    @Override
    public void tick() {
        refresh();
    }

    @Override
    public boolean scroll(double amount) {
        // Repositions only when the scroll state reports that the offset changed.
        if (!scroll.scroll(amount, contentHeight, pageHost.body().height())) return false;
        position();
        return true;
    }

    @Override
    public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (pageHost == null) return;
        var font = Minecraft.getInstance().font;
        // Clips the text to the body so scrolled content does not draw outside it.
        graphics.enableScissor(pageHost.body().left(), pageHost.body().top(), pageHost.body().right(), pageHost.body().bottom());
        if (!requestsOnly && shown != null && access.host().context() != null) {
            var context = access.host().context();
            int y = pageHost.body().top() + 4 - scroll.offset();
            var sharing = Component.translatable("hosting.veiled.sharing." + context.sharingMode().name().toLowerCase(Locale.ROOT));
            var admission = Component.translatable("hosting.veiled.policy." + context.admissionPolicy().name().toLowerCase(Locale.ROOT));
            graphics.text(font, Component.translatable("hosting.veiled.access.sharing", sharing), pageHost.body().left() + 4, y, 0xFFFFFFFF, false);
            graphics.text(font, Component.translatable("hosting.veiled.access.admission", admission), pageHost.body().left() + 4, y + 12, 0xFFFFFFFF, false);
            graphics.text(font, Component.translatable("hosting.veiled.access.offline",
                    Component.translatable(context.launch().allowOfflineAccounts() ? "gui.yes" : "gui.no")),
                    pageHost.body().left() + 4, y + 24, 0xFFFFFFFF, false);
            if (shownRelayStatus != null) graphics.text(font, Component.translatable(
                    shownRelayStatus), pageHost.body().left() + 4, y + 36, 0xFFFFFF77, false);
        }
        if (shownResult != null) graphics.text(font, Component.translatable(shownResult), pageHost.body().left() + 4,
                pageHost.body().top() + contentHeight - 20 - scroll.offset(), 0xFFFFFF77, false);
        graphics.disableScissor();
        // The onboarding topic is raised only while at least one control is visible.
        if (shown != null && controls.stream().anyMatch(control -> control.widget().visible))
            OnboardingExposure.roomTopic(pageHost.screen(), "host.admission", shown.session());
    }

    @Override
    public void unmount() {
        // Nulling the host makes later refresh and extractContent calls return early until mount
        // is called again.
        if (pageHost != null) controls.forEach(control -> pageHost.remove().accept(control.widget()));
        controls.clear();
        pageHost = null;
    }
}
