/*
 * Shows one document read reply as a scrollable, wrapped text screen. The constructor builds the
 * paragraphs once: author, recipient, each signer, a blank separator, then the body text. `init`
 * wraps them to the current width, and drawing happens only while `current()` holds. Scrolling
 * changes a pixel offset that is clamped to the content height at draw time, and the session tick
 * closes the screen once it is no longer current.
 */
package net.dornerex.veiled.client.document;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.network.payload.documents.PhysicalDocumentReadResultPayload;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/// Displays one physical document from an immutable, authorized reply snapshot.
final class PhysicalDocumentScreen extends Screen {
    /// Identifies the connection that owned the request.
    private final ClientRoomSession.Token connection;

    /// Holds the snapshot until its binding is reconciled with current state.
    private final PhysicalDocumentReadResultPayload.Success snapshot;

    /// Retains semantic paragraphs for resize and accessibility consumers.
    private final List<Component> paragraphs = new ArrayList<>();

    /// Caches wrapping for the current width.
    private List<FormattedCharSequence> lines = List.of();

    /// Measures the visible scroll offset in pixels.
    private int scroll;

    /// Captures the item kind as the screen title before visual parameters resolve.
    PhysicalDocumentScreen(ClientRoomSession.Token connection,
                           PhysicalDocumentReadResultPayload.Success snapshot) {
        // Lowercasing with `Locale.ROOT` keeps the translation key the same under any system
        // locale; a kind named `NOTE` would give `item.veiled.note`.
        super(Component.translatable(
                "item.veiled." + snapshot.document().kind().name().toLowerCase(Locale.ROOT)));
        this.connection = connection;
        this.snapshot = snapshot;
        var document = snapshot.document();
        if (document.author() != null) {
            paragraphs.add(Component.translatable("document.veiled.read.author",
                    playerName(document.author())));
        }
        if (document.recipient() != null) {
            paragraphs.add(Component.translatable("document.veiled.read.recipient",
                    playerName(document.recipient())));
        }
        for (var signer : document.signatures()) {
            paragraphs.add(Component.translatable("document.veiled.read.signature", playerName(signer)));
        }
        // The empty component becomes a blank wrapped line between the header lines and the body.
        paragraphs.add(Component.empty());
        paragraphs.add(Component.literal(document.text()));
    }

    /// Resolves a server public identity to a public player's name.
    private static Component playerName(UUID id) {
        // Names are looked up once, when the screen is built, so later roster changes don't alter
        // the text; an ID with no matching public player shows the unknown-player label.
        return ClientGameState.view().players().stream()
                .filter(player -> player.id().equals(id)).findFirst()
                .map(PlayerPublicView::name)
                .map(Component::literal)
                .orElse(Component.translatable("document.veiled.read.unknown_player"));
    }

    /// Reports whether the screen's connection and match are still current.
    boolean current() {
        return connection.equals(ClientRoomSession.token())
                && ClientPhysicalDocumentSession.active(snapshot.matchId());
    }

    @Override
    protected void init() {
        // Wrapping leaves a 24-pixel margin on each side. `Math.max(1, ...)` keeps the split width
        // positive on very narrow windows, and since `init` runs again on resize, `lines` is
        // rebuilt for each new width.
        lines = paragraphs.stream()
                .flatMap(text -> font.split(text, Math.max(1, width - 48)).stream())
                .toList();
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds((width - 120) / 2, height - 28, 120, 20).build());
    }

    @Override
    public Component getNarrationMessage() {
        var message = title.copy();
        // Once the screen is stale, narration reads only the title and leaves out the document
        // content.
        if (current()) {
            paragraphs.forEach(text -> message.append("\n").append(text));
        }
        return message;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   final float delta) {
        // A stale screen draws nothing, not even the button, until the tick handler closes it.
        if (!current()) {
            return;
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        // Skip the document body when the screen is too small to hold it.
        if (width <= 48 || height <= 64) {
            return;
        }
        int top = 28;
        int bottom = height - 36;
        int lineHeight = font.lineHeight + 2;
        // The largest offset is the total line height minus the viewport. With 30 lines, a line
        // height of 11 and a height of 240, the viewport is 176 and the offset is capped at 330 -
        // 176 = 154.
        scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() * lineHeight - (bottom - top)));
        graphics.enableScissor(24, top, width - 24, bottom);
        // Drawing starts at the first partly visible line and shifts up by the remainder. With a
        // scroll of 25 and a line height of 11, it starts at index 2 with y = 28 - 3 = 25, and the
        // scissor clips the part above `top`.
        for (int index = scroll / lineHeight, y = top - scroll % lineHeight;
             index < lines.size() && y < bottom; index++, y += lineHeight) {
            graphics.text(font, lines.get(index), 24, y, 0xFFFFFFFF, false);
        }
        graphics.disableScissor();
        // Exposure is reported on each frame where the body is actually drawn, so it is skipped
        // when the window is too small.
        OnboardingExposure.physicalDocumentVisible(this, snapshot.matchId(),
                snapshot.document().documentId(), snapshot.document().revision());
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // One wheel notch moves 24 pixels. Only the lower bound is applied here; the upper bound
        // is applied on the next render, and returning true consumes the event.
        scroll = Math.max(0, scroll - (int) (vertical * 24));
        return true;
    }
}
