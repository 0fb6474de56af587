/*
 * Splits the area below the toolbar, y 82 to height - 26 and at least 24 high, into a canvas with
 * optional page and inspector panels to its right, plus a footer strip.
 */
package net.dornerex.veiled.client.screen.cartography.support;

import net.dornerex.veiled.client.screen.widgets.UiRect;

public record CartographyWorkspaceLayout(UiRect canvas, UiRect pages, UiRect inspector, UiRect footer) {
	public static CartographyWorkspaceLayout calculate(final int width, final int height, final boolean showPages, final boolean showInspector) {
		final int top = 82, bottom = Math.max(top + 24, height - 26);
		final boolean threePanel = width >= 980;
		final int pageWidth = threePanel ? 160 : Math.min(152, width / 2);
		final int inspectorWidth = threePanel ? 220 : Math.min(172, width / 2);
		final UiRect pages = showPages ? new UiRect(width - pageWidth - (threePanel && showInspector ? inspectorWidth + 12 : 6), top,
				width - (threePanel && showInspector ? inspectorWidth + 12 : 6), bottom) : null;
		// Below 980 pixels wide only one side panel is shown, and the page list takes it when both
		// are requested.
		final UiRect inspector = showInspector && (threePanel || !showPages) ? new UiRect(width - inspectorWidth - 6, top, width - 6, bottom) : null;
		// At width 1200 with both panels: inspector 974..1194, pages 808..968, canvas 6..802.
		final int left = 6, right = pages != null ? pages.left() - 6 : inspector == null ? width - 6 : inspector.left() - 6;
		return new CartographyWorkspaceLayout(new UiRect(left, top, right, bottom), pages, inspector, new UiRect(6, height - 22, width - 6, height - 4));
	}
}
