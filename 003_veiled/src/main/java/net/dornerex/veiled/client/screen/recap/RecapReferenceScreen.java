/*
 * Shows the full detail of one recap link, a role or a term, opened from another recap-bound
 * screen and stacked through RoomNavigation. It takes the parent's recap key and connection
 * generation, and rewraps its lines whenever the stored recap, the language or the resource
 * generation changes. Each frame it draws the visible lines inside a scissored clip while
 * RecapLinkLayout records link areas for hover tooltips and highlighting. A right click, or Enter
 * or Space on the keyboard-focused link, opens a nested reference screen. F6 and Tab move keyboard
 * focus across links with narration.
 */
package net.dornerex.veiled.client.screen.recap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.VeiledScreenInputPolicy;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.recap.RecapTooltipViewport;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.presentation.recap.model.MatchRecap;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.sdl.SDLScancode;

public final class RecapReferenceScreen extends Screen implements RecapOwnedSurface, VeiledScreenInputPolicy {
	private final Screen parent;
	private final RecapKey key;
	private final long generation;
	private final RecapLink target;
	/**
	 * Rebuilt on every frame, because scrolling moves the link rectangles.
	 */
	private final RecapLinkLayout links = new RecapLinkLayout();
	private final RecapTooltipPresenter tooltip = new RecapTooltipPresenter();
	/**
	 * document, language and resources together form the cache key for lines; a change to any one
	 * rewraps the text.
	 */
	private MatchRecap document;
	private RecapTextRenderer text;
	private List<FormattedCharSequence> lines = List.of();
	/**
	 * Pixel offset from the top of the content, clamped during rendering.
	 */
	private int scroll;
	private String language;
	private long resources;
	/**
	 * Keyboard focus; when set, it overrides hover for both the highlight and the tooltip link.
	 */
	private RecapLink focusedLink;

	public RecapReferenceScreen(Screen parent, RecapLink target) {
		super(Component.translatable("result.veiled.screen.title"));
		this.parent = parent;
		this.target = target;
		// The parent must implement RecapOwnedSurface or this cast throws ClassCastException.
		RecapOwnedSurface owner = (RecapOwnedSurface) parent;
		this.key = owner.recapKey();
		this.generation = owner.connectionGeneration();
	}

	@Override
	public RecapKey recapKey() {
		return key;
	}

