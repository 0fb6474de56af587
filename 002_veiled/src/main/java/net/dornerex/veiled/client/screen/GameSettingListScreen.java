/*
 * Shows the settings from the shared client view that pass the screen's filter, the search text
 * and the overridden-only toggle, one page at a time. Each row has a type-specific editor and a
 * reset button. Edits go into the draft, and Apply sends the draft's changes. When new settings
 * arrive, refreshFromGameSettings reconciles the draft before rebuilding. Every refresh rebuilds
 * all widgets through init, so page, query and toggle live in fields and focus is restored
 * afterwards. Subclasses add controls through the two hooks and call categoryChanged to return to
 * the first page.
 */
package net.dornerex.veiled.client.screen;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.ClientGameSettingsState;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.config.GameSettingSection;
import net.dornerex.veiled.config.GameSettingType;
import net.dornerex.veiled.network.payload.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.view.GameSettingEntryView;
import net.dornerex.veiled.network.view.GameSettingsView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/// Paged, searchable list of game settings with a pending draft of changes.
public class GameSettingListScreen extends SetupScreen implements GameSettingsViewConsumer {
	private final Predicate<GameSettingDefinition> filter;
	/**
	 * Maps a setting id to its text box on the current page. It is refilled by each init and lets
	 * refresh restore focus to the same setting.
	 */
	private final Map<String, EditBox> fields = new HashMap<>();
	private String highlightedSettingId;
	private Button apply;
	protected final GameSettingDraft draft = new GameSettingDraft();
	private int page;
	/**
	 * Set once init has moved to the page holding the highlighted setting, so later rebuilds keep
	 * the user's own paging.
	 */
	private boolean positionedHighlight;
	private boolean overriddenOnly;
	private String query = "";
	private EditBox search;

	public GameSettingListScreen(Screen back, Component title, Predicate<GameSettingDefinition> filter) {
		super(back, title);
		this.filter = filter;
	}

	public static GameSettingListScreen timing(Screen back) {
		return section(back, GameSettingSection.TIMING, "timing");
	}

	public static GameSettingListScreen rules(Screen back) {
		return section(back, GameSettingSection.MATCH_RULES, "rules");
	}

	public static GameSettingListScreen section(Screen back, GameSettingSection section, String title) {
		// Only settings with no owner role id in the given section are shown.
		return new GameSettingListScreen(back, Component.translatable("screen.veiled.settings." + title),
			key -> key.ownerRoleId().isEmpty() && key.section() == section);
	}

	/**
	 * Clearing the flag makes the next init jump to the page containing this id.
	 */
	public GameSettingListScreen highlight(String id) {
		highlightedSettingId = id;
		positionedHighlight = false;
		return this;
	}

	protected boolean includes(GameSettingDefinition key) {
		return filter.test(key);
	}

