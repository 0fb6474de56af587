/*
 * Client screen where a room administrator browses a server-paged list of lobby releases and sends
 * lifecycle requests: rebuild, inspect, select, retire, reconcile, and next-restart preferences.
 * init lays out widgets from the current admin view and the last page projection. Each button goes
 * through submit and send, which allow one outstanding request at a time. receive matches the
 * server's reply by room epoch and request id, updates the projection and selection, and rebuilds
 * the widgets. register routes result payloads to whichever browser is open. tick abandons a
 * request after 200 ticks and refetches when the inventory generation moves ahead of the
 * projection.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.config.model.LobbyStability;
import net.dornerex.veiled.network.payload.setup.room.LobbyReleaseBrowserRequest;
import net.dornerex.veiled.network.payload.setup.room.LobbyReleaseBrowserResult;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminView;
import net.dornerex.veiled.network.view.setup.room.LobbyReleasePage;
import net.dornerex.veiled.network.view.setup.room.LobbyStatusView;
import net.dornerex.veiled.network.view.setup.room.RoomStage;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Scrollable administrator catalog of lobby releases and their lifecycle actions. */
public final class LobbyReleaseBrowserScreen extends VeiledSubScreen {
	private static final String KEY = "lobby.veiled.browser.";
	/**
	 * Vertical pitch of one list row: a 20-pixel button plus a 4-pixel gap; scroll extents are the
	 * row count times this.
	 */
	private static final int ROW_HEIGHT = 24;

	/**
	 * Room this screen was opened for; init, receive and refreshFromView ignore or close on views
	 * and results for any other epoch.
	 */
	private final UUID roomEpoch;
	private final VerticalScrollState scroll = new VerticalScrollState();
	/**
	 * Widgets keyed by a stable logical key (a string, an action, a release identity, or a row
	 * index for invalid rows) so rebuild can refocus the same control after recreating every
	 * widget.
	 */
	private final LinkedHashMap<Object, AbstractWidget> controls = new LinkedHashMap<>();
	/**
	 * Last page returned by the server; null until a result carrying a page arrives.
	 */
	private LobbyReleasePage projection;
	private LobbyReleasePage.Identity selected;
	/**
	 * The single in-flight request; while set, send refuses and most controls are disabled.
	 */
	private LobbyReleaseBrowserRequest pending;
	private int pendingTicks;
	/**
	 * feedback is the latest result or a locally made BUSY on timeout; inspection keeps only a
	 * verified INSPECT result for the current selection.
	 */
	private LobbyReleaseBrowserResult feedback, inspection;
	private int page = 1;
	/**
	 * Set when the selected release vanished from a refreshed page and a neighbour was chosen in
	 * its place.
	 */
	private boolean selectionMissing;
	private int listHeight;
	/**
	 * Raw text of the millis field, kept across rebuilds; null means it is seeded from the admin
	 * view on the next init.
	 */
	private String stabilityInput;
	/**
	 * Makes init request the current page once per opening; removed sets it again.
	 */
	private boolean refreshOnOpen = true;
	private LobbyAdminView admin;
	private boolean waiting;

	LobbyReleaseBrowserScreen(LobbyStatusScreen parent, UUID roomEpoch) {
		super(parent, Component.translatable(KEY + "title"));
		this.roomEpoch = roomEpoch;
	}

	public static void register() {
		ClientPayloadDispatch.register(LobbyReleaseBrowserResult.TYPE, (payload, context) -> {
			Screen screen = context.client().gui.screen();
			if (screen instanceof LobbyReleaseBrowserScreen browser) {
				browser.receive(payload);
			}
		});
	}

