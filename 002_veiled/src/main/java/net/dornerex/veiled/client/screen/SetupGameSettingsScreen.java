/*
 * Lists the game settings that are not owned by a role, one section at a time, on top of
 * GameSettingListScreen. This class supplies the inclusion test, the section arrows and the two
 * reset buttons; changing section calls categoryChanged. Reset category sends a clear for each
 * listed setting that is overridden or has a pending draft edit, and discards those drafts. Reset
 * all discards every draft it can reach and sends a single clear-all payload. Both resets sit
 * behind a SetupConfirmScreen, and their callbacks end with refresh.
 */
package net.dornerex.veiled.client.screen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.ClientGameSettingsState;
import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.config.GameSettingSection;
import net.dornerex.veiled.network.payload.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.ClearAllGameSettingOverridesPayload;
import net.dornerex.veiled.network.view.GameSettingsView;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SetupGameSettingsScreen extends GameSettingListScreen {
    /**
     * Fixed cycle order; changeSection wraps around at both ends.
     */
    private static final GameSettingSection[] SECTIONS = {GameSettingSection.TIMING,
            GameSettingSection.MATCH_RULES, GameSettingSection.MOVEMENT,
            GameSettingSection.PRESENTATION, GameSettingSection.PROMPTS, GameSettingSection.VOICE};
    private GameSettingSection selectedSection;

    public SetupGameSettingsScreen(Screen back) {
        this(back, GameSettingSection.TIMING, null);
    }

    public SetupGameSettingsScreen(Screen back, GameSettingSection section, String highlightedSettingId) {
        // Passes a filter that accepts no setting; this screen's own selection is its includes
        // override.
        super(back, Component.translatable("screen.veiled.setup.game_settings"), key -> false);
        this.selectedSection = section;
        // highlightedSettingId is null when the one-argument constructor is used.
        highlight(highlightedSettingId);
    }

    @Override
    protected boolean includes(GameSettingDefinition key) {
        // Only settings with no owning role that belong to the selected section are included.
        return key.ownerRoleId().isEmpty() && key.section() == selectedSection;
    }

    @Override
    protected void addCategoryControls() {
        int x = SetupLayout.left(width), w = SetupLayout.contentWidth(width);
        addRenderableWidget(Button.builder(Component.literal("<"),
                        ignored -> changeSection(-1)).bounds(x, 30, 24, 20).build());
        // The section label also advances like the ">" arrow.
        addRenderableWidget(Button.builder(Component.translatable(
                                "screen.veiled.setup.section." + selectedSection.name().toLowerCase(java.util.Locale.ROOT)),
                        ignored -> changeSection(1)).bounds(x + 28, 30, w - 56, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"),
                        ignored -> changeSection(1)).bounds(x + w - 24, 30, 24, 20).build());
    }

    private void changeSection(int delta) {
        // indexOf returns -1 for a section not in SECTIONS, and floorMod still wraps it. With -1,
        // "<" gives index 4 and ">" gives index 0.
        int current = java.util.Arrays.asList(SECTIONS).indexOf(selectedSection);
        selectedSection = SECTIONS[Math.floorMod(current + delta, SECTIONS.length)];
        categoryChanged();
    }

    @Override
    protected void addResetControls() {
        int x = SetupLayout.left(width), w = SetupLayout.contentWidth(width);
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.setup.reset_category"),
                        ignored -> minecraft.gui.setScreen(new SetupConfirmScreen(this,
                                Component.translatable("screen.veiled.setup.reset_category_confirm"), () -> {
                            // entries() is read, and draft.changing is checked, before
                            // draft.discard clears the pending edits.
                            java.util.List<ApplyGameSettingOverridesPayload.Change> changes = entries().stream()
                                    .filter(entry -> entry.overridden() || draft.changing(entry.id()))
                                    .map(entry -> new ApplyGameSettingOverridesPayload
                                            .Change(entry.id(), true, "")).toList();
                            draft.discard(entries());
                            // No payload is sent when nothing in the section differs from the
                            // defaults.
                            if (!changes.isEmpty()) {
                                ClientPlayNetworking.send(new ApplyGameSettingOverridesPayload(changes));
                            }
                            refresh();
                        })))
                .bounds(x, height - 54, (w - 6) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.setup.reset_all"),
                        ignored -> minecraft.gui.setScreen(new SetupConfirmScreen(this,
                                Component.translatable("screen.veiled.setup.reset_all_confirm"), () -> {
                            GameSettingsView view = ClientGameSettingsState.view();
                            // With no cached view, the drafts are left as they are, but clear-all
                            // is still sent.
                            if (view != null) {
                                draft.discard(view.settings());
                            }
                            ClientPlayNetworking.send(new ClearAllGameSettingOverridesPayload());
                            refresh();
                        })))
                .bounds(x + (w + 6) / 2, height - 54, (w - 6) / 2, 20).build());
    }
}