	protected List<GameSettingEntryView> entries() {
		GameSettingsView view = ClientGameSettingsState.view();
		if (view == null) return List.of();
		// An empty list is returned until a view arrives. The search is case-insensitive and
		// matches either the raw id or the translated name. The overridden-only toggle also keeps
		// rows with a pending draft change.
		return view.settings().stream()
			.filter(entry -> includes(GameSettingCatalog.require(entry.id())))
			.filter(entry -> !overriddenOnly || entry.overridden() || draft.changing(entry.id()))
			.filter(entry -> entry.id().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))
				|| settingName(entry.id()).getString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
			.toList();
	}

	protected void addCategoryControls() {
	}

	protected void addResetControls() {
	}

	protected final void categoryChanged() {
		page = 0;
		refresh();
	}

	@Override
	public void refreshFromView() {
		refresh();
	}

	@Override
	public void refreshFromGameSettings() {
		GameSettingsView view = ClientGameSettingsState.view();
		if (view != null) draft.reconcile(view.settings());
		refresh();
	}

	public void refresh() {
		// Focus and cursor are captured before the rebuild because clearWidgets discards the old
		// boxes. The cursor is clamped to the new text length, and the highlight is set to the
		// cursor so nothing appears selected.
		boolean searchFocused = search != null && getFocused() == search;
		int searchCursor = search == null ? 0 : search.getCursorPosition();
		String focused = fields.entrySet().stream()
			.filter(entry -> entry.getValue() == getFocused())
			.map(Map.Entry::getKey)
			.findFirst()
			.orElse(null);
		int cursor = focused == null ? 0 : fields.get(focused).getCursorPosition();
		clearWidgets();
		init();
		EditBox field = fields.get(focused);
		if (searchFocused) {
			setFocused(search);
			search.setCursorPosition(Math.min(searchCursor, query.length()));
			search.setHighlightPos(search.getCursorPosition());
		}
		if (field != null) {
			setFocused(field);
			field.setCursorPosition(Math.min(cursor, field.getValue().length()));
			field.setHighlightPos(field.getCursorPosition());
		}
	}

	private int rowTop() {
		return 82;
	}

	private int nameHeight() {
		// Every row reserves the height of the tallest wrapped name among the filtered entries, at
		// 1 pixel more than lineHeight per line. With lineHeight 9 and a two-line name this gives
		// 20, and never less than one line.
		return Math.max(font.lineHeight, entries().stream()
			.mapToInt(entry -> font.split(settingName(entry.id()), SetupLayout.contentWidth(width)).size()
				* (font.lineHeight + 1))
			.max()
			.orElse(font.lineHeight));
	}

	private int rowHeight() {
		boolean durations = entries().stream()
			.anyMatch(entry -> GameSettingCatalog.require(entry.id()).type() == GameSettingType.TICKS);
		// All rows share one height: the name block, a 20-pixel editor and two text lines, plus
		// one more line when any TICKS setting is listed. With one-line names and lineHeight 9
		// this is 10 + 20 + 9 + 9 = 48, or 59 with durations.
		return nameHeight() + 20 + font.lineHeight + font.lineHeight + (durations ? font.lineHeight + 2 : 0);
	}

	private int pageSize() {
		// Uses the space between the row top and 88 pixels from the bottom. For height 300 with
		// 48-pixel rows, (300 - 88 - 82) / 48 = 2. A short screen gives 0.
		return Math.max(0, (height - 88 - rowTop()) / rowHeight());
	}

	@Override
	protected void init() {
		fields.clear();
		int x = SetupLayout.left(width), w = SetupLayout.contentWidth(width);
		addCategoryControls();
		search = new EditBox(font, x, 56, (w - 6) / 2, 20, Component.translatable("screen.veiled.settings.search"));
		search.setHint(Component.translatable("screen.veiled.settings.search"));
		search.setValue(query);
		addRenderableWidget(search);
		// Typing a query goes back to the first page. The rebuild keeps the search box focused
		// through refresh.
		search.setResponder(newQuery -> {
			query = newQuery;
			page = 0;
			refresh();
		});
		addRenderableWidget(Button.builder(Component.translatable(overriddenOnly
				? "screen.veiled.settings.overridden_only" : "screen.veiled.settings.show_all"),
			ignored -> {
				overriddenOnly = !overriddenOnly;
				page = 0;
				refresh();
			}).bounds(x + (w + 6) / 2, 56, (w - 6) / 2, 20).build());

		List<GameSettingEntryView> entries = entries();
		// The page count rounds up, so 7 entries at 3 per page give 3 pages. A page size of 0
		// still counts as one page.
		int perPage = pageSize(), pages = perPage == 0 ? 1 : Math.max(1, (entries.size() + perPage - 1) / perPage);
		if (!positionedHighlight && highlightedSettingId != null && perPage > 0) {
			// The page becomes index / perPage of the matching entry.
			for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(highlightedSettingId)) page = i / perPage;
			positionedHighlight = true;
		}
		// The clamp is needed because a narrower filter or a resize can leave the saved page
		// beyond the new last page.
		page = Math.max(0, Math.min(page, pages - 1));
		for (int i = page * perPage; i < Math.min(entries.size(), (page + 1) * perPage); i++) {
			GameSettingEntryView entry = entries.get(i);
			// The editor sits 3 pixels below the row's name block.
			int y = rowTop() + (i - page * perPage) * rowHeight() + nameHeight() + 3;
			GameSettingDefinition definition = GameSettingCatalog.require(entry.id());
			int resetWidth = 48;
			Button reset = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.settings.reset"), ignored -> {
				draft.reset(entry.id());
				refresh();
			}).bounds(x + w - resetWidth, y, resetWidth, 20).build());
			// Reset is enabled when the server has an override or the draft has a change for this
			// id.
			reset.active = entry.overridden() || draft.changing(entry.id());
			GameSettingWidgetFactory.SettingValueEditor editor = GameSettingWidgetFactory.create(definition, draft.value(entry),
				x, y, w - resetWidth - 6, text -> {
					draft.edit(entry.id(), text);
					reset.active = true;
					updateApply();
				});
			addRenderableWidget(editor.widget());
			// Only text boxes are recorded, because only their focus and cursor need restoring.
			if (editor.widget() instanceof EditBox value) fields.put(entry.id(), value);
		}

		if (page > 0) {
			addRenderableWidget(Button.builder(Component.literal("<"), ignored -> {
				page--;
				refresh();
			}).bounds(x, height - 82, 24, 20).build());
		}
		if (page + 1 < pages) {
			addRenderableWidget(Button.builder(Component.literal(">"), ignored -> {
				page++;
				refresh();
			}).bounds(x + w - 24, height - 82, 24, 20).build());
		}
		addResetControls();
		apply = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.game_settings.apply"), ignored -> {
			// The draft is not cleared on send. reconcile drops the entries once the server's
			// settings reflect them.
			if (draft.valid() && !draft.empty())
				ClientPlayNetworking.send(new ApplyGameSettingOverridesPayload(draft.changes()));
		}).bounds(x, SetupLayout.footerY(height), (w - 6) / 2, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> onClose())
			.bounds(x + (w + 6) / 2, SetupLayout.footerY(height), (w - 6) / 2, 20).build());
		// Runs last because the apply button was just recreated.
		updateApply();
	}

	/**
	 * The tooltip explains why Apply is disabled whenever any edited value fails validation.
	 */
	private void updateApply() {
		if (apply == null) return;
		apply.active = !draft.empty() && draft.valid();
		apply.setTooltip(draft.valid() ? null
			: Tooltip.create(Component.translatable("screen.veiled.game_settings.invalid_value")));
	}

	@Override
	public void onClose() {
		// A non-empty draft asks for confirmation before discarding changes.
		if (draft.empty()) goBack();
		else minecraft.gui.setScreen(new SetupConfirmScreen(this,
			Component.translatable("screen.veiled.setup.discard_changes"), this::goBack));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The inventory key goes to a focused text box as ordinary input instead of closing the
		// screen.
		if (minecraft.options.keyInventory.matches(event)) {
			if (getFocused() instanceof EditBox field) return field.keyPressed(event);
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		int x = SetupLayout.left(width), w = SetupLayout.contentWidth(width), perPage = pageSize();
		List<GameSettingEntryView> entries = entries();
		for (int i = page * perPage; i < Math.min(entries.size(), (page + 1) * perPage); i++) {
			GameSettingEntryView entry = entries.get(i);
			// Uses the same row layout math as init, so the names line up above each editor.
			int y = rowTop() + (i - page * perPage) * rowHeight();
			int nameWidth = w;
			Component name = settingName(entry.id());
			int lineY = y;
			for (FormattedCharSequence line : font.split(name, nameWidth)) {
				graphics.text(font, line, x, lineY,
					entry.id().equals(highlightedSettingId) ? 0xffffff55 : 0xffffffff, false);
				lineY += font.lineHeight + 1;
			}
			GameSettingDefinition definition = GameSettingCatalog.require(entry.id());
			// The full name plus tooltip appears only when hovering the first 20 pixels of the
			// row's name area.
			if (mouseX >= x && mouseX < x + nameWidth && mouseY >= y && mouseY < y + 20) {
				graphics.setTooltipForNextFrame(font, name.copy().append("\n")
					.append(GameSettingText.tooltip(definition).orElse(Component.empty())), mouseX, mouseY);
			}
			// Priority order: an invalid edit, then a custom or pending value showing the map
			// default, then an automatic value showing the effective value.
			Component detail = null;
			if (draft.invalid(entry.id())) detail = Component.translatable("screen.veiled.game_settings.invalid_value");
			else if (entry.overridden() || draft.changing(entry.id()))
				detail = Component.translatable("screen.veiled.settings.custom_default", entry.mapDefault());
			else if (definition.isAutomaticValue(definition.parse(entry.inputValue())))
				detail = Component.translatable("screen.veiled.game_settings.automatic_value", entry.effectiveValue());
			if (detail != null) {
				graphics.text(font, font.plainSubstrByWidth(detail.getString(), w), x,
					y + nameHeight() + 25,
					draft.invalid(entry.id()) ? 0xffff5555 : 0xffaaaaaa, false);
			}
			if (definition.type() == GameSettingType.TICKS) {
				graphics.text(font, font.plainSubstrByWidth(
					Component.translatable("screen.veiled.game_settings.duration_units").getString(), w),
					x, y + nameHeight() + 27 + font.lineHeight, 0xffaaaaaa, false);
			}
		}
		// Unsaved changes take precedence over the loading or validity status.
		Component status = Component.translatable(!draft.empty() ? "screen.veiled.setup.unsaved_changes"
			: ClientGameSettingsState.view() == null ? "screen.veiled.setup.loading"
			: ClientGameSettingsState.view().valid() ? "validation.veiled.configuration.valid"
			: "validation.veiled.configuration.invalid");
		// Starting 28 pixels in and narrowing by 58 keeps the status between the two 24-wide page
		// buttons.
		graphics.text(font, font.plainSubstrByWidth(status.getString(), Math.max(1, w - 58)),
			x + 28, height - 76, 0xffaaaaaa, false);
	}

	private static Component settingName(String id) {
		// Builds the same key as GameSettingText.labelKey, turning camelCase into snake_case.
		return Component.translatable("setting.veiled." + id.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT));
	}
}