	@Override
	protected void init() {
		RoomView view = ClientRoomState.view();
		admin = view == null ? null : view.lobbyStatus().flatMap(LobbyStatusView::administration).orElse(null);
		waiting = view != null && view.stage() == RoomStage.WAITING;
		// Nothing is laid out unless the view still administers this room.
		if (view == null || !view.roomEpoch().equals(roomEpoch) || admin == null) {
			return;
		}
		// Cleared before sending so later rebuilds, which rerun init, do not refetch.
		if (this.refreshOnOpen) {
			this.refreshOnOpen = false;
			send(LobbyReleaseBrowserRequest.Action.PAGE, this.page, 0, Optional.empty());
		}
		if (stabilityInput == null) stabilityInput = Long.toString(admin.nextRestart().stabilityMillis());
		// Content is capped at 412 pixels with 8 pixels each side, split into three columns with
		// 4-pixel gaps; for a 300-pixel screen contentWidth is 284, leftEdge 8 and column width
		// 92.
		int contentWidth = Math.min(412, this.width - 16);
		int leftEdge = (this.width - contentWidth) / 2;
		int width = (contentWidth - 8) / 3;
		int footer = this.height - 96;
		// The list runs from y 71 down to 6 pixels above the footer, at least one row tall; a
		// 300-pixel-high screen gives footer 204 and listHeight 127.
		this.listHeight = Math.max(ROW_HEIGHT, footer - 77);
		this.controls.clear();
		LobbyReleasePage.Row selected = selectedRow();
		if (this.projection != null) {
			// Clamp first so a shrunken list or window cannot leave the offset past the end.
			this.scroll.clamp(this.projection.rows().size() * ROW_HEIGHT, this.listHeight);
			for (int index = 0; index < this.projection.rows().size(); index++) {
				int rowY = 71 + index * ROW_HEIGHT - scroll.offset();
				// Only rows wholly inside the viewport get a button; with offset 0 and listHeight
				// 127, rows 0 to 4 fit and row 5 at y 191 is skipped because 211 exceeds 198.
				if (rowY < 71 || rowY + 20 > 71 + this.listHeight) continue;
				LobbyReleasePage.Row row = this.projection.rows().get(index);
				// Rows without an identity show the invalid-manifest text with their incident id,
				// are keyed by index and stay disabled.
				LobbyReleasePage.Identity id = row.identity().orElse(null);
				MutableComponent display = id == null
						? Component.translatable(
						KEY + "invalid_manifest",
						row.incident().map(UUID::toString).orElse(""))
						: Component.literal((id.equals(this.selected) ? "> " : "") + id.releaseId());
				Button button = button(
						id == null ? index : id,
						display,
						leftEdge,
						rowY,
						contentWidth,
						id != null && pending == null,
						() -> select(id));
				if (id == null) {
					row.incident().ifPresent(incident -> button.setTooltip(Tooltip.create(Component.literal(incident.toString()))));
				} else {
					MutableComponent tooltip = Component.literal(id.digest());
					// The checked-host line only appears for the selected release after a verified
					// inspection; the top Y is computed in long, so minY -64 with height 384 gives
					// 319.
					if (id.equals(this.selected) && inspection != null)
						inspection.checkedHost().ifPresent(host -> tooltip.append("\n")
								.append(Component.translatable(
										KEY + "checked_host",
										host.minecraftVersion(),
										host.adapter(),
										host.primaryStem(),
										host.minY(),
										(long) host.minY() + host.height() - 1)));
					button.setTooltip(Tooltip.create(tooltip));
				}
			}
		}
		boolean idle = pending == null;
		button("previous", text("previous"), leftEdge, 47, width, idle && page > 1, () -> turnPage(page - 1));
		button(
				"next",
				text("next"),
				leftEdge + width + 4,
				47,
				width,
				idle && projection != null && page < projection.pageCount(),
				() -> turnPage(page + 1));
		button(
				LobbyReleaseBrowserRequest.Action.REBUILD,
				text("rebuild"),
				leftEdge + (width + 4) * 2,
				47,
				width,
				idle,
				() -> submit(LobbyReleaseBrowserRequest.Action.REBUILD, page, 0, Optional.empty()));
		// Release actions need the projection to match the admin view's inventory generation, so
		// they never act on a stale list.
		boolean current = this.projection != null && this.projection.generation() == admin.inventoryGeneration();
		boolean selectable = switch (admin.nextRestart().availability()) {
			case AVAILABLE, OFFLINE_DECOMMISSION_REQUIRED -> true;
			case BUSY, RECONCILIATION_REQUIRED, UNREAD -> false;
		};
		button(
				LobbyReleaseBrowserRequest.Action.INSPECT,
				text("inspect"),
				leftEdge,
				footer,
				width,
				idle && current && selected != null,
				() -> submit(LobbyReleaseBrowserRequest.Action.INSPECT, page, 0, Optional.empty()));
		button(
				LobbyReleaseBrowserRequest.Action.SELECT,
				text("select"),
				leftEdge + width + 4,
				footer,
				width,
				idle && waiting && selectable && current && selected != null && selected.canSelect(),
				() -> submit(LobbyReleaseBrowserRequest.Action.SELECT, page, 0, Optional.empty()));
		// An unresolved retirement on the page turns the third footer slot into a reconcile button
		// carrying that operation id instead of retire.
		Optional<UUID> retirementOperation =
				this.projection == null ? Optional.empty() : this.projection.unresolvedRetirement();
		if (retirementOperation.isPresent()) {
			button(
					LobbyReleaseBrowserRequest.Action.RECONCILE_RETIREMENT,
					text("reconcile_retirement"),
					leftEdge + (width + 4) * 2,
					footer,
					width,
					idle && waiting && current,
					() -> submit(
							LobbyReleaseBrowserRequest.Action.RECONCILE_RETIREMENT,
							page,
							0,
							retirementOperation));
		} else {
			button(
					LobbyReleaseBrowserRequest.Action.RETIRE,
					text("retire"),
					leftEdge + (width + 4) * 2,
					footer,
					width,
					idle && waiting && current && selected != null && selected.canRetire(),
					() -> submit(LobbyReleaseBrowserRequest.Action.RETIRE, page, 0, Optional.empty()));
		}
		LobbyAdminView.NextRestart restart = admin.nextRestart();
		int restartTop = footer + 24;
		// Restart preferences need an idle screen, the WAITING stage and an availability that
		// allows selection; disable and clear also need AVAILABLE.
		boolean preferenceWaiting = idle && waiting && selectable;
		boolean restartAvailable =
				preferenceWaiting && restart.availability() == LobbyAdminView.SelectionAvailability.AVAILABLE;
		// An unresolved selection operation replaces disable and clear with one double-width
		// reconcile button, enabled only when availability is RECONCILIATION_REQUIRED.
		if (restart.unresolvedOperation().isPresent()) {
			button(
					LobbyReleaseBrowserRequest.Action.RECONCILE_SELECTION,
					text("reconcile_selection"),
					leftEdge,
					restartTop,
					width * 2 + 4,
					idle
							&& waiting
							&& restart.availability()
							== LobbyAdminView.SelectionAvailability.RECONCILIATION_REQUIRED,
					() -> submit(
							LobbyReleaseBrowserRequest.Action.RECONCILE_SELECTION,
							page,
							0,
							restart.unresolvedOperation()));
		} else {
			button(
					LobbyReleaseBrowserRequest.Action.DISABLE,
					text("disable"),
					leftEdge,
					restartTop,
					width,
					restartAvailable && restart.enabled(),
					() -> submit(LobbyReleaseBrowserRequest.Action.DISABLE, page, 0, Optional.empty()));
			button(
					LobbyReleaseBrowserRequest.Action.CLEAR,
					text("clear"),
					leftEdge + width + 4,
					restartTop,
					width,
					restartAvailable && restart.target().isPresent(),
					() -> submit(LobbyReleaseBrowserRequest.Action.CLEAR, page, 0, Optional.empty()));
		}
		Button stability = button(
				LobbyReleaseBrowserRequest.Action.STABILITY,
				text("stability"),
				leftEdge + (width + 4) * 2,
				restartTop,
				width,
				preferenceWaiting && LobbyStability.valid(stabilityMillis()),
				this::updateStability);
		EditBox millisField =
				new EditBox(this.font, leftEdge + (width + 4) * 2, restartTop + 24, width, 20, text("stability"));
		millisField.setMaxLength(6);
		millisField.setValue(this.stabilityInput);
		// The responder updates the stored text and toggles the stability button in place without
		// a rebuild, reusing preferenceWaiting from this layout.
		millisField.setResponder(value -> {
			this.stabilityInput = value;
			stability.active = preferenceWaiting && LobbyStability.valid(stabilityMillis());
		});
		millisField.active = preferenceWaiting;
		// Keyed so focus returns to the field after a rebuild.
		this.controls.put("millis", addRenderableWidget(millisField));
		button("back", Component.translatable("gui.veiled.back"), leftEdge, restartTop + 24, width, true, this::onClose);
	}

