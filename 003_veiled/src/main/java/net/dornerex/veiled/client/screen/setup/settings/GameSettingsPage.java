/*
 * Builds a scrollable settings page inside a room host. The page has a top bar with scope, search
 * and overridden-only controls, two reset buttons, and then one row per matching setting, each
 * with an editor and its own reset button. rebuild recreates all controls from the shared
 * dashboard model's settings view and the shared draft. refresh, run every tick, rebuilds only
 * when the view object or the draft snapshot changed, and otherwise only updates enabled states.
 * extractContent paints the names and the info lines using the row offsets recorded by rebuild,
 * shifted by the scroll offset.
 */
package net.dornerex.veiled.client.screen.setup.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.dornerex.veiled.client.screen.setup.dashboard.SetupConfirmScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.setup.room.RoomPage;
import net.dornerex.veiled.client.screen.setup.room.RoomPageHost;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.config.settings.GameSettingSection;
import net.dornerex.veiled.network.view.setup.settings.GameSettingEntryView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class GameSettingsPage implements RoomPage {
  /**
   * Cycle order for the scope button; the section field indexes into this array.
   */
  private static final GameSettingSection[] SECTIONS = {GameSettingSection.TIMING, GameSettingSection.MATCH_RULES, GameSettingSection.MOVEMENT, GameSettingSection.PRESENTATION, GameSettingSection.PROMPTS, GameSettingSection.VOICE};
  /**
   * y is the row's content-relative top; height covers only the wrapped name lines and is used for
   * the hover test.
   */
  private record Row(GameSettingEntryView entry, int y, int height) {}
  /**
   * baseY is the content-relative y at creation; position shifts it by the scroll offset.
   */
  private record Control(AbstractWidget widget, int baseY) {}
  private final VerticalScrollState scroll = new VerticalScrollState();
  private final List<Control> controls = new ArrayList<>();
  private final List<Row> rows = new ArrayList<>();
  private Predicate<GameSettingDefinition> filter;
  /**
   * Cached by setting id and never cleared in rebuild, so the same editor widget is reused across
   * rebuilds.
   */
  private final Map<String, GameSettingWidgetFactory.SettingValueEditor> editors = new HashMap<>();
  private final Map<String, Button> resets = new HashMap<>();
  /**
   * Taken once at construction; edits and resets all go into this shared draft.
   */
  private final GameSettingDraft draft = SetupDashboardModel.get().settingsDraft();
  private RoomPageHost host;
  private EditBox search;
  /**
   * -1 means every section, including role-owned settings.
   */
  private int section = -1;
  private String roleScope;
  private String highlightedSettingId;
  /**
   * Makes the scroll to the highlighted row happen once, so later rebuilds do not jump back to it.
   */
  private boolean positionedHighlight;
  private boolean overridesOnly;
  private List<GameSettingEntryView> entries = List.of();
  /**
   * View object from the last rebuild, compared by identity in refresh.
   */
  private Object projection;
  private GameSettingDraft.Snapshot draftSnapshot;
  private int contentHeight;

  public GameSettingsPage() {}
  GameSettingsPage(Predicate<GameSettingDefinition> filter) { this.filter = filter; }
  /**
   * Clearing the flag makes the next rebuild scroll to this id.
   */
  void highlight(String id) { this.highlightedSettingId = id; positionedHighlight = false; }
  /**
   * indexOf yields -1 for a section not in SECTIONS, which selects all sections.
   */
  public GameSettingsPage(GameSettingSection section, String highlightedSettingId) { this.section = Arrays.asList(SECTIONS).indexOf(section); this.highlightedSettingId = highlightedSettingId; }
  public GameSettingsPage(String roleId, String highlightedSettingId) { this.roleScope = roleId; this.highlightedSettingId = highlightedSettingId; }

  @Override public void mount(RoomPageHost host) { this.host = host; rebuild(false); }
  @Override public void refresh() {
    if (host == null) return;
    GameSettingsView model = SetupDashboardModel.get().settingsView();
    var draftSnapshot = draft.snapshot();
    // A new view object forces a rebuild even if its content is equal, while the draft is compared
    // by equals.
    if (model != projection || !draftSnapshot.equals(this.draftSnapshot)) rebuild(true); else reconcile();
  }
  @Override public void tick() { refresh(); }

  private List<GameSettingEntryView> matchingEntries() {
    GameSettingsView model = SetupDashboardModel.get().settingsView();
    if (model == null) return List.of();
    // An empty query matches every entry, because contains("") is true.
    String query = search == null ? "" : search.getValue().strip().toLowerCase(Locale.ROOT);
    return model.settings().stream().filter(entry -> {
      GameSettingDefinition definition = GameSettingCatalog.require(entry.id());
      // The optional predicate applies first. A role scope keeps only that role's settings;
      // otherwise section -1 keeps all, else only non-role settings of that section. overridesOnly
      // keeps overridden or pending entries, and the query is matched case-insensitively against
      // the id or the shown name.
      return (filter == null || filter.test(definition)) && (roleScope == null ? (section < 0 || (definition.ownerRoleId().isEmpty() && definition.section() == SECTIONS[section])) : definition.ownerRoleId().filter(roleScope::equals).isPresent()) && (!overridesOnly || entry.overridden() || draft.changing(entry.id()))
          && (entry.id().toLowerCase(Locale.ROOT).contains(query) || name(entry).getString().toLowerCase(Locale.ROOT).contains(query));
    }).toList();
  }

  private void rebuild(boolean clearExisting) {
    // Focus is read before the controls are cleared so it can be restored at the end.
    boolean searchFocused = search != null && host.screen().getFocused() == search;
    GuiEventListener previousFocus = host.screen().getFocused();
    if (clearExisting) host.clear(controls.stream().map(Control::widget));
    controls.clear(); resets.clear(); rows.clear();
    projection = SetupDashboardModel.get().settingsView();
    draftSnapshot = draft.snapshot();
    entries = matchingEntries();
    // The top bar is split into three columns with 4-pixel gaps; for width 400, third = 130 and
    // the last column takes 400 - 268 = 132.
    int left = left(), width = contentWidth(), third = Math.max(1, (width - 8) / 3), y = 0;
    // Drops the role scope and filter and advances the section, wrapping after the last back to -1
    // (for example 5 to -1, and -1 to 0), then scrolls to the top.
    add(Button.builder(scopeName(), button -> { roleScope = null; filter = null; section = section + 1 == SECTIONS.length ? -1 : section + 1; scroll.scrollTo(0, 0, host.body().height()); rebuild(true); }).bounds(left, y, third, 20).build());
    // Created once and kept, so typed text survives rebuilds; each change of its value triggers a
    // rebuild.
    if (search == null) {
      search = new EditBox(Minecraft.getInstance().font, left, y, third, 20, Component.translatable("screen.veiled.settings.search"));
      search.setHint(Component.translatable("screen.veiled.settings.search"));
      search.setResponder(value -> rebuild(true));
    }
    search.setX(left + third + 4); search.setY(y); search.setWidth(third); add(search);
    add(Button.builder(Component.translatable(overridesOnly ? "screen.veiled.settings.overridden_only" : "screen.veiled.settings.show_all"), button -> { overridesOnly = !overridesOnly; rebuild(true); }).bounds(left + 2 * (third + 4), y, Math.max(1, width - 2 * (third + 4)), 20).build());
    y += 20 + 4;
    int buttonWidth = Math.max(1, (width - 4) / 2);
    add(Button.builder(Component.translatable("screen.veiled.setup.reset_category").append(" · ").append(scopeName()), button -> reset(false)).bounds(left, y, buttonWidth, 20).build());
    add(Button.builder(Component.translatable("screen.veiled.setup.reset_all"), button -> reset(true)).bounds(left + buttonWidth + 4, y, buttonWidth, 20).build());
    y += 20 + 4;

    Font font = Minecraft.getInstance().font;
    for (GameSettingEntryView entry : entries) {
      int rowY = y;
      // Wrapped line count times lineHeight + 1, the same step extractContent uses per name line.
      int nameHeight = font.split(name(entry), width).size() * (font.lineHeight + 1);
      rows.add(new Row(entry, rowY, nameHeight));
      int editorY = rowY + nameHeight + 3;
      // Editor row plus three info lines (map default, effective value, state) below it
      y = editorY + 20 + (font.lineHeight + 2) * 3 + 5;
      // The first time an id is seen, an editor is built from the draft value; its callback writes
      // into the draft and only reconciles enabled states.
      GameSettingWidgetFactory.SettingValueEditor editor = editors.computeIfAbsent(entry.id(), id -> GameSettingWidgetFactory.create(GameSettingCatalog.require(id), draft.value(entry), left, editorY, width - 54, value -> { draft.edit(id, value); reconcile(); }));
      // A cached editor may hold an older value, so it is synced to the draft.
      editor.syncFromModel(draft.value(entry));
      // Cached editors keep old coordinates, so they are moved each rebuild; width - 54 leaves
      // room for the 48-pixel reset button and a gap.
      editor.widget().setX(left); editor.widget().setY(editorY); editor.widget().setWidth(width - 54); add(editor.widget());
      Button reset = add(Button.builder(Component.translatable("screen.veiled.settings.reset"), button -> { draft.reset(entry.id()); editor.syncFromModel(draft.value(entry)); refresh(); }).bounds(left + width - 48, editorY, 48, 20).build());
      resets.put(entry.id(), reset);
    }
    // Clamping keeps the offset in range when the content has shrunk.
    contentHeight = y; scroll.clamp(contentHeight, host.body().height());
    // The flag is set even when no row matches, so the highlight is tried only once.
    if (!positionedHighlight && highlightedSettingId != null) { for (Row row : rows) if (row.entry().id().equals(highlightedSettingId)) scroll.scrollTo(row.y(), contentHeight, host.body().height()); positionedHighlight = true; }
    position(); reconcile();
    // The search box takes focus back first; otherwise the previous widget does, but only if it is
    // still visible and one of the current controls.
    if (searchFocused && search.visible) host.screen().setFocused(search);
    else if (previousFocus instanceof AbstractWidget widget && widget.visible && controls.stream().anyMatch(control -> control.widget() == widget)) host.screen().setFocused(widget);
  }

  /**
   * Does nothing while editing is blocked; otherwise it asks for confirmation and then resets
   * every overridden or pending setting, either all of them or those in the current scope.
   */
  private void reset(boolean all) {
    SetupDashboardModel model = SetupDashboardModel.get();
    if (model.editBlockedReason() != null) return;
    SetupConfirmScreen confirm = new SetupConfirmScreen(host.screen(), Component.translatable(all ? "screen.veiled.setup.reset_all_confirm" : "screen.veiled.setup.reset_category_confirm"), () -> {
      GameSettingsView current = model.settingsView();
      if (current == null) return;
      for (GameSettingEntryView entry : current.settings()) {
        GameSettingDefinition definition = GameSettingCatalog.require(entry.id());
        // Negation of the scope test in matchingEntries; overridesOnly and the search query do not
        // limit a category reset.
        if (!all && ((filter != null && !filter.test(definition)) || (roleScope == null ? (section >= 0 && (!definition.ownerRoleId().isEmpty() || definition.section() != SECTIONS[section])) : !definition.ownerRoleId().filter(roleScope::equals).isPresent()))) continue;
        if (entry.overridden() || draft.changing(entry.id())) draft.reset(entry.id());
      }
      refresh();
    });
    Minecraft.getInstance().gui.setScreen(RoomNavigation.child(host.screen(), confirm));
  }

  /**
   * Records the widget's unscrolled y as its base before handing it to the host.
   */
  private <W extends AbstractWidget> W add(W widget) { controls.add(new Control(widget, widget.getY())); host.add().accept(widget); return widget; }
  private void position() { for (Control control : controls) host.position(control.widget(), control.baseY() - scroll.offset()); }
  /**
   * Editors are enabled only while editing is allowed and the widget is visible; reset buttons
   * additionally need an override or a pending change.
   */
  private void reconcile() {
    boolean editable = SetupDashboardModel.get().editBlockedReason() == null;
    for (GameSettingEntryView entry : entries) {
      GameSettingWidgetFactory.SettingValueEditor editor = editors.get(entry.id());
      Button reset = resets.get(entry.id());
      if (editor != null && reset != null) { editor.setEnabled(editable && editor.widget().visible); reset.active = editable && reset.visible && (entry.overridden() || draft.changing(entry.id())); }
    }
  }
  /**
   * Returns false without repositioning when the scroll state did not move.
   */
  @Override public boolean scroll(double amount) { if (!scroll.scroll(amount, contentHeight, host.body().height())) return false; position(); reconcile(); return true; }

  @Override public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    Font font = Minecraft.getInstance().font;
    host.extract(graphics, mouseX, mouseY, () -> {
      Component hovered = null;
      SetupDashboardModel model = SetupDashboardModel.get();
      // Edits count as previewed only when the model has a preview with settings.
      boolean editing = model.preview() != null && model.preview().settings() != null;
      GameSettingsView committed = ClientSetupSnapshotState.settings();
      // Ids in the snapshot's clear collection are labelled as pending reset below.
      var pendingReset = draft.snapshot().clear();
      for (Row row : rows) {
        GameSettingEntryView entry = row.entry();
        int y = host.body().top() + row.y() - scroll.offset();
        // The hover area is the name lines only, within the content column and the body.
        if (host.body().contains(mouseX, mouseY) && mouseX >= left() && mouseX < left() + contentWidth() && mouseY >= y && mouseY < y + row.height())
          hovered = name(entry).copy().append("\n").append(GameSettingText.tooltip(GameSettingCatalog.require(entry.id())).orElse(Component.empty()));
        // The highlighted setting's name is drawn in yellow.
        for (var line : font.split(name(entry), contentWidth())) { graphics.text(font, line, left(), y, entry.id().equals(highlightedSettingId) ? 0xFFFFFF55 : -1, false); y += font.lineHeight + 1; }
        // 26 is the 3-pixel gap, the 20-pixel editor and another 3 pixels, matching editorY = rowY
        // + nameHeight + 3 in rebuild.
        y += 26; Component defaultText = Component.translatable("screen.veiled.settings.map_default", entry.mapDefault());
        graphics.text(font, font.plainSubstrByWidth(defaultText.getString(), contentWidth()), left(), y, 0xFFAAAAAA, false);
        // When there is no preview, or the draft value is invalid, the committed snapshot's entry
        // for the same id is shown, falling back to this entry.
        y += font.lineHeight + 2; GameSettingEntryView effective = entry; if ((!editing || draft.invalid(entry.id())) && committed != null) effective = committed.settings().stream().filter(candidate -> candidate.id().equals(entry.id())).findFirst().orElse(entry);
        Component effectiveText = Component.translatable(editing && !draft.invalid(entry.id()) ? "screen.veiled.settings.preview_effective" : "screen.veiled.settings.current_effective", effective.effectiveValue());
        graphics.text(font, font.plainSubstrByWidth(effectiveText.getString(), contentWidth()), left(), y, 0xFFAAAAAA, false);
        y += font.lineHeight + 2;
        // Priority order: invalid, pending reset, pending change, overridden; with none of these,
        // no state line is drawn.
        Component state = draft.invalid(entry.id()) ? Component.translatable("screen.veiled.game_settings.invalid_value") : pendingReset.contains(entry.id()) ? Component.translatable("screen.veiled.settings.pending_reset") : draft.changing(entry.id()) ? Component.translatable("screen.veiled.settings.pending_change") : entry.overridden() ? Component.translatable("screen.veiled.settings.custom_default", entry.mapDefault()) : null;
        if (state != null) graphics.text(font, font.plainSubstrByWidth(state.getString(), contentWidth()), left(), y, draft.invalid(entry.id()) ? 0xFFFF5555 : 0xFFAAAAAA, false);
      }
      return hovered;
    });
  }
  /**
   * A role scope gives the role's name; a filter gives the first matching entry's owner role if it
   * has one; otherwise the section name or the all-scope label.
   */
  private Component scopeName() {
    if (roleScope != null) return Component.translatable("role.veiled." + roleScope + ".name");
    if (filter != null && !entries.isEmpty()) { var owner = GameSettingCatalog.require(entries.getFirst().id()).ownerRoleId(); if (owner.isPresent()) return Component.translatable("role.veiled." + owner.get() + ".name"); }
    return section < 0 ? Component.translatable("screen.veiled.settings.scope_all") : Component.translatable("screen.veiled.setup.section." + SECTIONS[section].name().toLowerCase(Locale.ROOT));
  }
  private Component name(GameSettingEntryView entry) {
    GameSettingDefinition definition = GameSettingCatalog.require(entry.id()); MutableComponent label = Component.translatable(GameSettingText.labelKey(definition));
    // With one section selected the label alone is enough; otherwise it is prefixed with the owner
    // role or section so that mixed rows can be told apart.
    if (section >= 0) return label; MutableComponent owner = definition.ownerRoleId().map(role -> Component.translatable("role.veiled." + role + ".name")).orElseGet(() -> Component.translatable("screen.veiled.setup.section." + definition.section().name().toLowerCase(Locale.ROOT))); return owner.append(" / ").append(label);
  }
  /**
   * Body width minus 16, clamped to 60..640; a body of 300 gives 284, and a body of 1000 gives
   * 640.
   */
  private int contentWidth() { return Math.min(640, Math.max(60, host.body().width() - 16)); }
  /**
   * Centres the content column in the body.
   */
  private int left() { return host.body().left() + (host.body().width() - contentWidth()) / 2; }
}
