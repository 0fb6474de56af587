/*
 * Turns an administrator's editor commands into validated edits of that administrator's map draft.
 * Each method checks its inputs and, where the player's position is used, requires the admin to
 * stand in their current editor world. It then hands a lambda to the owning service: mutate for
 * in-place edits, or mutatePositionalStructure for adding, inserting, removing, reordering or
 * clearing slots and execution positions. Marker edits read the existing region first and rebuild
 * it, keeping the parts not being changed. Each placement at the player's position also calls
 * expandVerticalBoundsFor in the same mutation.
 */
package net.dornerex.veiled.map.authoring;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.authoring.target.EditorTargets;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PositionAnchor;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.model.position.PositionTarget;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.server.connection.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.level.ServerPlayer;

/** Typed geometric and draft-field changes written to one administrator's map editor draft. */
final class MapEditorGeometryCommands {
    /**
     * Service that owns the drafts; every change in this class goes through its mutate or
     * mutatePositionalStructure.
     */
    private final MapEditorService owner;
    /**
     * Editor world registry taken from the owner, used to require that the admin stands in their
     * current editor world.
     */
    private final EditorRuntimeRegistry editorWorlds;

    MapEditorGeometryCommands(MapEditorService owner) {
        this.owner = owner;
        editorWorlds = owner.editorWorlds;
    }

    // === Vertical bounds and target tuning ===
    void setVerticalTolerance(ServerPlayer admin, EditorTarget target, double tolerance) {
        // Rejects NaN, infinities, zero and negatives; any finite positive tolerance passes.
        if (!Double.isFinite(tolerance) || tolerance <= 0.0) {
            throw VeiledOperationException.translated("error.veiled.map.tolerance_invalid", tolerance);
        }
        // The target must already be placed; its anchor and radius are carried into the rebuilt
        // region and only the tolerance changes.
        PositionRegion old = requireTarget(admin, target);
        owner.mutate(admin, draft -> EditorTargets.set(draft, target, new PositionRegion(
            new PositionTarget(old.anchor(), old.radius(), tolerance))));
    }

    void setVerticalBounds(ServerPlayer admin, int minY, int maxY) {
        editorWorlds.requireCurrent(admin);
        // Both bounds must lie inside the level's own height range, and maxY may equal minY but
        // not be below it; with a level range of -64 to 320, bounds 0 to 100 pass and 0 to 330
        // fail.
        if (minY < admin.level().getMinY() || maxY > admin.level().getMaxY() || maxY < minY) {
            throw VeiledOperationException.translated("error.veiled.map.vertical_bounds_invalid",
                minY, maxY, admin.level().getMinY(), admin.level().getMaxY());
        }
        owner.mutate(admin, draft -> draft.setVerticalBounds(new VerticalPlayBounds(minY, maxY)));
    }

    void place(ServerPlayer admin, EditorTarget target) {
        editorWorlds.requireCurrent(admin);
        // A missing region is placed fresh from the player with radius 1.5; an existing one moves
        // to the player's coordinates but keeps its yaw, pitch, radius and vertical tolerance.
        PositionRegion old = EditorTargets.get(owner.draft(admin), target);
        PositionRegion placed = old == null ? fromPlayer(admin, 1.5D)
            : new PositionRegion(new PositionTarget(
                new PositionAnchor(admin.getX(), admin.getY(), admin.getZ(), old.yaw(), old.pitch()),
                old.radius(), old.target().verticalTolerance()));
        placeTarget(admin, target, placed);
    }

    void clearTarget(ServerPlayer admin, EditorTarget target) {
        EditorTargets.get(owner.draft(admin), target);
        // Storing null for the target removes its region from the draft.
        owner.mutate(admin, value -> EditorTargets.set(value, target, null));
    }

    /**
     * Looks the target up in the admin's draft and fails with the target's validation path when
     * nothing is placed there.
     */
    PositionRegion requireTarget(ServerPlayer admin, EditorTarget target) {
        MapDraft value = owner.draft(admin);
        PositionRegion region = EditorTargets.get(value, target);
        if (region == null) {
            throw VeiledOperationException.translated("error.veiled.map.target_not_placed", target.validationPath());
        }
        return region;
    }

    // === Area, slot, position, and metadata edits ===
    void setDaySpawn(ServerPlayer admin, double radius) {
        // The region is built before the mutation, so the editor world check in fromPlayer fails
        // before the draft is touched.
        PositionRegion placed = fromPlayer(admin, radius);
        owner.mutate(admin, draft -> {
            draft.setDaySpawn(placed);
            draft.expandVerticalBoundsFor(placed);
        });
    }

