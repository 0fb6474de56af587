package net.dornerex.veiled.client.hosting;

import java.util.function.Consumer;

import net.dornerex.veiled.client.screen.setup.room.RoomPageHost;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Screen that places a HostCataloguePage in a centred body area with a back button below it, and
 * forwards scroll, tick and rendering to the page. In room-selection mode the page gets no
 * selection callback. Otherwise choosing a release closes the page and either opens a launch
 * review for it or hands it to the supplied consumer and returns to the parent.
 */
public final class HostCatalogueScreen extends Screen {
    private final Screen parent;
    private final boolean roomSelection;
    private final HostCataloguePage page;

    public HostCatalogueScreen(Screen parent) {
        this(parent, false);
    }

    public HostCatalogueScreen(Screen parent, boolean roomSelection) {
        this(parent, roomSelection, null);
    }

    HostCatalogueScreen(Screen parent, Consumer<MapRelease> choose) {
        this(parent, false, choose);
    }

    private HostCatalogueScreen(Screen parent, boolean roomSelection, Consumer<MapRelease> choose) {
        super(Component.translatable("screen.veiled.host.select_map"));
        this.parent = parent;
        this.roomSelection = roomSelection;
        page = roomSelection ? new HostCataloguePage() : new HostCataloguePage(selected -> {
            closePage();
            // Without a consumer, selection continues to the launch review, which receives this
            // screen's parent rather than this screen.
            if (choose == null) minecraft.gui.setScreen(new HostLaunchReviewScreen(parent, selected));
            else {
                choose.accept(selected);
                minecraft.gui.setScreen(parent);
            }
        });
    }

    private void closePage() {
        page.close();
    }

    public boolean roomSelection() {
        return roomSelection;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Centres a body of at most 340 px with at least 8 px margins; on a 400 px wide screen x
        // is 30 and w is 340.
        int x = Math.max(8, width / 2 - 170), w = Math.min(340, width - 16);
        page.mount(new RoomPageHost(this, widget -> addRenderableWidget(widget), widget -> removeWidget(widget),
                new UiRect(x, 28, x + w, height - 36)));
        addRenderableWidget(Button.builder(CommonComponents.GUI_BACK, b -> onClose()).bounds(x, height - 28, w, 20).build());
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return page.scroll(vertical) || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void tick() {
        page.tick();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        page.extractContent(graphics, mouseX, mouseY);
    }

    @Override
    public void removed() {
        // The page is unmounted whenever the screen is removed, but closed only on back or
        // selection.
        page.unmount();
    }

    @Override
    public void onClose() {
        closePage();
        minecraft.gui.setScreen(parent);
    }
}
