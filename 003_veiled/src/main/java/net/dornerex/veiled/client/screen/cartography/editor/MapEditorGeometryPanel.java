/*
 * Builds and validates the text fields and buttons for a map editor target's location and for the
 * play area and vertical bounds, reaching the surrounding screen only through Port. Each build
 * method places widgets starting from a given y and returns the y below them, binding its boxes to
 * MapEditorFields under the keys that MapEditorFieldBindings reconciles. Apply buttons parse their
 * box, store a validation error for renderErrors to draw, and call Port.applyField only when the
 * value is valid. resetWidgets must run before a rebuild so that renderErrors and tick do not use
 * boxes from the previous layout.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.screen.book.reference.RoleBookTextRenderer;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.dornerex.veiled.position.boundary.BoundaryGeometryContract;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Owns the editable geometry fields of the map editor. */
final class MapEditorGeometryPanel {
    /**
     * applyField takes the draft key of the field the action changes along with the action, while
     * send takes only the action.
     */
    interface Port {
        <T extends AbstractWidget> T add(T widget);
        void label(Component text, int x, int y);
        void applyField(String key, MapEditorAction action);
        void send(MapEditorAction action);
        void close();
    }

    private final Font font;
    private final MapEditorFields fields;
    private final Port port;
    private final Minecraft minecraft = Minecraft.getInstance();
    /**
     * Null until the matching build method runs; renderErrors and tick test for null because a
     * layout may not build every group.
     */
    private EditBox radius, verticalTolerance, playAreaRadius, minimumY, maximumY;
    private Button applyVertical;
    /**
     * Set by the apply buttons and kept until the next apply or resetWidgets, so a message stays
     * on screen until then.
     */
    private Component radiusError, toleranceError, playAreaError;

    MapEditorGeometryPanel(Font font, MapEditorFields fields, Port port) {
        this.font = font;
        this.fields = fields;
        this.port = port;
    }

    void resetWidgets() {
        maximumY = minimumY = playAreaRadius = verticalTolerance = radius = null;
        applyVertical = null;
        radiusError = toleranceError = playAreaError = null;
    }

    void tick(boolean saving) {
        // Recomputed each tick because box contents, the saving state and conflicts change without
        // a rebuild; the button's own handler repeats the validity and conflict checks.
        if (applyVertical != null) applyVertical.active = validVerticalBounds() && !saving
                && !fields.conflicted("minY") && !fields.conflicted("maxY");
    }

    void renderErrors(GuiGraphicsExtractor graphics, int x) {
        // The offset 52 is the 20-pixel box, a 6-pixel gap, the 20-pixel apply row and another
        // 6-pixel gap, which lands in the space reserved by errorHeight below the apply buttons.
        drawError(graphics, radiusError, x, radius == null ? 0 : radius.getY() + 52, 145);
        drawError(graphics, toleranceError, x + 155, verticalTolerance == null ? 0 : verticalTolerance.getY() + 52, 145);
        // The play area apply button sits beside its box rather than below it, so this error goes
        // only 24 pixels below the box.
        drawError(graphics, playAreaError, x, playAreaRadius == null ? 0 : playAreaRadius.getY() + 24, 300);
        // The bounds message is derived live from the boxes rather than stored, and shows the
        // level's height limits, or ? when there is no level.
        if (minimumY != null && !validVerticalBounds())
            drawError(graphics, Component.translatable("screen.veiled.map_editor.vertical_bounds_invalid",
                    minecraft.level == null ? "?" : minecraft.level.getMinY(),
                    minecraft.level == null ? "?" : minecraft.level.getMaxY()), x, minimumY.getY() + 52, 300);
    }

    private void drawError(GuiGraphicsExtractor graphics, Component error, int x, int y, int maximumWidth) {
        if (error != null)
            RoleBookTextRenderer.drawWrapped(graphics, font, error.copy().withStyle(ChatFormatting.RED), x, y, maximumWidth);
    }

    int buildAcoustic(int x, int y) {
        Button inspectAcoustic = port.add(Button.builder(Component.translatable("screen.veiled.map_editor.inspect_acoustic"),
                button -> port.send(new MapEditorAction.InspectAcoustic())).bounds(x, y, 300, 20).build());
        inspectAcoustic.setTooltip(Tooltip.create(Component.translatable("tooltip.veiled.map_editor.inspect_acoustic")));
        return y + 26;
    }