	@Override
	public long connectionGeneration() {
		return generation;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	protected void init() {
		addRenderableWidget(
			Button.builder(Component.translatable("gui.back"), b -> onClose())
				  .bounds(12, Math.max(0, height - 28), 100, 20)
				  .build()
		);
		// init also runs on resize, so clearing document forces a rewrap to the new width on the
		// next render.
		document = null;
		tooltip.clear();
		links.clear();
		focusedLink = null;
	}

	@Override
	public void onClose() {
		RoomNavigation.back(parent);
	}

	@Override
	public void removed() {
		tooltip.clear();
		links.clear();
		focusedLink = null;
	}

	/**
	 * The child gets this screen as its parent, so it inherits the same key and generation; the
	 * tooltip is cleared so it is not left showing here.
	 */
	private void open(RecapLink link) {
		tooltip.clear();
		RoomNavigation.openChild(new RecapReferenceScreen(this, link));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Raw key codes as delivered by the input layer
		if (event.isEscape()
			|| minecraft.options.keyInventory.matches(event)
			|| VeiledKeyMappings.matchesBookAndLetter(event)) {
			onClose();
			return true;
		}
		if (focusedLink != null && (event.key() == SDLScancode.SDL_SCANCODE_RETURN || event.key() == SDLScancode.SDL_SCANCODE_SPACE)) {
			open(focusedLink);
			return true;
		}
		// F6 clears widget focus so that the later Tab handling, which needs no focused widget,
		// cycles through links starting at the first.
		if (event.key() == SDLScancode.SDL_SCANCODE_F6 && !links.links().isEmpty()) {
			setFocused(null);
			focusedLink = links.links().getFirst();
			minecraft.getNarrator().saySystemNow(text.reference(focusedLink, null));
			return true;
		}
		// Shift moves backward. Stepping past either end clears link focus and lets super move
		// widget focus instead; with 3 links, index 2 plus 1 gives 3, which is out of range.
		if (event.isCycleFocus() && getFocused() == null) {
			List<RecapLink> targets = links.links();
			int index = focusedLink == null ? -1 : targets.indexOf(focusedLink);
			int next = index + (event.hasShiftDown() ? -1 : 1);
			if (next >= 0 && next < targets.size()) {
				focusedLink = targets.get(next);
				minecraft.getNarrator().saySystemNow(text.reference(focusedLink, null));
				return true;
			}
			focusedLink = null;
		}
		return super.keyPressed(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		ClientMatchRecapStore.Entry e = ClientMatchRecapStore.get(key);
		// When the recap is missing or no longer applies, nothing is drawn, not even the Back
		// button.
		if (e == null || e.recap == null || !allowedInCurrentRoom()) {
			return;
		}
		String selected = minecraft.getLanguageManager().getSelected();
		if (document != e.recap
			|| !Objects.equals(language, selected)
			|| resources != ClientMatchRecapStore.resourceGeneration()) {
			document = e.recap;
			language = selected;
			resources = ClientMatchRecapStore.resourceGeneration();
			text = new RecapTextRenderer(document);
			tooltip.clear();
			links.clear();
			focusedLink = null;
			// A target that the rebuilt recap no longer permits closes the screen before any
			// layout.
			if (!text.references().permits(target)) {
				onClose();
				return;
			}
			ArrayList<FormattedCharSequence> wrapped = new ArrayList<>();
			for (Component paragraph : text.detail(target)) {
				// The wrap width matches the clip's 24-pixel insets on each side, floored at 1;
				// each paragraph is followed by an empty line.
				wrapped.addAll(font.split(paragraph, Math.max(1, width - 48)));
				wrapped.add(FormattedCharSequence.EMPTY);
			}
			wrapped.addAll(font.split(Component.translatable("result.veiled.reference.historical"), Math.max(1, width - 48)));
			// Copying into a TreeMap lists captured settings sorted by key, giving a stable order.
			for (var setting : new TreeMap<>(text.references().capturedSettings()).entrySet()) {
				wrapped.addAll(font.split(Component.literal(setting.getKey() + ": " + setting.getValue()), Math.max(1, width - 48)));
			}
			lines = List.copyOf(wrapped);
		}
		RecapTooltipViewport.Rect clip = new RecapTooltipViewport.Rect(24, 18, Math.max(0, width - 48), Math.max(0, height - 58));
		// The largest scroll is the content height minus the clip height: 30 lines at lineHeight 9
		// take 30 * 11 = 330 pixels, so a clip 200 tall allows 0..130.
		scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() * (font.lineHeight + 2) - clip.height()));
		links.clear();
		if (clip.width() > 0 && clip.height() > 0) {
			graphics.enableScissor(clip.x(), clip.y(), clip.x() + clip.width(), clip.y() + clip.height());
			int y = clip.y() - scroll;
			for (FormattedCharSequence line : lines) {
				// Only rows that intersect the clip are drawn and mapped for hits.
				if (y + font.lineHeight > clip.y() && y < clip.y() + clip.height()) {
					graphics.text(font, line, clip.x(), y, 0xFF_FFFFFF, true);
					links.line(font, line, clip.x(), y, clip, text);
				}
				y += font.lineHeight + 2;
			}
			graphics.disableScissor();
		}
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		// Hover is re-evaluated only when the presenter does not report retaining the tooltip at
		// the pointer.
		if (!tooltip.retains(mouseX, mouseY)) {
			RecapLink link = links.at(mouseX, mouseY);
			if (link == null) {
				tooltip.clear();
			} else {
				tooltip.show(
					"link:" + link,
					text.detail(link),
					new RecapTooltipViewport.Rect(mouseX, mouseY, 1, 1),
					mouseX + 4,
					mouseY + 4
				);
			}
		}
		// Keyboard focus takes precedence over the hovered link.
		links.highlight(graphics, focusedLink == null ? links.at(mouseX, mouseY) : focusedLink);
		tooltip.draw(
			graphics,
			font,
			width,
			height,
			text,
			focusedLink == null ? tooltip.linkAt(mouseX, mouseY) : focusedLink
		);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		if (tooltip.contains(x, y)) {
			tooltip.scroll(vertical, font);
		} else {
			// Each wheel unit moves 24 pixels, and positive vertical scrolls toward the top; the
			// lower end is clamped here and the upper end at the next render.
			scroll = Math.max(0, scroll - (int) (vertical * 24.0));
		}
		return true;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Links inside the tooltip take priority. A click inside the tooltip that misses a link
		// does not reach the text underneath.
		RecapLink link = tooltip.linkAt(event.x(), event.y());
		if (link == null && !tooltip.contains(event.x(), event.y())) {
			link = links.at(event.x(), event.y());
		}
		// Only button 1, the right button, opens a link; other clicks go to super, which includes
		// the Back button.
		if (event.button() == 1 && link != null) {
			open(link);
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}
}
