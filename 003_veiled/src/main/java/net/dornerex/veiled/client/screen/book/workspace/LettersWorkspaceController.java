/*
 * Holds the letter models shown in the letters workspace and feeds them to the shared
 * ClientLetterPresentationStore, which the open-letter stack and the envelope dock also use. Each
 * of reconcile, reconcileLetters and empty replaces the model list, appends the latest last-match
 * letter unless previewing, and then reconciles the presentation store. layout runs afterwards on
 * the current models. It closes open letters beyond what the area can hold, then lays out open
 * letters in the stack and closed ones as envelopes.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.letters.model.LetterModel;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.recap.GameResultView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;

/** Coordinates inbox models with their stable client-local scene presentation. */
final class LettersWorkspaceController {
    final ClientLetterPresentationStore presentation;
    final LetterStack letters;
    final EnvelopeDock envelopes;
    /**
     * Replaced whole by every reconcile path; addLastMatch leaves it as an immutable copy.
     */
    List<LetterModel> models = List.of();

    LettersWorkspaceController(ClientLetterPresentationStore presentation) {
        this.presentation = presentation;
        this.letters = new LetterStack(presentation);
        this.envelopes = new EnvelopeDock(presentation);
    }

    /**
     * Models come from the client inbox only when not previewing and the given game is the very
     * ClientGameState view object. Otherwise they are built from the reference data.
     */
    void reconcile(
            BookReferenceView view,
            PlayerGameView game,
            PublicReferenceDocument document,
            boolean preview
    ) {
        // A preview never shows a result. A live game supplies its own result, and with no game
        // the last finished match's result is used.
        GameResultView result = preview
                ? null
                : game != null ? game.result() : ClientGameState.lastResult();
        // With a live game the match id is that game's; with only a past result the current match
        // is kept; with neither it is cleared.
        if (game != null) presentation.setMatch(game.matchId());
        else if (result == null) presentation.setMatch(null);
        // Without a live game, the reference view and document are looked up for the last result's
        // match instead of using the passed ones.
        BookReferenceView resultReference = game != null
                ? view
                : ClientBookReferenceState.viewForMatch(ClientGameState.lastResultMatchId());
        models = !preview && game != null && game == ClientGameState.view()
                ? ClientLetterInbox.snapshot()
                : LetterModelFactory.build(
                        view,
                        game,
                        result,
                        resultReference,
                        document == null ? null : document.content().settings(),
                        document == null ? null : document.key(),
                        game == null ? ClientBookReferenceState.documentForMatch(ClientGameState.lastResultMatchId()) : document
                );
        addLastMatch(preview);
        presentation.reconcile(models);
    }

    void reconcileLetters() {
        models = ClientLetterInbox.snapshot();
        addLastMatch(false);
        presentation.reconcile(models);
    }

    void empty(boolean includeLastMatch) {
        models = List.of();
        if (includeLastMatch) addLastMatch(false);
        presentation.reconcile(models);
    }

    /**
     * Appends one LAST_MATCH letter after all others. Its id combines match id and revision, so a
     * new revision gets a new id and fresh presentation state.
     */
    private void addLastMatch(boolean preview) {
        if (preview) return;
        ClientMatchRecapStore.Entry entry = ClientMatchRecapStore.latest();
        if (entry == null) return;
        ArrayList<LetterModel> next = new ArrayList<>(models);
        next.add(new LetterModel(
                "last_match:" + entry.header.key().matchId() + ":" + entry.header.revision(),
                LetterKind.LAST_MATCH,
                List.of(),
                LetterKind.LAST_MATCH.sealTexture(),
                Component.translatable("letter.veiled.envelope.last_match"),
                entry.header.key()
        ));
        models = List.copyOf(next);
    }

    /**
     * The last-match letter is never counted as open, so it always appears among the closed models
     * as an envelope.
     */
    List<LetterModel> openModels() {
        return models.stream()
                .filter(model -> model.kind() != LetterKind.LAST_MATCH && !presentation.state(model.id()).closed)
                .toList();
    }

    List<LetterModel> closedModels() {
        return models.stream()
                .filter(model -> model.kind() == LetterKind.LAST_MATCH || presentation.state(model.id()).closed)
                .toList();
    }

    /**
     * Uses a 20 px inset on each side. Example: a 200×100 area with lineHeight 9 gives
     * minimumHeight 49, 1 + 100 - 49 = 52 and 1 + (200 - 40 - 1) / 4 = 40, so capacity is 40.
     * Areas below the minimum give 0.
     */
    int capacity(UiRect area, Font font) {
        int inset = 20;
        int minimumHeight = inset * 2 + font.lineHeight;
        return area.height() >= minimumHeight && area.width() > inset * 2
                ? Math.max(0, Math.min(1 + area.height() - minimumHeight, 1 + (area.width() - inset * 2 - 1) / 4))
                : 0;
    }

    void layout(UiRect area, Font font, int width, int height, HumanoidArm arm, String preferredId) {
        List<String> openIds = openModels().stream().map(LetterModel::id).toList();
        // Syncs the open order with the current open ids before it is used to pick letters to
        // close.
        presentation.reconcileOpenOrder(openIds);
        int allowed = capacity(area, font);
        // While too many letters are open for the area, close the earliest one in the open order
        // other than the preferred letter, moving it back into its envelope.
        while (openIds.size() > allowed) {
            // If only the preferred id remains in the open order, the first open id is closed
            // instead, even when that is the preferred letter.
            String evict = presentation.openOrder().stream()
                    .filter(id -> !id.equals(preferredId))
                    .findFirst()
                    .orElse(openIds.getFirst());
            presentation.state(evict).close();
            // Open ids and order are recomputed after each close so the loop condition sees the
            // reduced set.
            openIds = openModels().stream().map(LetterModel::id).toList();
            presentation.reconcileOpenOrder(openIds);
        }
        // Stack and dock are reconciled only after eviction, so closed letters land in the dock in
        // this same pass.
        letters.reconcile(openModels());
        letters.layout(area, font);
        envelopes.reconcile(closedModels(), width, height, arm);
    }
}
