/*
 * Resizes a map page by dragging one of eight handles placed at its corners and edge midpoints.
 * begin picks the handle nearest the cursor on screen and records the page's full window and the
 * canvas point where the drag started. drag shifts only the sides that belong to that handle by
 * the rounded canvas offset and returns a new preview window. finish returns the last preview and
 * clears the state, as cancel does.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPageWindow;
import net.dornerex.veiled.map.cartography.model.MapPoint;

final class CartographyPageBoundsController {
	enum Handle {TOP_LEFT, TOP, TOP_RIGHT, RIGHT, BOTTOM_RIGHT, BOTTOM, BOTTOM_LEFT, LEFT}

	private Handle active;
	private MapPageWindow original;
	private MapPageWindow preview;
	private MapPoint dragStart;

	boolean dragging() {
		return active != null;
	}

	MapPageWindow preview() {
		return preview;
	}

	boolean begin(MapPage page, MapCanvasTransform transform, double mouseX, double mouseY) {
		// These points are listed in the same order as Handle's constants, because the index found
		// below is mapped through Handle.values().
		MapPoint[] corners = {
				new MapPoint(0, 0), new MapPoint(page.width() / 2.0, 0), new MapPoint(page.width(), 0),
				new MapPoint(page.width(), page.height() / 2.0), new MapPoint(page.width(), page.height()),
				new MapPoint(page.width() / 2.0, page.height()), new MapPoint(0, page.height()),
				new MapPoint(0, page.height() / 2.0)
		};
		// Starting at 9 means only handles strictly closer than 9 screen units can be chosen; with
		// handles at 4 and 7 units, the one at 4 wins.
		double nearest = 9;
		for (int index = 0; index < corners.length; index++) {
			MapPoint screen = transform.toScreen(corners[index]);
			double distance = Math.hypot(screen.x() - mouseX, screen.y() - mouseY);
			if (distance < nearest) {
				nearest = distance;
				active = Handle.values()[index];
			}
		}
		if (active == null) {
			return false;
		}
		original = preview = new MapPageWindow(0, 0, page.width(), page.height());
		dragStart = transform.toCanvas(mouseX, mouseY);
		return true;
	}

	MapPageWindow drag(MapCanvasTransform transform, double mouseX, double mouseY) {
		if (active == null) {
			return null;
		}
		MapPoint point = transform.toCanvas(mouseX, mouseY);
		// The offset is measured from the drag start in canvas units and rounded, so it is applied
		// to the original window each time rather than added up across calls.
		int x = (int) Math.round(point.x() - dragStart.x());
		int y = (int) Math.round(point.y() - dragStart.y());
		int left = original.left(), top = original.top(), right = original.right(), bottom = original.bottom();
		switch (active) {
			case TOP_LEFT -> {
				left += x;
				top += y;
			}
			case TOP -> top += y;
			case TOP_RIGHT -> {
				right += x;
				top += y;
			}
			case RIGHT -> right += x;
			case BOTTOM_RIGHT -> {
				right += x;
				bottom += y;
			}
			case BOTTOM -> bottom += y;
			case BOTTOM_LEFT -> {
				left += x;
				bottom += y;
			}
			case LEFT -> left += x;
		}
		// Keeps the width at least 1 by pulling back the side being dragged; for example, dragging
		// LEFT to 120 with right at 100 gives left 99.
		if (right - left < 1) {
			if (active == Handle.LEFT || active == Handle.TOP_LEFT || active == Handle.BOTTOM_LEFT) {
				left = right - 1;
			} else {
				right = left + 1;
			}
		}
		if (bottom - top < 1) {
			if (active == Handle.TOP || active == Handle.TOP_LEFT || active == Handle.TOP_RIGHT) {
				top = bottom - 1;
			} else {
				bottom = top + 1;
			}
		}
		// Caps both sizes at 8192, using long subtraction so it cannot overflow; with left 0
		// dragged RIGHT to 9000, right becomes 8192.
		long width = Math.min(8192L, (long) right - left);
		long height = Math.min(8192L, (long) bottom - top);
		if (width != (long) right - left) {
			if (active == Handle.LEFT || active == Handle.TOP_LEFT || active == Handle.BOTTOM_LEFT) {
				left = right - (int) width;
			} else {
				right = left + (int) width;
			}
		}
		if (height != (long) bottom - top) {
			if (active == Handle.TOP || active == Handle.TOP_LEFT || active == Handle.TOP_RIGHT) {
				top = bottom - (int) height;
			} else {
				bottom = top + (int) height;
			}
		}
		preview = new MapPageWindow(left, top, right, bottom);
		return preview;
	}

	MapPageWindow finish() {
		MapPageWindow result = preview;
		// The preview is captured before cancel clears it, so the caller still receives the final
		// window.
		cancel();
		return result;
	}

	void cancel() {
		active = null;
		preview = null;
		original = null;
		dragStart = null;
	}
}
