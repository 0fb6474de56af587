/*
 * Places the 20-pixel-high toolbar buttons for a screen width: four equal controls from the left,
 * save and publish pinned right, and local drafts left of save only when it clears the fit control
 * by 4 pixels.
 */
package net.dornerex.veiled.client.screen.cartography.support;

import net.dornerex.veiled.client.screen.widgets.UiRect;

public record CartographyToolbarLayout(UiRect back, UiRect undo, UiRect redo, UiRect fitOrMore, UiRect saveDraft, UiRect publish, UiRect localDrafts, boolean overflow) {
	public static CartographyToolbarLayout calculate(final int width, final boolean hasDrafts) {
		// Control width is (width - 194) / 4 clamped to 20..44; at width 400 drafts would start at
		// 130, left of fit's edge 194 + 4, so overflow is set.
		final int controlWidth = Math.max(20, Math.min(44, (width - 194) / 4));
		final UiRect back = rect(6, controlWidth);
		final UiRect undo = rect(10 + controlWidth, controlWidth);
		final UiRect redo = rect(14 + controlWidth * 2, controlWidth);
		final UiRect fit = rect(18 + controlWidth * 3, controlWidth);
		final UiRect saveDraft = rect(width - 174, 88);
		final UiRect publish = rect(width - 82, 76);
		UiRect drafts = hasDrafts ? rect(width - 270, 88) : null;
		final boolean overflow = drafts != null && drafts.left() < fit.right() + 4;
		if (overflow)
			drafts = null;
		return new CartographyToolbarLayout(back, undo, redo, fit, saveDraft, publish, drafts, overflow);
	}
	private static UiRect rect(final int x, final int width) { return new UiRect(x, 6, x + width, 26); }
}