    int buildLocationFields(MapEditorScreen.Choice selected, int x, int y) {
        // A target without a region shows the missing text instead of coordinates.
        Component position = selected.region() == null ? Component.translatable("screen.veiled.map_editor.missing")
                : Component.literal("%.1f, %.1f, %.1f".formatted(selected.region().x(), selected.region().y(), selected.region().z()));
        port.label(selected.label().copy().append(": ").append(position), x, y);
        // The same text is split again to learn how many wrapped lines the label took.
        y += font.split(selected.label().copy().append(": ").append(position), 300).size() * font.lineHeight + 6;
        port.label(Component.translatable("screen.veiled.map_editor.radius"), x, y);
        port.label(Component.translatable("screen.veiled.map_editor.vertical_tolerance"), x + 155, y);
        y += 12;
        radius = new EditBox(font, x, y, 145, 20, Component.translatable("screen.veiled.map_editor.radius"));
        // Keys are prefixed with the target so each target keeps its own draft; the fallbacks 1.5
        // and 3.0 apply when the target has no region.
        fields.bind("radius:" + selected.target(), radius,
                Double.toString(selected.region() == null ? 1.5 : selected.region().radius()));
        port.add(radius);
        verticalTolerance = new EditBox(font, x + 155, y, 145, 20,
                Component.translatable("screen.veiled.map_editor.vertical_tolerance"));
        fields.bind("tolerance:" + selected.target(), verticalTolerance,
                Double.toString(selected.region() == null ? 3.0 : selected.region().verticalTolerance()));
        port.add(verticalTolerance);
        y += 26;
        port.add(Button.builder(Component.translatable("screen.veiled.map_editor.apply_radius"), button -> {
            Double value = parse(radius.getValue());
            // The radius must be at least 0.1, and parse already rejects malformed text, NaN and
            // infinities; for example, 0.05 sets the error and sends nothing.
            radiusError = value == null || value < 0.1 ? Component.translatable("screen.veiled.map_editor.radius_invalid") : null;
            if (radiusError == null) port.applyField("radius:" + selected.target(), new MapEditorAction.Resize(selected.target(), value));
        }).bounds(x, y, 145, 20).build());
        port.add(Button.builder(Component.translatable("screen.veiled.map_editor.apply_vertical_tolerance"), button -> {
            Double value = parse(verticalTolerance.getValue());
            // The tolerance only needs to be positive, so 0.05 passes here even though it would
            // fail the radius check.
            toleranceError = value == null || value <= 0 ? Component.translatable("screen.veiled.map_editor.vertical_tolerance_invalid") : null;
            if (toleranceError == null) port.applyField("tolerance:" + selected.target(), new MapEditorAction.SetVerticalTolerance(selected.target(), value));
        }).bounds(x + 155, y, 145, 20).build());
        // Space for the taller of the two possible errors is reserved whether or not one shows, so
        // the widgets below do not shift when an error appears.
        y += 26 + Math.max(errorHeight("screen.veiled.map_editor.radius_invalid", 145),
                errorHeight("screen.veiled.map_editor.vertical_tolerance_invalid", 145));
        return y;
    }

    int buildPlayAreaTab(MapEditorView view, int x, int y) {
        if (view.playArea() != null) {
            var area = view.playArea();
            Component summary = Component.translatable("screen.veiled.map_editor.area_summary",
                    area.centerX(), area.centerZ(), area.radius());
            port.label(summary, x, y); y += font.split(summary, 300).size() * font.lineHeight + 6;
        }
        // The clearance uses the contract's inward error for circular areas and 0.0 for any other
        // shape.
        if (view.playArea() != null) {
            BoundaryGeometryContract contract = BoundaryGeometryContract.V1;
            Component summary = Component.translatable("screen.veiled.map_editor.boundary_clearance",
                    view.playArea().shape() instanceof CircularPlayArea
                            ? contract.maxCircleInwardError() : 0.0,
                    0.6);
            port.label(summary, x, y); y += font.split(summary, 300).size() * font.lineHeight + 6;
        }
        if (view.verticalBounds() != null) {
            Component summary = Component.translatable("hud.veiled.map_editor.vertical_bounds",
                    view.verticalBounds().minY(), view.verticalBounds().maxY());
            port.label(summary, x, y); y += font.split(summary, 300).size() * font.lineHeight + 6;
        }
        port.label(Component.translatable("screen.veiled.map_editor.play_area_radius"), x, y);
        y += 12;
        playAreaRadius = new EditBox(font, x, y, 145, 20, Component.translatable("screen.veiled.map_editor.play_area_radius"));
        fields.bind("area", playAreaRadius, Double.toString(view.playArea() == null ? 16 : view.playArea().radius()));
        // With no play area the radius stays editable; a non-circular shape disables both the box
        // and its apply button.
        boolean circular = view.playArea() == null
                || view.playArea().shape() instanceof CircularPlayArea;
        playAreaRadius.setEditable(circular); port.add(playAreaRadius);
        Button apply = port.add(Button.builder(Component.translatable("screen.veiled.map_editor.set_play_area_radius"), button -> {
            Double value = parse(playAreaRadius.getValue());
            playAreaError = value == null || value < 0.1
                    ? Component.translatable("screen.veiled.map_editor.play_area_radius_invalid") : null;
            if (playAreaError == null) port.applyField("area", new MapEditorAction.SetPlayAreaRadius(value));
        }).bounds(x + 155, y, 145, 20).build());
        apply.active = circular;
        y += 26 + errorHeight("screen.veiled.map_editor.play_area_radius_invalid", 300);
        port.label(Component.translatable("screen.veiled.map_editor.minimum_y"), x, y);
        port.label(Component.translatable("screen.veiled.map_editor.maximum_y"), x + 155, y);
        y += 12;
        minimumY = new EditBox(font, x, y, 145, 20, Component.translatable("screen.veiled.map_editor.minimum_y"));
        maximumY = new EditBox(font, x + 155, y, 145, 20, Component.translatable("screen.veiled.map_editor.maximum_y"));
        fields.bind("minY", minimumY, Integer.toString(view.verticalBounds() == null ? -10 : view.verticalBounds().minY()));
        fields.bind("maxY", maximumY, Integer.toString(view.verticalBounds() == null ? 10 : view.verticalBounds().maxY()));
        port.add(minimumY); port.add(maximumY);
        y += 26;
        // At build time the button's active state checks only validity; tick adds the saving and
        // conflict conditions.
        applyVertical = port.add(Button.builder(Component.translatable("screen.veiled.map_editor.apply_vertical_bounds"), button -> {
            // Bounds go through port.send rather than applyField, so the conflict check on both
            // keys is done here; parseInt cannot throw once validVerticalBounds has passed.
            if (validVerticalBounds() && !fields.conflicted("minY") && !fields.conflicted("maxY"))
                port.send(new MapEditorAction.SetVerticalBounds(Integer.parseInt(minimumY.getValue()), Integer.parseInt(maximumY.getValue())));
        }).bounds(x, y, 300, 20).build()); applyVertical.active = validVerticalBounds();
        y += 26 + errorHeight("screen.veiled.map_editor.vertical_bounds_invalid", 300);
        port.add(Button.builder(Component.translatable("screen.veiled.map_editor.set_play_area_center"),
                button -> port.send(new MapEditorAction.SetPlayAreaCenter())).bounds(x, y, 145, 20).build());
        port.add(Button.builder(Component.translatable("screen.veiled.map_editor.fit_vertical_bounds"),
                button -> port.send(new MapEditorAction.FitVerticalBounds())).bounds(x + 155, y, 145, 20).build());
        return y + 26;
    }

