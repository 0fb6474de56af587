/*
 * Builds and maintains the roster setup page as one scrollable column: slot counters for each
 * archetype, an archetype filter, a role search box, a row of buttons for each matching role, an
 * issue-details button and preset buttons. rebuild creates the widgets and records each one's
 * unscrolled y in controls, and positionControls then places them shifted by the scroll offset.
 * reconcile runs on every refresh and tick. A new roster view with the same preset ids, archetypes
 * and filtered role ids is adopted in place, and anything else forces a full rebuild.
 * reconcileControls then updates enabled states, labels and tooltips from SetupDashboardModel, and
 * extractContent draws the counter labels and the slot total.
 */
package net.dornerex.veiled.client.screen.setup.roster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.screen.book.screen.RoleInfoScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.setup.room.RoomPage;
import net.dornerex.veiled.client.screen.setup.room.RoomPageHost;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.setup.ClientSetupOperations;
import net.dornerex.veiled.client.setup.RosterDraftActions;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.network.payload.setup.roster.ApplyRosterPresetPayload;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupArchetypeView;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupEntryView;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueView;
import net.dornerex.veiled.network.view.setup.roster.RosterPresetOptionView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RosterSetupPage implements RoomPage {
    /**
     * Row pitch in pixels, shared by the counter grid, the filter and search rows, role rows and
     * presets; extractContent uses it too, so drawn labels line up with the counter buttons.
     */
    private static final int STEP = 24;

    private final VerticalScrollState scroll = new VerticalScrollState();
    /**
     * Every widget added through add, with the y it had when built; rebuild removes exactly these
     * from the host, and positionControls subtracts the scroll offset from that y.
     */
    private final List<Control> controls = new ArrayList<>();
    /**
     * Each counter keeps its archetype and delta so reconcileControls can ask whether that change
     * is currently blocked.
     */
    private final List<Counter> counters = new ArrayList<>();
    private final List<RoleRow> rows = new ArrayList<>();
    /**
     * Keyed by preset id; reconcile compares this key set with the incoming view's preset ids to
     * decide whether a rebuild is needed.
     */
    private final Map<String, Button> presetButtons = new HashMap<>();
    /**
     * Identity keys, so distinct widgets never share an entry; holds the last tooltip string set
     * on each widget so tooltip can skip recreating an unchanged Tooltip on every tick.
     */
    private final Map<AbstractWidget, String> tooltipText = new IdentityHashMap<>();

    private RoomPageHost host;
    private EditBox search;
    /**
     * null means no archetype filter is applied.
     */
    private RoleArchetype filter;
    /**
     * The view the current widgets were built from, compared by reference in reconcile.
     */
    private RosterSetupView mountedRoster;
    private List<String> archetypes = List.of();
    private List<RoleSetupEntryView> filtered = List.of();
    private Button issues;
    /**
     * Bottom y of the column, used to clamp scrolling.
     */
    private int contentHeight;

    /**
     * Exposed so the hosting screen can route key presses to it; null until the first rebuild.
     */
    public EditBox search() {
        return search;
    }

    @Override
    public void mount(RoomPageHost host) {
        this.host = host;
        // host must be assigned first, because every layout helper and the widget add/remove calls
        // go through it.
        rebuild(true);
    }

    @Override
    public void refresh() {
        // Before mount there is no host, so refreshes are ignored.
        if (host != null) reconcile();
    }

    @Override
    public void tick() {
        // Runs every tick; when the model still holds the same view object, this only reapplies
        // control state.
        refresh();
    }

    private void reconcile() {
        final var model = SetupDashboardModel.get();
        final var view = model.rosterView();
        // Reference comparison: the same view object means the structure is unchanged, so only the
        // state update below runs.
        if (view != mountedRoster) {
            final var nextArchetypes = view == null ? List.<String>of()
                    : view.archetypes().stream().map(RoleSetupArchetypeView::archetype).toList();
            // matchingRoles reads the model's current view, so this is the list the new view
            // yields under the current search text and filter.
            final var nextRoles = matchingRoles();
            final var nextPresets = view == null ? java.util.Set.<String>of()
                    : view.presets().stream().map(RosterPresetOptionView::id)
                    .collect(java.util.stream.Collectors.toSet());
            // Any difference in preset ids, archetype order or the ordered ids of filtered roles
            // would change the widget set, so the page rebuilds; otherwise the widgets are kept
            // and only the view and filtered list are swapped.
            if (!presetButtons.keySet().equals(nextPresets)
                    || !archetypes.equals(nextArchetypes)
                    || !filtered.stream().map(RoleSetupEntryView::role).toList()
                    .equals(nextRoles.stream().map(RoleSetupEntryView::role).toList())) {
                rebuild(true);
                return;
            }
            mountedRoster = view;
            filtered = nextRoles;
        }
        reconcileControls(model);
    }

    private void rebuild(boolean removeWidgets) {
        // Captured before widgets are removed, because the search box is itself removed and
        // re-added; search is non-null only after an earlier rebuild, when host is already set.
        final boolean searchFocused = search != null && host.screen().getFocused() == search;
        if (removeWidgets) host.clear(controls.stream().map(Control::widget));
        controls.clear();
        rows.clear();
        counters.clear();
        presetButtons.clear();
        tooltipText.clear();
        final var model = SetupDashboardModel.get();
        final var view = model.rosterView();
        mountedRoster = view;
        archetypes = view == null ? List.of()
                : view.archetypes().stream().map(RoleSetupArchetypeView::archetype).toList();
        filtered = matchingRoles();
        // columns is 4 when the body is at least 640 wide, else 2, so the division for cell never
        // divides by zero.
        final int columns = columns(), cell = contentWidth() / columns, left = left();

        for (int i = 0; i < archetypes.size(); i++) {
            final var archetype = RoleArchetype.valueOf(archetypes.get(i));
            // x is the right edge of cell i, so the minus and plus buttons fill the last 40
            // pixels; with left 10, cell 200 and two columns, archetype 0 gets minus at 170 and
            // plus at 190, and archetype 2 moves to row 1 at y 28.
            final int x = left + ((i % columns) + 1) * cell, y = 4 + (i / columns) * STEP;
            addCounter(archetype, -1, x - 40, y);
            addCounter(archetype, 1, x - 20, y);
        }
        // Ceiling division gives the grid's row count: 5 archetypes in 2 columns make 3 rows, so y
        // = 18 + 72 = 90, leaving room under the grid for the slot total line drawn in
        // extractContent.
        int y = 18 + ((archetypes.size() + columns - 1) / columns) * STEP;
        // Two buttons side by side with a 4 pixel gap between them.
        final int controlsWidth = (contentWidth() - 4) / 2;
        add(Button.builder(filter == null ? Component.translatable("screen.veiled.setup.all_archetypes")
                : name(filter), _ -> {
            // Cycles through every archetype, then back to no filter
            final var values = RoleArchetype.values();
            filter = filter == null ? values[0]
                    : filter.ordinal() + 1 == values.length ? null : values[filter.ordinal() + 1];
            // Rebuilding reruns matchingRoles with the new filter and relabels this button.
            rebuild(true);
        }).bounds(left, y, controlsWidth, 20).build());
        add(Button.builder(Component.translatable("screen.veiled.setup.role_pool_actions"),
                _ -> open(new RolePoolActionsScreen(host.screen()))).bounds(left + controlsWidth + 4,
                y,
                controlsWidth,
                20).build());
        // Created once and reused across rebuilds so the typed text survives; only its bounds are
        // reset below.
        if (search == null) {
            search = new EditBox(Minecraft.getInstance().font, left, y + STEP, contentWidth(), 20,
                    Component.translatable("screen.veiled.setup.search_roles"));
            search.setHint(Component.translatable("screen.veiled.setup.search_roles"));
            search.setMaxLength(80);
            // Every edit rebuilds the page, which refilters the role rows and restores focus to
            // the box.
            search.setResponder(_ -> rebuild(true));
        }
        search.setX(left);
        search.setY(y + STEP);
        search.setWidth(contentWidth());
        add(search);
        // Skips past the filter row and the search row.
        y += STEP * 2;
        for (int i = 0; i < filtered.size(); i++, y += STEP) {
            final var role = filtered.get(i).role();
            final var id = role.id();
            // toggleRole returns a rejection message or null; a rejection shows as a popup, and
            // reconcile runs either way to pick up what the model now holds.
            final var include = add(Button.builder(Component.empty(), _ -> {
                final var current = SetupDashboardModel.get();
                final var rejected = RosterDraftActions.toggleRole(current, id);
                if (rejected != null) ClientUiState.showPopup(rejected, 80L);
                reconcile();
            }).bounds(left, y, 30, 20).build());
            // Starts with an empty label; reconcileControls fills it with the role name and
            // eligibility.
            final var details = add(Button.builder(Component.empty(),
                    _ -> open(new RoleInfoScreen(host.screen(), role))).bounds(
                    left + 34,
                    y,
                    contentWidth() - 34,
                    20).build());
            // Right-aligned and 62 wide; its visibility and the width of the details button beside
            // it are set in reconcileControls.
            final var explain = add(Button.builder(Component.translatable("screen.veiled.roster_setup.explain"),
                    _ -> {
                final var current = SetupDashboardModel.get();
                // Checked again at click time because the model may have changed since visibility
                // was last set.
                if (RosterEntryPresentation.validationCurrent(current)) {
                    open(new RoleSetupIssueScreen(host.screen(), issuesFor(id), 0, id));
                }
            }).bounds(left + contentWidth() - 62, y, 62, 20).build());
            rows.add(new RoleRow(id, include, details, explain));
        }
        // Sits after the last role row and opens every issue in the view, not just one role's.
        issues = add(Button.builder(Component.translatable("screen.veiled.roster_setup.issue_details"),
                _ -> {
            final var currentView = SetupDashboardModel.get().rosterView();
            // Reads the view at click time, so nothing opens when no roster view exists.
            if (currentView != null) open(new RoleSetupIssueScreen(host.screen(),
                    currentView.issues(),
                    0));
        }).bounds(left, y, contentWidth(), 20).build());
        y += STEP;
        if (view != null) {
            for (final var preset : view.presets()) {
                final var button = add(Button.builder(Component.translatable("preset.veiled." + preset.id() + ".name"),
                        _ -> {
                    final var current = SetupDashboardModel.get();
                    // The payload is sent only when editing is not blocked; otherwise the click
                    // does nothing.
                    if (current.editBlockedReason() == null) {
                        ClientSetupOperations.send(new ApplyRosterPresetPayload(preset.id()));
                    }
                }).bounds(left, y, contentWidth(), 20).build());
                presetButtons.put(preset.id(), button);
                y += STEP;
            }
        }
        // y is now past the last preset, which makes it the column's total height.
        contentHeight = y;
        // Clamped before positioning, since a shorter column after filtering could leave the
        // offset past the end.
        scroll.clamp(contentHeight, host.body().height());
        positionControls();
        reconcileControls(model);
        // Refocuses only a visible box, so focus is never handed to a hidden widget.
        if (searchFocused && search.visible) host.screen().setFocused(search);
    }

    private void open(final Screen screen) {
        // The new screen is wrapped through RoomNavigation.child with this page's screen before
        // being shown.
        Minecraft.getInstance().gui.setScreen(RoomNavigation.child(host.screen(), screen));
    }

    private <W extends AbstractWidget> W add(final W widget) {
        // Records the build-time y before any scroll shift, so positionControls can reapply
        // offsets later.
        controls.add(new Control(widget, widget.getY()));
        host.add().accept(widget);
        return widget;
    }

    private void addCounter(final RoleArchetype archetype, final int delta, final int x, final int y) {
        final var button = add(Button.builder(Component.literal(delta < 0 ? "-" : "+"), _ -> {
            final var current = SetupDashboardModel.get();
            // changeCount returns a rejection message or null, handled like a role toggle.
            final var rejected = RosterDraftActions.changeCount(current, archetype, delta);
            if (rejected != null) ClientUiState.showPopup(rejected, 80L);
            reconcile();
        }).bounds(x, y, 18, 16).build());
        counters.add(new Counter(button, archetype, delta));
    }

    private void positionControls() {
        for (final var control : controls) {
            // Build-time y minus the offset: a control built at y 90 with an offset of 30 is
            // positioned at 60.
            host.position(control.widget(), control.y() - scroll.offset());
        }
    }

    private void reconcileControls(final SetupDashboardModel model) {
        for (final var counter : counters) {
            final var blocked = RosterDraftActions.countBlockedReason(model,
                    counter.archetype(),
                    counter.delta());
            counter.button().active = blocked == null;
            // A blocked counter shows the blocking reason as its tooltip; an allowed one describes
            // the change.
            tooltip(counter.button(),
                    blocked != null
                            ? blocked
                            : Component.translatable(counter.delta() < 0 ? "screen.veiled.roster.decrease"
                            : "screen.veiled.roster.increase",
                            name(counter.archetype())));
        }

        final var view = model.rosterView();
        // Counter state needs only the model; the presets, role rows and issues button below need
        // a view.
        if (view == null) return;
        // Indexed by role id so each row finds its entry in the newest view, even when reconcile
        // swapped views without a rebuild.
        final var roles = new HashMap<String, RoleSetupEntryView>();
        view.roles().forEach(role -> roles.put(role.role().id(), role));
        final boolean editable = model.editBlockedReason() == null;
        final boolean validationCurrent = RosterEntryPresentation.validationCurrent(model);
        for (final var preset : view.presets()) {
            final var button = presetButtons.get(preset.id());
            if (button != null) {
                // Needs both an editable setup and a preset that supports the current player
                // count.
                button.active = editable && preset.supportsCurrentPlayerCount();
            }
        }
        for (final var row : rows) {
            final var role = roles.get(row.id());
            // Rows whose role is absent from the view or whose details button is hidden are left
            // untouched.
            if (role == null) continue;
            final boolean enabled = model.enabled(role);
            final boolean visible = row.details().visible;
            if (!visible) continue;
            row.included().active = editable;
            row.included().setMessage(Component.literal(enabled ? "[x]" : "[ ]"));
            tooltip(row.included(), RosterEntryPresentation.toggleTooltip(model, role));
            final var detail = VeiledRoleText.roleName(role.role()).copy()
                    .append(" · ")
                    .append(RosterEntryPresentation.eligibility(model, role));
            row.details().setMessage(detail);
            tooltip(row.details(), detail);
            // Explain shows only for an enabled role marked impossible, with current validation
            // and at least one issue naming its id.
            final boolean showExplain = enabled
                    && role.impossible()
                    && validationCurrent
                    && !issuesFor(row.id()).isEmpty();
            row.explain().visible = showExplain;
            // Hiding the button could otherwise leave keyboard focus on an invisible widget.
            clearHiddenFocus(row.explain());
            // The details button shrinks by the explain width plus its 4 pixel gap, so the two
            // never overlap.
            row.details().setWidth(contentWidth() - 34 - (showExplain ? 66 : 0));
        }
        // Also hidden unless the button lies wholly inside the body rectangle.
        issues.visible = validationCurrent && !view.issues().isEmpty() && insideBody(issues);
        clearHiddenFocus(issues);
    }

    /**
     * Drops both focus and any drag on the screen when they sit on a hidden widget; visible or
     * unfocused widgets are left alone.
     */
    private void clearHiddenFocus(final AbstractWidget widget) {
        if (!widget.visible && host.screen().getFocused() == widget) {
            host.screen().setFocused(null);
            host.screen().setDragging(false);
        }
    }

    private boolean insideBody(final AbstractWidget widget) {
        // True only when all four edges lie within the body, so a partly scrolled-out widget
        // counts as outside.
        return widget.getX() >= host.body().left()
                && widget.getRight() <= host.body().right()
                && widget.getY() >= host.body().top()
                && widget.getBottom() <= host.body().bottom();
    }

    private void tooltip(final AbstractWidget widget, final Component text) {
        final var rendered = text.getString();
        // Map.put returns the previous string, which is null the first time, so a new Tooltip is
        // created only when the rendered text changes.
        if (!rendered.equals(tooltipText.put(widget, rendered))) {
            widget.setTooltip(Tooltip.create(text));
        }
    }

    private List<RoleSetupEntryView> matchingRoles() {
        final var view = SetupDashboardModel.get().rosterView();
        if (view == null) return List.of();
        // Keyed by role id; a duplicate id in the view would make Collectors.toMap throw
        // IllegalStateException.
        final var entries = view.roles().stream()
                .collect(java.util.stream.Collectors.toMap(
                        entry -> entry.role().id(),
                        entry -> entry));
        // The search matches display names; before the search box exists the query is empty.
        final var rolePage = RolePickerSearch.filter(view.roles().stream()
                        .map(RoleSetupEntryView::role)
                        .toList(),
                search == null ? "" : search.getValue(),
                role -> VeiledRoleText.roleName(role).getString());
        // Maps the matches back to their entries in search order, then applies the archetype
        // filter by comparing the archetype string with the enum name.
        return rolePage.stream()
                .<RoleSetupEntryView>map(role -> entries.get(role.id()))
                .filter(role -> filter == null || role.role().archetype().equals(filter.name()))
                .toList();
    }

    /**
     * Issues whose affected public role ids include this role; empty when there is no view.
     */
    private List<RoleSetupIssueView> issuesFor(final String roleId) {
        final var view = SetupDashboardModel.get().rosterView();
        return view == null
                ? List.of()
                : view.issues().stream()
                .filter(issue -> issue.affectedPublicRoleIds().contains(roleId))
                .toList();
    }

    @Override
    public boolean scroll(final double vertical) {
        // If the scroll state reports no movement, false leaves the event to the screen.
        if (!scroll.scroll(vertical, contentHeight, host.body().height())) return false;
        positionControls();
        // Reconciles after moving, since the issues button's visibility depends on whether it now
        // fits in the body.
        reconcileControls(SetupDashboardModel.get());
        return true;
    }

    @Override
    public void extractContent(final net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                               final int mouseX,
                               final int mouseY) {
        final var model = SetupDashboardModel.get();
        final var view = model.rosterView();
        // Draws nothing without a view or when the body has no height.
        if (view == null || host.body().height() == 0) return;
        final var font = Minecraft.getInstance().font;
        // y0 is the counters' build-time y of 4, shifted to the body and by the scroll offset, so
        // the labels line up with the buttons.
        final int columns = columns(), cell = contentWidth() / columns, y0 = host.body().top() + 4 - scroll.offset();
        host.extract(graphics, mouseX, mouseY, () -> {
            Component tooltip = null;
            for (int i = 0; i < archetypes.size(); i++) {
                final var archetype = RoleArchetype.valueOf(archetypes.get(i));
                final int x = left() + (i % columns) * cell, y = y0 + (i / columns) * STEP;
                final var label = name(archetype).append(" ").append(Integer.toString(model.count(archetype)));
                graphics.text(font,
                        font.substrByWidth(label, Math.max(1, cell - 42)).getString(),
                        x,
                        y + 4,
                        0xFFFFFFFF,
                        false);
                // The hover area is the label part of the cell, 16 pixels tall, and counts only
                // inside the body, so scrolled-out labels give no tooltip.
                if (host.body().contains(mouseX, mouseY)
                        && mouseX >= x
                        && mouseX < x + cell - 40
                        && mouseY >= y
                        && mouseY < y + 16) {
                    // Counts enabled roles of this archetype, shown next to its slot count in the
                    // tooltip.
                    final long candidates = view.roles().stream()
                            .filter(role -> role.role().archetype().equals(archetype.name()))
                            .filter(model::enabled)
                            .count();
                    tooltip = name(archetype).append("\n")
                            .append(Component.translatable("screen.veiled.roster.slots", model.count(archetype)))
                            .append("\n")
                            .append(Component.translatable("screen.veiled.roster.candidates", candidates));
                }
            }
            // Sums counts over every RoleArchetype constant, not only those listed in the view.
            final int total = java.util.Arrays.stream(RoleArchetype.values()).mapToInt(model::count).sum();
            // Same row count as in rebuild, so the total sits just under the grid, in the gap that
            // rebuild's offset of 18 leaves above the filter row.
            final int totalY = y0 + ((archetypes.size() + columns - 1) / columns) * STEP;
            graphics.text(font,
                    Component.translatable("screen.veiled.roster.slot_total", total, view.playerCount()),
                    left(),
                    totalY,
                    0xFFCCCCCC,
                    false);
            // Null when no label is hovered; host.extract receives it as the tooltip to show.
            return tooltip;
        });
    }

    private int contentWidth() {
        // Body width less a 16 pixel margin, clamped to 0..640: a 500-wide body gives 484, and a
        // 1000-wide body gives 640.
        return Math.min(640, Math.max(0, host.body().width() - 16));
    }

    private int left() {
        // Centers the content: a 1000-wide body at left 0 gives 640 content width and a left of
        // 180.
        return host.body().left() + (host.body().width() - contentWidth()) / 2;
    }

    private int columns() {
        // The threshold tests body width, not the clamped content width.
        return host.body().width() >= 640 ? 4 : 2;
    }

    private static net.minecraft.network.chat.MutableComponent name(final RoleArchetype archetype) {
        // Builds the translation key from the lowercased enum name; Locale.ROOT keeps the
        // lowercasing independent of the user's locale.
        return Component.translatable("archetype.veiled." + archetype.name().toLowerCase(java.util.Locale.ROOT));
    }

    private record Control(AbstractWidget widget, int y) {
    }

    private record Counter(Button button, RoleArchetype archetype, int delta) {
    }

    private record RoleRow(String id, Button included, Button details, Button explain) {
    }
}
