/*
 * Builds a scrollable match setup screen from the client's latest setup snapshot. Whenever the
 * state changes, the view scrolls or a toggle flips, every widget is rebuilt through init. The
 * first tick sends a single snapshot request. Until snapshotReceived ends the loading state, only
 * the start and close buttons exist and the render pass shows a loading line. init lays out
 * participants, map, roles and settings from top to bottom with a running y cursor. Text becomes
 * Label entries that the render pass draws inside a scissor region, while buttons are real widgets
 * hidden when outside that region.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.ClientMatchSetupState;
import net.dornerex.veiled.client.ClientRosterSetupState;
import net.dornerex.veiled.config.LocatorBarMode;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.payload.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.ApplyRosterPresetPayload;
import net.dornerex.veiled.network.payload.RequestMatchSetupPayload;
import net.dornerex.veiled.network.payload.SelectMatchMapPayload;
import net.dornerex.veiled.network.payload.SetLobbyParticipantStatePayload;
import net.dornerex.veiled.network.payload.StartMatchPayload;
import net.dornerex.veiled.network.view.LobbyParticipantView;
import net.dornerex.veiled.network.view.MatchSetupIssueView;
import net.dornerex.veiled.network.view.MatchSetupMapView;
import net.dornerex.veiled.network.view.MatchSetupRosterView;
import net.dornerex.veiled.network.view.MatchSetupView;
import net.dornerex.veiled.network.view.RosterPresetOptionView;
import net.dornerex.veiled.network.view.RosterSetupView;
import net.dornerex.veiled.network.view.SetupIssueDestination;
import net.dornerex.veiled.server.JoinState;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

@SuppressWarnings ("null")
public final class MatchSetupScreen extends Screen implements MatchSetupViewConsumer, MatchSetupOwnedScreen {
	// Sections in layout order; sectionHeader maps each one to the issue destinations whose issues
	// are counted under its title.
	private enum SetupSection {
		PARTICIPANTS,
		MAP,
		ROLES,
		SETTINGS
	}

	// Text drawn at render time rather than as a widget; y is the screen position already shifted
	// by the scroll offset when init ran, and color is ARGB.
	private record Label(
			Component text,
			int y,
			int color
	) {
	}

	// Set on the first tick so the snapshot request goes out once; snapshotReceived ignores
	// replies that arrive before it is set.
	private boolean requestedInitialSnapshot;
	// True until the first snapshot after the request; while true, init stops after the footer
	// buttons and the start button stays inactive.
	private boolean awaitingSnapshot = true;
	// Set when the start request is sent so the button cannot send it twice; startRejected clears
	// it.
	private boolean starting;
	// Each of these three flags is toggled by its section's action button and expands an inline
	// list on the next rebuild.
	private boolean selectingMap;
	private boolean selectingPreset;
	private boolean managingParticipants;
	// Map highlighted in the inline list but not yet sent; seeded from the server's selection when
	// the list opens and marked with "> " in its entry.
	@Nullable private String pendingMapId;
	private final VerticalScrollState scroll = new VerticalScrollState();
	private final List<Label> labels = new ArrayList<>();
	// contentHeight is the scroll-independent layout height used to clamp scrolling; y is the
	// layout cursor that label, action and sectionHeader advance during init.
	private int contentHeight, y;

	public MatchSetupScreen() {
		super(Component.translatable("screen.veiled.match_setup"));
	}

	@Override public boolean isPauseScreen() {
		return false;
	}

	@Override public boolean keyPressed(KeyEvent event) {
		// The inventory key closes the screen before the default key handling runs.
		if (minecraft.options.keyInventory.matches(event)) {
			onClose();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override public void tick() {
		super.tick();
		// Requested from tick rather than init because init runs again on every rebuild; the flag
		// limits it to one request.
		if (!requestedInitialSnapshot) {
			requestedInitialSnapshot = true;
			ClientPlayNetworking.send(new RequestMatchSetupPayload());
		}
	}

	// The first snapshot after the request always rebuilds, to leave the loading state; later
	// snapshots rebuild only when changed is true.
	public void snapshotReceived(boolean changed) {
		if (!requestedInitialSnapshot) return;

		var wasWaiting = awaitingSnapshot;
		this.awaitingSnapshot = false;
		if (wasWaiting || changed) refreshFromMatchSetup();
	}

	// Clearing the flag lets the rebuilt start button become active again if the current view is
	// still ready.
	public void startRejected() {
		this.starting = false;
		refreshFromMatchSetup();
	}

	@Override public void refreshFromMatchSetup() {
		clearWidgets();
		init();
	}

	// Bottom edge of the scroll area, leaving room below for the status lines at height - 88 and
	// height - 76 and the issue buttons at height - 54.
	private int bottom() {
		return this.height - 92;
	}

	// Rebuilds everything from scratch: refreshFromMatchSetup clears the widgets first, and labels
	// are cleared here so repeated runs do not stack text.
	@Override @SuppressWarnings ("null") protected void init() {
		labels.clear();
		int x = SetupLayout.left(width), w = SetupLayout.contentWidth(width), footer = SetupLayout.footerY(
				height);
		MatchSetupView view = ClientMatchSetupState.view();

		// Start takes two thirds of the width less a 6-pixel gap and close takes the rest; with w
		// = 300, start is 196 wide and close starts at x + 202 with width 98.
		var start = addRenderableWidget(Button.builder(
				Component.translatable("screen.veiled.match_setup.start"), ignored -> {
					// Re-reads the view at click time and repeats the checks behind the active
					// flag, so the payload goes out only when the current view is ready.
					var current = ClientMatchSetupState.view();
					if (!awaitingSnapshot && !starting && current != null && current
							.ready()) {
						// The screen is rebuilt before the send, so the start button is already
						// inactive when the request leaves.
						this.starting = true;
						refreshFromMatchSetup();
						ClientPlayNetworking.send(new StartMatchPayload());
					}
				}
		).bounds(x, footer, (w - 6) * 2 / 3, 20).build());
		start.active = !awaitingSnapshot && !starting && view != null && view.ready();
		addRenderableWidget(Button.builder(
				Component.translatable("gui.close"), ignored -> onClose()
		).bounds(x + (w - 6) * 2 / 3 + 6, footer, w - (w - 6) * 2 / 3 - 6, 20).build());
		// Without a snapshot only the two footer buttons exist, and the render pass draws the
		// loading line instead of labels.
		if (view == null || awaitingSnapshot) return;

		// Layout begins at 30, the top of the scroll area, shifted up by the scroll offset; items
		// outside the area are still laid out but hidden.
		this.y = 30 - scroll.offset();
		sectionHeader(SetupSection.PARTICIPANTS);
		// The first count is the roster's player count; the second is how many listed participants
		// are online.
		label(Component.translatable("screen.veiled.setup.players_summary", view.roster()
				.playerCount(), view.participants().stream()
				.filter(LobbyParticipantView::online).count()), 0xffffffff);
		action(Component.translatable("screen.veiled.setup.manage_participants"), () -> {
			this.managingParticipants = !managingParticipants;
			refreshFromMatchSetup();
		});
		if (managingParticipants) {
			for (LobbyParticipantView player : view.participants()) {
				// Translation keys come from enum names lowercased with the root locale, so the
				// key does not depend on the user's locale rules.
				MutableComponent state = Component.translatable("screen.veiled.setup.participant." + player.state()
						.name()
						.toLowerCase(Locale.ROOT));
				MutableComponent name = Component.literal(player.name()).append(" · ").append(state);
				if (!player.online()) name.append(" · ").append(Component.translatable("screen.veiled.setup.offline"));
				label(name, 0xffffffff);
				// Buttons are (w - 8) / 3 wide and placed by ordinal in steps of width plus 4;
				// with w = 300, ordinals 0, 1 and 2 land at offsets 0, 101 and 202, each 97 wide.
				int choiceWidth = (w - 8) / 3;
				for (JoinState choice : JoinState.values()) {
					var joinButton = addRenderableWidget(Button.builder(
							Component.translatable("screen.veiled.setup.participant." + choice.name()
									.toLowerCase(Locale.ROOT)),
							ignored -> ClientPlayNetworking.send(new SetLobbyParticipantStatePayload(
									player.playerId(),
									choice
							))
					).bounds(x + choice.ordinal() * (choiceWidth + 4), y, choiceWidth, 20).build());
					// The participant's current state is disabled, so only changes can be sent.
					joinButton.active = player.state() != choice;
					// Hidden unless the whole 20-pixel button lies inside the scroll area, because
					// the render pass's scissor wraps only the labels.
					joinButton.visible = y >= 30 && y + 20 <= bottom();
					joinButton.setTooltip(Tooltip.create(Component.translatable(
							"screen.veiled.setup.participant." + choice.name()
									.toLowerCase(Locale.ROOT) + ".help")));
				}
				// Moves past the row of state buttons, which do not advance y themselves.
				this.y += 26;
			}
		}

		this.y += 8;
		sectionHeader(SetupSection.MAP);
		var map = view.selectedMap();
		label(map == null ? Component.translatable(
				"command.veiled.none"
		) : Component.literal(map.displayName()).append(" · ")
				.append(Component.translatable(
						"screen.veiled.setup.map_capacity",
						map.playerSlots()
				)), 0xffffffff);
		// Toggling also resets the highlight to the server's current selection, discarding any
		// unsent pick.
		action(Component.translatable("screen.veiled.setup.choose_map"), () -> {
			this.selectingMap = !selectingMap;
			this.pendingMapId = view.selectedMapId();
			refreshFromMatchSetup();
		});
		if (selectingMap) {
			for (var option : view.maps()) {
				// Clicking an entry only highlights it locally and rebuilds; nothing is sent until
				// the select button below is pressed.
				var choice = action(Component.literal(option.id()
						.equals(pendingMapId) ? "> " : "").append(option.displayName())
						.append(" · ")
						.append(Component.translatable(
								"screen.veiled.setup.map_capacity",
								option.playerSlots()
						))
						.append(" · ")
						.append(Component.translatable(option.compatible() ? "screen.veiled.map_selection.compatible" : "screen.veiled.map_selection.incompatible")), () -> {
					this.pendingMapId = option.id();
					refreshFromMatchSetup();
				});
				// The tooltip starts with the compatibility verdict and adds one line per
				// validation issue of that map.
				var tooltip = Component.translatable(option.compatible() ? "screen.veiled.map_selection.compatible" : "screen.veiled.map_selection.incompatible");
				for (var issue : option.issues())
					tooltip = tooltip.copy().append("\n").append(MatchSetupIssueText.message(issue));
				choice.setTooltip(Tooltip.create(tooltip));
			}
			var choose = action(Component.translatable("screen.veiled.setup.select_map"), () -> chooseMap(
					this.pendingMapId));
			// Stays disabled until some map is highlighted; chooseMap still rechecks the id
			// against the map list.
			choose.active = pendingMapId != null;
		}

		y += 8;
		sectionHeader(SetupSection.ROLES);
		// A null source preset is shown as a custom roster.
		String preset = view.roster().sourcePresetId();
		label(preset == null ? Component.translatable(
				"screen.veiled.roster_setup.custom"
		) : presetName(preset), 0xffffffff);
		action(Component.translatable("screen.veiled.setup.choose_preset"), () -> {
			this.selectingPreset = !selectingPreset;
			refreshFromMatchSetup();
		});
		// Preset options come from the separate roster setup state, so the list stays empty while
		// that view is null, even when toggled open.
		var roster = ClientRosterSetupState.view();
		if (selectingPreset && roster != null) {
			for (var option : roster.presets()) {
				var choice = action(presetName(option.id()), () -> ClientPlayNetworking.send(new ApplyRosterPresetPayload(
						option.id())));
				// Presets that do not support the current player count stay listed but disabled,
				// and their tooltip shows the supported counts.
				choice.active = option.supportsCurrentPlayerCount();
				choice.setTooltip(Tooltip.create(Component
						.translatable("preset.veiled." + option.id() + ".description")
						.append("\n")
						.append(Component.translatable(
								"screen.veiled.setup.preset_counts",
								option.supportedPlayerCounts()
										.stream()
										.map(String::valueOf)
										.collect(Collectors.joining(", "))
						))));
			}
		}

		y += 8;
		var counts = view.roster();
		label(Component.translatable(
				"screen.veiled.match_setup.roster_summary",
				counts.villagers(), counts.burdeners(), counts.accomplices(), counts.instigators(), counts
						.possibleRoleCount()), 0xffaaaaaa);
		action(Component.translatable("screen.veiled.setup.edit_roles"), () -> minecraft.gui
				.setScreen(new RosterSetupScreen(this)));

		y += 8;
		sectionHeader(SetupSection.SETTINGS);
		label(Component.translatable("setting.veiled.locator_bar_mode").append(": ")
				.append(locatorLabel(view.locatorBarMode())), 0xffffffff);
		label(Component.translatable(
				"screen.veiled.locator_bar.map_default",
				locatorLabel(view.defaultLocatorBarMode())
		), 0xffaaaaaa);
		int locatorChoiceWidth = (w - 8) / 3;
		for (LocatorBarMode mode : LocatorBarMode.values()) {
			// Each mode button sends one locatorBarMode change with reset false and the mode name
			// as its value; the reset action below sends reset true with an empty value.
			Button choice = addRenderableWidget(Button.builder(
					locatorLabel(mode),
					ignored -> ClientPlayNetworking.send(new ApplyGameSettingOverridesPayload(List.of(new ApplyGameSettingOverridesPayload.Change(
							"locatorBarMode",
							false,
							mode.name()
					))))
			).bounds(x + mode.ordinal() * (locatorChoiceWidth + 4), y, locatorChoiceWidth, 20).build());
			// Disabled while no map is selected, and for the mode already in effect.
			choice.active = map != null && view.locatorBarMode() != mode;
			choice.visible = y >= 30 && y + 20 <= bottom();
			choice.setTooltip(Tooltip.create(Component.translatable(
					"setting.veiled.locator_bar_mode.tooltip")));
		}

		// Moves past the row of mode buttons, which do not advance y themselves.
		y += 26;
		if (view.locatorBarOverridden()) {
			action(
					Component.translatable("screen.veiled.locator_bar.reset"),
					() -> ClientPlayNetworking.send(new ApplyGameSettingOverridesPayload(List.of(new ApplyGameSettingOverridesPayload.Change(
							"locatorBarMode",
							true,
							""
					))))
			);
		}
		label(Component.translatable("screen.veiled.locator_bar.visibility"), 0xffaaaaaa);
		// With zero overrides the defaults text is shown; otherwise the total and role override
		// counts fill the summary.
		label(Component.translatable(view.overrideCount() == 0 ? "screen.veiled.setup.using_defaults" : "screen.veiled.setup.custom_summary", view
				.overrideCount(), view.roleOverrideCount()), 0xffaaaaaa);
		var settings = action(Component.translatable(
				"screen.veiled.setup.game_settings"
		), () -> minecraft.gui.setScreen(new SetupGameSettingsScreen(this)));
		// Game settings stay locked until a map is selected, like the locator mode buttons.
		settings.active = map != null;

		// Adding the offset back makes the height independent of scrolling: at offset 40, a final
		// y of 250 gives 250 + 40 - 30 = 260 pixels of content.
		this.contentHeight = y + scroll.offset() - 30;
		int oldOffset = scroll.offset();
		// The viewport runs from 30 to bottom() and is never negative.
		scroll.clamp(contentHeight, Math.max(0, bottom() - 30));
		// If clamping moved the offset, every position computed above is stale, so layout restarts
		// from scratch with the clamped offset.
		if (oldOffset != scroll.offset()) {
			clearWidgets();
			init();
			return;
		}
		// The fix and issues buttons sit in a fixed band at height - 54 and do not scroll; the fix
		// button targets the issue that firstIssue ranks highest.
		var issue = firstIssue();
		if (issue == null) return;

		// Each half-width button is (w - 6) / 2 wide; with w = 300 both are 147 wide and the right
		// one starts at x + 153. The fix button appears only when navigation can open the issue.
		if (SetupIssueNavigation.canOpen(issue)) addRenderableWidget(Button.builder(Component.translatable(
						"screen.veiled.match_setup.fix"), ignored -> SetupIssueNavigation.open(this, issue))
				.bounds(x, height - 54, (w - 6) / 2, 20)
				.build());
		addRenderableWidget(Button.builder(
				Component.translatable("screen.veiled.setup.issues"), ignored -> minecraft.gui.setScreen(new SetupIssuesScreen(this))
		).bounds(x + (w + 6) / 2, height - 54, (w - 6) / 2, 20).build());
	}

	// Each show method opens one inline list and clamps against zero content before rebuilding, so
	// the layout starts from the top.
	public void showMaps() {
		this.selectingMap = true;
		this.pendingMapId = ClientMatchSetupState.view() == null ? null : ClientMatchSetupState.view()
				.selectedMapId();
		scroll.clamp(0, 0);
		refreshFromMatchSetup();
	}

	public void showParticipants() {
		this.managingParticipants = true;
		scroll.clamp(0, 0);
		refreshFromMatchSetup();
	}

	public void showPresets() {
		this.selectingPreset = true;
		scroll.clamp(0, 0);
		refreshFromMatchSetup();
	}

	// Ignores ids missing from the current map list; choosing the map that is already selected
	// only closes the list.
	private void chooseMap(@Nullable String id) {
		MatchSetupView view = ClientMatchSetupState.view();
		if (view == null || id == null) return;

		var chosen = view.maps().stream().filter(map -> map.id().equals(id)).findFirst().orElse(null);
		if (chosen == null) return;

		this.selectingMap = false;
		if (id.equals(view.selectedMapId())) {
			refreshFromMatchSetup();
			return;
		}
		// When setting overrides exist, a separate screen receives the chosen map instead of the
		// payload being sent here; otherwise the map is sent directly with the flag false.
		if (view.overrideCount() > 0)
			minecraft.gui.setScreen(new MapOverrideChoiceScreen(this, chosen));
		else {
			ClientPlayNetworking.send(new SelectMatchMapPayload(id, false));
			refreshFromMatchSetup();
		}
	}

	static Component presetName(String id) {
		return Component.translatable("preset.veiled." + id + ".name");
	}

	private static Component locatorLabel(LocatorBarMode mode) {
		return Component.translatable("screen.veiled.locator_bar." + mode.name()
				.toLowerCase(Locale.ROOT));
	}

	// Advances by the wrapped height, lineHeight + 2 per line plus 2; two lines of a 9-pixel font
	// add 24.
	private void label(Component text, int color) {
		labels.add(new Label(text, y, color));
		y += font.split(text, SetupLayout.contentWidth(width))
				.size() * (font.lineHeight + 2) + 2;
	}

	private void sectionHeader(SetupSection section) {
		// A switch expression over an enum must be exhaustive, so a new section fails to compile
		// until it is mapped here.
		List<SetupIssueDestination> destinations = switch (section) {
			case PARTICIPANTS -> List.of(SetupIssueDestination.PARTICIPANTS);
			case MAP -> List.of(
					SetupIssueDestination.MAP_SELECTION,
					SetupIssueDestination.MAP_MAINTENANCE
			);
			case ROLES -> List.of(
					SetupIssueDestination.ROLES,
					SetupIssueDestination.PRESET_SELECTION
			);
			case SETTINGS -> List.of(SetupIssueDestination.GAME_SETTING);
		};
		// Reads the view without a null check; init calls this only after confirming the view
		// exists.
		var issues = ClientMatchSetupState.view()
				.issues()
				.stream()
				.filter(issue -> destinations.contains(issue.destination()))
				.toList();
		label(Component.translatable("screen.veiled.setup.section_title." + section.name()
				.toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.GOLD), 0xffffffff);
		// The summary line is added only when the section has issues, giving counts of errors and
		// then warnings.
		if (!issues.isEmpty()) label(Component.translatable(
				"screen.veiled.setup.issue_summary",
				issues.stream().filter(issue -> issue.severity() == IssueSeverity.ERROR).count(), issues.stream()
						.filter(issue -> issue.severity() == IssueSeverity.WARNING)
						.count()
		), 0xffaaaaaa);
	}

	// A full-width button at the cursor, hidden unless fully inside the scroll area; y then
	// advances 22, which is 20 for the button plus a 2-pixel gap.
	private Button action(Component text, Runnable action) {
		var button = addRenderableWidget(Button.builder(text, ignored -> action.run())
				.bounds(SetupLayout.left(width), y, SetupLayout.contentWidth(width), 20).build());
		button.visible = y >= 30 && y + 20 <= bottom();
		y += 22;
		return button;
	}

	// Booleans sort false first, so errors come before other severities, and within each group
	// issues navigation can open come first; the sort is stable, so ties keep list order.
	@Nullable private MatchSetupIssueView firstIssue() {
		MatchSetupView view = ClientMatchSetupState.view();
		return view == null ? null : view.issues()
				.stream()
				.sorted(Comparator.<MatchSetupIssueView, Boolean> comparing(issue -> issue
						.severity() != IssueSeverity.ERROR).thenComparing(issue -> !SetupIssueNavigation
						.canOpen(
								issue
						)))
				.findFirst()
				.orElse(null);
	}

	// Scrolls only when the pointer is inside the scroll area and scroll reports movement; a
	// rebuild follows because every position includes the offset.
	@Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		if (y < 30 || y >= bottom() || !scroll.scroll(
				vertical,
				contentHeight,
				Math.max(0, bottom() - 30)
		)) return super.mouseScrolled(x, y, horizontal, vertical);
		refreshFromMatchSetup();
		return true;
	}

	@Override public void extractRenderState(
			GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta
	) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		VeiledScreenText.title(graphics, font, title, width);
		int x = SetupLayout.left(width), w = SetupLayout.contentWidth(width);
		if (!awaitingSnapshot && ClientMatchSetupState.view() != null) {
			// A window too short for a scroll area skips drawing labels.
			if (bottom() > 30) {
				graphics.enableScissor(
						x, 30, x + w, bottom()
				);
				for (var label : labels) {
					int labelY = label.y();
					for (var line : font.split(label.text(), w)) {
						graphics.text(
								font, line, x, labelY, label.color(), false
						);
						labelY += font.lineHeight + 2;
					}
					// A label wider than the content shows its full text as a tooltip when hovered
					// within its first 12 pixels, clipped to the scroll area.
					if (mouseX >= x && mouseX < x + w && mouseY >= Math.max(
							30, label.y()
					) && mouseY < Math.min(
							bottom(), label.y() + 12
					) && font.width(label.text()) > w) graphics.setTooltipForNextFrame(
							font, label.text(), mouseX, mouseY
					);
				}
				graphics.disableScissor();
			}
			MatchSetupView view = ClientMatchSetupState.view();
			boolean ready = view.ready();
			boolean warnings = view.issues()
					.stream()
					.anyMatch(issue -> issue.severity() == IssueSeverity.WARNING);
			// Red when not ready, yellow when ready with warnings, green otherwise.
			var status = !ready ? "screen.veiled.setup.cannot_start" : warnings ? "screen.veiled.setup.ready_with_warnings" : "screen.veiled.setup.configuration_ready";
			graphics.text(
					font,
					Component.translatable(status),
					x,
					height - 88,
					!ready ? 0xffff5555 : warnings ? 0xffffff55 : 0xff55ff55,
					false
			);
			graphics.text(
					font,
					Component.translatable(
							"screen.veiled.setup.issue_summary",
							view.issues()
									.stream()
									.filter(issue -> issue.severity() == IssueSeverity.ERROR)
									.count(),
							view.issues()
									.stream()
									.filter(issue -> issue.severity() == IssueSeverity.WARNING)
									.count()
					),
					x,
					height - 76,
					0xffaaaaaa,
					false
			);
			return;
		}
		// Drawn while waiting for the first snapshot or while no view exists.
		graphics.text(
				font,
				Component.translatable("screen.veiled.setup.loading"),
				x,
				40,
				0xffaaaaaa,
				false
		);
	}
}
