/*
 * Builds the roster setup screen from the client's cached RosterSetupView. The screen has a grid
 * of archetype cells with -/+ count buttons, a button that cycles the archetype filter, a search
 * box, and a paged list of roles with enable checkboxes. The count and checkbox buttons send
 * payloads and change no local state. What they show changes only when refreshFromView or refresh
 * clears every widget and reruns init. Typing and paging call only rebuildRoleList, which replaces
 * just the widgets tracked in roleWidgets. The page, query and selected archetype live in fields,
 * so they survive every rebuild.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.ClientRosterSetupState;
import net.dornerex.veiled.client.ClientText;
import net.dornerex.veiled.client.VeiledRoleText;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.network.payload.SetRoleEnabledPayload;
import net.dornerex.veiled.network.payload.SetRosterCountsPayload;
import net.dornerex.veiled.network.view.RoleSetupArchetypeView;
import net.dornerex.veiled.network.view.RoleSetupEntryView;
import net.dornerex.veiled.network.view.RoleSetupIssueSeverity;
import net.dornerex.veiled.network.view.RosterSetupView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class RosterSetupScreen extends SetupScreen {
    /**
     * Zero-based page into the filtered role list; rebuildRoleList clamps it to the pages that
     * exist.
     */
    private int page;
    private String query = "";
    /**
     * Null means roles of every archetype are listed.
     */
    private RoleArchetype selectedArchetype;
    private EditBox searchBox;
    /**
     * Holds only the widgets added by rebuildRoleList, so the list can be swapped without touching
     * the header, the search box or the back button.
     */
    private final List<AbstractWidget> roleWidgets = new ArrayList<>();

    public RosterSetupScreen() {
        this(null);
    }

    public RosterSetupScreen(Screen back) {
        super(back, Component.translatable("screen.veiled.roster_setup"));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box has focus, the inventory key goes to the box as typed text instead
        // of to super.keyPressed.
        if (getFocused() == searchBox && searchBox != null && minecraft.options.keyInventory.matches(event)) {
            return searchBox.keyPressed(event);
        }
        return super.keyPressed(event);
    }

    @Override
    public void refreshFromView() {
        refresh();
    }

    public void refresh() {
        // Focus and cursor are read before clearWidgets and init replace searchBox with a new
        // EditBox; they are restored afterwards so a rebuild does not interrupt typing.
        boolean focused = searchBox != null && getFocused() == searchBox;
        int cursor = searchBox == null ? 0 : searchBox.getCursorPosition();
        clearWidgets();
        init();
        if (focused && searchBox != null) {
            setFocused(searchBox);
            // The cursor is clamped to the query length because init refills the new box from
            // query. The highlight is set equal to the cursor so nothing is left selected.
            searchBox.setCursorPosition(Math.min(cursor, query.length()));
            searchBox.setHighlightPos(searchBox.getCursorPosition());
        }
    }

    @Override
    protected void init() {
        // Cleared because clearWidgets has already removed these widgets from the screen.
        roleWidgets.clear();
        // Content width is at most 640, with 12 px margins, and is centred; for example width 500
        // gives w 476 and x 12.
        int w = Math.min(640, width - 24), x = (width - w) / 2;
        RosterSetupView view = ClientRosterSetupState.view();
        if (view != null) {
            // Four archetype columns at width 640 or more, otherwise two. Each cell is w / columns
            // wide.
            int columns = width >= 640 ? 4 : 2, cell = w / columns;
            for (int i = 0; i < view.archetypes().size(); i++) {
                var summary = view.archetypes().get(i);
                // valueOf throws IllegalArgumentException if the view names an archetype that has
                // no matching constant.
                RoleArchetype archetype = RoleArchetype.valueOf(summary.archetype());
                // Cells fill row by row, each row 36 px tall from y 28. For example, i = 5 with 4
                // columns is column 1, row 1, at top 64.
                int left = x + i % columns * cell, top = 28 + i / columns * 36;
                Tooltip tooltip = Tooltip.create(
                        archetypeName(archetype).copy().append(" · ")
                                .append(ClientText.count(summary.enabledCandidates(), "screen.veiled.roster_setup.enabled_candidates")));
                // The lambda captures this view snapshot, and changeArchetypeCount reads every
                // current count from it.
                Button minus = addRenderableWidget(Button.builder(Component.literal("-"), ignored ->
                                changeArchetypeCount(view, archetype, -1))
                        .bounds(left + cell - 40, top, 18, 14).build());
                // Disabled at zero; changeArchetypeCount also refuses to send any negative count.
                minus.active = summary.configuredCount() > 0;
                minus.setTooltip(tooltip);
                Button plus = addRenderableWidget(Button.builder(Component.literal("+"), ignored ->
                                changeArchetypeCount(view, archetype, 1))
                        .bounds(left + cell - 20, top, 18, 14).build());
                plus.setTooltip(tooltip);
            }
        }

        addRenderableWidget(Button.builder(selectedArchetype == null
                                ? Component.translatable("screen.veiled.setup.all_archetypes")
                                : archetypeName(selectedArchetype), ignored -> {
                    // Cycles from null to the first archetype, then through each one in order, and
                    // from the last back to null. The page is reset and the whole screen refreshed
                    // because this button's label changes.
                    selectedArchetype = selectedArchetype == null ? RoleArchetype.values()[0]
                            : selectedArchetype.ordinal() + 1 == RoleArchetype.values().length
                            ? null : RoleArchetype.values()[selectedArchetype.ordinal() + 1];
                    page = 0;
                    refresh();
                }).bounds(x, headerBottom(), (w - 6) / 2, 20).build());
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.veiled.setup.role_pool_actions"),
                        ignored -> minecraft.gui.setScreen(new RolePoolActionsScreen(this)))
                .bounds(x + (w + 6) / 2, headerBottom(), (w - 6) / 2, 20).build());
        // Placed below the archetype grid, whose height headerBottom derives from the number of
        // archetypes.
        searchBox = new EditBox(font, x, headerBottom() + 24, w, 20,
                Component.translatable("screen.veiled.setup.search_roles"));
        searchBox.setHint(Component.translatable("screen.veiled.setup.search_roles"));
        searchBox.setMaxLength(80);
        searchBox.setValue(query);
        addRenderableWidget(searchBox);
        // Set after setValue, so restoring the stored query does not fire a rebuild. Typing
        // rebuilds only the role list, starting at the first page.
        searchBox.setResponder(value -> {
            query = value;
            page = 0;
            rebuildRoleList();
        });
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> onClose())
                .bounds(x, SetupLayout.footerY(height), w, 20).build());
        // Built last because roleListTop reads the position of the searchBox created above.
        rebuildRoleList();
    }

    private int roleListTop() {
        // Requires searchBox to exist; the list starts 6 px below it.
        return searchBox.getY() + searchBox.getHeight() + 6;
    }

    private int headerBottom() {
        RosterSetupView view = ClientRosterSetupState.view();
        int columns = width >= 640 ? 4 : 2;
        // Rows use ceiling division; for example, 4 archetypes in 2 columns give 2 rows and a
        // bottom of 28 + 72 + 14 = 114. With no view, one row is assumed.
        int rows = view == null ? 1 : (view.archetypes().size() + columns - 1) / columns;
        return 28 + rows * 36 + 14;
    }

    private int visibleRoleRows() {
        // Reserves 54 px at the bottom on short screens and 80 px otherwise, which leaves room for
        // the status line drawn at height - 72. Rows are 22 px; for example height 400 with the
        // list top at 200 gives (320 - 200) / 22 = 5 rows.
        int bottom = height - (height < 300 ? 54 : 80);
        return Math.max(0, (bottom - roleListTop()) / 22);
    }

    private java.util.List<RoleSetupEntryView> filtered() {
        RosterSetupView view = ClientRosterSetupState.view();
        if (view == null) {
            return java.util.List.of();
        }
        // toMap throws IllegalStateException if two entries share a role id.
        java.util.Map<String, RoleSetupEntryView> byId = view.roles().stream()
                .collect(java.util.stream.Collectors.toMap(entry -> entry.role().id(), entry -> entry));
        // The text search runs over the bare roles using their display names. Matches are mapped
        // back to entries by id, then narrowed to the selected archetype. The result keeps the
        // order that RolePickerSearch.filter returns.
        return RolePickerSearch.filter(view.roles().stream().map(RoleSetupEntryView::role).toList(), query,
                        role -> VeiledRoleText.roleName(role).getString()).stream()
                .map(role -> byId.get(role.id()))
                .filter(entry -> selectedArchetype == null
                        || entry.role().archetype().equals(selectedArchetype.name()))
                .toList();
    }

    private void rebuildRoleList() {
        roleWidgets.forEach(this::removeWidget);
        roleWidgets.clear();
        int w = Math.min(640, width - 24), x = (width - w) / 2, perPage = visibleRoleRows();
        var roles = filtered();
        // There is always at least one page. When no rows fit, there is a single page and the loop
        // draws nothing; for example, 12 roles at 5 per page give 3 pages.
        int pages = perPage == 0 ? 1 : Math.max(1, (roles.size() + perPage - 1) / perPage);
        // Clamped because a new query, filter or view can shrink the list below the current page.
        page = Math.max(0, Math.min(page, pages - 1));
        // Draws the slice of the current page; for example, page 2 at 5 per page covers indices 10
        // to 14, capped at the list size.
        for (int i = page * perPage; i < Math.min(roles.size(), (page + 1) * perPage); i++) {
            RoleSetupEntryView entry = roles.get(i);
            int y = roleListTop() + (i - page * perPage) * 22;
            // Sends the opposite of the enabled flag captured when the list was built. The label
            // changes only when the screen is rebuilt from a newer view.
            Button checkbox = Button.builder(Component.literal(entry.enabled() ? "[x]" : "[ ]"),
                            ignored -> ClientPlayNetworking.send(
                                    new SetRoleEnabledPayload(entry.role().id(), !entry.enabled())))
                    .bounds(x, y, 30, 20).build();
            checkbox.setTooltip(Tooltip.create(Component.translatable(entry.enabled()
                    ? "tooltip.veiled.roster.role.disable" : "tooltip.veiled.roster.role.enable")));
            roleWidgets.add(addRenderableWidget(checkbox));
            Component name = VeiledRoleText.roleName(entry.role())
                    .copy().append(" · ").append(eligibilityText(entry));
            Button info = Button.builder(name, ignored -> minecraft.gui.setScreen(new RoleInfoScreen(this, entry.role())))
                    .bounds(x + 34, y, w - 34, 20).build();
            info.setTooltip(Tooltip.create(name));
            roleWidgets.add(addRenderableWidget(info));
        }
        // The paging arrows and the issue button share the row at height - 54. They go into
        // roleWidgets so they are replaced along with the list.
        if (page > 0) {
            roleWidgets.add(addRenderableWidget(Button.builder(Component.literal("<"), ignored -> {
                        page--;
                        rebuildRoleList();
                    }).bounds(x, height - 54, 24, 20).build()));
        }
        if (page + 1 < pages) {
            roleWidgets.add(addRenderableWidget(Button.builder(Component.literal(">"), ignored -> {
                        page++;
                        rebuildRoleList();
                    }).bounds(x + w - 24, height - 54, 24, 20).build()));
        }
        // The view is read again here; the issue screen opens at the first issue, index 0.
        RosterSetupView currentView = ClientRosterSetupState.view();
        if (currentView != null && !currentView.issues().isEmpty()) {
            roleWidgets.add(addRenderableWidget(Button.builder(
                            Component.translatable("screen.veiled.roster_setup.issue_details"),
                            ignored -> minecraft.gui.setScreen(
                                    new RoleSetupIssueScreen(this, currentView.issues(), 0)))
                    .bounds(x + 30, height - 54, w - 60, 20).build()));
        }
    }

    private static Component archetypeName(RoleArchetype archetype) {
        return Component.translatable("archetype.veiled." + archetype.name().toLowerCase(Locale.ROOT));
    }

    static Component eligibilityText(RoleSetupEntryView entry) {
        // Checks in order: disabled first, then impossible, then guaranteed, and otherwise
        // possible.
        return Component.translatable("screen.veiled.roster_setup." + (!entry.enabled() ? "disabled"
                : entry.impossible() ? "impossible" : entry.guaranteed() ? "guaranteed" : "possible"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Draws text for each archetype cell that init laid out, using the same grid arithmetic,
        // to the left of the -/+ buttons.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        RosterSetupView view = ClientRosterSetupState.view();
        if (view == null) {
            return;
        }
        int w = Math.min(640, width - 24), x = (width - w) / 2;
        int columns = width >= 640 ? 4 : 2, cell = w / columns;
        for (int i = 0; i < view.archetypes().size(); i++) {
            RoleSetupArchetypeView summary = view.archetypes().get(i);
            Component name = archetypeName(RoleArchetype.valueOf(summary.archetype()));
            int left = x + i % columns * cell, top = 28 + i / columns * 36;
            // Name at the cell top, slot count 16 px below it, and the candidate count 26 px below
            // it in a dimmer colour.
            graphics.text(font, name, left, top, 0xFFFFFFFF, false);
            Component slots = Component.translatable(
                    "screen.veiled.roster.slots", summary.configuredCount());
            Component candidates = Component.translatable(
                    "screen.veiled.roster.candidates", summary.enabledCandidates());
            graphics.text(font, slots, left, top + 16, 0xFFFFFFFF, false);
            graphics.text(font, candidates, left, top + 26, 0xFFAAAAAA, false);
            // The tooltip covers the whole 36 px cell, not just the text.
            if (mouseX >= left && mouseX < left + cell && mouseY >= top && mouseY < top + 36) {
                graphics.setTooltipForNextFrame(font, name.copy().append("\n")
                        .append(slots).append("\n").append(candidates), mouseX, mouseY);
            }
        }
        // The sum of configured slots is shown against the player count, 12 px above headerBottom
        // in the gap before the filter buttons.
        graphics.text(font, Component.translatable("screen.veiled.roster.slot_total",
                view.archetypes().stream().mapToInt(entry -> entry.configuredCount()).sum(),
                view.playerCount()), x, headerBottom() - 12, 0xFFCCCCCC, false);

        long errors = view.issues().stream()
                .filter(issue -> issue.severity() == RoleSetupIssueSeverity.ERROR).count();
        long warnings = view.issues().stream()
                .filter(issue -> issue.severity() == RoleSetupIssueSeverity.WARNING).count();
        // Only one status is shown: any error outranks warnings, and with neither the setup reads
        // as ready.
        Component status = errors > 0
                ? Component.translatable("screen.veiled.setup.error_count", errors)
                : warnings > 0
                ? Component.translatable("screen.veiled.setup.warning_count", warnings)
                : Component.translatable("screen.veiled.setup.configuration_ready");
        // Drawn only where visibleRoleRows reserved the larger 80 px footer.
        if (height >= 300) {
            graphics.text(font, status, x, height - 72,
                    errors > 0 ? 0xFFFF5555 : warnings > 0 ? 0xFFFFFF55 : 0xFF55FF55, false);
        }
    }

    private void changeArchetypeCount(RosterSetupView view, RoleArchetype target, int delta) {
        // Rebuilds every count, indexed by ordinal, from the view. orElseThrow throws
        // NoSuchElementException if the view lacks an archetype.
        int[] counts = java.util.Arrays.stream(RoleArchetype.values())
                .mapToInt(archetype -> view.archetypes().stream()
                        .filter(summary -> summary.archetype().equals(archetype.name()))
                        .findFirst().orElseThrow().configuredCount()).toArray();
        counts[target.ordinal()] += delta;
        // Nothing is sent if the change would make any count negative; for example, minus on a
        // count of 0 gives -1 and returns.
        if (java.util.Arrays.stream(counts).anyMatch(count -> count < 0)) {
            return;
        }
        // All four counts are always sent together, so the server receives a complete set rather
        // than a single delta.
        ClientPlayNetworking.send(new SetRosterCountsPayload(
                counts[RoleArchetype.VILLAGER.ordinal()], counts[RoleArchetype.BURDENER.ordinal()],
                counts[RoleArchetype.ACCOMPLICE.ordinal()], counts[RoleArchetype.INSTIGATOR.ordinal()]));
    }
}
