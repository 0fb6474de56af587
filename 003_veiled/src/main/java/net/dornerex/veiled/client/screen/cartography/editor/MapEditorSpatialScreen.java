/*
 * Lets the player create, edit and remove the named locations and trigger volumes of the map being
 * edited, and sends each change as an editor action. init builds every widget again from the
 * current ClientMapEditorState view. Each text box is bound in MapEditorFields under a key made
 * from the kind, the selected id and the field name, so typed values and server conflicts are
 * tracked per entry across rebuilds. tick rebuilds when the view revision changes, and scrolling
 * rebuilds with a new offset. Both record the focused box first so init can restore focus.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.MapEditorTools;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.model.position.PositionAnchor;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.model.position.PositionTarget;
import net.dornerex.veiled.map.spatial.NamedLocation;
import net.dornerex.veiled.map.spatial.SpatialEditorTarget;
import net.dornerex.veiled.map.spatial.TriggerVolume;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MapEditorSpatialScreen extends Screen {
    private final Screen parent;
    /**
     * Which list the screen edits. The top button toggles it and clears the selection, because ids
     * of one kind mean nothing in the other.
     */
    private SpatialEditorTarget.Kind kind;
    /**
     * Id of the entry being edited. An empty string means a new entry: the lookups in init then
     * match nothing and the fields fall back to defaults.
     */
    private String selected;
    private final MapEditorFields fields = new MapEditorFields();
    private EditBox id;
    private EditBox label;
    private EditBox coordinates;
    private EditBox radius;
    private EditBox tolerance;
    /**
     * View revision the current widgets were built from; tick compares it with the live view to
     * detect newer data.
     */
    private long revision;

    /**
     * One caption per field() call, in call order. render draws caption i at y 84 + 38 * i, which
     * is 12 pixels above the box that field() placed at 96 + 38 * i.
     */
    private final List<Component> labels = new ArrayList<>();
    private final VerticalScrollState scroll = new VerticalScrollState();

    /**
     * Height of the scrollable content measured from the y = 80 top edge; it bounds the scroll
     * offset.
     */
    private int contentHeight;

    /**
     * A null target opens the screen on a new, unselected location.
     */
    MapEditorSpatialScreen(Screen parent, SpatialEditorTarget target) {
        super(Component.translatable("screen.veiled.spatial.editor"));
        this.parent = parent;
        kind = target == null ? SpatialEditorTarget.Kind.LOCATION : target.kind();
        selected = target == null ? "" : target.id();
    }

    /**
     * Ids of the current kind in view order; select steps through this list.
     */
    private List<String> ids() {
        MapEditorView view = ClientMapEditorState.view();
        return kind == SpatialEditorTarget.Kind.LOCATION
                ? view.spatial().locations().stream().map(NamedLocation::id).toList()
                : view.spatial().triggerVolumes().stream().map(TriggerVolume::id).toList();
    }

    @Override
    protected void init() {
        var map = ClientMapEditorState.view();
        // Without a view there is nothing to edit, and onClose then leaves to no screen at all.
        if (map == null) {
            onClose();
            return;
        }
        revision = map.viewRevision();
        fields.begin();
        // Captions are collected again on each rebuild, so the old list must be emptied or
        // captions would pile up.
        labels.clear();
        // Left edge of a 300-pixel column centred on the screen.
        int x = width / 2 - 150;

        addRenderableWidget(Button.builder(
                Component.translatable(
                        kind == SpatialEditorTarget.Kind.LOCATION
                                ? "screen.veiled.spatial.locations"
                                : "screen.veiled.spatial.volumes"),
                ignored -> {
                    kind = kind == SpatialEditorTarget.Kind.LOCATION
                            ? SpatialEditorTarget.Kind.TRIGGER_VOLUME
                            : SpatialEditorTarget.Kind.LOCATION;
                    selected = "";
                    rebuildWidgets();
                }).bounds(x, 30, 300, 20).build());

        // The arrow buttons step backwards and forwards through the ids, wrapping at both ends.
        addRenderableWidget(Button.builder(Component.literal("<"), ignored -> select(-1))
                .bounds(x, 56, 40, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.veiled.spatial.new"), ignored -> {
                    selected = "";
                    rebuildWidgets();
                })
                .bounds(x + 45, 56, 210, 20).build());
        addRenderableWidget(Button.builder(Component.literal(">"), ignored -> select(1))
                .bounds(x + 260, 56, 40, 20).build());

        // Widgets added from here on scroll. The buttons above, and the back button added after
        // the shift loop, stay fixed.
        int firstContent = children().size();
        // Prefix shared by this entry's field keys. For example, with selected "gate" the id box
        // key ends in ":gate:id", so edits to different entries never share state.
        String key = kind + ":" + selected + ":";
        // Both lookups match only by id. Only the one for the current kind is read below.
        NamedLocation location = map.spatial().locations().stream()
                .filter(value -> value.id().equals(selected)).findFirst().orElse(null);
        TriggerVolume volume = map.spatial().triggerVolumes().stream()
                .filter(value -> value.id().equals(selected)).findFirst().orElse(null);
        id = field(x, 96, "screen.veiled.spatial.id", key + "id", selected);
        boolean target = kind == SpatialEditorTarget.Kind.LOCATION;
        // Initial text in the format apply parses. An existing location gives x,y,z,yaw,pitch; an
        // existing volume gives its six bounds, minimums first. A new location takes the player's
        // position, and a new volume gets a unit box.
        String position = target && location != null ? anchor(location.target())
                : !target && volume != null
                ? String.join(",", java.util.Arrays.stream(new double[]{
                                volume.minX(), volume.minY(), volume.minZ(),
                                volume.maxX(), volume.maxY(), volume.maxZ()
                        }).mapToObj(Double::toString).toList())
                : target ? here() : "0,0,0,1,1,1";
        coordinates = field(
                x,
                134,
                target ? "screen.veiled.spatial.anchor" : "screen.veiled.spatial.extent",
                key + "coordinates",
                position);
        // Label, radius and vertical tolerance exist only for locations; apply reads them only in
        // the location branch.
        if (target) {
            label = field(x, 172, "screen.veiled.spatial.label", key + "label",
                    location == null ? "" : location.labelKey());
            radius = field(
                    x,
                    210,
                    "screen.veiled.map_editor.radius",
                    key + "radius",
                    location == null ? "1.5" : Double.toString(location.target().radius()));
            tolerance = field(
                    x,
                    248,
                    "screen.veiled.map_editor.vertical_tolerance",
                    key + "tolerance",
                    location == null ? "1.5" : Double.toString(location.target().target().verticalTolerance()));
        }
        // First row below the fields. For a location the last box sits at 248 and ends at 268,
        // giving 280; for a volume the coordinates box ends at 154, giving 172.
        int y = target ? 280 : 172;
        if (target) {
            addRenderableWidget(Button.builder(
                            Component.translatable("screen.veiled.spatial.move_here"),
                            ignored -> coordinates.setValue(here()))
                    .bounds(x, y, 300, 20).build());
        }
        y += target ? 26 : 0;
        Button apply = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.spatial.apply"), ignored -> apply())
                .bounds(x, y, 195, 20).build());
        // Apply stays disabled while the map is saving or while any field conflicts with the
        // server's value.
        apply.active = !map.saving() && fields.conflicts().isEmpty();
        Button remove = addRenderableWidget(Button.builder(Component.translatable("screen.veiled.spatial.remove"),
                        ignored -> MapEditorTools.send(target
                        ? new MapEditorAction.RemoveLocation(selected)
                        : new MapEditorAction.RemoveTriggerVolume(selected)))
                .bounds(x + 200, y, 100, 20).build());
        // Removal needs an existing selection; a new, unsaved entry has nothing to remove.
        remove.active = !selected.isBlank() && !map.saving();
        if (!fields.conflicts().isEmpty()) {
            y += 26;
            // Takes the server value for every conflicting key, then rebuilds so the boxes show
            // those values.
            addRenderableWidget(Button.builder(Component.translatable("screen.veiled.spatial.reload_conflicts"), ignored -> {
                for (String conflict : fields.conflicts().keySet()) {
                    fields.acceptServer(conflict);
                }
                rebuildWidgets();
            }).bounds(x, y, 300, 20).build());
        }
        // Example: a volume with no conflicts has its buttons at y 172, so the content is 172 + 24
        // - 80 = 116 pixels tall.
        contentHeight = y + 24 - 80;
        // The visible band runs from y 80 to height - 36, which is height - 116 pixels.
        scroll.clamp(contentHeight, height - 116);
        // Shift scrollable widgets by the scroll offset and hide those outside the content area.
        for (int index = firstContent; index < children().size(); index++) {
            if (children().get(index) instanceof AbstractWidget widget) {
                // Widgets are created at unscrolled positions on every rebuild, so subtracting the
                // offset once is correct. Scrolling rebuilds rather than moving existing widgets.
                widget.setY(widget.getY() - scroll.offset());
                // Only widgets lying wholly inside the visible band are shown; partly clipped ones
                // are hidden.
                widget.visible = widget.getY() >= 80 && widget.getY() + widget.getHeight() <= height - 36;
            }
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> onClose())
                .bounds(x, height - 28, 300, 20).build());
        // Restores the box focused before the rebuild, unless scrolling has hidden it.
        EditBox focused = fields.focusedBox();
        if (focused != null && focused.visible) {
            setInitialFocus(focused);
        }
    }

    /**
     * Adds a caption, creates a 300 by 20 box and binds it with its key and saved value. The order
     * of calls fixes where render draws each caption.
     */
    private EditBox field(int x, int y, String labelKey, String key, String saved) {
        labels.add(Component.translatable(labelKey));
        EditBox box = new EditBox(
                font,
                x,
                y,
                300,
                20,
                Component.translatable(labelKey));
        box.setMaxLength(256);
        fields.bind(key, box, saved);
        return addRenderableWidget(box);
    }

    /**
     * Player position followed by yaw, then pitch, in the same order anchor writes and apply
     * reads. Without a player, a fixed fallback string is returned.
     */
    private String here() {
        var player = minecraft.player;
        return player == null
                ? "0,64,0,0,0"
                : player.getX() + "," + player.getY() + "," + player.getZ() + ","
                        + player.getYRot() + "," + player.getXRot();
    }

    private static String anchor(PositionRegion region) {
        return region.x() + "," + region.y() + "," + region.z() + "," + region.yaw() + "," + region.pitch();
    }

    /**
     * indexOf returns -1 for a new or unknown selection, so ">" lands on index 0. With three ids,
     * "<" gives floorMod(-2, 3) = 1. With no ids the selection is kept, and the screen still
     * rebuilds.
     */
    private void select(int direction) {
        List<String> ids = ids();
        if (!ids.isEmpty()) {
            selected = ids.get(Math.floorMod(ids.indexOf(selected) + direction, ids.size()));
        }
        rebuildWidgets();
    }

    /**
     * Splits the coordinate text on commas and trims each part. A bad number throws
     * NumberFormatException, which is an IllegalArgumentException, so parse errors and wrong
     * counts reach the same handler.
     */
    private void apply() {
        try {
            double[] values = java.util.Arrays.stream(coordinates.getValue().split(","))
                    .map(String::trim).mapToDouble(Double::parseDouble).toArray();
            if (kind == SpatialEditorTarget.Kind.LOCATION) {
                if (values.length != 5) {
                    throw new IllegalArgumentException("Expected x,y,z,yaw,pitch");
                }
                // Yaw and pitch are narrowed to float for the anchor; radius and tolerance are
                // parsed from their own boxes.
                PositionTarget target = new PositionTarget(
                        new PositionAnchor(values[0], values[1], values[2], (float) values[3], (float) values[4]),
                        Double.parseDouble(radius.getValue()),
                        Double.parseDouble(tolerance.getValue()));
                MapEditorTools.send(new MapEditorAction.PutLocation(
                        new NamedLocation(id.getValue(), label.getValue(), new PositionRegion(target))));
            } else {
                if (values.length != 6) {
                    throw new IllegalArgumentException("Expected minX,minY,minZ,maxX,maxY,maxZ");
                }
                // The six values are passed as minX, minY, minZ, maxX, maxY, maxZ, the order the
                // extent field shows.
                MapEditorTools.send(new MapEditorAction.PutTriggerVolume(
                        new TriggerVolume(id.getValue(),
                                values[0], values[1], values[2], values[3], values[4], values[5])));
            }
        } catch (IllegalArgumentException failure) {
            // Shows the exception text under a generic invalid-input message; nothing is sent.
            ClientUiState.showError("spatial_editor", title, Component.translatable("screen.veiled.spatial.invalid"),
                    List.of(Component.literal(failure.getMessage())));
        }
    }

    @Override
    public void tick() {
        MapEditorView map = ClientMapEditorState.view();
        if (map == null) {
            onClose();
        } else if (map.viewRevision() != revision) {
            fields.rememberFocus(getFocused());
            rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 12, -1);
        for (int index = 0; index < labels.size(); index++) {
            // Captions scroll with their boxes and are hidden by the same band test as the
            // widgets.
            int y = 84 + index * 38 - scroll.offset();
            if (y >= 80 && y + font.lineHeight <= height - 36) {
                graphics.text(font, labels.get(index), width / 2 - 150, y, -1, true);
            }
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // Rebuilds only when the scroll state reports a change; otherwise the event goes to the
        // default handling.
        if (scroll.scroll(vertical, contentHeight, height - 116)) {
            fields.rememberFocus(getFocused());
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Returns to the parent screen only while an editor view exists; otherwise it closes to
        // the game.
        minecraft.gui.setScreen(ClientMapEditorState.view() == null ? null : parent);
    }
}