    int buildLocationActions(MapEditorScreen.Choice selected, int x, int y) {
        port.add(Button.builder(Component.translatable("screen.veiled.map_editor.place"),
                button -> port.send(new MapEditorAction.Place(selected.target()))).bounds(x, y, 145, 20).build());
        port.add(Button.builder(Component.translatable("screen.veiled.map_editor.clear"),
                button -> port.send(new MapEditorAction.Clear(selected.target()))).bounds(x + 155, y, 145, 20).build());
        y += 26;
        Button teleport = port.add(Button.builder(Component.translatable("screen.veiled.map_editor.teleport"), button -> {
            // The screen closes right after the teleport request is sent.
            port.send(new MapEditorAction.Goto(selected.target())); port.close();
        }).bounds(x, y, 145, 20).build()); teleport.active = selected.region() != null;
        port.add(Button.builder(Component.translatable("screen.veiled.map_editor.rotate"), button -> {
            // Uses the player's current yaw and pitch; without a player the click does nothing.
            if (minecraft.player != null) port.send(new MapEditorAction.Rotate(selected.target(),
                    minecraft.player.getYRot(), minecraft.player.getXRot()));
        }).bounds(x + 155, y, 145, 20).build());
        y += 26;
        port.add(Button.builder(Component.translatable(ClientMapEditorState.pointing()
                        ? "screen.veiled.map_editor.disable_pointing" : "screen.veiled.map_editor.enable_pointing"),
                button -> { ClientMapEditorState.togglePointing();
                    // The label is re-read after toggling so it names the action the next click
                    // will perform.
                    button.setMessage(Component.translatable(ClientMapEditorState.pointing()
                            ? "screen.veiled.map_editor.disable_pointing" : "screen.veiled.map_editor.enable_pointing")); })
                .bounds(x, y, 145, 20).build());
        return y + 26;
    }

    private int errorHeight(String key, int maximumWidth) {
        // Eight pixels of padding are added below the wrapped error lines.
        return font.split(Component.translatable(key), maximumWidth).size() * font.lineHeight + 8;
    }

    private static Double parse(String value) {
        try {
            double parsed = Double.parseDouble(value);
            // Non-finite results such as NaN or Infinity are treated as unparseable, the same as
            // malformed text.
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) { return null; }
    }

    private boolean validVerticalBounds() {
        try {
            int min = Integer.parseInt(minimumY.getValue()), max = Integer.parseInt(maximumY.getValue());
            // Requires min <= max, and when a level is loaded both values must also lie within its
            // height limits; non-integer text counts as invalid.
            return min <= max && (minecraft.level == null
                    || min >= minecraft.level.getMinY() && max <= minecraft.level.getMaxY());
        } catch (NumberFormatException invalid) { return false; }
    }
}
