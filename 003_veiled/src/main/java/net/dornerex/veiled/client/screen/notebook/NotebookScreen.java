/*
 * Lets the player edit one page of a notebook whose contents live in a mutable draft from
 * ClientNotebookSession. init builds a text box and buttons and restores the cursor, selection and
 * scroll through NotebookTextEditor. update swaps in a new or refreshed draft while keeping each
 * draft's own view state. updateAvailability runs after init, after update and on every tick, and
 * sets which buttons work and what they say from the draft's conflict, dirty and pending states.
 * Saving sends an EditDocumentPayload, the page buttons ask the session for page indices 0 to 19,
 * and closing reports to the session.
 */
package net.dornerex.veiled.client.screen.notebook;

import java.util.UUID;

import net.dornerex.veiled.client.network.ClientItemRequestIds;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.notebook.ClientNotebookSession;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.network.payload.documents.EditDocumentPayload;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class NotebookScreen extends Screen {
    /**
     * Shared with the session: update replaces it, while the text listener and resolveConflict
     * change its fields in place.
     */
    private ClientNotebookSession.Draft draft;
    private MultiLineEditBox text;
    private Button previous;
    private Button next;
    private Button save;
    private Button tear;

    public NotebookScreen(ClientNotebookSession.Draft draft) {
        super(Component.translatable("screen.veiled.notebook.title"));
        this.draft = draft;
    }

    @Override
    protected void init() {
        // When init runs again on an already built screen, the old box's cursor, selection, scroll
        // and focus go onto the draft before a new box replaces it.
        if (this.text != null) {
            this.draft.viewState = NotebookTextEditor.capture(this.text);
        }
        int left = this.width / 2 - 150;
        // Screen height minus 190, never below 40; a height of 300 gives 110, and a height of 200
        // gives 40.
        int editorHeight = Math.max(40, this.height - 190);
        this.text = MultiLineEditBox.builder()
                .setX(left)
                .setY(66)
                .build(this.font, 300, editorHeight, Component.translatable("screen.veiled.notebook.text"));
        this.text.setCharacterLimit(4096);
        this.text.setValue(this.draft.text);
        // Every keystroke writes straight into draft.text, so dirty(), save() and the status label
        // always see the current text.
        this.text.setValueListener(value -> this.draft.text = value);
        this.text.active = this.draft.page.attached();
        this.addRenderableWidget(this.text);
        // Restored after setValue so the saved cursor and anchor index into the loaded text; focus
        // is returned only if the box can be edited.
        NotebookTextEditor.restore(this.text, this.draft.viewState);
        if (this.draft.viewState != null && this.draft.viewState.focused() && this.text.active) {
            this.setFocused(this.text);
        }

        // Buttons start 6 pixels below the editor, which ends at 66 plus its height.
        int buttons = 72 + editorHeight;
        this.previous = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.veiled.notebook.previous"),
                        ignored -> this.request(this.draft.page.page() - 1))
                .bounds(left, buttons, 96, 20)
                .build());
        this.next = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.veiled.notebook.next"),
                        ignored -> this.request(this.draft.page.page() + 1))
                .bounds(left + 204, buttons, 96, 20)
                .build());
        // One button with three roles: during a conflict it keeps the local text over the latest
        // page, after an unknown outcome it retries, and otherwise it saves.
        this.save = this.addRenderableWidget(Button.builder(Component.translatable("screen.veiled.notebook.save"), ignored -> {
            if (this.draft.conflict) {
                this.resolveConflict(false);
            } else if (ClientNotebookSession.outcomeUnknown(this.draft.page)) {
                ClientNotebookSession.retry(this.draft.page);
            } else {
                this.save();
            }
        }).bounds(left, buttons + 24, 300, 20).build());
        this.tear = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.veiled.notebook.tear"),
                        ignored -> {
                            // During a conflict this button discards the local text in favour of
                            // the server's.
                            if (this.draft.conflict) this.resolveConflict(true);
                            else this.tearOut();
                        })
                .bounds(left, buttons + 48, 300, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> this.onClose())
                .bounds(left, this.height - 30, 300, 20)
                .build());
        this.updateAvailability();
    }

    public boolean showingNotebook(UUID match, UUID notebook) {
        return this.draft.page.matchId().equals(match)
                && this.draft.page.notebookId().equals(notebook);
    }

    /**
     * Names the tear button's current label, "save and tear" when dirty, for the onboarding hint;
     * there is no hint during a conflict or for a detached page.
     */
    public Component onboardingTearAction() {
        if (this.draft.conflict || !this.draft.page.attached()) return Component.empty();
        return Component.translatable(this.draft.dirty()
                ? "onboarding.veiled.notebook.dirty_action"
                : "onboarding.veiled.notebook.clean_action", Component.translatable(this.draft.dirty()
                ? "screen.veiled.notebook.save_and_tear"
                : "screen.veiled.notebook.tear"));
    }

    public boolean showing(UUID match, UUID notebook, int page) {
        return this.draft.page.matchId().equals(match)
                && this.draft.page.notebookId().equals(notebook)
                && this.draft.page.page() == page;
    }

    /**
     * Switching is detected by identity and a text change by comparison. The old view state is
     * captured onto the outgoing draft before it is replaced. Text and view are reloaded only when
     * one of them differs, and focus changes only on a switch.
     */
    public void update(ClientNotebookSession.Draft next) {
        boolean switched = this.draft != next;
        boolean changed = this.text != null && !this.text.getValue().equals(next.text);
        if (this.text != null && (switched || changed)) this.draft.viewState = NotebookTextEditor.capture(this.text);
        this.draft = next;
        if (this.text == null) return;
        if (switched || changed) {
            this.text.setValue(this.draft.text);
            NotebookTextEditor.restore(this.text, this.draft.viewState);
            // A draft with no saved view starts scrolled to the top instead of keeping the
            // previous page's scroll.
            if (this.draft.viewState == null) this.text.setScrollAmount(0.0D);
        }
        this.text.active = this.draft.page.attached();
        if (switched) {
            if (this.draft.viewState != null && this.draft.viewState.focused() && this.text.active) this.setFocused(this.text);
            else this.setFocused(null);
        }
        this.updateAvailability();
    }

    private void updateAvailability() {
        // Tearing out a page needs a free hotbar slot.
        boolean space = false;
        if (this.minecraft.player != null) {
            // Slots 0 to 8 are the hotbar.
            for (int slot = 0; slot < 9; slot++) {
                if (this.minecraft.player.getInventory().getItem(slot).isEmpty()) {
                    space = true;
                    break;
                }
            }
        }
        // This overrides the value set in init and update, so the text also locks while a tear is
        // in progress.
        this.text.active = this.draft.page.attached()
                && !ClientNotebookSession.tearing(this.draft.page);
        this.previous.active = this.draft.page.page() > 0;
        this.next.active = this.draft.page.page() < 19;
        // In a conflict, saving needs an attached latest page. Otherwise it needs an attached
        // page, a game view, and either an unknown outcome to retry or unsaved changes with no
        // save pending; && binds tighter than ||.
        this.save.active = this.draft.conflict
                ? this.draft.latest != null && this.draft.latest.attached()
                : this.draft.page.attached()
                && ClientGameState.view() != null
                && (ClientNotebookSession.outcomeUnknown(this.draft.page)
                || this.draft.dirty()
                && !ClientNotebookSession.pending(this.draft.page));
        this.save.setMessage(Component.translatable(this.draft.conflict
                ? "screen.veiled.notebook.keep_draft"
                : ClientNotebookSession.outcomeUnknown(this.draft.page)
                ? "screen.veiled.notebook.retry"
                : "screen.veiled.notebook.save"));
        // In a conflict, taking the server version only needs a latest page; it does not need
        // hotbar space.
        this.tear.active = this.draft.conflict
                ? this.draft.latest != null
                : this.draft.page.attached()
                && ClientGameState.view() != null
                && space
                && !ClientNotebookSession.tearing(this.draft.page);
        this.tear.setMessage(Component.translatable(this.draft.conflict
                ? "screen.veiled.notebook.use_server"
                : this.draft.dirty()
                ? "screen.veiled.notebook.save_and_tear"
                : "screen.veiled.notebook.tear"));
        // The hotbar-full tooltip explains a disabled button only when the page is attached;
        // otherwise the tooltip is cleared.
        this.tear.setTooltip(this.draft.page.attached() && !space
                ? Tooltip.create(Component.translatable("tooltip.veiled.notebook.hotbar_full"))
                : null);
    }

    @Override
    public void tick() {
        super.tick();
        this.updateAvailability();
    }

    private void request(int index) {
        // Indices run from 0 to 19, matching the 20 pages shown in the header and the limit on the
        // next button.
        if (index < 0 || index >= 20) return;
        ClientNotebookSession.read(
                this.draft.page,
                index);
    }

    /**
     * The request id is registered with the session before the payload is sent. The payload
     * carries the page's current revision together with the draft text.
     */
    private void save() {
        if (ClientGameState.view() == null || !this.draft.page.attached()) return;
        UUID request = ClientItemRequestIds.create();
        ClientNotebookSession.mutation(request, this.draft.page, this.draft.text, -1);
        ClientParticipantRequests.send(
                RequestDeferredPayload.Family.DOCUMENT_EDIT,
                this.draft.page.matchId(),
                request,
                new EditDocumentPayload(
                        this.draft.page.matchId(),
                        request,
                        this.draft.page.notebookId(),
                        this.draft.page.page(),
                        this.draft.page.revision(),
                        this.draft.text));
    }

    private void resolveConflict(boolean useServer) {
        if (this.draft.latest == null) return;
        // The latest page must become the draft's page before save() runs, because save reads its
        // revision from there.
        this.draft.page = this.draft.latest;
        this.draft.latest = null;
        this.draft.conflict = false;
        this.draft.failed = false;
        if (useServer) {
            this.draft.text = this.draft.page.text();
            // Setting the box also runs the value listener, which writes the same text back into
            // draft.text.
            this.text.setValue(this.draft.text);
        } else {
            this.save();
        }
    }

    private void tearOut() {
        if (!this.draft.page.attached()) return;
        ClientNotebookSession.tear(this.draft);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Dims the whole screen, then draws a 340-pixel-wide panel centred behind the 300-pixel
        // editor.
        graphics.fill(0, 0, this.width, this.height, 0xD0101518);
        graphics.fill(this.width / 2 - 170, 24, this.width / 2 + 170, this.height - 18, 0xF0E7DDC7);
        graphics.text(this.font, this.title, this.width / 2 - this.font.width(this.title) / 2, 37, 0xFF352C20, false);
        graphics.text(this.font, Component.translatable("screen.veiled.notebook.page",
                this.draft.page.page() + 1,
                20), this.width / 2 - 150, 52, 0xFF554936, false);
        // When several states hold, the first one in this order wins: conflict, failed, unknown,
        // saving, unsaved, saved.
        String status = this.draft.conflict ? "conflict" : this.draft.failed ? "failed"
                : ClientNotebookSession.outcomeUnknown(this.draft.page) ? "unknown"
                : ClientNotebookSession.pending(this.draft.page) ? "saving"
                : this.draft.dirty() ? "unsaved" : "saved";
        Component label = Component.translatable("screen.veiled.notebook.status." + status);
        graphics.text(this.font, label, this.width / 2 + 150 - this.font.width(label), 52, 0xFF554936, false);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Reported on every rendered frame while the page is attached.
        if (this.draft.page.attached()) {
            OnboardingExposure.notebookVisible(this.draft.page.matchId());
        }
    }
    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(null);
    }

    @Override
    public void removed() {
        // Storing the view state on the draft lets the editor restore the cursor and scroll when
        // this draft is shown again.
        ClientNotebookSession.closed(this.draft.page);
        if (this.text != null) this.draft.viewState = NotebookTextEditor.capture(this.text);
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the notebook is open.
        return false;
    }
}
