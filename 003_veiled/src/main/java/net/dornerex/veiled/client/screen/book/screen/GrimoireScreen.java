/*
 * Shows grimoire entries as vertically scrolled rows of player name, role, life state, team and
 * status marks. Entries and player names are snapshotted once at construction. init, mouseClicked
 * and extractRenderState share one geometry: a content band from y = 34 to height − 44, rows
 * starting at 34 minus the scroll offset, and each row advancing by rowHeight. init creates
 * clickable role buttons for fully visible known roles, plus a back button, and scrolling rebuilds
 * them. A right-click on a styled life or status term opens the book on that term.
 */
package net.dornerex.veiled.client.screen.book.screen;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.client.observer.GrimoireDisplayModel;
import net.dornerex.veiled.client.presentation.ClientText;
import net.dornerex.veiled.client.presentation.VeiledRoleText;
import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.dornerex.veiled.client.screen.book.reference.RoleBookTermStyle;
import net.dornerex.veiled.client.screen.book.reference.RoleBookText;
import net.dornerex.veiled.client.screen.book.reference.RoleBookTextRenderer;
import net.dornerex.veiled.client.screen.book.workspace.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireEntry;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireMark;
import net.dornerex.veiled.game.knowledge.presentation.GrimoireBadgeDescriptions;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.presentation.text.GameTerm;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlainTextButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class GrimoireScreen extends VeiledSubScreen {
	private final List<GrimoireEntry> entries;
	private final GrimoireDisplayModel display;
	private final VerticalScrollState scroll = new VerticalScrollState();

	public GrimoireScreen(Screen back, List<GrimoireEntry> entries) {
		super(back, Component.translatable("ui.veiled.grimoire"));
		// entries is read back from the display model, so rendering and hit testing walk the same
		// snapshot list.
		this.display = frozen(entries);
		this.entries = display.entries();
		RoomNavigation.child(back, this);
	}

	private static GrimoireDisplayModel frozen(List<GrimoireEntry> entries) {
		PlayerGameView view = ClientGameState.view();
		// With no game view, names is empty and matchId is null. toMap throws
		// IllegalStateException if two players share an id.
		Map<UUID, String> names = view == null ? Map.of()
				: view.players().stream().collect(Collectors.toMap(
				PlayerPublicView::id, PlayerPublicView::name));
		return new GrimoireDisplayModel(view == null ? null : view.matchId(), names, entries, 0, 0);
	}

	private RolePublicView role(String id) {
		// Returns null when there is no reference for the snapshot's match or no role has this id.
		// It is a linear scan, repeated for every row in each frame and click.
		BookReferenceView reference = ClientBookReferenceState.viewForMatch(display.matchId());
		return reference == null ? null : reference.roles().stream()
				.filter(value -> value.id().equals(id)).findFirst().orElse(null);
	}

	private int contentWidth() {
		// Keeps a 20 px margin on each side, capped at 400 and at least 1. For example, width 300
		// gives 260, width 500 gives 400, and width 30 gives 1.
		return Math.max(1, Math.min(400, width - 40));
	}

	private int viewportHeight() {
		// Subtracts the 34 px top and 44 px bottom around the content band. Height 240 gives 162,
		// and it never goes below 0.
		return Math.max(0, height - 78);
	}

	private Component statuses(GrimoireEntry entry) {
		// An entry with no marks shows a single no-modifiers line instead.
		if (entry.marks().isEmpty()) return Component.translatable("knowledge.veiled.grimoire.no_modifiers");
		MutableComponent text = Component.empty();
		for (GrimoireMark mark : entry.marks()) {
			// The first append adds a sibling, so the " · " separator goes only between marks and
			// never before the first.
			if (!text.getSiblings().isEmpty()) text.append(" · ");
			Component status = switch (mark.type()) {
				// Only the poisoned status gets a term style, so among statuses it is the only one
				// termAt can find. Protection is the other mark styled as a term.
				case STATUS -> mark.detailId().equals("poisoned")
						? RoleBookTermStyle.style(GameTerm.POISONED, Component.translatable("status.veiled." + mark.detailId()))
						: Component.translatable("status.veiled." + mark.detailId());
				case PROTECTED -> RoleBookTermStyle.style(GameTerm.PROTECTION, Component.translatable("knowledge.veiled.grimoire.protected"));
				case MURDER_TARGET -> Component.translatable("knowledge.veiled.grimoire.murder_target");
				case BADGE -> Component.translatable(
						GrimoireBadgeDescriptions.translationKey(mark.detailId()), mark.detailId());
			};
			text.append(status);
		}
		return text;
	}

	private int rowHeight(GrimoireEntry entry) {
		int statusLines = font.split(statuses(entry), contentWidth()).size();
		// Three single lines (player, role, team), 14 px of spacing, then the wrapped status
		// lines. With lineHeight 9 and two status lines: 27 + 14 + 18 = 59. Statuses start at
		// 3·lineHeight + 6, which leaves 8 px below them.
		return font.lineHeight * 3 + 14 + statusLines * font.lineHeight;
	}

	private int contentHeight() {
		// This is recomputed on every call by splitting each entry's status text.
		return entries.stream().mapToInt(this::rowHeight).sum();
	}

	@Override
	protected void init() {
		// Clamping first keeps the offset valid after the content or window size changes.
		scroll.clamp(contentHeight(), viewportHeight());
		int left = (width - contentWidth()) / 2;
		int y = 34 - scroll.offset();
		for (GrimoireEntry entry : entries) {
			RolePublicView roleView = role(entry.roleId());
			int roleY = y + font.lineHeight + 2;
			// A button is made only for a known role whose line lies wholly inside the band.
			// extractRenderState uses the inverse test to draw every other role as plain text, so
			// the two conditions must stay matched.
			if (roleView != null && roleY >= 34 && roleY + font.lineHeight <= height - 44) {
				Component role = VeiledRoleText.roleName(roleView);
				int roleWidth = Math.min(contentWidth(), font.width(role));
				var button = addRenderableWidget(new PlainTextButton(
						left, roleY, roleWidth, font.lineHeight, role,
						ignored -> minecraft.gui.setScreen(new RoleInfoScreen(this, roleView)), font));
				button.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.role.open")));
			}
			y += rowHeight(entry);
		}
		addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), button -> goBack())
				.bounds(width / 2 - 100, height - 34, 200, 20).build());
	}

	/** Rebuilds the widgets for the current scroll position. */
	@Override
	public void refreshFromView() {
		// The scroll offset lives in a field that survives the rebuild, so init places buttons at
		// their new rows.
		clearWidgets();
		init();
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		// When scroll returns false the event goes to the base screen unchanged; otherwise the
		// buttons are rebuilt at the new offset.
		if (!scroll.scroll(vertical, contentHeight(), viewportHeight())) {
			return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
		}

		refreshFromView();
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only right clicks inside the content band are hit-tested. Each text is tested relative
		// to where extractRenderState draws it: the life text beside the role at y + lineHeight +
		// 2, and the statuses at y + 3·lineHeight + 6.
		if (event.button() == 1 && event.y() >= 34 && event.y() < height - 44) {
			int left = (width - contentWidth()) / 2;
			int y = 34 - scroll.offset();
			for (GrimoireEntry entry : entries) {
				RolePublicView roleView = role(entry.roleId());
				Component role = roleView == null ? ClientText.role(entry.roleId()) : VeiledRoleText.roleName(roleView);
				int lifeLeft = left + font.width(role) + 12;
				Component life = RoleBookTermStyle.style(entry.alive() ? GameTerm.LIVING : GameTerm.DEAD,
						Component.translatable(entry.alive() ? "status.veiled.alive" : "status.veiled.dead"));
				String lifeTerm = RoleBookText.termAt(font, life, Math.max(1, contentWidth() - font.width(role) - 12),
						event.x() - lifeLeft, event.y() - y - font.lineHeight - 2);
				// A term in the life text takes precedence over one in the statuses.
				String term = lifeTerm != null ? lifeTerm : RoleBookText.termAt(font, statuses(entry), contentWidth(),
						event.x() - left, event.y() - y - font.lineHeight * 3 - 6);
				if (term != null && minecraft.player != null) {
					// When RoomNavigation requires it, the term is routed through it instead of
					// opening a new book screen here.
					if (RoomNavigation.required()) {
						RoomNavigation.openTerm(term);
						return true;
					}
					var book = new BookAndLetterScreen<AbstractContainerMenu>(
							minecraft.player.containerMenu, minecraft.player, this);
					// The screen is set before openTerm, so its init has already run when the term
					// is opened.
					minecraft.gui.setScreen(book);
					book.openTerm(term);
					return true;
				}
				// Advances to the next row only when this row had no term under the cursor.
				y += rowHeight(entry);
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		int left = (width - contentWidth()) / 2;
		// The scissor clips partly scrolled rows at the edges of the band.
		graphics.enableScissor(left, 34, left + contentWidth(), height - 44);
		int y = 34 - scroll.offset();
		for (GrimoireEntry entry : entries) {
			// A player missing from the snapshot is shown by the string form of their UUID.
			String player = display.names().getOrDefault(entry.player(), entry.player().toString());
			graphics.text(font, Component.literal(player), left, y, 0xFFFFFFFF, false);
			RolePublicView roleView = role(entry.roleId());
			Component role = roleView == null ? ClientText.role(entry.roleId()) : VeiledRoleText.roleName(roleView);
			int roleY = y + font.lineHeight + 2;
			// Role names that got a clickable button in init() are drawn by that button.
			if (roleView == null || roleY < 34 || roleY + font.lineHeight > height - 44) {
				graphics.text(font, role, left, roleY, 0xFFFFFFFF, false);
			}
			Component life = RoleBookTermStyle.style(entry.alive() ? GameTerm.LIVING : GameTerm.DEAD,
					Component.translatable(entry.alive() ? "status.veiled.alive" : "status.veiled.dead"));
			RoleBookTextRenderer.drawWrapped(graphics, font, life,
					left + font.width(role) + 12, roleY, Math.max(1, contentWidth() - font.width(role) - 12));
			// Locale.ROOT keeps the lower-cased team key the same under every system locale.
			graphics.text(font, Component.translatable("team.veiled." + entry.team().toLowerCase(Locale.ROOT))
							.withStyle(VeiledRoleText.teamColor(entry.team())),
					left, y + font.lineHeight * 2 + 4, 0xFFFFFFFF, false);
			RoleBookTextRenderer.drawWrapped(graphics, font, statuses(entry), left,
					y + font.lineHeight * 3 + 6, contentWidth());
			y += rowHeight(entry);
		}
		// The scissor is disabled so later drawing, such as the back button, is not clipped.
		graphics.disableScissor();
	}

}
