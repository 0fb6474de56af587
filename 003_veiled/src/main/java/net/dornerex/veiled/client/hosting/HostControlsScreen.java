package net.dornerex.veiled.client.hosting;

import net.dornerex.veiled.client.hosting.admission.HostAccessModel;
import net.dornerex.veiled.client.hosting.admission.HostAdmissionPresenter;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.setup.room.RoomPageHost;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen for an active host that shows the invite panel above an access page and offers back and
 * stop buttons. Each tick checks that the presenter still has this host and that the local owner's
 * invite panel is this one; if either check fails, the screen leaves. Leaving unmounts the page
 * and disposes the access model before navigating back.
 */
public final class HostControlsScreen extends Screen {
    private final Screen parent;
    private final HostController host;
    private final HostInvitePanel invite;
    private final HostAccessModel access;
    private final HostAccessPage page;

    public HostControlsScreen(Screen parent, HostController host) {
        super(Component.translatable("hosting.veiled.controls"));
        this.parent = parent;
        this.host = host;
        invite = new HostInvitePanel(host);
        // The access model gets a no-op callback; the page picks up changes through its own
        // tick-driven refresh.
        access = new HostAccessModel(host, () -> {});
        page = new HostAccessPage(access);
    }

    @Override public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        int x = Math.max(8, width / 2 - 150), w = Math.min(300, width - 16);
        // The invite panel starts below the title drawn at y 12; the access body starts 4 px below
        // the measured panel and never ends above its own top.
        int inviteTop = 12 + font.lineHeight + 4, inviteHeight = invite.measure(font, w, 28);
        invite.init(font, x, inviteTop, widget -> addRenderableWidget(widget));
        page.mount(new RoomPageHost(this, widget -> addRenderableWidget(widget), widget -> removeWidget(widget),
                new UiRect(x, inviteTop + inviteHeight + 4, x + w, Math.max(inviteTop + inviteHeight + 4, height - 34))));
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), ignored -> onClose())
                .bounds(x, height - 26, (w - 4) / 2, 20).build());
        // Stop asks for confirmation; confirming closes the host only while the presenter still
        // reports it, and any other answer returns to this screen.
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.host.stop"), ignored -> minecraft.gui.setScreen(RoomNavigation.child(new ConfirmScreen(yes -> {
            if (yes && HostAdmissionPresenter.current(host) != null) host.close();
            else minecraft.gui.setScreen(this);
        }, Component.translatable("screen.veiled.host.stop"), Component.translatable("hosting.veiled.stop_warning")))))
                .bounds(x + (w + 4) / 2, height - 26, (w - 4) / 2, 20).build());
    }

    @Override public void tick() {
        if (HostAdmissionPresenter.current(host) == null || HostInvitePanel.forLocalOwner(invite) != invite) { onClose(); return; }
        invite.tick(font);
        page.tick();
    }

    @Override public void onClose() {
        page.unmount();
        access.dispose();
        RoomNavigation.back(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Invite and page content are extracted before super, so the screen's widgets and title
        // come after them.
        invite.extract(graphics, font);
        page.extractContent(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
    }

    @Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return page.scroll(vertical) || super.mouseScrolled(x, y, horizontal, vertical);
    }
}
