/*
 * Shows the link graph of the cartography being edited. init lays out one button per page in a
 * grid of up to four columns and stores each button's centre in nodes. Below the grid it lists
 * every hotspot link that matches the search text. extractRenderState draws an arrowed line for
 * each link between those stored centres, so it depends on init having run for the current book.
 * Picking a page or a link passes its ids to the choose callback and returns to the back screen.
 * tick closes the screen when the session changes or cartography is unconfigured, and rebuilds the
 * widgets after a search edit or a new revision.
 */
package net.dornerex.veiled.client.screen.cartography.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.map.cartography.model.CartographyDefinition;
import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.map.cartography.model.MapHotspotAction;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CartographyLinksScreen extends Screen {
	private final Screen back;
	/**
	 * Receives the chosen page id and hotspot id; the hotspot id is null when a page button, not a
	 * link row, was picked.
	 */
	private final BiConsumer<String, String> choose;
	/**
	 * Centre of each page's grid button keyed by page id, filled in init and read by
	 * extractRenderState to place link lines.
	 */
	private final Map<String, MapPoint> nodes = new HashMap<>();
	/**
	 * Editor session captured at construction; tick compares it with the current view and closes
	 * every screen once it differs.
	 */
	private final UUID session;
	private String query = "";
	/**
	 * Index of the first link row shown; init clamps it to 0..max(0, entries - visible rows).
	 */
	private int offset;
	/**
	 * Cartography revision the widgets were built from; tick rebuilds when the view reports a
	 * different one.
	 */
	private long revision;
	private int graphBottom;
	/**
	 * Set by the search responder so the rebuild happens on the next tick instead of inside the
	 * responder callback.
	 */
	private boolean rebuild;

	public CartographyLinksScreen(final Screen back, final BiConsumer<String, String> choose) {
		super(Component.translatable("screen.veiled.cartography.link_graph"));
		this.back = back;
		this.choose = choose;
		session = ClientMapEditorState.view().sessionId();
	}

	public CartographyLinksScreen(final Screen back, final BiConsumer<String, String> choose, final String initialSearch) {
		this(back, choose);
		query = initialSearch;
	}

	@Override
	protected void init() {
		final CartographyDefinition book = ClientMapEditorState.cartography();
		// With no cartography loaded no widgets are created, not even the back button, and nodes
		// stays empty.
		if (book == null)
			return;
		revision = ClientMapEditorState.view().cartography().revision();
		nodes.clear();
		final Set<String> reachable = CartographyValidator.reachablePages(book);
		addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> onClose()).bounds(width - 76, 8, 68, 20).build());
		final EditBox search = new EditBox(font, 8, 8, Math.max(80, width - 92), 20, Component.translatable("screen.veiled.cartography.search_links"));
		search.setValue(query);
		search.setHint(Component.translatable("screen.veiled.cartography.search_links"));
		// Every edit resets scrolling to the first row; the rebuild itself waits for tick.
		search.setResponder(value -> {
			query = value;
			offset = 0;
			rebuild = true;
		});
		addRenderableWidget(search);
		// Worked layout: 6 pages on a 400x240 screen give 4 columns and 2 rows, graphBottom
		// min(120, 88) = 88, cellWidth 96 and cellHeight max(12, 26) = 26.
		final int columns = Math.min(4, book.pages().size());
		final int rows = (book.pages().size() + columns - 1) / columns;
		graphBottom = Math.min(height / 2, 40 + rows * 24);
		final int cellWidth = (width - 16) / columns;
		final int cellHeight = Math.max(12, (graphBottom - 36) / rows);
		for (int i = 0; i < book.pages().size(); i++) {
			final MapPage page = book.pages().get(i);
			// In that example page index 5 sits in column 1, row 1 at x 104, y 62, so its node
			// centre is (152, 71).
			final int x = 8 + i % columns * cellWidth;
			final int y = 36 + i / columns * cellHeight;
			nodes.put(page.id(), new MapPoint(x + cellWidth / 2.0, y + 9));
			// Incoming count: hotspots on any page, this one included, whose OpenPage action
			// targets this page.
			final long incoming = book.pages().stream().flatMap(p -> p.hotspots().stream())
					.filter(h -> h.action() instanceof MapHotspotAction.OpenPage l && l.pageId().equals(page.id())).count();
			final boolean unreachable = !reachable.contains(page.id());
			final Button button = addRenderableWidget(Button.builder(Component.literal(font
					.plainSubstrByWidth(page.displayName() + (unreachable ? " !" : ""), cellWidth - 16)), ignored -> select(page.id(), null))
					.bounds(x + 3, y, cellWidth - 6, Math.min(20, cellHeight - 1)).build());
			button.setTooltip(Tooltip.create(Component.translatable("screen.veiled.cartography.page_link_counts",
					page.displayName(), incoming, page.hotspots().size())));
		}
		// A hotspot together with the page it sits on, listed below the graph
		record Entry(MapPage page, MapHotspot hotspot) {
		}
		final List<Entry> entries = new ArrayList<>();
		for (final MapPage page : book.pages())
			for (final MapHotspot hotspot : page.hotspots()) {
				// This cast requires every hotspot action to be an OpenPage link, as the graph
				// drawing does too.
				final MapHotspotAction.OpenPage link = (MapHotspotAction.OpenPage) hotspot.action();
				final MapPage target = book.page(link.pageId());
				// The searched text joins source page, hotspot label and target name, with ? for a
				// missing target; matching is a case-insensitive substring test, so an empty query
				// keeps every link.
				final String text = page.displayName() + " " + hotspot.label() + " " + (target == null ? "?" : target.displayName());
				if (text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
					entries.add(new Entry(page, hotspot));
			}
		// Rows are 24 pixels apart; with height 240 and graphBottom 88 that is (240 - 88 - 44) /
		// 24 = 4 rows, and 10 matching links then allow offsets 0 to 6.
		final int visible = Math.max(0, (height - graphBottom - 44) / 24);
		offset = Math.clamp(offset, 0, Math.max(0, entries.size() - visible));
		for (int i = offset; i < Math.min(entries.size(), offset + visible); i++) {
			final Entry entry = entries.get(i);
			final MapHotspotAction.OpenPage link = (MapHotspotAction.OpenPage) entry.hotspot().action();
			final MapPage target = book.page(link.pageId());
			// A link counts as a return link when its target page has any hotspot opening the
			// source page.
			final boolean reciprocal = target != null && target.hotspots().stream().anyMatch(h -> h
					.action() instanceof MapHotspotAction.OpenPage l && l.pageId().equals(entry.page().id()));
			final String text = Component.translatable("screen.veiled.cartography.link_detail",
					entry.page().displayName(), entry.hotspot().label(), target == null ? "?" : target.displayName(),
					"%.1f".formatted(link.focus().x()), "%.1f".formatted(link.focus().y()), entry.hotspot().priority(),
					Component.translatable(reciprocal ? "screen.veiled.cartography.return_link"
							: "screen.veiled.cartography.one_way")).getString();
			// Row text is cut to the button width, so the tooltip carries the full line.
			final Button button = addRenderableWidget(Button.builder(Component.literal(font.plainSubstrByWidth(text, width - 32)),
					ignored -> select(entry.page().id(), entry.hotspot().id())).bounds(8, graphBottom + 24 + (i - offset) * 24, width - 16, 20).build());
			button.setTooltip(Tooltip.create(Component.literal(text)));
		}
	}

	/**
	 * The callback runs before the switch back, while this screen is still the current one.
	 */
	private void select(final String page, final String hotspot) {
		choose.accept(page, hotspot);
		minecraft.gui.setScreen(back);
	}

	@Override
	public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
		// A positive scroll moves toward the first row; the cast truncates, so amounts below 1 do
		// nothing, and the upper bound comes from the clamp in init during the rebuild.
		offset = Math.max(0, offset - (int) vertical);
		rebuildWidgets();
		return true;
	}

	@Override
	public void tick() {
		final MapEditorView view = ClientMapEditorState.view();
		// A missing view or another session id means the edit this screen belongs to has ended, so
		// all screens close rather than returning to back.
		if (view == null || !view.sessionId().equals(session)) {
			minecraft.gui.setScreen(null);
			return;
		}
		if (!view.cartography().configured()) {
			onClose();
			return;
		}
		// A new revision is only picked up once the cartography is reported ready; rebuildWidgets
		// recreates the search box, so focus is handed to the new one afterwards.
		if (rebuild || view.cartography().revision() != revision && ClientMapEditorState.cartographyReady()) {
			final boolean searchFocused = getFocused() instanceof EditBox;
			rebuild = false;
			rebuildWidgets();
			if (searchFocused) {
				for (final var child : children())
					if (child instanceof EditBox) {
						setFocused(child);
						break;
					}
			}
		}
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor graphics, final int x, final int y, final float delta) {
		// The graph band and its scissor span y 32 to graphBottom + 2, keeping link lines off the
		// list below.
		graphics.fill(0, 32, width, graphBottom + 2, 0xdd1c211d);
		graphics.enableScissor(0, 32, width, graphBottom + 2);
		final CartographyDefinition book = ClientMapEditorState.cartography();
		if (book != null) {
			final List<Edge> links = book.pages().stream()
					.flatMap(page -> page.hotspots().stream().map(hotspot -> new Edge(page.id(), hotspot))).toList();
			final HashMap<String, Integer> counts = new HashMap<>();
			for (final Edge edge : links) {
				final MapHotspotAction.OpenPage link = (MapHotspotAction.OpenPage) edge.hotspot().action();
				// Counts links per directed page pair so that parallel links between the same
				// pages can be fanned out.
				counts.merge(edge.source() + ">" + link.pageId(), 1, Integer::sum);
			}
			final HashMap<String, Integer> drawn = new HashMap<>();
			for (final Edge edge : links) {
				final MapHotspotAction.OpenPage link = (MapHotspotAction.OpenPage) edge.hotspot().action();
				final MapPoint from = nodes.get(edge.source());
				final MapPoint to = nodes.get(link.pageId());
				// Links with an end that has no node, such as a missing target page, are not
				// drawn.
				if (from == null || to == null)
					continue;
				final String key = edge.source() + ">" + link.pageId();
				final int ordinal = drawn.merge(key, 1, Integer::sum) - 1;
				final double dx = to.x() - from.x(), dy = to.y() - from.y();
				final double length = Math.hypot(dx, dy);
				// Self-links have zero length and are skipped, which also avoids dividing by zero
				// below.
				if (length < 1)
					continue;
				// Parallel links are spread 4 pixels apart around the straight line: three links
				// from A to B get spacings -4, 0 and 4 along the unit normal (-dy, dx) / length.
				final double spacing = (ordinal - (counts.get(key) - 1) / 2.0) * 4;
				final double offsetX = -dy / length * spacing;
				final double offsetY = dx / length * spacing;
				final MapPoint start = new MapPoint(from.x() + offsetX, from.y() + offsetY);
				final MapPoint end = new MapPoint(to.x() + offsetX, to.y() + offsetY);
				MapCanvasRenderer.line(graphics, start, end, 0xaa73a9bb);
				// Arrowhead: tip at 62% of the way, base at 52%, wings 3 pixels either side of the
				// line at the base.
				final MapPoint tip = new MapPoint(start.x() + dx * .62, start.y() + dy * .62);
				final MapPoint base = new MapPoint(start.x() + dx * .52, start.y() + dy * .52);
				final double wingX = -dy / length * 3, wingY = dx / length * 3;
				MapCanvasRenderer.line(graphics, tip, new MapPoint(base.x() + wingX, base.y() + wingY), 0xaa73a9bb);
				MapCanvasRenderer.line(graphics, tip, new MapPoint(base.x() - wingX, base.y() - wingY), 0xaa73a9bb);
			}
		}
		graphics.disableScissor();
		// Widgets are drawn after the graph, so page buttons sit on top of the lines.
		super.extractRenderState(graphics, x, y, delta);
		graphics.text(font, Component.translatable("screen.veiled.cartography.link_graph_help"), 8, graphBottom + 8, 0xffdccda7, false);
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(back);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/**
	 * A hotspot paired with the id of the page it sits on; one is made for each drawn link.
	 */
	private record Edge(String source, MapHotspot hotspot) {
	}
}
