/*
 * Shows one letter's text full screen, scrolled by whole lines, with a back button. The layout
 * comes from the shared presentation store and is rebuilt in init. The scroll line lives in the
 * letter's presentation state, so it outlasts this screen. Each frame draws the visible spans,
 * marks the letter read, and passes link rectangles to the link focus and onboarding. Right clicks
 * and the link focus both open links through openLink.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.screen.book.LetterLinkFocus;
import net.dornerex.veiled.client.screen.book.screen.GrimoireScreen;
import net.dornerex.veiled.client.screen.book.screen.RoleInfoScreen;
import net.dornerex.veiled.client.screen.letters.model.LetterAction;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class LetterReaderScreen extends LetterSubScreen {
    private final Screen parent;
    private final BookAndLettersPanel panel;
    private final ClientLetterPresentationStore presentation;
    private final LetterLinkFocus roleLink = new LetterLinkFocus(this::openLink);
    private LetterModel model;
    private LetterTextLayout.Layout text;

    LetterReaderScreen(Screen parent, BookAndLettersPanel panel, LetterModel model, ClientLetterPresentationStore presentation) {
        super(parent, model.title());
        this.parent = parent;
        this.panel = panel;
        RoomNavigation.child(parent, this);
        this.model = model;
        this.presentation = presentation;
    }

    /**
     * Corners are (4, 26) and (width - 4, height - 30), leaving room for the title and the back
     * button. The max calls keep right past left and bottom not above top on tiny screens.
     */
    private UiRect body() {
        return new UiRect(4, 26, Math.max(5, width - 4), Math.max(26, height - 30));
    }

    private int visibleLines() {
        return body().height() / font.lineHeight;
    }

    private int maxScroll() {
        return Math.max(0, text.lines() - Math.max(1, visibleLines()));
    }

    @Override
    protected void init() {
        roleLink.install(this::addWidget);
        roleLink.clear();
        text = presentation.layouts.reader(model, font, body().width());
        var state = presentation.state(model.id());
        // A resize can change the layout and shrink maxScroll, so the stored line is clamped
        // again.
        state.scrollLine = Math.clamp(state.scrollLine, 0, maxScroll());
        int buttonWidth = Math.max(1, Math.min(200, width - 8));
        addRenderableWidget(
            Button.builder(Component.translatable("gui.veiled.back"), button -> goBack())
                .bounds((width - buttonWidth) / 2, Math.max(0, height - 24), buttonWidth, Math.min(20, height))
                .build()
        );
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        var body = body();
        graphics.fill(body.left(), body.top(), body.right(), body.bottom(), 0xfff1e3c3);
        graphics.enableScissor(body.left(), body.top(), body.right(), body.bottom());
        var text = graphics.textRenderer(GuiGraphicsExtractor.HoveredTextEffects.TOOLTIP_ONLY);
        int scroll = presentation.state(model.id()).scrollLine;
        boolean any = false;
        var links = new LinkedHashMap<LetterAction, java.util.List<UiRect>>();
        for (var span : this.text.spans()) {
            // Span lines count from the start of the text; only those inside the visible window
            // are drawn.
            int line = span.line() - scroll;
            if (line < 0 || line >= visibleLines())
                continue;
            int x = body.left() + span.x();
            int y = body.top() + line * font.lineHeight;
            text.accept(x, y, span.text());
            // Link rectangles are clipped to the body, dropped when nothing is left, and grouped
            // per action, so a link wrapped over several lines gets several rectangles.
            int left = Math.max(body.left(), x), right = Math.min(body.right(), x + span.width());
            if (span.action() != null && left < right)
                links.computeIfAbsent(span.action(), ignored -> new ArrayList<>())
                    .add(new UiRect(left, y, right, y + font.lineHeight));
            if (span.action() instanceof LetterAction.OpenTerm term)
                ClientLetterInbox.renderedTerm(model, term.termId());
            any = true;
        }
        graphics.disableScissor();
        // The letter is marked read only once some span has been drawn, so a letter with no spans
        // stays unread.
        if (any) presentation.markRead(model);
        if (any) ClientOnboarding.letterVisible(model.kind());
        roleLink.extract(graphics, links);
        var view = ClientGameState.view();
        if (model.kind() == LetterKind.ROLE && view != null && view.ownRole() != null) {
            var action = new LetterAction.OpenRole(view.ownRole().id());
            // The lookup uses a newly built action as its key, so it depends on equals between
            // actions.
            var rects = links.getOrDefault(action, java.util.List.of());
            ClientOnboarding.roleLinkAnchor(this, rects, roleLink.widget(action), null);
        }
    }

    private void openLink(LetterAction action) {
        // A term opens in the panel after the screen returns to the parent; roles and grimoire
        // entries open as child screens of this reader.
        switch (action) {
            case LetterAction.OpenRole role -> openRole(role.roleId());
            case LetterAction.OpenTerm term -> {
                OnboardingExposure.referenceLinkOpened(panel.workspaceToken());
                minecraft.gui.setScreen(parent);
                panel.openTerm(term.termId());
            }
            case LetterAction.OpenGrimoire grimoire ->
                minecraft.gui.setScreen(new GrimoireScreen(this, grimoire.entries()));
        }
    }

    private void openRole(String id) {
        // An unknown role id does nothing.
        ClientBookReferenceState.role(id).ifPresent(role -> {
            OnboardingExposure.referenceLinkOpened(panel.workspaceToken());
            ClientOnboarding.roleLinkSelected(id);
            minecraft.gui.setScreen(new RoleInfoScreen(this, role, panel.workspaceToken()));
        });
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Button 1 is the right mouse button. The click maps to a line, then to a span on that
        // line whose x range holds it, left end included and right end excluded.
        if (event.button() == 1 && body().contains(event.x(), event.y())) {
            int line = (int) (event.y() - body().top()) / font.lineHeight;
            if (line < visibleLines())
                for (var span : text.spans())
                    if (span.action() != null && span.line() == line + presentation.state(model.id()).scrollLine
                        && !(event.x() < body().left() + span.x())
                        && !(event.x() >= body().left() + span.x() + span.width())) {
                        openLink(span.action());
                        return true;
                    }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        var state = presentation.state(model.id());
        // Each notch moves three lines whatever its size, and a positive value scrolls toward the
        // top. The link focus and onboarding are told only when the line actually changes.
        int next = Math.clamp(state.scrollLine - (int) Math.signum(vertical) * 3, 0, maxScroll());
        if (next != state.scrollLine) {
            roleLink.layoutChanged();
            ClientOnboarding.roleLinkLayoutChanged(this);
            state.scrollLine = next;
        }
        // Scroll events are always consumed.
        return true;
    }

    @Override
    public void refreshFromView() {
        panel.refreshFromView();
        var refreshed = panel.letter(model.id());
        // If the letter is gone, the reader closes; otherwise rebuildWidgets reruns init, which
        // lays the text out again.
        if (refreshed == null) {
            goBack();
            return;
        }
        model = refreshed;
        rebuildWidgets();
    }
}
