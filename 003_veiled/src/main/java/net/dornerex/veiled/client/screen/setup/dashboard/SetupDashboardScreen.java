/*
 * Draws a live match setup dashboard with six section tabs, a body area, an optional host invite
 * panel and a footer of apply, discard and start controls with status text. tick polls revision
 * numbers from the recovery state, room view, dashboard model and invite panel, and rebuilds every
 * widget when any of them moves. init recomputes the whole layout on each rebuild. The body is
 * filled either by a cached RoomPage mounted into the body rectangle or by a two-pass label and
 * button layout. Two scroll states exist: one for the body content and one that shifts the entire
 * screen when its virtual height exceeds the window.
 */
package net.dornerex.veiled.client.screen.setup.dashboard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.hosting.HostCataloguePage;
import net.dornerex.veiled.client.hosting.HostController;
import net.dornerex.veiled.client.hosting.HostInvitePanel;
import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.hosting.admission.HostAdmissionPresenter;
import net.dornerex.veiled.client.screen.VeiledScreenText;
import net.dornerex.veiled.client.screen.cartography.editor.MapOverrideChoiceScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.PublishedCartographyScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.setup.room.RoomPage;
import net.dornerex.veiled.client.screen.setup.room.RoomPageHost;
import net.dornerex.veiled.client.screen.setup.roster.RosterSetupPage;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingText;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingsPage;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.setup.ClientSetupOperations;
import net.dornerex.veiled.client.setup.ClientSetupRecovery;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.client.voice.RoomVoiceFooter;
import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.payload.setup.map.SelectMatchMapPayload;
import net.dornerex.veiled.network.payload.setup.room.SetLobbyParticipantStatePayload;
import net.dornerex.veiled.network.payload.setup.snapshot.ApplyMatchPresetPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPreviewProtocol;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.view.setup.room.LobbyParticipantView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupIssueView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupMapView;
import net.dornerex.veiled.network.view.setup.room.ReadyState;
import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupArchetypeView;
import net.dornerex.veiled.network.view.setup.settings.MatchPresetOptionView;
import net.dornerex.veiled.network.view.setup.settings.MatchPresetSettingDifferenceView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.sdl.SDLScancode;

/** Compact live match setup dashboard. */
public final class SetupDashboardScreen extends Screen implements MatchSetupOwnedScreen, MatchSetupViewConsumer {
	/**
	 * The ordinal of each value fixes its tab position in the button grid. ROLES and RULES always
	 * use a RoomPage, MAP uses one only in private rooms, and the rest are drawn by body.
	 */
	private enum Section { OVERVIEW, PLAYERS, MAP, ROLES, RULES, PRESETS }
	/**
	 * y is the absolute screen position captured at layout time, so it already includes both
	 * scroll offsets; color is an ARGB value.
	 */
	private record Label(Component text, int y, int color) {}

	/**
	 * Replaced in init whenever SetupDashboardModel.get() returns a different instance, which also
	 * closes and drops the cached pages and remembered focus.
	 */
	private SetupDashboardModel model = SetupDashboardModel.get();
	/**
	 * Pages are created lazily by setupPage and kept across rebuilds and section switches until
	 * the model changes.
	 */
	private final EnumMap<Section, RoomPage> pages = new EnumMap<>(Section.class);
	/**
	 * Holds the last focused EditBox of each section so that it can be refocused after a rebuild
	 * or a return to that section.
	 */
	private final EnumMap<Section, EditBox> focus = new EnumMap<>(Section.class);
	private RoomPage activePage;
	private UiRect pageBody;
	private final List<Label> labels = new ArrayList<>();
	/**
	 * scroll moves the body content and is only used when no page is mounted; pageScroll moves the
	 * header, body and footer together.
	 */
	private final VerticalScrollState scroll = new VerticalScrollState(), pageScroll = new VerticalScrollState();
	private Section section = Section.OVERVIEW;
	/**
	 * roomRevision starts at -1, the same value tick uses for "no room", so an absent room at
	 * startup does not count as a change.
	 */
	private long recoveryRevision, roomRevision = -1L;
	/**
	 * y is the running layout cursor that label and action advance; the others are layout results
	 * from init that rendering and scrolling reuse.
	 */
	private int y, contentHeight, bodyBottom, virtualHeight, statusTop, inviteHeight;
	/**
	 * While true, label and action only advance y and add nothing, which lets init measure the
	 * body before placing it.
	 */
	private boolean measuring;
	private Component status;
	private HostInvitePanel invite;
	private long modelRevision;
	private Button admissions;
	private RoomVoiceFooter voiceFooter;