    void setMeetingArea(ServerPlayer admin, double radius) {
        PositionRegion placed = fromPlayer(admin, radius);
        owner.mutate(admin, draft -> {
            draft.setMeetingArea(placed);
            draft.expandVerticalBoundsFor(placed);
        });
    }

    void setDisplayName(ServerPlayer admin, String name) {
        owner.mutate(admin, draft -> draft.setDisplayName(name));
    }

    void setGameDefaults(ServerPlayer admin, GameConfig config) {
        // Validation runs before mutate, so a config that fails it never reaches the draft.
        GameConfigValidator.validate(config);
        owner.mutate(admin, draft -> draft.setGameDefaults(config));
    }

    /** Updates one registered setting inside the draft's default game configuration. */
    void setGameDefault(ServerPlayer admin, String setting, String value) {
        // Unknown setting names fail in require; definition.set derives the new config from the
        // current defaults, and it is then validated and stored through setGameDefaults.
        GameSettingDefinition definition = GameSettingCatalog.require(setting);
        setGameDefaults(admin, definition.set(owner.draft(admin).gameDefaults(), value));
    }

    void setMapRadius(ServerPlayer admin, double radius) {
        // Accepts any finite radius of at least 0.1; NaN and infinities fail isFinite.
        if (!Double.isFinite(radius) || radius < 0.1D) {
            throw VeiledOperationException.translated("error.veiled.map.radius_invalid", radius);
        }
        // With no play area yet, the centre comes from the player's position, so they must be in
        // their editor world; resizing an existing area keeps its centre and skips that check.
        if (owner.draft(admin).playArea() == null) {
            editorWorlds.requireCurrent(admin);
        }
        owner.mutate(admin, draft -> {
            PlayArea area = draft.playArea();
            // Only circular areas can be resized this way; any other shape raises
            // IllegalArgumentException inside the mutation.
            if (area != null && !(area instanceof CircularPlayArea)) {
                throw new IllegalArgumentException("Radius applies only to circular play areas");
            }
            // Example: an existing circle centred at (10, -4) with radius 50, given radius 80,
            // becomes a circle at (10, -4) with radius 80.
            draft.setPlayArea(new CircularPlayArea(area == null ? admin.getX() : area.centerX(),
                area == null ? admin.getZ() : area.centerZ(), radius));
        });
    }

    void setPlayAreaCenter(ServerPlayer admin) {
        editorWorlds.requireCurrent(admin);
        MapDraft draft = owner.draft(admin);
        PlayArea area = draft.playArea();
        if (area == null) {
            throw VeiledOperationException.translated("error.veiled.map.set_play_area_first");
        }
        // Moves the whole area by the offset from its centre to the player; a centre at (10, 20)
        // with the player at (15, 18) shifts it by (5, -2), keeping its shape and size.
        owner.mutate(admin, value -> value.setPlayArea(area.translated(
            admin.getX() - area.centerX(), admin.getZ() - area.centerZ())));
    }

    int addSlot(ServerPlayer admin) {
        MapDraft draft = owner.draft(admin);
        // Adding a slot changes the slot list, so it goes through mutatePositionalStructure.
        owner.mutatePositionalStructure(admin, MapDraft::addPlayerSlot);
        // Returns the last index in the slot list of the draft object fetched before the change;
        // with four slots after the add, that is 3.
        return draft.playerSlots().size() - 1;
    }

    void removeSlot(ServerPlayer admin, int index) {
        owner.mutatePositionalStructure(admin, draft -> draft.removePlayerSlot(index));
    }

    void moveSlot(ServerPlayer admin, int from, int to) {
        owner.mutatePositionalStructure(admin, draft -> draft.moveSlot(from, to));
    }

    void setSlotHouse(ServerPlayer admin, int index, double radius) {
        PositionRegion placed = fromPlayer(admin, radius);
        owner.mutate(admin, draft -> {
            draft.setSlotHouse(index, placed);
            draft.expandVerticalBoundsFor(placed);
        });
    }

    void clearSlotHouse(ServerPlayer admin, int index) {
        // Storing null clears that slot's house region.
        owner.mutate(admin, draft -> draft.setSlotHouse(index, null));
    }

