/*
 * Shows every dirty form draft from CartographyEditorForms as a paged list. Each row has a button
 * that calls returnTo with the draft's key, a disabled button showing its status, and a discard
 * button when no apply is pending. Footer buttons go back to the parent or change page; changing
 * page rebuilds the widgets and init clamps the page. Discarding first opens a ConfirmScreen,
 * which always comes back here, so init rebuilds the list from the current drafts.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists every local form draft by human-readable context and lets the user either return
 * to that exact context or discard only that form.
 */
final class CartographyFormDraftsScreen extends Screen {
    private final Screen parent;
    private final CartographyEditorForms forms;
    private final Function<CartographyEditorForms.FormKey, String> label;
    private final Consumer<CartographyEditorForms.FormKey> returnTo;
    private int page;

    /**
     * Each row takes 44 pixels between a 36-pixel header and a 36-pixel footer; a height of 240
     * gives (204 − 36) / 44 = 3 rows. At least one row always fits.
     */
    private int pageSize() {
        final int contentTop = 36;
        final int footerTop = height - 36;
        final int rowHeight = 44;
        return Math.max(1, (footerTop - contentTop) / rowHeight);
    }

    CartographyFormDraftsScreen(Screen parent, CartographyEditorForms forms,
                                Function<CartographyEditorForms.FormKey, String> label,
                                Consumer<CartographyEditorForms.FormKey> returnTo) {
        super(Component.translatable("screen.veiled.cartography.local_drafts"));
        this.parent = parent;
        this.forms = forms;
        this.label = label;
        this.returnTo = returnTo;
    }

    @Override
    protected void init() {
        final List<CartographyEditorForms.FormKey> keys = forms.dirtyKeys();
        final int capacity = pageSize();
        // Rounds up, so 7 drafts at 3 per page give 3 pages; an empty list still counts as one
        // page.
        final int pages = Math.max(1, (keys.size() + capacity - 1) / capacity);
        // Clamped because discards or a resize can leave the stored page past the end.
        page = Math.clamp(page, 0, pages - 1);
        final int start = page * capacity;
        final int end = Math.min(keys.size(), start + capacity);
        int y = 36;
        for (final CartographyEditorForms.FormKey key : keys.subList(start, end)) {
            final CartographyEditorForms.FormDraft draft = forms.draft(key);
            // A pending apply is shown before a conflict or a missing object, and plain local
            // input is shown last.
            final String status = draft.pending() ? "screen.veiled.cartography.pending_apply"
                : (draft.conflicted() || draft.objectMissing() ? "screen.veiled.cartography.form_conflict"
                    : "screen.veiled.cartography.local_input");
            addRenderableWidget(Button.builder(Component.literal(label.apply(key)), button -> returnTo.accept(key))
                .bounds(12, y, width - 176, 20).build());
            // Disabled, so it only shows the status.
            addRenderableWidget(Button.builder(Component.translatable(status), button -> {})
                .bounds(width - 158, y, 146, 20).build()).active = false;
            // No discard button while an apply is in flight for that form.
            if (!draft.pending()) addRenderableWidget(Button.builder(
                    Component.translatable("screen.veiled.cartography.discard_draft"),
                    button -> confirmDiscard(key)).bounds(12, y + 22, width - 24, 18).build());
            y += 44;
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> minecraft.gui.setScreen(parent))
            .bounds(12, height - 28, 72, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.previous_page"), button -> {
            page--;
            rebuildWidgets();
        }).bounds(width - 154, height - 28, 68, 20).build()).active = page > 0;
        addRenderableWidget(Button.builder(Component.translatable("gui.next_page"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(width - 80, height - 28, 68, 20).build()).active = (page + 1) * capacity < keys.size();
    }

    private void confirmDiscard(CartographyEditorForms.FormKey key) {
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) forms.discard(key);
            // Returns here whether or not the user confirmed.
            minecraft.gui.setScreen(this);
        }, Component.translatable("screen.veiled.cartography.local_drafts"),
            Component.translatable("screen.veiled.cartography.discard_draft_confirm")) {
            @Override
            public boolean isPauseScreen() {
                return false;
            }
        });
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
