/*
 * Lets the player toggle five onboarding preferences, open help, request a replay, reset progress
 * after a confirmation, or go back. The layout is rebuilt after each toggle and whenever tick sees
 * the progress status change from the value read in init. On leaving, navigation returns to the
 * parent (or to this screen after the reset dialog) only if the room session token still equals
 * the one captured when the screen was created; otherwise null is passed.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.Locale;

import net.dornerex.veiled.client.screen.VeiledScreenText;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Focused client-only preference editor and guidance entry point. */
public final class OnboardingSettingsScreen extends Screen {
    /**
     * Array order sets grid position: index % 2 picks the column and index / 2 the row, so index 4
     * lands in the left column at y = 44 + 2 * 24 = 92.
     */
    private static final String[] PREFERENCES = {
            "enabled", "subtitlesEnabled", "recordedNarrationEnabled", "narrationEnabled", "guidedNavigationEnabled"
    };

    private final Screen parent;
    /**
     * Captured once, so the screen can tell whether the session changed while it was open.
     */
    private final ClientRoomSession.Token connection = ClientRoomSession.token();
    private OnboardingProgress.Status status;

    public OnboardingSettingsScreen(Screen parent) {
        super(Component.translatable("onboarding.veiled.settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Panel width is kept between 1 and 430: on a 300-wide screen panel is 284, left is 8 and
        // half is 140.
        int panel = Math.max(1, Math.min(430, width - 16));
        int left = (width - panel) / 2;
        int half = Math.max(1, (panel - 4) / 2);
        // Snapshot that tick compares against to spot a status change.
        status = OnboardingTriggers.PROGRESS.status();
        int y = 44;
        for (int index = 0; index < PREFERENCES.length; index++) {
            String setting = PREFERENCES[index];
            Button button = addRenderableWidget(Button.builder(label(setting), ignored -> {
                // Writes the inverse of the current value, then rebuilds so the label shows the
                // new state.
                ClientOnboarding.preference(setting, !ClientOnboarding.preference(setting));
                rebuildWidgets();
            }).bounds(left + index % 2 * (half + 4), y + index / 2 * 24, half, 20).build());
            // Toggles are disabled while progress is LOADING or READ_ONLY.
            button.active = status != OnboardingProgress.Status.LOADING
                    && status != OnboardingProgress.Status.READ_ONLY;
        }
        // Skips the three preference rows of 24 each, giving y = 116.
        y += 72;
        addRenderableWidget(Button.builder(Component.translatable("onboarding.veiled.help"),
                ignored -> ClientOnboarding.openHelp(this, null)).bounds(left, y, half, 20).build());
        Button replay = addRenderableWidget(Button.builder(Component.translatable("onboarding.veiled.replay"), ignored -> {
            ClientOnboarding.requestReplay();
            onClose();
        }).bounds(left + half + 4, y, half, 20).build());
        // Availability is judged against the parent screen; when off, a tooltip gives the reason.
        replay.active = ClientOnboarding.replayAvailable(parent);
        if (!replay.active) replay.setTooltip(Tooltip.create(Component.translatable("onboarding.veiled.replay_unavailable")));
        y += 24;
        Button reset = addRenderableWidget(Button.builder(Component.translatable("onboarding.veiled.reset"), ignored -> {
            ConfirmScreen confirm = new ConfirmScreen(confirmed -> {
                if (confirmed) ClientOnboarding.resetProgress();
                // After the dialog closes, either answer returns to this screen if the session is
                // unchanged, else null is passed.
                RoomNavigation.back(connection.equals(ClientRoomSession.token()) ? this : null);
            }, Component.translatable("onboarding.veiled.reset"),
                    Component.translatable("onboarding.veiled.reset_confirm"));
            RoomNavigation.openChild(confirm);
        }).bounds(left, y, half, 20).build());
        // Unlike the toggles, reset stays enabled in READ_ONLY and is disabled only while LOADING.
        reset.active = status != OnboardingProgress.Status.LOADING;
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), ignored -> onClose())
                .bounds(left + half + 4, y, half, 20).build());
    }

    @Override
    public void tick() {
        if (status != OnboardingTriggers.PROGRESS.status()) rebuildWidgets();
    }

    private Component label(String setting) {
        return Component.translatable("onboarding.veiled.preference",
                Component.translatable("onboarding.veiled." + setting),
                Component.translatable(ClientOnboarding.preference(setting) ? "options.on" : "options.off"));
    }

    @Override
    public void onClose() {
        RoomNavigation.back(connection.equals(ClientRoomSession.token()) ? parent : null);
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        VeiledScreenText.title(graphics, font, title, width);
        // The lower-cased status name picks the translation key; status is set in init, which runs
        // before rendering.
        MutableComponent progress = Component.translatable("onboarding.veiled.persistence."
                + status.name().toLowerCase(Locale.ROOT));
        graphics.centeredText(font, progress, width / 2, 29, 0xFFD0D0D0);
        // A failed reset takes precedence over the shortcut conflict notice; with neither, nothing
        // more is drawn.
        Component message = OnboardingTriggers.PROGRESS.resetFailed()
                ? Component.translatable("onboarding.veiled.reset_failed")
                : !ClientOnboarding.shortcutAvailable()
                ? Component.translatable("onboarding.veiled.shortcut_conflict") : null;
        if (message == null) return;
        int y = 169;
        // Wraps to the screen width minus 16 and centers each line, but never starts a line left
        // of x = 8.
        for (FormattedCharSequence line : font.split(message, Math.max(1, width - 16))) {
            graphics.text(font, line, Math.max(8, (width - font.width(line)) / 2), y, 0xFFFFB38A, false);
            y += font.lineHeight;
        }
    }
}
