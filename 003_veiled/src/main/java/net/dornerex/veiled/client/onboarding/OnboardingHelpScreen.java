/*
 * Shows a help screen where onboarding topics can be searched, stepped through with arrow buttons,
 * and read in a scrolling detail pane beside the controls. refresh rebuilds the sorted list of
 * matching topic ids from the catalog and keeps the selection inside it; rendering calls refresh
 * again whenever the catalog generation or the selected language changes. Closing goes back to the
 * parent only if the room session token is unchanged since the screen was created.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.client.onboarding.model.OnboardingCatalog;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.sdl.SDLScancode;

/** Searchable browser over the onboarding topics. */
final class OnboardingHelpScreen extends Screen {
    private final Screen parent;
    /**
     * Captured at construction so onClose can tell whether the room session was replaced while
     * this screen was open.
     */
    private final ClientRoomSession.Token connection = ClientRoomSession.token();
    private EditBox search;
    private String query = "", selection, language;
    private List<String> matches = List.of();
    private int detailScroll;
    private long generation;

    OnboardingHelpScreen(Screen parent, String clip) {
        super(Component.translatable("onboarding.veiled.help"));
        this.parent = parent;
        // A clip opens straight onto its topic; with no clip or no topic for it, selection stays
        // null until refresh picks the first match.
        OnboardingCatalog.Topic topic = clip == null ? null
                : OnboardingTracks.catalog().topicForClip(clip);
        selection = topic == null ? null : topic.id();
    }

    @Override
    protected void init() {
        // Column width is half the screen less 16, clamped to 80..190; width 300 gives 134, width
        // 500 gives 190.
        int left = 12, column = Math.max(80, Math.min(190, width / 2 - 16));
        search = addRenderableWidget(new EditBox(font, left, 34, column, 20,
                Component.translatable("gui.search")));
        search.setValue(query);
        // Typing refilters at once; refresh also runs at the end of init, so a resize reapplies
        // the kept query.
        search.setResponder(value -> { query = value; refresh(); });
        addRenderableWidget(Button.builder(Component.literal("<"), button -> select(-1))
                .bounds(left, 60, 30, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), button -> select(1))
                .bounds(left + column - 30, 60, 30, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(left, height - 28, 84, 20).build());
        refresh();
    }

    private void refresh() {
        generation = OnboardingTracks.generation();
        language = minecraft.getLanguageManager().getSelected();
        // An empty filter matches every topic, since contains("") is true; a match may come from
        // the title or the full topic text.
        String filter = query.toLowerCase(Locale.ROOT).strip();
        matches = OnboardingTracks.catalog().topics().keySet().stream().sorted()
                .filter(id -> topicTitle(id).getString().toLowerCase(Locale.ROOT)
                        .contains(filter)
                        || OnboardingTracks.text(id, minecraft).getString()
                        .toLowerCase(Locale.ROOT).contains(filter))
                .toList();
        // Keeps the selection while it still matches; otherwise falls back to the first match, or
        // null when nothing matches, and resets the scroll.
        if (!matches.contains(selection)) {
            selection = matches.isEmpty() ? null : matches.getFirst();
            detailScroll = 0;
        }
    }

    private void select(int offset) {
        if (matches.isEmpty()) return;
        // Wraps with floorMod: with 5 matches, stepping back from index 0 gives floorMod(-1, 5) =
        // 4, the last topic.
        selection = matches.get(Math.floorMod(matches.indexOf(selection) + offset,
                matches.size()));
        detailScroll = 0;
        minecraft.getNarrator().saySystemNow(topicTitle(selection));
    }

    private static Component topicTitle(String id) {
        MutableComponent title = Component.translatable("onboarding.veiled.title." + id);
        // A missing translation makes getString return the key itself, which triggers the fallback
        // built from the id.
        if (!title.getString().equals("onboarding.veiled.title." + id)) return title;
        // Expects ids of the form category.name; a name part first_step becomes the title First
        // step.
        String[] words = id.split("\\.", 2);
        String name = words[1].replace('_', ' ').replace('.', ' ');
        return Component.literal(Character.toUpperCase(name.charAt(0)) + name.substring(1));
    }

    @Override
    public void onClose() {
        // A changed session token sends null instead of the parent, so the old parent is not
        // handed back.
        RoomNavigation.back(connection.equals(ClientRoomSession.token()) ? parent : null);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Page Up scrolls up and Page Down scrolls down by 40 px. Any other key keeps default
        // handling.
        if (event.key() != SDLScancode.SDL_SCANCODE_PAGEUP && event.key() != SDLScancode.SDL_SCANCODE_PAGEDOWN) {
            return super.keyPressed(event);
        }
        // Only the lower bound is applied here; the upper bound is applied while rendering, once
        // the wrapped text height is known.
        detailScroll = Math.max(0, detailScroll + (event.key() == SDLScancode.SDL_SCANCODE_PAGEUP ? -1 : 1) * 40);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each scroll unit moves 24 px; a positive scrollY lowers detailScroll, which brings
        // earlier lines into view.
        detailScroll = Math.max(0, detailScroll - (int) (scrollY * 24));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   float partialTick) {
        // Rebuilding here picks up catalog reloads and language switches while the screen stays
        // open.
        if (generation != OnboardingTracks.generation()
                || !minecraft.getLanguageManager().getSelected().equals(language)) refresh();
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        if (selection == null) return;
        int left = 12, column = Math.max(80, Math.min(190, width / 2 - 16));
        graphics.centeredText(font, Component.literal(matches.indexOf(selection) + 1 + " / "
                + matches.size()), left + column / 2, 66, 0xFFBBBBBB);
        int bodyLeft = left + column + 12;
        // Skips the detail pane when the window is too narrow for a body column or too short for
        // it.
        if (bodyLeft >= width - 12 || height - 34 < 56) {
            return;
        }
        Component heading = topicTitle(selection);
        // The category is the id text before the first dot; its translated name prefixes the
        // heading only when a translation exists.
        String category = selection.substring(0, selection.indexOf('.'));
        String categoryKey = "onboarding.veiled.category." + category;
        if (Language.getInstance().has(categoryKey)) {
            heading = Component.translatable(categoryKey).append(" · ").append(heading);
        }
        graphics.text(font, heading, bodyLeft, 36, 0xFFFFFFFF, false);
        String status = OnboardingTriggers.PROGRESS.covered(selection) ? "covered" : "unseen";
        graphics.text(font, Component.translatable("onboarding.veiled.progress." + status),
                bodyLeft, 48, 0xFFBBBBBB, false);

        List<FormattedCharSequence> lines = font.split(OnboardingTracks.text(selection, minecraft),
                width - bodyLeft - 12);
        int top = 66, bottom = height - 34;
        if (top >= bottom) {
            return;
        }
        // Caps scrolling at content height minus pane height; 30 lines of 9 px in a 200 px pane
        // allow at most 70 px.
        detailScroll = Math.min(detailScroll, Math.max(0, lines.size() * font.lineHeight
                - (bottom - top)));
        graphics.enableScissor(bodyLeft, top, width - 12, bottom);
        int y = top - detailScroll;
        for (FormattedCharSequence line : lines) {
            // Draws only lines that overlap the pane; the scissor clips partly visible lines at
            // the edges.
            if (y + font.lineHeight > top && y < bottom) {
                graphics.text(font, line, bodyLeft, y, 0xFFFFFFFF, false);
            }
            y += font.lineHeight;
        }
        graphics.disableScissor();
    }
}
