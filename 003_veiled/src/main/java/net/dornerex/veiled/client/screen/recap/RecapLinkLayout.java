/*
 * Records the screen rectangles of linked glyphs while a line of text is laid out, so the screen
 * can hit-test the pointer, highlight a link and list links in layout order. line() walks each
 * code point and moves a cursor by the glyph's width. It turns the style insertion back into a
 * link through the renderer and clips the glyph box to the viewport. Hits build up until clear(),
 * so callers clear the layout before each pass, and at() and links() read them in insertion order.
 */
package net.dornerex.veiled.client.screen.recap;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.recap.RecapTooltipViewport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

final class RecapLinkLayout {
	/**
	 * A clipped screen rectangle paired with the link it opens; one link can own several hits, for
	 * example when it wraps onto two rows.
	 */
	record Hit(RecapTooltipViewport.Rect rect, RecapLink link) {}

	private final List<Hit> hits = new ArrayList<>();

	void clear() {
		hits.clear();
	}

	void highlight(GuiGraphicsExtractor graphics, RecapLink link) {
		if (link == null) {
			return;
		}

		for (Hit hit : hits) {
			if (hit.link().equals(link)) {
				RecapTooltipViewport.Rect rect = hit.rect();
				// Every rectangle belonging to the link gets the fill, and the low alpha byte
				// keeps the text beneath readable.
				graphics.fill(rect.x(), rect.y(), rect.x() + rect.width(), rect.y() + rect.height(), 0x44_5F7FAF);
			}
		}
	}

	List<RecapLink> links() {
		// distinct keeps the first occurrence of each link, so keyboard focus order follows the
		// order in which links were laid out.
		return hits.stream().map(Hit::link).distinct().toList();
	}

	RecapLink at(double x, double y) {
		// If rectangles overlap, the earliest recorded hit wins; this returns null when the point
		// is over no link.
		return hits.stream().filter(hit -> hit.rect().contains(x, y)).map(Hit::link).findFirst().orElse(null);
	}

	void line(
		Font font,
		FormattedCharSequence text,
		int x,
		int y,
		RecapTooltipViewport.Rect clip,
		RecapTextRenderer renderer
	) {
		if (renderer == null) {
			return;
		}
		// Uses a one-element array so the visitor lambda can move the cursor.
		int[] cursor = {x};
		text.accept((index, style, codePoint) -> {
			int advance = font.width(FormattedCharSequence.codepoint(codePoint, style));
			RecapLink link = renderer.resolve(style.getInsertion());
			// Intersects the glyph box with the clip; a glyph spanning x 20..26 with the clip
			// starting at 24 gives left 24 and right 26, and a glyph wholly outside gives right <=
			// left and records no hit.
			int left = Math.max(cursor[0], clip.x());
			int right = Math.min(cursor[0] + advance, clip.x() + clip.width());
			int top = Math.max(y, clip.y());
			int bottom = Math.min(y + font.lineHeight, clip.y() + clip.height());
			if (link != null && right > left && bottom > top) {
				RecapTooltipViewport.Rect rect = new RecapTooltipViewport.Rect(left, top, right - left, bottom - top);
				Hit prior = hits.isEmpty() ? null : hits.getLast();
				// Adjacent glyphs of the same link on one row are merged into a single hit area
				if (prior != null
					&& prior.link().equals(link)
					&& prior.rect().y() == top
					&& prior.rect().x() + prior.rect().width() == left) {
					hits.set(
						hits.size() - 1,
						new Hit(
							new RecapTooltipViewport.Rect(
								prior.rect().x(),
								top,
								right - prior.rect().x(),
								bottom - top
							),
							link
						)
					);
				} else {
					hits.add(new Hit(rect, link));
				}
			}
			// The cursor moves on even for unlinked or clipped glyphs so that later glyph
			// positions stay aligned; returning true keeps the visit going.
			cursor[0] += advance;
			return true;
		});
	}
}
