/*
 * Shows one page of game settings from a GameSettingsPage, with Apply and Back buttons in the
 * footer. The page is mounted into a host that adds and removes this screen's widgets inside the
 * band between the title area and the footer. Its draft comes from SetupDashboardModel.get()
 * instead of being created here. The Apply button doubles as a retry button while
 * ClientSetupOperations awaits an acknowledgment. Its label and active state are refreshed on
 * every tick and after each press.
 */
package net.dornerex.veiled.client.screen.setup.settings;

import java.util.function.Predicate;

import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupLayout;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomPageHost;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.setup.ClientSetupOperations;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.config.settings.GameSettingSection;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class GameSettingListScreen extends SetupScreen implements GameSettingsViewConsumer {
    protected final GameSettingDraft draft = SetupDashboardModel.get().settingsDraft();
    private final GameSettingsPage page;
    private Button apply;

    public GameSettingListScreen(Screen back, Component title, Predicate<GameSettingDefinition> filter) {
        this(back, title, new GameSettingsPage(filter));
    }

    protected GameSettingListScreen(Screen back, Component title, GameSettingsPage page) {
        super(back, title);
        this.page = page;
    }

    public static GameSettingListScreen timing(Screen back) {
        return section(back, GameSettingSection.TIMING, "timing");
    }

    public static GameSettingListScreen rules(Screen back) {
        return section(back, GameSettingSection.MATCH_RULES, "rules");
    }

    /**
     * The title is a key suffix: "timing" becomes "screen.veiled.settings.timing". The page is
     * limited to the given section.
     */
    public static GameSettingListScreen section(
        Screen back, GameSettingSection section, String title) {
        return new GameSettingListScreen(back,
            Component.translatable("screen.veiled.settings." + title),
            new GameSettingsPage(section, null));
    }

    /**
     * Returns this so it can be chained after a factory, as in timing(back).highlight(id).
     */
    public GameSettingListScreen highlight(String id) {
        page.highlight(id);
        return this;
    }

    @Override
    public void refreshFromView() { page.refresh(); }

    @Override
    public void refreshFromGameSettings() { page.refresh(); }

    public void refresh() { page.refresh(); }

    @Override
    protected void init() {
        // The page rectangle runs from y 30 down to 32 pixels above the bottom. The lower edge is
        // clamped to at least 30 so the band never inverts on a very short window.
        page.mount(new RoomPageHost(this,
            child -> addRenderableWidget(child), child -> removeWidget(child),
            new UiRect(0, 30, width, Math.max(30, height - 32))));
        // The footer is split into two buttons (w - 6) / 2 wide with a 6 pixel gap. For w = 300
        // each is 147 wide, and Back starts at x + 153.
        int x = SetupLayout.left(width), w = SetupLayout.contentWidth(width);
        // While an acknowledgment is awaited a press retries; otherwise it applies through the
        // dashboard model. updateApply then runs at once, so the label does not lag until the next
        // tick.
        apply = addRenderableWidget(Button.builder(
            Component.translatable("screen.veiled.game_settings.apply"),
            button -> { if (ClientSetupOperations.awaitingAcknowledgment())
                ClientSetupOperations.retry(); else SetupDashboardModel.get().apply(); updateApply(); })
            .bounds(x, SetupLayout.footerY(height), (w - 6) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"),
            button -> onClose())
            .bounds(x + (w + 6) / 2, SetupLayout.footerY(height), (w - 6) / 2, 20).build());
        updateApply();
    }

    private void updateApply() {
        // apply stays null until init has built it.
        if (apply == null) return;
        boolean retry = ClientSetupOperations.awaitingAcknowledgment();
        apply.setMessage(Component.translatable(retry ?
            "screen.veiled.setup.retry_apply" : "screen.veiled.game_settings.apply"));
        // Retry is always pressable; a normal apply depends on canApply.
        apply.active = retry || SetupDashboardModel.get().canApply();
    }

    /**
     * Refreshing every tick lets the button pick up an acknowledgment or a draft change made
     * elsewhere.
     */
    @Override public void tick() { super.tick(); page.tick(); updateApply(); }
    @Override public void onClose() { goBack(); }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // When an edit box has focus, the inventory key is passed to that box instead of closing
        // the screen, so the key can still be typed.
        if (minecraft.options.keyInventory.matches(event)) {
            if (getFocused() instanceof EditBox field) return field.keyPressed(event);
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Only scrolls inside the list band are offered to the page; others, or ones the page
        // declines, go to the superclass.
        return y >= 30 && y < height - 32 && page.scroll(vertical)
            || super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Page content is drawn after the superclass so it sits on top.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        page.extractContent(graphics, mouseX, mouseY);
    }
}
