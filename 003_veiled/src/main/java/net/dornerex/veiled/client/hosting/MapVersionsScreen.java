/*
 * Lists a family's releases, one button per version showing its label and archive size, in pages
 * that fit the screen. Clicking a version passes its release to the callback and then returns to
 * the parent screen.
 */
package net.dornerex.veiled.client.hosting;

import java.util.function.Consumer;

import net.dornerex.veiled.hosting.catalogue.release.IndexedMapRelease;
import net.dornerex.veiled.hosting.catalogue.release.MapFamily;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MapVersionsScreen extends Screen {
	private final Screen parent;
	private final MapFamily family;
	private final Consumer<MapRelease> selected;
	private int page;

	MapVersionsScreen(Screen parent, MapFamily family, Consumer<MapRelease> selected) {
		super(Component.translatable("hosting.veiled.versions"));
		this.parent = parent;
		this.family = family;
		this.selected = selected;
	}

	@Override
	protected void init() {
		// 64 px are left for the top and the footer; a height of 256 gives 192 / 24 = 8 rows per
		// page, never fewer than 1.
		var rows = Math.max(1, (height - 64) / 24);
		var w = Math.min(360, width - 16);
		var x = (width - w) / 2;
		for (int i = page * rows; i < Math.min(family.releases().size(), (page + 1) * rows); i++) {
			IndexedMapRelease version = family.releases().get(i);
			// Integer division gives whole KiB rounded down, so 1536 bytes shows as 1 KiB.
			addRenderableWidget(Button.builder(Component.literal(version.versionLabel() + " · " + version.release().archiveBytes() / 1024L + " KiB"),
					button -> {
						// The callback runs before the screen closes, so the parent already holds
						// the selection when it is shown again.
						selected.accept(version.release());
						onClose();
					}).bounds(x, 16 + (i - page * rows) * 24, w, 20).build());
		}
		addRenderableWidget(Button.builder(Component.literal("<"), b -> {
			page--;
			rebuildWidgets();
		}).bounds(x, height - 28, 40, 20).build()).active = page > 0;
		addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(x + 44, height - 28, w - 88, 20).build());
		addRenderableWidget(Button.builder(Component.literal(">"), b -> {
			page++;
			rebuildWidgets();
		}).bounds(x + w - 40, height - 28, 40, 20).build()).active = (page + 1) * rows < family.releases().size();
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
