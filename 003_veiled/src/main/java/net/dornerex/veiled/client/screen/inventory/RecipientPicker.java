/*
 * Rail panel for choosing a living player other than yourself as the recipient of an action, with
 * a search box, paged rows, confirm and cancel. init builds all widgets from the fields each time
 * it is called; every widget callback changes a field and then asks the screen to rebuild its rail
 * widgets. For that reason the selection, search text and page live in fields, and reset clears
 * them. extract draws the background and text for the same layout using the height stored by init,
 * so init must run first. candidatesUnchanged compares the id-to-name snapshot taken at the last
 * init with the current roster.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class RecipientPicker {
    private final VeiledScreen screen;
    private final Request request;
    private final Runnable cancel;
    /**
     * May name a player who is no longer eligible; init clears it in that case.
     */
    private UUID selectedRecipient;
    private String recipientSearch = "";
    private int recipientPage;
    private EditBox recipientSearchBox;
    private Map<UUID, String> recipientCandidates = Map.of();
    private String action;
    /**
     * Body height set by init; it stays zero until init has run.
     */
    private int height;

    RecipientPicker(VeiledScreen screen, Request request, Runnable cancel) {
        this.screen = screen;
        this.request = request;
        this.cancel = cancel;
    }

    void reset() {
        selectedRecipient = null;
        recipientSearch = "";
        recipientPage = 0;
    }

    EditBox searchBox() {
        return recipientSearchBox;
    }

    void scroll(double scrollY) {
        // A positive scroll goes back one page. The page is not clamped here, and init clamps it
        // on the next build.
        recipientPage += scrollY > 0 ? -1 : scrollY < 0 ? 1 : 0;
    }

    boolean candidatesUnchanged() {
        // Collectors.toMap throws IllegalStateException if two players share an id.
        return recipientCandidates.equals(eligibleRecipients().stream()
                .collect(Collectors.toMap(PlayerPublicView::id, PlayerPublicView::name)));
    }

    void extract(GuiGraphicsExtractor graphics, int width, int height) {
        var panelWidth = Math.min(300, width - 16);
        var x = (width - panelWidth) / 2;
        graphics.fill(x - 4, 6, x + panelWidth + 4, recipientBottom() + 4, 0xF0302A22);
        graphics.centeredText(
                screen.railFont(),
                Component.translatable("screen.veiled.recipient." + action),
                width / 2,
                12,
                0xFFF2E8D2
        );
        var matchingCount = filteredRecipients().size();
        graphics.centeredText(
                screen.railFont(),
                Component.translatable(
                        "screen.veiled.recipient.page",
                        recipientPage + 1,
                        Math.max(1, (matchingCount + recipientRows() - 1) / recipientRows())
                ),
                width / 2,
                recipientBottom() - 58,
                0xFFF2E8D2
        );
        if (matchingCount == 0) {
            graphics.centeredText(
                    screen.railFont(),
                    Component.translatable("screen.veiled.recipient.empty"),
                    width / 2,
                    56,
                    0xFFF2E8D2
            );
        }
    }

    private List<PlayerPublicView> eligibleRecipients() {
        var view = ClientGameState.view();
        return view == null
                ? List.of()
                : view.players().stream()
                .filter(player -> player.alive() && !player.id().equals(view.selfId()))
                .toList();
    }

    private int recipientBottom() {
        // Whichever is higher on screen: 8 pixels above the bottom, or 30 pixels above the hotbar.
        return Math.min(height - 8, HotbarLayout.y(height) - 30);
    }

    private int recipientRows() {
        // Each row takes 22 pixels, a 20-pixel button plus a gap; with the bottom at 200 there are
        // (200 - 112) / 22 = 4 rows, and never fewer than 1.
        return Math.max(1, (recipientBottom() - 112) / 22);
    }

    private List<PlayerPublicView> filteredRecipients() {
        return eligibleRecipients().stream()
                .filter(player -> player.name().toLowerCase(Locale.ROOT)
                        .contains(recipientSearch.toLowerCase(Locale.ROOT)))
                .toList();
    }

    void init(String requestedAction, int width, int bodyHeight) {
        action = requestedAction;
        height = bodyHeight;
        var panelWidth = Math.min(300, width - 16);
        var x = (width - panelWidth) / 2;
        var bottom = recipientBottom();
        var eligibleRecipients = eligibleRecipients();
        recipientCandidates = eligibleRecipients.stream()
                .collect(Collectors.toMap(PlayerPublicView::id, PlayerPublicView::name));
        var selected = eligibleRecipients.stream()
                .filter(player -> player.id().equals(selectedRecipient))
                .findFirst()
                .orElse(null);
        // Drops a selection whose player has died or left the list.
        if (selected == null) selectedRecipient = null;
        var filtered = filteredRecipients();
        var rows = recipientRows();
        // The last valid page is (matches - 1) / rows; with 7 matches and 3 rows a stored page 5
        // becomes 2, and with no matches integer division gives 0.
        recipientPage = Math.clamp(recipientPage, 0, Math.max(0, (filtered.size() - 1) / rows));
        recipientSearchBox = screen.addRailWidget(new EditBox(
                screen.railFont(),
                x,
                26,
                panelWidth,
                20,
                Component.translatable("screen.veiled.recipient.search")
        ));
        recipientSearchBox.setHint(Component.translatable("screen.veiled.recipient.search"));
        // The value is restored before the responder is attached, so it does not run the
        // reset-and-rebuild callback.
        recipientSearchBox.setValue(recipientSearch);
        // Typing goes back to page 1 and refocuses the box, because the rebuild replaces the old
        // widget.
        recipientSearchBox.setResponder(value -> {
            recipientSearch = value;
            recipientPage = 0;
            screen.rebuildRailWidgets();
            screen.focusPicker(recipientSearchBox);
        });
        var start = recipientPage * rows;
        // Row y is 50 plus 22 for each row above it on the page.
        for (var index = start; index < Math.min(filtered.size(), start + rows); index++) {
            var player = filtered.get(index);
            var name = Component.literal(player.name());
            Button row = screen.addRailWidget(Button.builder(Component.literal(
                    (player.id().equals(selectedRecipient) ? "> " : "")).append(name), ignored -> {
                selectedRecipient = player.id();
                screen.rebuildRailWidgets();
            }).bounds(x, 50 + (index - start) * 22, panelWidth, 20).build());
            row.setTooltip(Tooltip.create(name));
            if (player.id().equals(selectedRecipient)) screen.focusPicker(row);
        }
        Button previous = screen.addRailWidget(Button.builder(Component.literal("<"), ignored -> {
            recipientPage--;
            screen.rebuildRailWidgets();
        }).bounds(x, bottom - 64, 30, 20).build());
        previous.active = recipientPage > 0;
        Button next = screen.addRailWidget(Button.builder(Component.literal(">"), ignored -> {
            recipientPage++;
            screen.rebuildRailWidgets();
        }).bounds(x + panelWidth - 30, bottom - 64, 30, 20).build());
        // Next is enabled only when players remain past this page.
        next.active = start + rows < filtered.size();
        var selectedText = Component.translatable(
                "screen.veiled.recipient.selected",
                selected == null ? Component.translatable("screen.veiled.recipient.none") : Component.literal(selected.name())
        );
        Button confirm = screen.addRailWidget(Button.builder(Component.translatable("screen.veiled.recipient.confirm").append(": ").append(selectedText), ignored -> {
            // Eligibility is checked again at click time because the roster may have changed since
            // the buttons were built.
            if (eligibleRecipients().stream().noneMatch(player -> player.id().equals(selectedRecipient))) return;
            request.send(requestedAction, selectedRecipient);
            screen.rebuildRailWidgets();
        }).bounds(x, bottom - 42, panelWidth, 20).build());
        confirm.setTooltip(Tooltip.create(selectedText));
        // Confirm is disabled until a still-eligible player is selected.
        confirm.active = selected != null;
        screen.addRailWidget(Button.builder(Component.translatable("gui.cancel"), ignored -> {
            cancel.run();
            screen.rebuildRailWidgets();
        }).bounds(x, bottom - 20, panelWidth, 20).build());
    }

    /**
     * Receives the action id given to init and the chosen player's id.
     */
    interface Request {
        void send(String action, UUID recipient);
    }
}