	public SetupDashboardScreen() {
		super(Component.translatable("screen.veiled.match_setup"));
		// Registers this screen with RoomNavigation, and reports to ClientUiOpening whether a
		// setup snapshot already exists.
		RoomNavigation.child(this);
		ClientUiOpening.begin("setup", ClientSetupSnapshotState.available() != null);
	}

	@Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float delta) { super.extractBackground(g, x, y, delta); ClientUiOpening.background(this, "unknown"); }

	@Override public boolean isPauseScreen() { return false; }

	/**
	 * The header is 82 px under a width of 600, where the tabs wrap into two rows of three, and 56
	 * px otherwise; for example width 500 with a page offset of 30 gives 52.
	 */
	private int top() { return (this.width < 600 ? 82 : 56) - this.pageScroll.offset(); }

	private int bottom() { return this.bodyBottom; }

	private int left() { return SetupLayout.left(this.width); }

	private int contentWidth() { return SetupLayout.contentWidth(this.width); }

	/**
	 * Each tick compares the stored revisions with the current ones and performs at most one
	 * rebuildWidgets, even when several sources changed.
	 */
	@Override public void tick() {
		if (voiceFooter != null) voiceFooter.tick();
		RoomView room = ClientRoomState.view();
		// A missing room maps to -1, so a room appearing or disappearing also counts as a change.
		boolean rebuild = recoveryRevision != ClientSetupRecovery.revision() || roomRevision != (room == null ? -1L : room.roomRevision());
		if (rebuild) { recoveryRevision = ClientSetupRecovery.revision(); roomRevision = room == null ? -1L : room.roomRevision(); }
		if (modelRevision != model.revision()) { modelRevision = model.revision(); rebuild = true; }
		// forLocalOwner is given the current panel, and the identity check detects when it hands
		// back a different one; invite.tick returning true also asks for a new layout.
		HostInvitePanel nextInvite = HostInvitePanel.forLocalOwner(invite);
		boolean inviteChanged = nextInvite != invite;
		invite = nextInvite;
		if (inviteChanged || invite != null && invite.tick(font)) rebuild = true;
		// The rebuild runs before activePage.tick so that the page ticked is the one just mounted.
		if (rebuild) rebuildWidgets();
		if (activePage != null) activePage.tick();
		HostAdmissionPresenter.Summary summary = HostAdmissionPresenter.current(PrivateHosting.host());
		// With no summary the button is disabled; a request count of zero keeps the plain controls
		// label, otherwise the pending key receives the count.
		if (admissions != null) {
			int count = summary == null ? 0 : summary.requests().size();
			admissions.active = summary != null;
			admissions.setMessage(Component.translatable(count == 0 ? "hosting.veiled.controls" : "hosting.veiled.pending_requests", count));
		}
	}

	public void startRejected() { rebuildWidgets(); }
	@Override public void refreshFromMatchSetup() { rebuildWidgets(); }
	public void showMaps() { select(Section.MAP); }
	public void showParticipants() { select(Section.PLAYERS); }
	public void showPresets() { select(Section.PRESETS); }
	/**
	 * Focus is remembered before section changes so the field is stored under the old section.
	 * Body scroll is reset, but the whole-screen offset is kept.
	 */
	private void select(Section next) { this.rememberFocus(); this.setFocused(null); this.setDragging(false); section = next; this.scroll.reset(); this.rebuildWidgets(); }
	/**
	 * Only fields still among the children are stored, so a box from an earlier layout that was
	 * not re-added is never remembered.
	 */
	private void rememberFocus() { if (this.getFocused() instanceof EditBox field && this.children().contains(field)) focus.put(section, field); }

	/**
	 * rememberFocus must run before super clears the children. Focus is restored only when the
	 * stored field is visible and was added again, as happens when a page keeps its EditBox
	 * instances across mounts.
	 */
	@Override protected void rebuildWidgets() {
		this.rememberFocus();
		super.rebuildWidgets();
		EditBox field = focus.get(section);
		if (field != null && field.visible && this.children().contains(field)) this.setFocused(field);
	}
	/**
	 * Without a snapshot no page is mounted. MAP gets the catalogue page only while the room view
	 * is in PRIVATE_ROOM mode; otherwise null lets body draw the map list.
	 */
	private RoomPage setupPage(SetupSnapshotPayload snapshot) {
		if (snapshot == null) return null;
		return switch (section) {
			case MAP -> ClientRoomState.view() != null && ClientRoomState.view().mode() == WaitingMode.PRIVATE_ROOM ? pages.computeIfAbsent(section, ignored -> new HostCataloguePage()) : null;
			case RULES -> pages.computeIfAbsent(section, ignored -> new GameSettingsPage());
			case ROLES -> pages.computeIfAbsent(section, ignored -> new RosterSetupPage());
			default -> null;
		};
	}

	@Override protected void init() {
		labels.clear();
		// The previous page is unmounted before the new layout, so it can be mounted again into a
		// fresh rectangle.
		if (activePage != null) activePage.unmount();
		SetupDashboardModel currentModel = SetupDashboardModel.get();
		if (model != currentModel) { pages.values().forEach(RoomPage::close); pages.clear(); focus.clear(); model = currentModel; }
		invite = HostInvitePanel.forLocalOwner(invite);
		SetupSnapshotPayload snapshot = ClientSetupSnapshotState.available();
		status = status(snapshot);
		// Height of the wrapped status text: its line count times lineHeight plus 2 px spacing.
		int statusHeight = font.split(status, this.contentWidth()).size() * (font.lineHeight + 2);
		boolean voice = RoomNavigation.required();
		boolean issues = snapshot != null && !snapshot.matchSetup().issues().isEmpty();
		// For example, with no issues, voice shown, and one status line at lineHeight 9
		// (statusHeight 11), the footer needs 26 + 24 + 4 + 11 + 4 = 69 px.
		int footerHeight = 26 + (issues ? 24 : 0) + (voice ? 24 : 0) + 4 + statusHeight + 4;
		int headerHeight = this.width < 600 ? 82 : 56;
		int minimumInvite = invite == null ? 0 : 28;
		// Never less than the window height. For example, width 500 (header 82), an invite and a
		// 69 px footer need 82 + 24 + 28 + 69 = 203; in a 180 px window the page can then scroll
		// 23 px.
		virtualHeight = Math.max(this.height, headerHeight + 24 + minimumInvite + footerHeight);
		pageScroll.clamp(virtualHeight, this.height);
		int offset = pageScroll.offset();
		// Footer rows stack upward from the button row: issues sits just above it, voice above
		// issues, and the status text above both with a 4 px gap.
		int footer = virtualHeight - 26 - offset;
		int issuesTop = footer - 24, voiceTop = footer - (issues ? 24 : 0) - 24;
		statusTop = footer - (issues ? 24 : 0) - (voice ? 24 : 0) - 4 - statusHeight;
		int footerTop = statusTop - 4;
		// Leaves 24 px between top and the footer for the body before the invite panel takes its
		// measured height.
		int inviteBudget = footerTop - this.top() - 24;
		inviteHeight = invite == null ? 0 : invite.measure(font, this.contentWidth(), inviteBudget);
		// The invite panel sits directly above the footer, so the body ends where the invite
		// begins.
		bodyBottom = footerTop - inviteHeight;
		if (invite != null) invite.init(font, this.left(), bodyBottom, this::addPageButton);
		voiceFooter = voice ? RoomVoiceFooter.add(this, this.width, voiceTop, this::addPageButton) : null;
		// Tab width is the window width minus 16 px of margin, split across the columns; for
		// example 800 px gives (800 - 16) / 6 = 130.
		int columns = this.width < 600 ? 3 : 6, w = Math.max(1, (this.width - 16) / columns);
		for (Section s : Section.values()) {
			// Row is ordinal / columns and column is ordinal % columns; the tab of the current
			// section is disabled.
			addPageButton(Button.builder(Component.translatable("screen.veiled.dashboard." + s.name().toLowerCase(Locale.ROOT)), ignored -> this.select(s))
				.bounds(8 + (s.ordinal() % columns) * w, 26 + (s.ordinal() / columns) * 24 - offset, w - 2, 20).build()).active = s != section;
		}
		activePage = setupPage(snapshot);
		// Both ends of the page rectangle are clamped into the window, and its fourth value is the
		// body bottom clamped between pageTop and the window height.
		int pageTop = Math.clamp(this.top(), 0, this.height);
		pageBody = new UiRect(this.left(), pageTop, this.width - this.left(), Math.clamp(this.bottom(), pageTop, this.height));
		if (activePage != null) activePage.mount(new RoomPageHost(this, this::addRenderableWidget, this::removeWidget, pageBody));
		else {
			// First pass only measures the content height so the scroll offset can be clamped before laying out.
			this.measuring = true; y = this.top();
			this.body(snapshot);
			// contentHeight is how far the measuring pass moved the cursor; after clamping scroll
			// to the body height, the real pass starts at top minus the scroll offset.
			contentHeight = y - this.top(); scroll.clamp(contentHeight, this.bottom() - this.top());
			this.measuring = false; y = this.top() - scroll.offset(); this.body(snapshot);
		}
		// Three footer buttons share the content width minus two 6 px gaps; for example a width of
		// 300 gives 96 px each.
		int part = Math.max(1, (this.contentWidth() - 12) / 3);
		Button apply = addPageButton(Button.builder(Component.translatable(ClientSetupOperations.awaitingAcknowledgment()
			? "screen.veiled.setup.retry_apply" : "screen.veiled.game_settings.apply"), ignored -> {
			// While an operation awaits acknowledgment, the same button retries it instead of
			// applying the model again.
			if (ClientSetupOperations.awaitingAcknowledgment()) ClientSetupOperations.retry(); else model.apply();
		}).bounds(this.left(), footer, part, 20).build());
		apply.active = model.canApply() || ClientSetupOperations.awaitingAcknowledgment();
		addPageButton(Button.builder(Component.translatable("screen.veiled.dashboard.discard"), ignored -> model.discard())
			.bounds(this.left() + part + 6, footer, part, 20).build()).active = model.dirty() && !model.busy();
		addPageButton(Button.builder(Component.translatable(model.startPending() ? "screen.veiled.setup.retry_start" : "screen.veiled.match_setup.start"), ignored -> {
			RoomView room = ClientRoomState.view();
			// Both lists are empty outside private rooms. Unready means included, online and not
			// READY; offline means included and not online.
			List<String> unready = room == null || room.mode() != WaitingMode.PRIVATE_ROOM ? List.of() : room.players().stream()
				.filter(p -> p.included() && p.online() && p.readiness() != ReadyState.READY).map(RoomPlayerView::name).toList();
			List<String> offline = room == null || room.mode() != WaitingMode.PRIVATE_ROOM ? List.of() : room.players().stream()
				.filter(p -> p.included() && !p.online()).map(RoomPlayerView::name).toList();
			// Starting goes straight through when nobody is listed or a start is already pending.
			// Otherwise a confirmation names both groups, using the none key for an empty group,
			// and on confirm starts with the room captured at click time.
			if (unready.isEmpty() && offline.isEmpty() || model.startPending()) {
				model.start(room);
			} else minecraft.gui.setScreen(new SetupConfirmScreen(this, Component.translatable("screen.veiled.room.start_review",
				unready.isEmpty() ? Component.translatable("command.veiled.none") : Component.literal(String.join(", ", unready)),
				offline.isEmpty() ? Component.translatable("command.veiled.none") : Component.literal(String.join(", ", offline))), () -> model.start(room)));
			// Rebuilding right away lets the label switch to retry and the active state follow
			// model.startPending.
			this.rebuildWidgets();
		}).bounds(this.left() + (part + 6) * 2, footer, part, 20).build()).active = snapshot != null && (model.startPending()
			|| ClientSetupSnapshotState.revisionsCurrent() && snapshot.matchSetup().ready() && !model.dirty() && !model.busy());
		addPageButton(Button.builder(Component.translatable("gui.veiled.back"), ignored -> this.onClose())
			.bounds(this.width - 60, 3 - offset, 56, 18).build());
		HostController host = PrivateHosting.host();
		// Shown only while private hosting is RUNNING; tick keeps its label and active state up to
		// date.
		if (host != null && host.state() == HostController.State.RUNNING) admissions = addPageButton(Button.builder(
			Component.translatable("hosting.veiled.controls"), ignored -> PrivateHosting.openControls(this)
		).bounds(4, 3 - offset, Math.min(180, Math.max(80, this.width / 3)), 18).build());
		else admissions = null;
		if (issues) addPageButton(Button.builder(Component.translatable("screen.veiled.setup.issues"), ignored -> minecraft.gui.setScreen(new SetupIssuesScreen(this)))
			.bounds(this.left(), issuesTop, this.contentWidth(), 20).build());
	}
	/**
	 * Buttons pushed partly above or below the window by scrolling are hidden but still added, so
	 * later layout code can read them.
	 */
	private Button addPageButton(Button button) {
		button.visible = button.getY() >= 0 && button.getY() + button.getHeight() <= this.height;
		return addRenderableWidget(button);
	}
	/**
	 * ROLES and RULES never reach this switch with a snapshot because they always mount pages; MAP
	 * reaches it only outside private rooms.
	 */
	private void body(SetupSnapshotPayload snapshot) {
		if (snapshot == null) return;
		switch (section) {
			case OVERVIEW -> overview(snapshot);
			case PLAYERS -> players(snapshot);
			case MAP -> maps(snapshot);
			case PRESETS -> presets(snapshot);
			default -> {}
		}
	}
	private void overview(SetupSnapshotPayload snapshot) {
		HostController host = PrivateHosting.host();
		// The sharing-disconnected warning is listed first, in red, so it sits at the top of the
		// overview.
		if (host != null && host.internetDisconnected()) label(Component.translatable("hosting.veiled.sharing_disconnected"), 0xFFFF7777);
		label(Component.translatable("screen.veiled.dashboard.map_value", Objects.toString(model.mapId(), "?")), 0xFFFFFFFF);
		// Shows the roster player count alongside the number of participants currently online.
		label(Component.translatable("screen.veiled.setup.players_summary", snapshot.matchSetup().roster().playerCount(),
			snapshot.matchSetup().participants().stream().filter(LobbyParticipantView::online).count()), 0xFFFFFFFF);
		if (model.dirty()) {
			label(Component.translatable("screen.veiled.setup.unsaved_changes"), 0xFFFFFF55);
			// The preview of roster counts and setting changes is only shown while the model holds
			// unsaved changes.
			SetupPreviewProtocol.Result preview = model.preview();
			if (preview != null) {
				if (preview.roster() != null) for (RoleSetupArchetypeView archetype : preview.roster().archetypes())
					label(Component.translatable("archetype.veiled." + archetype.archetype().toLowerCase(Locale.ROOT)).append(": " + archetype.configuredCount()), 0xFFCCCCCC);
				for (MatchPresetSettingDifferenceView difference : preview.differences())
					label(Component.translatable("setting.veiled." + GameSettingText.snakeCase(difference.settingId())).append(": "
						+ difference.currentValue() + " \u2192 " + difference.proposedValue()), 0xFFCCCCCC);
			}
		}
		// ERROR issues are drawn in red; every other severity is yellow.
		for (MatchSetupIssueView issue : snapshot.matchSetup().issues()) label(
			MatchSetupIssueText.message(issue), issue.severity() == IssueSeverity.ERROR ? 0xFFFF7777 : 0xFFFFFF77);
	}
	private void players(SetupSnapshotPayload snapshot) {
		label(Component.translatable("screen.veiled.dashboard.live_players"), 0xFFFFFF77);
		for (LobbyParticipantView p : snapshot.matchSetup().participants()) {
			MutableComponent name = Component.literal(p.name()).append(" \u00B7 ").append(Component.translatable(
				"screen.veiled.setup.participant." + p.state().name().toLowerCase(Locale.ROOT)));
			// Each click cycles the state: UNDECIDED to EXPLICIT_YES, to EXPLICIT_NO, and back to
			// UNDECIDED.
			action(name, () -> {
				JoinState next = switch (p.state()) {
					case UNDECIDED -> JoinState.EXPLICIT_YES;
					case EXPLICIT_YES -> JoinState.EXPLICIT_NO;
					case EXPLICIT_NO -> JoinState.UNDECIDED;
				};
				RoomView room = ClientRoomState.view();
				// The payload is sent only when the room allows setup edits and its player still
				// has the state this row showed. It carries the room epoch, a fresh random id per
				// click, and the preference revision.
				if (room != null && room.capabilities().editSetup() && room.players().stream()
					.anyMatch(current -> current.playerId().equals(p.playerId()) && current.state() == p.state()))
					ClientPlayNetworking.send(new SetLobbyParticipantStatePayload(
						room.roomEpoch(), UUID.randomUUID(), room.preferenceRevision(), p.playerId(), next));
			});
			label(Component.translatable(p.online() ? "screen.veiled.dashboard.online" : "screen.veiled.setup.offline"), 0xFFAAAAAA);
		}
	}
	private void maps(SetupSnapshotPayload snapshot) {
		action(Component.translatable("screen.veiled.dashboard.browse_cartography"), () -> minecraft.gui.setScreen(RoomNavigation.child(new PublishedCartographyScreen(this))));
		for (MatchSetupMapView map : snapshot.matchSetup().maps()) {
			// A check mark marks the map whose id equals the model's map id.
			Button button = action(Component.literal(map.displayName()).append(map.id().equals(model.mapId()) ? " \u2713" : ""), () -> {
				// When the snapshot reports overrides, a choice screen takes over; otherwise the
				// map is selected directly with false as the second payload value.
				if (snapshot.matchSetup().overrideCount() > 0) minecraft.gui.setScreen(new MapOverrideChoiceScreen(this, map));
				else ClientSetupOperations.send(new SelectMatchMapPayload(map.id(), false));
			});
			button.active = !model.busy();
		}
	}
	private void presets(SetupSnapshotPayload snapshot) {
		label(Component.translatable("screen.veiled.setup.match_preset_help"), 0xFFAAAAAA);
		// Undo is enabled only when the model reports a preset it can undo.
		action(Component.translatable("screen.veiled.room.undo_preset"), model::undoPreset).active = model.canUndoPreset();
		for (MatchPresetOptionView preset : snapshot.matchPresets()) {
			// Each preset button is followed by one label per setting it would change, and by its
			// error label in red when it is not applicable.
			action(Component.literal(preset.id()), () -> ClientSetupOperations.send(new ApplyMatchPresetPayload(preset.id()))).active = preset.applicable() && !model.busy();
			for (MatchPresetSettingDifferenceView difference : preset.changes()) label(Component.translatable("setting.veiled." + GameSettingText.snakeCase(difference.settingId()))
				.append(": " + difference.currentValue() + " \u2192 " + difference.proposedValue()), 0xFFAAAAAA);
			if (!preset.applicable()) label(Component.translatable(preset.errorKey()), 0xFFFF7777);
		}
	}
	/**
	 * Builds the preset.veiled.<id>.name translation key for a preset id.
	 */
	static Component presetName(String id) { return Component.translatable("preset.veiled." + id + ".name"); }
	/**
	 * Advances y by wrapped lines times (lineHeight + 2) plus 4; for example two lines at
	 * lineHeight 9 advance 26 px.
	 */
	private void label(Component text, int color) { if (!measuring) labels.add(new Label(text, y, color)); y += font.split(text, this.contentWidth()).size() * (font.lineHeight + 2) + 4; }
	/**
	 * The button is always built so callers can set active, but it is only added in the real pass.
	 * It is visible only when fully inside both the body and the window, and each row takes 20 px
	 * plus a 4 px gap.
	 */
	private Button action(Component text, Runnable action) {
		Button button = Button.builder(text, ignored -> action.run()).bounds(this.left(), y, this.contentWidth(), 20).build();
		if (!measuring) { button.visible = y >= this.top() && y + 20 <= this.bottom() && y >= 0 && y + 20 <= this.height; addRenderableWidget(button); }
		y += 24;
		return button;
	}
	/**
	 * A tab click reaches select, which clears focus, so after a section change the field
	 * remembered for the new section is refocused.
	 */
	@Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		Section previous = section;
		boolean handled = super.mouseClicked(event, doubleClick);
		EditBox field = focus.get(section);
		if (previous != section && field != null && field.visible && this.children().contains(field)) this.setFocused(field);
		return handled;
	}

	/**
	 * A mounted page gets first use of the wheel inside its rectangle, then body scrolling when
	 * the pointer is over the body, then whole-screen scrolling. Both rebuild because positions
	 * are fixed into the widgets at layout time.
	 */
	@Override public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		if (activePage != null && pageBody.contains(x, y) && activePage.scroll(vertical)) return true;
		if (activePage == null && y >= Math.max(0, this.top()) && y < Math.min(this.height, this.bottom())
			&& this.scroll.scroll(vertical, this.contentHeight, this.bottom() - this.top())) { this.rebuildWidgets(); return true; }
		if (pageScroll.scroll(vertical, virtualHeight, this.height)) { this.rebuildWidgets(); return true; }
		return super.mouseScrolled(x, y, horizontal, vertical);
	}

	@Override public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float delta) {
		if (invite != null) invite.extract(g, font);
		super.extractRenderState(g, x, y, delta);
		// The title is shifted by the page offset so it scrolls with the header buttons.
		g.pose().pushMatrix(); g.pose().translate(0f, -pageScroll.offset()); VeiledScreenText.title(g, font, this.title, this.width); g.pose().popMatrix();
		// Labels are clipped to the body band, clamped into the window, so scrolled content never
		// draws over the header or footer.
		int clipTop = Math.clamp(top(), 0, this.height), clipBottom = Math.clamp(bottom(), clipTop, this.height);
		g.enableScissor(0, clipTop, this.width, clipBottom);
		for (Label label : labels) { int line = label.y(); for (FormattedCharSequence text : font.split(label.text(), this.contentWidth()))
			{ g.text(font, text, this.left(), line, label.color(), false); line += font.lineHeight + 2; } }
		g.disableScissor();
		if (activePage != null) activePage.extractContent(g, x, y);
		if (ClientSetupSnapshotState.available() != null) ClientUiOpening.content(this);
		int lineY = statusTop;
		for (FormattedCharSequence line : font.split(status, this.contentWidth())) {
			// Status lines are drawn only when fully inside the window, matching how footer
			// buttons are hidden.
			if (lineY >= 0 && lineY + font.lineHeight <= this.height) g.text(font, line, this.left(), lineY, 0xFFFFFF77, false);
			lineY += font.lineHeight + 2;
		}
	}
	/**
	 * Priority order: an operation awaiting acknowledgment, then synchronisation with any recovery
	 * error and a retrying note, then a model error, then a start block, and finally the ready
	 * message.
	 */
	private Component status(SetupSnapshotPayload snapshot) {
		ClientSetupOperations.Phase setupPhase = ClientSetupOperations.phase();
		if (setupPhase == ClientSetupOperations.Phase.WAITING_FOR_ACKNOWLEDGEMENT)
			return Component.translatable("screen.veiled.setup.operation_pending");
		if (setupPhase == ClientSetupOperations.Phase.WAITING_FOR_SNAPSHOT || !ClientSetupSnapshotState.revisionsCurrent()) return ClientSetupRecovery.error() == null
			? Component.translatable("screen.veiled.setup.synchronizing") : ClientSetupRecovery.error().copy().append(" \u00b7 ").append(Component.translatable("screen.veiled.setup.retrying"));
		if (model.error() != null) return model.error();
		Component blocked = model.startBlock(snapshot);
		return blocked == null ? Component.translatable("screen.veiled.setup.configuration_ready") : blocked;
	}

	/**
	 * Pages are only unmounted here, not closed, so they stay cached in the map.
	 */
	@Override public void removed() { if (activePage != null) activePage.unmount(); }
	/**
	 * When room navigation is required, closing returns to the room root screen instead of leaving
	 * the screen.
	 */
	@Override public void onClose() { if (RoomNavigation.required()) RoomNavigation.openRoot(); else minecraft.gui.setScreen(null); }
	@Override public boolean keyPressed(KeyEvent event) {
		// Page Up and Page Down move the whole screen up and down when it is taller than the window.
		if (virtualHeight > this.height && (event.key() == SDLScancode.SDL_SCANCODE_PAGEUP || event.key() == SDLScancode.SDL_SCANCODE_PAGEDOWN)) {
			// Page Up and Page Down move the offset by one full window height against
			// virtualHeight.
			pageScroll.scrollTo(pageScroll.offset() + (event.key() == SDLScancode.SDL_SCANCODE_PAGEUP ? -this.height : this.height), virtualHeight, this.height);
			this.rebuildWidgets();
			return true;
		}
		// With a text field focused, the inventory key is typed into the field instead of closing
		// the screen.
		if (minecraft.options.keyInventory.matches(event)) {
			if (this.getFocused() instanceof EditBox field) return field.keyPressed(event);
			this.onClose();
			return true;
		}
		return super.keyPressed(event);
	}
}