    void setSlotSeat(ServerPlayer admin, int index, double radius) {
        PositionRegion placed = fromPlayer(admin, radius);
        owner.mutate(admin, draft -> {
            draft.setSlotMeetingSeat(index, placed);
            draft.expandVerticalBoundsFor(placed);
        });
    }

    void clearSlotSeat(ServerPlayer admin, int index) {
        owner.mutate(admin, draft -> draft.setSlotMeetingSeat(index, null));
    }

    void addExecutionPosition(ServerPlayer admin, double radius) {
        PositionRegion placed = fromPlayer(admin, radius);
        // Appending changes the list of execution positions, so this uses
        // mutatePositionalStructure, while replacing one at an existing index below uses plain
        // mutate.
        owner.mutatePositionalStructure(admin, draft -> {
            draft.addExecutionPosition(placed);
            draft.expandVerticalBoundsFor(placed);
        });
    }

    void clearExecutionPositions(ServerPlayer admin) {
        owner.mutatePositionalStructure(admin, MapDraft::clearExecutionPositions);
    }

    void setExecutionPosition(ServerPlayer admin, int index, double radius) {
        PositionRegion placed = fromPlayer(admin, radius);
        owner.mutate(admin, draft -> {
            draft.setExecutionPosition(index, placed);
            draft.expandVerticalBoundsFor(placed);
        });
    }

    void removeExecutionPosition(ServerPlayer admin, int index) {
        owner.mutatePositionalStructure(admin, draft -> draft.removeExecutionPosition(index));
    }

    void insertSlot(ServerPlayer admin, int index) {
        owner.mutatePositionalStructure(admin, draft -> draft.insertPlayerSlot(index));
    }

    void swapSlots(ServerPlayer admin, int first, int second) {
        owner.mutatePositionalStructure(admin, draft -> draft.swapPlayerSlots(first, second));
    }

    void resize(ServerPlayer admin, EditorTarget target, double radius) {
        PositionRegion old = requireTarget(admin, target);
        owner.mutate(admin, draft -> EditorTargets.set(draft, target, new PositionRegion(
            new PositionTarget(old.anchor(), radius, old.target().verticalTolerance()))));
    }

    void rotate(ServerPlayer admin, EditorTarget target, float yaw, float pitch) {
        // The target must exist before the pitch is checked; pitch must lie in -90 to 90
        // inclusive, while yaw is stored as given.
        PositionRegion old = requireTarget(admin, target);
        if (pitch < -90F || pitch > 90F) {
            throw VeiledOperationException.translated("error.veiled.map.pitch_invalid", pitch);
        }
        owner.mutate(admin, draft -> EditorTargets.set(draft, target, new PositionRegion(
            new PositionTarget(new PositionAnchor(old.x(), old.y(), old.z(), yaw, pitch),
                old.radius(), old.target().verticalTolerance()))));
    }

    void moveMarker(ServerPlayer admin, EditorTarget target) {
        editorWorlds.requireCurrent(admin);
        // Unlike place, this requires an already placed target; it moves the anchor to the player
        // and keeps yaw, pitch, radius and tolerance.
        PositionRegion old = requireTarget(admin, target);
        PositionAnchor anchor = new PositionAnchor(admin.getX(), admin.getY(), admin.getZ(), old.yaw(), old.pitch());
        PositionRegion placed = new PositionRegion(new PositionTarget(anchor, old.radius(), old.target().verticalTolerance()));
        placeTarget(admin, target, placed);
    }

    // === Marker placement and player-based regions ===
    private void placeTarget(ServerPlayer admin, EditorTarget target, PositionRegion placed) {
        // Setting the target and calling expandVerticalBoundsFor happen in the same mutation.
        owner.mutate(admin, draft -> {
            EditorTargets.set(draft, target, placed);
            draft.expandVerticalBoundsFor(placed);
        });
    }

    void gotoMarker(ServerPlayer admin, EditorTarget target) {
        PositionRegion region = requireTarget(admin, target);
        // Teleports to the target's stored region inside the level registered for the admin's id,
        // fetched through require.
        MinecraftPlayerAdapter.teleport(admin, editorWorlds.require(admin.getUUID()).level(), region);
    }

    PositionRegion fromPlayer(ServerPlayer player, double radius) {
        // The admin must be in their current editor world; yaw comes from getYRot and pitch from
        // getXRot.
        editorWorlds.requireCurrent(player);
        return new PositionRegion(
            player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), radius);
    }
}