	private Button button(Object key, Component label, int x, int y, int width, boolean enabled, Runnable action) {
		Button button = Button.builder(label, pressed -> action.run())
				.bounds(x, y, width, 20)
				.build();
		button.active = enabled;
		controls.put(key, addRenderableWidget(button));
		return button;
	}

	/**
	 * Finds the key of the focused widget, recreates all widgets, then refocuses the widget under
	 * that key only if it is still active and visible.
	 */
	private void rebuild() {
		Object focused = controls.entrySet().stream()
				.filter(entry -> entry.getValue() == getFocused())
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);
		rebuildWidgets();
		AbstractWidget focus = controls.get(focused);
		if (focus != null && focus.active && focus.visible) setFocused(focus);
	}

	private void select(LobbyReleasePage.Identity identity) {
		// An inspection belongs to one release, so a different selection discards it.
		if (!identity.equals(selected)) inspection = null;
		selected = identity;
		selectionMissing = false;
		rebuild();
	}

	private void turnPage(int pageNumber) {
		// The page field stays unchanged until the reply arrives; rebuilding only after a
		// successful send disables the controls while it is pending.
		if (send(LobbyReleaseBrowserRequest.Action.PAGE, pageNumber, 0, Optional.empty())) rebuild();
	}

	private void updateStability() {
		long millis = stabilityMillis();
		if (LobbyStability.valid(millis))
			submit(LobbyReleaseBrowserRequest.Action.STABILITY, page, millis, Optional.empty());
	}

	/**
	 * Unparseable or empty text yields 0, which callers pass to LobbyStability.valid.
	 */
	private long stabilityMillis() {
		try {
			return Long.parseLong(stabilityInput);
		} catch (NumberFormatException invalid) {
			return 0;
		}
	}

	private void submit(
			LobbyReleaseBrowserRequest.Action action,
			int requestedPage,
			long millis,
			Optional<UUID> operationId) {
		if (send(action, requestedPage, millis, operationId)) rebuild();
	}

	private boolean send(
			LobbyReleaseBrowserRequest.Action action,
			int requestedPage,
			long millis,
			Optional<UUID> operationId) {
		// Returns false without sending when a request is pending, no admin view exists, the
		// channel cannot send, or the action needs a release and none is selected.
		if (pending != null
				|| admin == null
				|| !ClientPlayNetworking.canSend(LobbyReleaseBrowserRequest.TYPE)
				|| action.requiresRelease() && selected == null) return false;
		// Echoes the generation the client is looking at, falling back to the admin view before
		// the first page arrives, along with the restart revision.
		long generation = projection == null ? admin.inventoryGeneration() : projection.generation();
		pending = new LobbyReleaseBrowserRequest(
				roomEpoch,
				UUID.randomUUID(),
				action,
				requestedPage,
				generation,
				admin.nextRestart().revision(),
				action.requiresRelease() ? Optional.of(selected) : Optional.empty(),
				millis,
				operationId);
		pendingTicks = 0;
		ClientPlayNetworking.send(pending);
		return true;
	}

	private void receive(LobbyReleaseBrowserResult result) {
		// Drops replies for another room or request, including late ones after a timeout or after
		// pending was cleared.
		if (pending == null
				|| !roomEpoch.equals(result.roomEpoch())
				|| !pending.requestId().equals(result.requestId())) return;
		LobbyReleaseBrowserRequest request = pending;
		pending = null;
		// FORBIDDEN means administration was revoked, so all state is reset and the screen closes.
		if (result.status() == LobbyReleaseBrowserResult.Status.FORBIDDEN) {
			closeRevoked();
			return;
		}
		feedback = result;
		result.page()
				.ifPresent(next -> {
					// A PAGE request for a page other than the one shown is a page turn; this.page
					// still holds the old number at this point, so the selection is cleared.
					boolean refreshed = request.action() == LobbyReleaseBrowserRequest.Action.PAGE
							&& request.page() != this.page;
					if (next.page() != this.page) scroll.reset();
					if (refreshed) clearSelection();
					else if (this.selected != null
							&& next.rows().stream()
									.noneMatch(row -> row.identity()
											.filter(this.selected::equals)
											.isPresent())) {
						// When the selection disappeared from the refreshed page, its old row
						// index seeds the search; a missing row gives -1, so it is clamped to 0.
						int priorIndex = this.projection == null
								? 0
								: Math.max(0, this.projection.rows().indexOf(selectedRow()));
						this.selected = neighboringRelease(next, priorIndex);
						this.inspection = null;
						this.selectionMissing = true;
					}
					this.projection = next;
					this.page = next.page();
				});
		// Stores an inspection only when the INSPECT was for the release that is still selected
		// and the server reported it verified.
		if (request.action() == LobbyReleaseBrowserRequest.Action.INSPECT
				&& request.identity()
						.filter(identity -> identity.equals(this.selected))
						.isPresent()
				&& (result.status() == LobbyReleaseBrowserResult.Status.VERIFIED_COMPATIBLE
						|| result.status() == LobbyReleaseBrowserResult.Status.VERIFIED_INCOMPATIBLE))
			inspection = result;
		rebuild();
	}

	/**
	 * Returns the identity row closest to priorIndex, or null if none; the strict comparison keeps
	 * the lower index on ties, so rows 2 and 4 around index 3 yield row 2.
	 */
	private static LobbyReleasePage.Identity neighboringRelease(LobbyReleasePage page, int priorIndex) {
		LobbyReleasePage.Identity best = null;
		int distance = Integer.MAX_VALUE;
		for (int index = 0; index < page.rows().size(); index++) {
			Optional<LobbyReleasePage.Identity> candidate =
					page.rows().get(index).identity();
			if (candidate.isPresent() && Math.abs(index - priorIndex) < distance) {
				best = candidate.orElseThrow();
				distance = Math.abs(index - priorIndex);
			}
		}
		return best;
	}

	private LobbyReleasePage.Row selectedRow() {
		if (projection == null || selected == null) return null;
		return projection.rows().stream()
				.filter(row -> row.identity().filter(selected::equals).isPresent())
				.findFirst()
				.orElse(null);
	}

	@Override
	public void refreshFromView() {
		RoomView view = ClientRoomState.view();
		LobbyAdminView next = view == null ? null : view.lobbyStatus().flatMap(LobbyStatusView::administration).orElse(null);
		// Losing the view, switching rooms or losing administration closes the screen.
		if (view == null || !roomEpoch.equals(view.roomEpoch()) || next == null) {
			closeRevoked();
			return;
		}
		boolean nextWaiting = view.stage() == RoomStage.WAITING;
		// Nothing changed, so the layout and pending state are left alone.
		if (Objects.equals(admin, next) && waiting == nextWaiting) return;
		boolean refresh = admin != null
				&& (admin.inventoryGeneration() != next.inventoryGeneration()
				|| !admin.nextRestart().equals(next.nextRestart())
				|| waiting != nextWaiting);
		// The stability text follows the server value only while it still equals the previous
		// server value, so unsaved edits survive updates.
		if (admin != null && Long.toString(admin.nextRestart().stabilityMillis()).equals(this.stabilityInput))
			this.stabilityInput = Long.toString(next.nextRestart().stabilityMillis());
		admin = next;
		waiting = nextWaiting;
		// A changed inventory generation, restart state or stage refetches the current page; send
		// skips this if a request is already pending.
		if (refresh)
			send(LobbyReleaseBrowserRequest.Action.PAGE, this.page, 0, Optional.empty());
		rebuild();
	}

	private void closeRevoked() {
		pending = null;
		projection = null;
		clearSelection();
		feedback = null;
		this.stabilityInput = null;
		page = 1;
		scroll.reset();
		goBack();
	}

	private void clearSelection() {
		this.selected = null;
		this.inspection = null;
		this.selectionMissing = false;
	}

	@Override
	public void removed() {
		// Clears pending so a reply arriving after the screen reopens no longer matches, and
		// rearms the opening fetch.
		this.refreshOnOpen = true;
		pending = null;
		super.removed();
	}

	@Override
	public void refreshFromView(Set<UiDomain> changedDomains) {
		// Only lobby-status or context changes can affect this screen.
		if (changedDomains.contains(UiDomain.LOBBY_STATUS) || changedDomains.contains(UiDomain.CONTEXT)) {
			refreshFromView();
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void tick() {
		super.tick();
		// After 200 ticks, about ten seconds at the client's 20 ticks per second, a BUSY result is
		// made locally and the controls are released.
		if (pending != null && ++pendingTicks >= 200) {
			feedback = new LobbyReleaseBrowserResult(
					roomEpoch,
					pending.requestId(),
					LobbyReleaseBrowserResult.Status.BUSY,
					Optional.empty(),
					Optional.empty(),
					Optional.empty());
			pending = null;
			rebuild();
		}
		// Refetches once the admin view reports a newer inventory generation than the shown page,
		// but only while idle.
		if (admin != null
				&& projection != null
				&& projection.generation() < admin.inventoryGeneration()
				&& pending == null
				&& send(LobbyReleaseBrowserRequest.Action.PAGE, this.page, 0, Optional.empty()))
			rebuild();
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontalAmount, double verticalAmount) {
		// Scrolls only when the pointer is within the list's vertical band; the rebuild
		// repositions the row buttons for the new offset.
		if (projection != null
				&& y >= 71
				&& y < 71 + listHeight
				&& scroll.scroll(verticalAmount, projection.rows().size() * ROW_HEIGHT, listHeight)) {
			rebuild();
			return true;
		}
		return super.mouseScrolled(x, y, horizontalAmount, verticalAmount);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaTick) {
		super.extractRenderState(graphics, mouseX, mouseY, deltaTick);
		int margin = (this.width - Math.min(412, this.width - 16)) / 2;
		LobbyReleasePage.Row selected = selectedRow();
		MutableComponent source = selected == null
				? Component.empty()
				: Component.translatable(
						KEY + "source",
						selected.templateId(),
						selected.metadataRevision(),
						selected.artifactRevision());
		if (selected != null) {
			if (selected.selected()) source.append(" ").append(text("selected"));
			if (selected.installed()) source.append(" ").append(text("installed"));
			if (selected.ready()) source.append(" ").append(text("ready"));
			if (selected.stable()) source.append(" ").append(text("stable"));
		}
		// Summary priority: pending, then missing selection, then a non-PAGE result, then the
		// inspection, then an incomplete inventory, and otherwise the page number.
		Component summary = pending != null
				? text("pending")
				: selectionMissing
						? text("selection_missing")
						: feedback != null && feedback.status() != LobbyReleaseBrowserResult.Status.PAGE
								? describe(feedback)
								: inspection != null
										? describe(inspection)
										: projection == null || !projection.complete()
												? text("inventory_incomplete")
												: Component.translatable(KEY + "page", page, projection.pageCount());
		graphics.text(font, font.plainSubstrByWidth(summary.getString(), this.width - margin * 2), margin, 27, 0xffffffff);
		// An incident on the last result replaces the selected release's source line until a new
		// request is sent.
		MutableComponent secondary = pending == null && feedback != null && feedback.incident().isPresent()
				? Component.translatable(
				"lobby.veiled.diagnostic.incident", feedback.incident().orElseThrow().toString())
				: source;
		graphics.text(font, font.plainSubstrByWidth(secondary.getString(), this.width - margin * 2), margin, 37, 0xffdddddd);
	}

	private static Component describe(LobbyReleaseBrowserResult result) {
		// Locale.ROOT keeps the status-to-key lowercasing independent of the user's locale.
		MutableComponent message = Component.translatable(
				KEY + "result." + result.status().name().toLowerCase(Locale.ROOT));
		result.incident().ifPresent(incident -> message.append(" ").append(incident.toString()));
		return message;
	}

	private static Component text(String key) {
		return Component.translatable(KEY + key);
	}
}
