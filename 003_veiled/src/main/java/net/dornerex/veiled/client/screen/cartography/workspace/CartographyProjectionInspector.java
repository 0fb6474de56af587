/*
 * Builds the projection section of the cartography editor's inspector and runs the capture flow
 * that fits a projection from world positions paired with clicked map pixels. build() binds form
 * fields keyed by page id, and each apply action turns field text into a new MapProjection sent as
 * a SetPageProjection action. Calibration runs in two steps: captureAnchor records the player's
 * position, and calibrateAt pairs it with a clicked map point. Those pairs live in
 * CartographyCalibrationState until enough exist to produce a preview. previewPage lets the canvas
 * draw that preview, or valid manual field values, before anything is applied.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.List;

import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyEdits;
import net.dornerex.veiled.map.cartography.model.MapPage;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.map.cartography.model.WorldXZ;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.minecraft.network.chat.Component;

final class CartographyProjectionInspector {
	private final ProjectionInspectorContext ui;
	/**
	 * Holds the calibration and verification samples, the advanced-mode flag and the fitted
	 * preview; reset() is the only place in this class that clears it.
	 */
	private final CartographyCalibrationState calibration = new CartographyCalibrationState();

	/**
	 * calibrating and capturedWorld are set together by captureAnchor and cleared together, so a
	 * map click only counts while both are set.
	 */
	private boolean calibrating;
	private WorldXZ capturedWorld;

	CartographyProjectionInspector(ProjectionInspectorContext ui) {
		this.ui = ui;
	}

	void build() {
		MapPage page = this.ui.page();

		// With no page selected nothing is added to the inspector.
		if (page == null) return;

		MapProjection projection = page.projection();
		long revision = this.ui.cartographyRevision();
		// The three bindings use separate form keys, so editing one group's text does not disturb
		// the others; each is tied to the current projection and revision.
		CartographyInspectorFields.Binding center = this.ui.fields().bind(
			new CartographyEditorForms.FormKey(page.id(), "PROJECTION_CENTER", null),
			projection,
			revision
		);
		CartographyInspectorFields.Binding coverage = this.ui.fields().bind(
			new CartographyEditorForms.FormKey(page.id(), "PROJECTION_COVERAGE", null),
			projection,
			revision
		);
		CartographyInspectorFields.Binding scale = this.ui.fields().bind(
			new CartographyEditorForms.FormKey(page.id(), "PROJECTION_SCALE", null),
			projection,
			revision
		);

		// The default center text is the world position under the page's middle pixel, found by
		// unprojecting width/2, height/2.
		WorldXZ centerPoint = projection.unproject(new MapPoint(page.width() / 2D, page.height() / 2D));
		center.field("screen.veiled.cartography.world_center_x", Double.toString(centerPoint.x()), 32,
			CartographyProjectionInspector::finite
		);
		center.field("screen.veiled.cartography.world_center_z", Double.toString(centerPoint.z()), 32,
			CartographyProjectionInspector::finite
		);
		WorldXZ player = this.ui.playerWorld();

		// This only fills the fields and rebuilds; nothing reaches the page until apply_center is
		// pressed.
		if (player != null) this.ui.action("screen.veiled.cartography.center_on_player", () -> {
			center.set("screen.veiled.cartography.world_center_x", Double.toString(player.x()));
			center.set("screen.veiled.cartography.world_center_z", Double.toString(player.z()));
			this.ui.rebuild();
		});

		this.ui.action("screen.veiled.cartography.apply_center", () -> this.ui.checked(() -> center.apply(
			new MapEditorAction.SetPageProjection(page.id(), centeredOn(page, center.decimal(
				"screen.veiled.cartography.world_center_x"
			), center.decimal("screen.veiled.cartography.world_center_z"))), () -> {}
		)));
		// The factor defaults to 1 and must parse to a finite value above zero.
		coverage.field("screen.veiled.cartography.coverage_factor", "1", 16,
			value -> finite(value) && Double.parseDouble(value) > 0D
		);
		this.ui.action("screen.veiled.cartography.apply_coverage", () -> this.ui.checked(() -> coverage.apply(
			new MapEditorAction.SetPageProjection(page.id(), scaleWorldCoverage(page, coverage.decimal(
				"screen.veiled.cartography.coverage_factor"
			))), () -> {}
		)));

		if (player != null) {
			// The player's pixel is computed once per build, so the captions and the center_marker
			// action use the position from the last rebuild.
			MapPoint projected = projection.project(player.x(), player.z());
			this.ui.caption("X/Z %.1f, %.1f".formatted(player.x(), player.z()));
			this.ui.caption("Pixel %.1f, %.1f".formatted(projected.x(), projected.y()));
			this.ui.caption(Component.translatable(
				CartographyValidator.inside(page, projected)
					? "screen.veiled.cartography.position_inside"
					: "screen.veiled.cartography.position_outside"
			).getString());
			this.ui.action("screen.veiled.cartography.center_marker", () -> this.ui.centerCanvas(projected));
			this.ui.action("screen.veiled.cartography.center_origin", () -> this.ui.checked(() -> {
				// The new projection anchors the player's position at the page's middle pixel and
				// keeps the current scale and shear.
				MapProjection next = new MapProjection(player.x(), player.z(), page.width() / 2D,
					page.height() / 2D, projection.scaleX(), projection.scaleY(), projection.shearX(),
					projection.shearY()
				);
				CartographyValidator.requireValidProjection(next);
				this.ui.submitAction(new MapEditorAction.SetPageProjection(page.id(), next));
			}));
		}
		scale.field(
			"screen.veiled.cartography.blocks_per_pixel",
			Double.toString(1D / Math.hypot(projection.scaleX(), projection.shearY())),
			24,
			value -> finite(value) && Double.parseDouble(value) > 0D
		);
		String orientationKey = "screen.veiled.cartography.orientation";
		// Current rotation snapped to the nearest quarter turn, in degrees 0..270
		scale.values().putIfAbsent(orientationKey, Integer.toString(Math.floorMod((int)Math.round(
			Math.toDegrees(Math.atan2(projection.shearY(), projection.scaleX())) / 90D
		) * 90, 360)));
		// Any value other than 90, 180 or 270 falls through to north.
		String direction = switch (Integer.parseInt(scale.value(orientationKey))) {
			case 90 -> "west";
			case 180 -> "south";
			case 270 -> "east";
			default -> "north";
		};
		// The button is labelled with the current direction, and each press advances it a quarter
		// turn, so 270 wraps to 0.
		this.ui.action("screen.veiled.cartography." + direction + "_up", () -> {
			scale.set(orientationKey, Integer.toString(
				(Integer.parseInt(scale.value(orientationKey)) + 90) % 360
			));
			this.ui.rebuild();
		});
		this.ui.action("screen.veiled.cartography.apply_scale", () -> this.ui.checked(() -> {
			double blocks = scale.decimal("screen.veiled.cartography.blocks_per_pixel");
			double angle = Math.toRadians(Integer.parseInt(scale.value(orientationKey)));

			if (!Double.isFinite(blocks) || blocks <= 0D)
				throw new IllegalArgumentException();
			// The existing shear and any unequal axis scales are replaced by a pure rotation with
			// the same 1/blocks scale on both axes; origin and offsets are kept. For example 2
			// blocks at 90 degrees gives scaleX 0, scaleY 0, shearX -0.5 and shearY 0.5.
			MapProjection next = new MapProjection(projection.originX(), projection.originZ(),
				projection.offsetX(), projection.offsetY(), Math.cos(angle) / blocks, Math.cos(angle) / blocks,
				-Math.sin(angle) / blocks, Math.sin(angle) / blocks
			);
			CartographyValidator.requireValidProjection(next);
			scale.apply(new MapEditorAction.SetPageProjection(page.id(), next), () -> {});
		}));
		buildCalibration(page, revision);

		if (this.calibration.advanced()) buildManual(page, revision);
	}

	private void buildCalibration(MapPage page, long revision) {
		// Switching between two-point and affine mode drops any pending capture; the label names
		// the current mode.
		this.ui.action(this.calibration.advanced()
			? "screen.veiled.cartography.calibration_affine"
			: "screen.veiled.cartography.calibration_two", () -> {
				this.calibration.setAdvanced(!this.calibration.advanced());
				this.calibrating = false;
				this.capturedWorld = null;
				this.ui.rebuild();
			});
		this.ui.caption(Component.translatable(
			"screen.veiled.cartography.calibration_pairs",
			this.calibration.sampleCount(),
			this.calibration.requiredSamples()
		).getString());

		for (CartographyCalibrationState.Sample sample : this.calibration.calibrationSamples()) {
			WorldXZ world = sample.world();
			MapPoint map = sample.map();
			this.ui.caption("%.1f, %.1f > %.1f, %.1f".formatted(
				world.x(), world.z(), map.x(), map.y()
			));
		}
		// Before a preview exists, a captured position becomes a calibration anchor; afterwards it
		// only checks the preview.
		this.ui.action(this.calibration.preview() == null
			? "screen.veiled.cartography.use_position"
			: "screen.veiled.cartography.verify_position", this::captureAnchor);

		if (this.calibration.preview() != null) {
			this.ui.caption(Component.translatable(
				"screen.veiled.cartography.calibration_preview"
			).getString());
			// Each scale is the length of one world-axis column of the preview, giving pixels per
			// block along world X and world Z.
			double xScale = Math.hypot(this.calibration.preview().scaleX(), this.calibration.preview().shearY());
			double zScale = Math.hypot(this.calibration.preview().scaleY(), this.calibration.preview().shearX());
			// Shear is the cosine of the angle between the two world-axis columns, so a pure
			// rotation gives zero.
			double shear = Math.abs(this.calibration.preview().scaleX() * this.calibration.preview().shearX()
				+ this.calibration.preview().shearY() * this.calibration.preview().scaleY()) / (xScale * zScale);
			// A cosine up to 0.0001 is treated as no shear.
			this.ui.caption(Component.translatable(
				shear > 0.0001D
					? "screen.veiled.cartography.calibration_sheared"
					: "screen.veiled.cartography.calibration_no_shear",
				shear
			).getString());
			this.ui.caption(Component.translatable(
				"screen.veiled.cartography.calibration_scale_ratio",
				xScale,
				zScale
			).getString());

			if (poorCalibrationDistribution()) this.ui.caption(Component.translatable(
				"screen.veiled.cartography.calibration_poor_distribution"
			).getString());

			for (CartographyCalibrationState.Sample sample : this.calibration.verificationSamples()) {
				WorldXZ world = sample.world();
				MapPoint observed = sample.map();
				MapPoint projected = this.calibration.preview().project(world.x(), world.z());
				// The trailing number is the distance in pixels between where the preview puts the
				// world position and where it was clicked.
				this.ui.caption("%.1f, %.1f > %.1f, %.1f: %.2f cells".formatted(
					world.x(), world.z(), observed.x(), observed.y(), Math.hypot(
						projected.x() - observed.x(), projected.y() - observed.y()
					)
				));
			}
			CartographyInspectorFields.Binding form = this.ui.fields().bind(
				new CartographyEditorForms.FormKey(page.id(), "PROJECTION_CALIBRATION", null),
				page.projection(),
				revision
			);
			// The callback passed to apply resets all calibration state, so a fresh calibration
			// starts from no samples.
			this.ui.action("screen.veiled.cartography.apply_calibration", () -> form.apply(
				new MapEditorAction.SetPageProjection(page.id(), this.calibration.preview()), () -> {
					reset();
					this.ui.rebuild();
				}
			));
		}

		if (!this.calibration.calibrationSamples().isEmpty()) {
			this.ui.action("screen.veiled.cartography.walk_calibration", this.ui::leaveEditorForCalibration);
			this.ui.action("gui.cancel", () -> {
				reset();
				this.ui.rebuild();
			});
		}

		if (this.calibrating) this.ui.caption(Component.translatable(
			"screen.veiled.cartography.click_calibration"
		).getString());
	}

	private void buildManual(MapPage page, long revision) {
		MapProjection projection = page.projection();
		// initial and names are parallel arrays; index i pairs a projection component with its
		// field key suffix, and the order must match the keys that manualProjection reads.
		double[] initial = {
			projection.originX(),
			projection.originZ(),
			projection.offsetX(),
			projection.offsetY(),
			projection.scaleX(),
			projection.scaleY(),
			projection.shearX(),
			projection.shearY()
		};
		String[] names = {
			"origin_x",
			"origin_z",
			"offset_x",
			"offset_y",
			"scale_x",
			"scale_y",
			"shear_x",
			"shear_y"
		};
		CartographyInspectorFields.Binding form = this.ui.fields().bind(
			new CartographyEditorForms.FormKey(page.id(), "PROJECTION_MANUAL", null),
			projection,
			revision
		);

		for (int i = 0; i < names.length; i++)
			form.field("screen.veiled.cartography." + names[i], Double.toString(initial[i]), 32,
				CartographyProjectionInspector::finite
			);
		this.ui.action("screen.veiled.cartography.apply", () -> this.ui.checked(() -> form.apply(
			new MapEditorAction.SetPageProjection(page.id(), manualProjection(form)), () -> {}
		)));
	}

	private void captureAnchor() {
		WorldXZ player = this.ui.playerWorld();

		// Without a player position nothing is captured and calibrating stays unchanged.
		if (player == null) return;
		this.capturedWorld = player;
		this.calibrating = true;
		this.ui.rebuild();
	}

	void calibrateAt(MapPoint point) {
		// Clicks outside an active capture are ignored.
		if (!this.calibrating || this.capturedWorld == null) return;

		// A world position that is already in the state is rejected, since it would add no new
		// information.
		if (this.calibration.hasWorld(this.capturedWorld))
			throw CartographyValidator.invalid("projection");

		if (this.calibration.preview() != null) {
			this.calibration.addVerification(this.capturedWorld, point);
		} else {
			// These lists hold the existing samples plus the new one; a projection is fitted only
			// when they reach the required count, otherwise candidate stays null and the sample is
			// just stored.
			List<WorldXZ> worlds = this.calibration.calibrationWorlds(this.capturedWorld);
			List<MapPoint> points = this.calibration.calibrationPoints(point);
			MapProjection candidate;

			try {
				candidate = worlds.size() == this.calibration.requiredSamples()
					? MapProjection.calibrate(worlds, points)
					: null;
			} catch (MapProjection.InvalidProjectionException invalid) {
				// A failed fit is reported as an invalid projection, and the sample is not stored.
				throw CartographyValidator.invalid("projection");
			}
			this.calibration.addCalibration(this.capturedWorld, point, candidate);
		}
		// When an exception is thrown these lines are skipped, so capture stays active and the
		// next click is another attempt with the same world position.
		this.calibrating = false;
		this.capturedWorld = null;
		this.ui.rebuild();
	}

	MapPage previewPage(MapPage authoritativePage) {
		if (authoritativePage == null) return null;
		MapProjection preview = this.calibration.preview();

		// A fitted preview takes priority; only without one does the advanced manual form drive
		// the preview.
		if (preview == null && this.calibration.advanced()) {
			CartographyInspectorFields.Binding form = this.ui.fields().bind(
				new CartographyEditorForms.FormKey(authoritativePage.id(), "PROJECTION_MANUAL", null),
				authoritativePage.projection(),
				this.ui.cartographyRevision()
			);

			try {
				preview = manualProjection(form);
			} catch (IllegalArgumentException ignored) {
				// Invalid or unparseable manual values fall back to the applied page rather than
				// failing the draw.
				return authoritativePage;
			}
		}

		if (preview == null) return authoritativePage;

		try {
			return CartographyEdits.projection(authoritativePage, preview);
		} catch (IllegalArgumentException ignored) {
			return authoritativePage;
		}
	}

	boolean calibrating() {
		return this.calibrating;
	}

	boolean advanced() {
		return this.calibration.advanced();
	}

	MapProjection preview() {
		return this.calibration.preview();
	}

	List<CartographyCalibrationState.Sample> calibrationSamples() {
		return this.calibration.calibrationSamples();
	}

	List<CartographyCalibrationState.Sample> verificationSamples() {
		return this.calibration.verificationSamples();
	}

	void reset() {
		this.calibrating = false;
		this.capturedWorld = null;
		this.calibration.reset();
	}

	/**
	 * Unlike reset, this keeps every recorded sample and the preview.
	 */
	void cancelCapture() {
		this.calibrating = false;
		this.capturedWorld = null;
	}

	// Flags three-point calibrations whose world anchors are nearly collinear
	private boolean poorCalibrationDistribution() {
		List<CartographyCalibrationState.Sample> samples =
			this.calibration.calibrationSamples();

		// Only affine mode with exactly three anchors is checked.
		if (!this.calibration.advanced() || samples.size() != 3) return false;
		WorldXZ a = samples.get(0).world();
		WorldXZ b = samples.get(1).world();
		WorldXZ c = samples.get(2).world();
		double abX = b.x() - a.x();
		double abZ = b.z() - a.z();
		double acX = c.x() - a.x();
		double acZ = c.z() - a.z();
		// The cross product is twice the triangle's area, and it is divided by the square of the
		// longest side. For example (0,0), (100,0) and (50,4) give 400 / 10000 = 0.04, below 0.05,
		// so they are flagged. Coincident points make scale zero, and those are flagged too.
		double area = Math.abs(abX * acZ - acX * abZ);
		double scale = Math.max(Math.hypot(abX, abZ), Math.max(
			Math.hypot(acX, acZ), Math.hypot(c.x() - b.x(), c.z() - b.z())
		));
		return scale == 0D || area / (scale * scale) < 0.05D;
	}

	private static MapProjection centeredOn(MapPage page, double worldX, double worldZ) {
		MapProjection old = page.projection();
		// The offsets shift by the gap between the page center and where the point projects now;
		// for example, on a page 128 wide, a point at pixel x 100 lowers offsetX by 36.
		MapPoint current = old.project(worldX, worldZ);
		return new MapProjection(
			old.originX(), old.originZ(),
			old.offsetX() + page.width() / 2D - current.x(),
			old.offsetY() + page.height() / 2D - current.y(),
			old.scaleX(), old.scaleY(), old.shearX(), old.shearY()
		);
	}

	private static MapProjection scaleWorldCoverage(MapPage page, double factor) {
		if (!Double.isFinite(factor) || factor <= 0D)
			throw new IllegalArgumentException("Invalid world coverage factor");
		MapProjection old = page.projection();
		double centerX = page.width() / 2D;
		double centerY = page.height() / 2D;
		// Scale and shear are divided by the factor, and the offsets move toward the page center
		// by the same factor. For example, with a factor of 2 and a center at 64, offsetX 0
		// becomes 32.
		MapProjection next = new MapProjection(
			old.originX(), old.originZ(), centerX + (old.offsetX() - centerX) / factor,
			centerY + (old.offsetY() - centerY) / factor, old.scaleX() / factor,
			old.scaleY() / factor, old.shearX() / factor, old.shearY() / factor
		);
		CartographyValidator.requireValidProjection(next);
		return next;
	}

	private static MapProjection manualProjection(CartographyInspectorFields.Binding form) {
		MapProjection projection = new MapProjection(
			form.decimal("screen.veiled.cartography.origin_x"),
			form.decimal("screen.veiled.cartography.origin_z"),
			form.decimal("screen.veiled.cartography.offset_x"),
			form.decimal("screen.veiled.cartography.offset_y"),
			form.decimal("screen.veiled.cartography.scale_x"),
			form.decimal("screen.veiled.cartography.scale_y"),
			form.decimal("screen.veiled.cartography.shear_x"),
			form.decimal("screen.veiled.cartography.shear_y")
		);
		// A projection that fails validation throws instead of being returned; previewPage catches
		// IllegalArgumentException to fall back.
		CartographyValidator.requireValidProjection(projection);
		return projection;
	}

	private static boolean finite(String value) {
		try {
			// Text that does not parse is rejected, and so are parsed values that are NaN or
			// infinite.
			return Double.isFinite(Double.parseDouble(value));
		} catch (NumberFormatException failure) {
			return false;
		}
	}
}
