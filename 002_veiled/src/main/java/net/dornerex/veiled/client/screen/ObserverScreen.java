/*
 * Shows a full-screen panel for someone watching a match. The panel has a scrollable text column
 * and a player diagram, both built from the same public match view in ClientAudienceState. Each
 * frame rebuilds the text (phase, timer, nominee, board occupants, public action sentences,
 * result), wraps it to the column width and records the wrapped line count. mouseScrolled needs
 * that count to clamp the shared scroll offset between frames. tick closes the screen once the
 * client stops observing, which is how the leave button's server command ends up closing it.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.ClientAudienceState;
import net.dornerex.veiled.client.ClientObserverView;
import net.dornerex.veiled.client.MatchPhaseText;
import net.dornerex.veiled.game.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.network.view.PlayerPublicView;
import net.dornerex.veiled.network.view.PublicActionView;
import net.dornerex.veiled.network.view.PublicMatchView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class ObserverScreen extends Screen {
    /**
     * Scroll distance in pixels from the top of the text column. Both the render pass and the
     * scroll handler clamp it to the same maximum.
     */
    private int offset;
    /**
     * Wrapped line count from the last rendered frame, at 12 pixels per line. mouseScrolled reads
     * it because scroll events arrive between frames.
     */
    private int lineCount;
    private final PlayerDiagramRenderer diagram = new PlayerDiagramRenderer();

    public ObserverScreen() {
        super(Component.translatable("hud.veiled.observe.title"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("hud.veiled.observe.leave"), ignored -> {
            // Only asks the server to stop observing, and sends nothing without a connection. The
            // screen closes later through tick, once the audience state reports not observing.
            if (minecraft.getConnection() != null) minecraft.getConnection().sendCommand("veiled observe leave");
        }).bounds(width / 2 - 150, height - 28, 146, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> onClose())
                .bounds(width / 2 + 4, height - 28, 146, 20).build());
    }

    @Override
    public void tick() {
        // Polled every tick, so the screen closes however observing ends, including via the leave
        // button above.
        if (!ClientAudienceState.observing()) onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.fill(8, 8, width - 8, height - 36, 0xE0121820);
        ClientObserverView observer = ClientAudienceState.view();
        List<Component> content = new ArrayList<>();
        content.add(Component.translatable(ClientAudienceState.isLocalOrdinaryObserver() ? "hud.veiled.observe.title" : "hud.veiled.observe.admin"));
        if (ClientAudienceState.isLocalOrdinaryObserver()) {
            content.add(Component.translatable("hud.veiled.observe.sneak"));
            content.add(Component.translatable("hud.veiled.observe.voice_disabled"));
        }
        if (observer != null) {
            PublicMatchView view = observer.match();
            content.add(Component.translatable("hud.veiled.observe.phase", Component.translatable("hud.veiled.phase." + phaseKey(view)), view.round()));
            // Shown only when the match reports non-negative ticks, but the seconds come from the
            // client's own countdown and are rounded up. For example, 21 ticks gives (21+19)/20 =
            // 2 and 20 ticks gives 1.
            if (view.ticksRemaining() >= 0) content.add(Component.translatable("hud.veiled.observe.timer", (ClientAudienceState.remainingTicks() + 19) / 20));
            if (view.meeting().currentNominee() != null) content.add(Component.translatable("hud.veiled.observe.nominee", name(view, view.meeting().currentNominee())));
            if (!view.meeting().boardOccupants().isEmpty()) content.add(Component.translatable("hud.veiled.observe.board", String.join(", ", view.meeting().boardOccupants().stream().map(id -> name(view, id)).toList())));
            content.add(Component.empty());
            for (PublicActionView action : view.publicActions()) {
                String key = ActionPresentationRegistry.byId(action.presentationId()).publicSentenceKey();
                // An action whose presentation has a blank public sentence adds nothing. Any other
                // action adds one line per targeted player.
                if (!key.isBlank()) for (java.util.UUID id : action.target().players()) content.add(Component.translatable(key, name(view, id)));
            }
            if (view.result() != null) content.add(Component.translatable(view.result().descriptionTranslationKey()));
        }
        // At width 560 or more, the text takes the left third from y 18 and the diagram sits to
        // its right. Narrower screens put the diagram in the top half and the text in the bottom
        // half.
        int textWidth = width >= 560 ? width / 3 : width - 40;
        int textTop = width >= 560 ? 18 : height / 2;
        if (observer != null) diagram.extractPublic(graphics, minecraft, observer.match(), new DiagramViewport(width >= 560 ? width / 3 + 12 : 20, 20, width - 20, width >= 560 ? height - 44 : height / 2 - 8), mouseX, mouseY);
        List<FormattedCharSequence> lines = content.stream().flatMap(text -> font.split(text, Math.max(1, textWidth - 16)).stream()).toList();
        lineCount = lines.size();
        // The maximum offset is content height minus visible height. For example, 30 lines is 360
        // px; with height 240 and textTop 120 the visible height is 76, so the maximum is 284.
        // Clamping here also pulls the offset back after a resize or when the content shrinks.
        offset = Math.min(offset, Math.max(0, lineCount * 12 - (height - 44 - textTop)));
        // Clips the lines scrolled above textTop and anything running into the button strip at the
        // bottom.
        graphics.enableScissor(16, textTop, 20 + textWidth, height - 44);
        int y = textTop - offset;
        for (FormattedCharSequence line : lines) {
            graphics.text(font, line, 20, y, 0xFFFFFFFF, false);
            y += 12;
        }
        graphics.disableScissor();
    }

    public static String phaseKey(PublicMatchView view) { return MatchPhaseText.key(view.phase(), view.meeting().state()); }

    private static String name(PublicMatchView view, java.util.UUID id) {
        // Falls back to the raw UUID text when the id is not in the player list, for example a
        // board occupant with no matching player entry.
        return view.players().stream().filter(player -> player.id().equals(id)).map(PlayerPublicView::name).findFirst().orElse(id.toString());
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        int textTop = width >= 560 ? 18 : height / 2;
        // Each unit of vertical scroll moves 20 pixels, and scrolling up (positive) lowers the
        // offset. The maximum matches the render pass, using the last frame's line count.
        offset = Math.max(0, Math.min(Math.max(0, lineCount * 12 - (height - 44 - textTop)), offset - (int) (vertical * 20)));
        return true;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
