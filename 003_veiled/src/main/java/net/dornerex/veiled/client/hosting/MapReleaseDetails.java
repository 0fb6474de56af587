/*
 * Shows a release's archive digest and, for each compatibility mismatch with the current host, a
 * required row followed by an installed row. The rows are paged to fit the screen height, and each
 * one has a button that copies its full identifier to the clipboard.
 */
package net.dornerex.veiled.client.hosting;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.presentation.TechnicalIdentifierText;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapCompatibility;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MapReleaseDetails extends Screen {
	/**
	 * Length budget passed to TechnicalIdentifierText when it shortens identifiers for display.
	 */
	private static final int IDENTIFIER_BUDGET = 17;

	private record Row(Component label, TechnicalIdentifierText.Value value) {
	}

	private final Screen parent;
	private final List<Row> rows;
	private int page;

	MapReleaseDetails(Screen parent, MapRelease release) {
		super(Component.translatable("hosting.veiled.release_details"));
		this.parent = parent;
		var built = new ArrayList<Row>();
		built.add(new Row(Component.translatable("hosting.veiled.archive_sha256"),
				TechnicalIdentifierText.compact(release.selection().archiveSha256(), IDENTIFIER_BUDGET)));
		var declared = release.compatibility();
		for (var mismatch : declared.mismatches(HostCompatibility.current(declared.requiredStemIds())))
			for (var value : List.of(true, false)) {
				var label = Component.translatable(value ? "hosting.veiled.identifier_required" : "hosting.veiled.identifier_installed",
						Component.translatable("hosting.veiled.compatibility." + mismatch.category()));
				built.add(new Row(label, mismatchValue(mismatch, value ? mismatch.required() : mismatch.installed())));
			}
		rows = List.copyOf(built);
	}

	/**
	 * Shortening follows the category: content uses the digest form, build and legacy_mods use
	 * compact, and any other value is shown in full.
	 */
	static TechnicalIdentifierText.Value mismatchValue(MapCompatibility.Mismatch mismatch, String value) {
		return switch (mismatch.category()) {
			case "content" -> TechnicalIdentifierText.contentDigest(value, IDENTIFIER_BUDGET);
			case "build", "legacy_mods" -> TechnicalIdentifierText.compact(value, IDENTIFIER_BUDGET);
			default -> new TechnicalIdentifierText.Value(value, value);
		};
	}

	@Override
	protected void init() {
		// Rows are 24 px apart and 54 px are left for the top offset and the footer; a height of
		// 240 gives 186 / 24 = 7 rows, never fewer than 1.
		var rowsPerPage = Math.max(1, (height - 54) / 24);
		// Clamps the page after a resize; the digest row is always there, so the bound is at least
		// 0. With 9 rows at 7 per page, the last page is 1.
		page = Math.min(page, (rows.size() - 1) / rowsPerPage);
		// Content is at most 460 px wide, with an 8 px margin on each side, and is centred.
		var width = Math.min(460, this.width - 16);
		var left = (this.width - width) / 2;
		var first = page * rowsPerPage;
		for (var index = first; index < Math.min(rows.size(), first + rowsPerPage); index++) {
			var row = rows.get(index);
			var y = 20 + (index - first) * 24;
			var text = row.label().copy().append(" · ").append(row.value().compact());
			var copyWidth = 84;
			addRenderableWidget(new StringWidget(left, y, width - copyWidth - 4, 20, text, font));
			var copy = Button.builder(Component.translatable("hosting.veiled.copy_full_identifier"),
					button -> minecraft.keyboardHandler.setClipboard(row.value().full()))
					.bounds(left + width - copyWidth - 4 + 4, y, copyWidth, 20)
					.build();
			copy.setTooltip(Tooltip.create(text));
			addRenderableWidget(copy);
		}
		var footerY = height - 24;
		addRenderableWidget(Button.builder(Component.literal("<"), button -> {
			page--;
			// rebuildWidgets reruns init, which clamps the new page again.
			rebuildWidgets();
		}).bounds(left, footerY, 24, 20).build()).active = page > 0;
		addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), button -> onClose())
				.bounds(left + 28, footerY, width - 56, 20).build());
		addRenderableWidget(Button.builder(Component.literal(">"), button -> {
			page++;
			rebuildWidgets();
		}).bounds(left + width - 24, footerY, 24, 20).build()).active = first + rowsPerPage < rows.size();
	}

	@Override
	public void onClose() {
		// Goes back through RoomNavigation.child rather than setting the parent screen directly.
		minecraft.gui.setScreen(RoomNavigation.child(parent));
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
