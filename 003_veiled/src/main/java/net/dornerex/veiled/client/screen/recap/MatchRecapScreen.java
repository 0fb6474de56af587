/*
 * Shows the match recap stored under one key, either as a centred summary page or as a scrollable
 * history page of rows grouped by section. Each frame first runs layout, which wraps the content
 * into lines with pixel offsets. Layout rebuilds only when the page, the recap, the load state,
 * the language or the resource generation changes. The frame then draws the visible lines,
 * collects clickable links, updates the buttons and drives the tooltip. The page, both scroll
 * positions and a history anchor (a row id plus an offset) live on the store entry, so they
 * outlast this screen object. Keyboard, mouse and wheel handlers share the focusedRow and
 * focusedLink fields.
 */
package net.dornerex.veiled.client.screen.recap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.VeiledScreenInputPolicy;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.WorkOutcome;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.recap.RecapLoadState;
import net.dornerex.veiled.client.recap.RecapTooltipViewport;
import net.dornerex.veiled.client.recap.RecapVisitGate;
import net.dornerex.veiled.client.screen.book.workspace.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.presentation.recap.BallotMessages;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.PersonalResult;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.dornerex.veiled.presentation.recap.model.RecapMessage;
import net.dornerex.veiled.presentation.recap.model.RecapRow;
import net.dornerex.veiled.presentation.recap.model.RecapSectionId;
import net.dornerex.veiled.presentation.recap.model.RecapSubtitle;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class MatchRecapScreen extends Screen implements VeiledScreenInputPolicy, RecapOwnedSurface {
    private final RecapKey key;
    /**
     * Captured when the screen is constructed. ownsConnection compares it with the store's current
     * generation, so a screen built under an earlier generation stops owning the connection.
     */
    private final long connectionGeneration = ClientMatchRecapStore.generation();
    /**
     * y is the pixel offset from the top of the content before scrolling. row is null for headings
     * and summary text. evidence holds a summary subtitle's supporting fact ids and is empty
     * otherwise.
     */
    private record Line(int y, List<FormattedCharSequence> text, RecapRow row, List<Long> evidence) {}
    private final List<Line> lines = new ArrayList<>();
    private final RecapTooltipPresenter tooltip = new RecapTooltipPresenter();
    private final RecapLinkLayout links = new RecapLinkLayout();
    /**
     * Caches tooltip components per row id. clearTransient empties it, so a language or recap
     * change rebuilds the text.
     */
    private final Map<Long, List<Component>> details = new HashMap<>();
    /**
     * Together with layoutPage and layoutState, records the inputs of the last layout; setting
     * layoutPage to null forces the next layout to rebuild.
     */
    private MatchRecap laidOut;
    private RecapVisitGate.Page layoutPage;
    private RecapLoadState layoutState;
    private RecapTextRenderer text;
    private int contentHeight;
    private Button previous;
    private Button next;
    private Button retry;
    private String language;
    /**
     * Compared with the store's resource generation on every layout; a mismatch rebuilds the text
     * renderer and clears the caches.
     */
    private long resourceGeneration = -1L;
    private Long focusedRow;
    private RecapLink focusedLink;
    /**
     * The minimum-value start makes the first frame count as a mouse move, which clears any
     * keyboard focus.
     */
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;

    public MatchRecapScreen(RecapKey key) {
        super(Component.translatable("result.veiled.screen.title"));
        this.key = key;
    }
    public RecapKey key() { return key; }
    @Override
    public RecapKey recapKey() { return key; }
    @Override
    public long connectionGeneration() { return connectionGeneration; }
    /**
     * All three must hold: the same store generation, an entry still present for the key, and a
     * live client connection.
     */
    public boolean ownsConnection() { return connectionGeneration == ClientMatchRecapStore.generation() && entry() != null && minecraft.getConnection() != null; }
    private ClientMatchRecapStore.Entry entry() { return ClientMatchRecapStore.get(key); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Falls back to the title when there is no entry or no loaded recap. It builds its own
     * renderer because text stays null until a layout has run with a recap.
     */
    public Component getNarrationMessage() {
        ClientMatchRecapStore.Entry entry = entry();
        if (entry == null || entry.recap == null) return getTitle();
        RecapTextRenderer renderer = new RecapTextRenderer(entry.recap);
        MutableComponent result = Component.empty().append(renderer.message(entry.recap.story().title()));
        for (RecapSubtitle subtitle : entry.recap.story().subtitles()) result.append("\n").append(renderer.message(subtitle.message()));
        return result;
    }

    @Override protected void init() {
        // Buttons sit 28 px above the bottom edge; Math.max keeps their positions non-negative in
        // very small windows.
        previous = addRenderableWidget(Button.builder(Component.translatable("result.veiled.button.summary"), b -> change(RecapVisitGate.Page.SUMMARY)).bounds(12, Math.max(0, height - 28), 100, 20).build());
        // The label is set on every frame in extractRenderState. The button moves from the summary
        // to the history when a recap exists; otherwise it closes the screen.
        next = addRenderableWidget(Button.builder(Component.empty(), b -> {
            ClientMatchRecapStore.Entry e = entry();
            if (e == null) return;
            if (e.page == RecapVisitGate.Page.SUMMARY && e.recap != null) change(RecapVisitGate.Page.HISTORY);
            else onClose();
        }).bounds(Math.max(0, width - 112), Math.max(0, height - 28), 100, 20).build());
        retry = addRenderableWidget(Button.builder(Component.translatable("result.veiled.button.retry"), b -> ClientMatchRecapStore.retry(key)).bounds(Math.max(0, width / 2 - 50), Math.max(0, height - 28), 100, 20).build());
        // init runs again on resize. Nulling layoutPage forces a relayout at the new width,
        // because wrapping depends on width.
        clearTransient();
        layoutPage = null;
    }
    private void clearTransient() { tooltip.clear(); links.clear(); details.clear(); focusedRow = null; focusedLink = null; }
    @Override public void removed() { clearTransient(); }
    private boolean locked() { return ClientMatchRecapStore.locked(key); }
    /**
     * Ignored while the entry is locked. The history anchor is saved before leaving the history
     * page, so returning to it can restore the position after relayout.
     */
    private void change(RecapVisitGate.Page page) {
        ClientMatchRecapStore.Entry entry = entry();
        if (entry == null || locked()) return;
        if (entry.page == RecapVisitGate.Page.HISTORY) saveAnchor(entry);
        clearTransient();
        entry.page = page;
        layoutPage = null;
    }
    @Override public void onClose() {
        ClientMatchRecapStore.Entry entry = entry();
        // The store may refuse the close, and so may the room check; in either case the screen
        // stays open.
        if (entry == null || !allowedInCurrentRoom() || !ClientMatchRecapStore.requestUserClose(key)) return;
        if (entry.page == RecapVisitGate.Page.HISTORY) saveAnchor(entry);
        // Target order: the room book when navigation requires it, then the letters screen if the
        // entry asks for it and a player exists, otherwise no screen.
        if (RoomNavigation.required()) {
            RoomNavigation.openBook();
        } else if (entry.returnToLetters && minecraft.player != null) {
            minecraft.gui.setScreen(new BookAndLetterScreen<>(minecraft.player.containerMenu, minecraft.player, null, null));
        } else {
            minecraft.gui.setScreen(null);
        }
    }
    public boolean handleCloseKey(final KeyEvent event) {
        // Escape, the inventory key and the book-and-letter binding all request a close. They are
        // consumed even when the close is refused.
        if (event.isEscape() || minecraft.options.keyInventory.matches(event) || VeiledKeyMappings.matchesBookAndLetter(event)) {
            onClose();
            return true;
        }
        return false;
    }
    @Override public boolean keyPressed(final KeyEvent event) {
        if (handleCloseKey(event)) return true;
        final int key = event.key();
        // With a link focused, key codes 40 and 44 open its reference screen.
        if (focusedLink != null && (key == 40 || key == 44)) { openReference(focusedLink); return true; }
        // While the tooltip has focus, code 75 scrolls by +1 and code 78 by -1. These use the same
        // sign convention as the wheel deltas passed in mouseScrolled.
        if (tooltip.focused() && (key == 75 || key == 78)) { tooltip.scroll(key == 75 ? 1.0 : -1.0, font); return true; }
        // Focus cycling walks tooltip links first, then page links. Example: with 2 tooltip links
        // and 3 page links and the last one focused (index 4), Tab yields 5, which is out of
        // range. Link focus is then dropped and the event falls through to the default widget
        // focus handling.
        if (event.isCycleFocus() && (getFocused() == null || focusedLink != null)) {
            List<RecapLink> ordered = new ArrayList<>(tooltip.links());
            ordered.addAll(links.links());
            int current = focusedLink == null ? -1 : ordered.indexOf(focusedLink);
            int candidate = current + (event.hasShiftDown() ? -1 : 1);
            if (candidate >= 0 && candidate < ordered.size()) { focusedLink = ordered.get(candidate); minecraft.getNarrator().saySystemNow(text.reference(focusedLink, null)); return true; }
            focusedLink = null;
            focusedRow = null;
            tooltip.focus(false);
        }
        // On the summary page, code 63 jumps focus to the first page link and narrates it.
        if (key == 63 && entry() != null && entry().page == RecapVisitGate.Page.SUMMARY && !links.links().isEmpty()) {
            setFocused(null);
            focusedLink = links.links().getFirst();
            minecraft.getNarrator().saySystemNow(text.reference(focusedLink, null));
            return true;
        }
        if (key == 63 && entry() != null && entry().page == RecapVisitGate.Page.HISTORY) {
            // Only rows with details or a ballot can show a tooltip, so only those are stepped
            // through.
            List<Line> rows = lines.stream().filter(line -> line.row() != null && (!line.row().details().isEmpty() || line.row().ballot().isPresent())).toList();
            int current = -1;
            for (int i = 0; i < rows.size(); i++) if (Objects.equals(focusedRow, rows.get(i).row().rowId())) current = i;
            // Advances past the focused row. After the last row, focus and the tooltip are
            // cleared, so the next press starts again at the first row.
            if (current + 1 < rows.size()) {
                Line line = rows.get(current + 1);
                focusedRow = line.row().rowId();
                focusedLink = null;
                setFocused(null);
                // The maximum scroll is the content height minus the visible height (height − 58).
                // Example: content 500 and height 300 give a clamp range of 0 to 258.
                entry().historyScroll = Math.clamp(line.y(), 0, Math.max(0, contentHeight - Math.max(0, height - 58)));
                saveAnchor(entry());
                // The tooltip is anchored to a fixed strip at the top of the viewport and placed
                // 260 px from the right edge, not at the mouse.
                showRow(line.row(), new RecapTooltipViewport.Rect(24, 18, Math.max(0, width - 48), font.lineHeight), Math.max(0, width - 260), 18);
                tooltip.focus(true);
                minecraft.getNarrator().saySystemNow(tooltip.narration());
            } else {
                focusedRow = null;
                tooltip.clear();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    private Component message(RecapMessage value) { return text.message(value); }
    /**
     * Wraps to the content width (at least 1 px) and advances contentHeight by lines × (lineHeight
     * + 2) + 6. Example: lineHeight 9 and 3 wrapped lines add 39.
     */
    private void add(Component value, RecapRow row, List<Long> evidence) {
        List<FormattedCharSequence> wrapped = font.split(value, Math.max(1, width - 48));
        lines.add(new Line(contentHeight, wrapped, row, evidence));
        contentHeight += wrapped.size() * (font.lineHeight + 2) + 6;
    }
    private String errorKey(ClientMatchRecapStore.Entry entry) {
        // A failed entry with a known reason gets a reason-specific key. Any other reason is split
        // by load state into retryable or final.
        if (entry.failureReason != null && entry.failed()) {
            String suffix = switch (entry.failureReason) {
                case EXPIRED -> "expired";
                case UNSUPPORTED -> "unsupported";
                case UNAUTHORISED -> "unauthorised";
                default -> entry.loadState == RecapLoadState.FAILED_RETRYABLE ? "failed_retryable" : "failed_final";
            };
            return "result.veiled.error." + suffix;
        }
        // Entries that have not failed show either the retry-wait text or the preparing text.
        return "result.veiled.error." + (entry.loadState == RecapLoadState.RETRY_WAIT ? "retry_wait" : "preparing");
    }
    private void layout() {
        ClientMatchRecapStore.Entry entry = entry();
        if (entry == null) return;
        String currentLanguage = minecraft.getLanguageManager().getSelected();
        boolean resourcesChanged = !Objects.equals(language, currentLanguage)
            || resourceGeneration != ClientMatchRecapStore.resourceGeneration();
        // The recap is compared by identity, so a replaced recap object counts as a change even if
        // its content is equal.
        if (resourcesChanged || laidOut != entry.recap) {
            language = currentLanguage;
            resourceGeneration = ClientMatchRecapStore.resourceGeneration();
            text = entry.recap == null ? null : new RecapTextRenderer(entry.recap);
            clearTransient();
            layoutPage = null;
        }
        // Nothing to redo when the page, the recap and the load state all match the last layout.
        if (layoutPage == entry.page && laidOut == entry.recap && layoutState == entry.loadState) return;
        ClientDiagnostics.WorkToken work = ClientDiagnostics.beginWork();
        layoutPage = entry.page;
        laidOut = entry.recap;
        layoutState = entry.loadState;
        lines.clear();
        contentHeight = 0;
        if (entry.page == RecapVisitGate.Page.SUMMARY) {
            // The personal result line is bold and coloured: green for a win, red for a loss,
            // white otherwise.
            add(Component.translatable("result.veiled.personal." + entry.header.personalResult().name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.BOLD, entry.header.personalResult() == PersonalResult.WIN ? ChatFormatting.GREEN : entry.header.personalResult() == PersonalResult.LOSS ? ChatFormatting.RED : ChatFormatting.WHITE), null, List.of());
            add(Component.translatable("result.veiled.winning." + (entry.header.aborted() ? "aborted" : entry.header.winningTeam().name().toLowerCase(Locale.ROOT))), null, List.of());
            if (entry.recap != null) {
                add(message(entry.recap.story().title()).copy().withStyle(ChatFormatting.BOLD, ChatFormatting.GOLD), null, List.of());
                // The subtitles' supporting fact ids become line evidence, which mouseClicked uses
                // to jump to matching history rows.
                for (RecapSubtitle subtitle : entry.recap.story().subtitles()) add(message(subtitle.message()), null, subtitle.supportingFactIds());
            } else add(Component.translatable(errorKey(entry)), null, List.of());
        } else if (entry.recap == null) {
            add(Component.translatable(errorKey(entry)), null, List.of());
        } else {
            RecapSectionId section = null;
            for (RecapRow row : entry.recap.rows()) {
                // A heading is added whenever the section differs from the previous row's section.
                // Because section starts as null, the first row always gets one.
                if (!row.section().equals(section)) { section = row.section(); add(Component.translatable("result.veiled.section." + section.kind().name().toLowerCase(Locale.ROOT), section.round()), null, List.of()); }
                add(message(row.sentence()), row, List.of());
            }
            // Restores the scroll from the anchor as the row's new y plus the saved offset,
            // clamped to the scroll range. This keeps the same row in view after wrapping changes.
            if (entry.historyAnchor != null) for (Line line : lines) if (line.row() != null && line.row().rowId() == entry.historyAnchor) { entry.historyScroll = Math.clamp(line.y() + entry.historyAnchorOffset, 0, Math.max(0, contentHeight - Math.max(0, height - 58))); break; }
        }
        ClientDiagnostics.completeWork(DiagnosticStage.RECAP_LAYOUT, work, lines.size(), WorkOutcome.COMPLETED, null, null);
    }
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        ClientMatchRecapStore.Entry entry = entry(); if (entry == null) return;
        layout(); ClientDiagnostics.WorkToken work = ClientDiagnostics.beginWork();
        // Content is drawn between y 18 and height − 40; bottom never goes above top.
        int scroll = entry.page == RecapVisitGate.Page.SUMMARY ? entry.summaryScroll : entry.historyScroll, top = 18, bottom = Math.max(top, height - 40);
        RecapTooltipViewport.Rect clip = new RecapTooltipViewport.Rect(24, top, Math.max(0, width - 48), bottom - top);
        RecapRow hovered = null; RecapTooltipViewport.Rect hoveredRect = null; int rendered = 0;
        links.clear();
        // Binary search for the first line that reaches the scroll offset.
        int first = 0, last = lines.size();
        // add appends lines with growing y, so the list is sorted and can be bisected. The test
        // uses each line's bottom edge, so a line that is only partly scrolled off is still drawn.
        while (first < last) { int middle = (first + last) >>> 1; Line candidate = lines.get(middle); if (candidate.y() + candidate.text().size() * (font.lineHeight + 2) < scroll) first = middle + 1; else last = middle; }
        // Scissoring is enabled only for a viewport with positive area, and disabling at the end
        // uses the same test, so the two calls always pair.
        if (clip.width() > 0 && clip.height() > 0) graphics.enableScissor(clip.x(), clip.y(), clip.x() + clip.width(), clip.y() + clip.height());
        for (int i = first; i < lines.size(); i++) {
            // y is the line's screen position. The loop stops at the first line whose top is at or
            // below the viewport bottom.
            Line line = lines.get(i); int y = top + line.y() - scroll; if (y >= bottom) break; rendered++;
            // The line's rectangle is cut to the viewport. It serves both for hit-testing and as
            // the row tooltip's anchor.
            RecapTooltipViewport.Rect rect = new RecapTooltipViewport.Rect(24, Math.max(top, y), Math.max(0, width - 48), Math.max(0, Math.min(bottom, y + line.text().size() * (font.lineHeight + 2)) - Math.max(top, y)));
            if (line.row() != null && rect.contains(mouseX, mouseY)) { hovered = line.row(); hoveredRect = rect; }
            for (FormattedCharSequence row : line.text()) {
            if (y + font.lineHeight > top && y < bottom && clip.width() > 0 && clip.height() > 0) {
                // Summary lines are centred; history lines start at the left margin of 24.
                int x = entry.page == RecapVisitGate.Page.SUMMARY ? (width - font.width(row)) / 2 : 24;
                graphics.text(font, row, x, y, 0xFFFFFFFF, true);
                // links was cleared at the top of the frame and is filled from drawn text only. As
                // a result, only visible links can be hovered, clicked or focused.
                links.line(font, row, x, y, clip, text);
            }
            y += font.lineHeight + 2;
            }
        }
        if (clip.width() > 0 && clip.height() > 0) graphics.disableScissor();
        // Onboarding is notified only when a recap is loaded, the connection is owned and at least
        // one line was drawn.
        if (entry.recap != null && ownsConnection() && rendered > 0) ClientOnboarding.recapVisible(this);
        links.highlight(graphics, focusedLink == null ? links.at(mouseX, mouseY) : focusedLink);
        previous.visible = entry.page == RecapVisitGate.Page.HISTORY; previous.active = !locked(); retry.visible = entry.loadState == RecapLoadState.FAILED_RETRYABLE; retry.active = retry.visible; next.active = !locked() && (entry.recap != null || entry.failed());
        // The remaining lock time is rounded up to whole seconds: 1,500,000,000 ns shows 2, 1 ns
        // shows 1 and 0 shows 0.
        next.setMessage(locked() ? Component.translatable("result.veiled.lock.remaining", (entry.gate().remainingNanos(entry.page) + 999_999_999L) / 1_000_000_000L) : Component.translatable(entry.page == RecapVisitGate.Page.SUMMARY && entry.recap != null ? "result.veiled.button.next" : "result.veiled.button.done"));
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ClientDiagnostics.completeWork(entry.page == RecapVisitGate.Page.SUMMARY ? DiagnosticStage.RECAP_SUMMARY_EXTRACT : DiagnosticStage.RECAP_HISTORY_EXTRACT, work, rendered, WorkOutcome.COMPLETED, null, null);
        // Any mouse movement drops keyboard focus, so hover takes over again.
        if (mouseX != lastMouseX || mouseY != lastMouseY) { focusedRow = null; focusedLink = null; tooltip.focus(false); lastMouseX = mouseX; lastMouseY = mouseY; }
        // Unless the tooltip keeps itself open or a row has keyboard focus, a link under the mouse
        // takes priority over the hovered row. A row shows a tooltip only if it has details or a
        // ballot; otherwise the tooltip is cleared.
        if (!tooltip.retains(mouseX, mouseY) && focusedRow == null) { RecapLink link = links.at(mouseX, mouseY); if (link != null) tooltip.show("link:" + link, text.detail(link), new RecapTooltipViewport.Rect(mouseX, mouseY, 1, 1), mouseX + 4, mouseY + 4); else if (hovered != null && (!hovered.details().isEmpty() || hovered.ballot().isPresent())) showRow(hovered, hoveredRect, mouseX + 4, mouseY + 4); else tooltip.clear(); }
        // Drawing needs the renderer, so it is skipped until a recap has been laid out.
        if (text != null) tooltip.draw(graphics, font, width, height, text, focusedLink == null ? tooltip.linkAt(mouseX, mouseY) : focusedLink);
    }

    private void showRow(RecapRow row, RecapTooltipViewport.Rect focus, int mouseX, int mouseY) {
        // Built once per row id and cached until clearTransient: ballot voters come first, then
        // details, stored as an unmodifiable list.
        tooltip.show("row:" + row.rowId(), details.computeIfAbsent(row.rowId(), ignored -> {
            List<Component> result = new ArrayList<>();
            row.ballot().ifPresent(ballot -> ballot.voters().forEach(voter -> result.add(message(BallotMessages.voter(voter)))));
            row.details().forEach(value -> result.add(message(value)));
            return List.copyOf(result);
        }), focus, mouseX, mouseY);
    }
    private void openReference(RecapLink link) {
        // Opens nothing without a renderer or when the recap's references do not permit the link.
        if (text == null || !text.references().permits(link)) return;
        clearTransient();
        RoomNavigation.openChild(new RecapReferenceScreen(this, link));
    }
    /**
     * Picks the last row line at or above the current history scroll and stores its id with the
     * distance from it. Example: scroll 130 with rows at y 100 and 140 stores the y-100 row and
     * offset 30. A later layout then scrolls to that row's new y + 30.
     */
    private void saveAnchor(ClientMatchRecapStore.Entry entry) {
        Line anchor = null;
        for (Line line : lines) { if (line.y() > entry.historyScroll) break; if (line.row() != null) anchor = line; }
        if (anchor == null) { entry.historyAnchor = null; entry.historyAnchorOffset = 0; }
        else { entry.historyAnchor = anchor.row().rowId(); entry.historyAnchorOffset = entry.historyScroll - anchor.y(); }
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The wheel scrolls the tooltip instead when the mouse is over it or the tooltip has
        // focus.
        ClientMatchRecapStore.Entry entry = entry(); if (entry == null) return false; if (tooltip.contains(mouseX, mouseY) || tooltip.focused()) { tooltip.scroll(vertical, font); return true; }
        // One notch moves 24 px, clamped to the same range as the other scroll paths. Example:
        // vertical 1.0 from scroll 100 gives 76.
        int current = entry.page == RecapVisitGate.Page.SUMMARY ? entry.summaryScroll : entry.historyScroll, value = Math.clamp(current - (int) (vertical * 24.0), 0, Math.max(0, contentHeight - Math.max(0, height - 58)));
        // History scroll changes always re-save the anchor so relayout can restore them.
        if (entry.page == RecapVisitGate.Page.SUMMARY) entry.summaryScroll = value; else { entry.historyScroll = value; saveAnchor(entry); }
        return true;
    }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 1) {
            // With button 1, a link inside the tooltip takes priority over a page link. A click on
            // the tooltip that hits no link is consumed.
            RecapLink link = tooltip.linkAt(event.x(), event.y());
            if (link == null && tooltip.contains(event.x(), event.y())) return true;
            if (link == null) link = links.at(event.x(), event.y());
            if (link != null) { openReference(link); return true; }
        }
        // The evidence jump applies only to button 1 inside the content area of an unlocked
        // summary page; everything else goes to the default handling.
        ClientMatchRecapStore.Entry entry = entry(); if (entry == null || entry.page != RecapVisitGate.Page.SUMMARY || locked() || event.button() != 1 || event.x() < 24 || event.x() >= width - 24 || event.y() < 18 || event.y() >= height - 40) return super.mouseClicked(event, doubleClick);
        // Converts the screen y to a content y by removing the top margin of 18 and adding the
        // summary scroll.
        int sourceY = (int) event.y() - 18 + entry.summaryScroll; for (Line line : lines) {
            if (line.evidence().isEmpty() || sourceY < line.y() || sourceY >= line.y() + line.text().size() * (font.lineHeight + 2)) continue;
            // Switches to history and lays out at once, so that lines holds rows. It then scrolls
            // to the first row that shares any fact id, capped at the maximum scroll. If no row
            // matches, the history scroll is left as it was; either way the anchor is saved.
            List<Long> evidence = line.evidence(); change(RecapVisitGate.Page.HISTORY); layout(); for (Line target : lines) if (target.row() != null && target.row().supportingFactIds().stream().anyMatch(evidence::contains)) { entry.historyScroll = Math.min(target.y(), Math.max(0, contentHeight - Math.max(0, height - 58))); break; } saveAnchor(entry); return true;
        }
        return super.mouseClicked(event, doubleClick);
    }
}
