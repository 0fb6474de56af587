/*
 * Drives the editor save path against a real ServerLevel on a 25×25 stone floor, which is bound to
 * an admin player as its editing world. `createMap` places each marker by first moving the admin,
 * since the service reads positions from where the admin stands. `commit` persists a prepared
 * definition through the repository, then hands the checkpoint to `acknowledgeCheckpoint`. The
 * shared `waiting` flag is read through a supplier on every call, so a test can switch the game
 * out of the waiting state mid-test. The tests cover a publish round trip, a world issue that
 * blocks publishing but not a draft, and three refusals.
 */
package net.dornerex.veiled.map.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mojang.authlib.GameProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapStore;
import net.dornerex.veiled.map.publication.MapValidationService;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor save path as the save commands run it: the admin places the markers where it stands,
 * prepareSave validates, the repository persists and acknowledgeCheckpoint installs the result.
 */
class MapAdministrationTest {
    /**
     * A fresh directory per test, so the stores under maps start empty each time.
     */
    @TempDir Path root;
    /**
     * A one-element array gives the lambda a mutable value while the captured reference itself
     * stays final.
     */
    private final boolean[] waiting = {true};
    private ServerLevel level;
    private ServerPlayer admin;
    private MapRepository repository;
    private MapAdministrationService maps;

    @BeforeEach
    void openEditorWorld() throws Exception {
        LevelStorageSource.LevelStorageAccess storage = LevelStorageSource.createDefault(root).createAccess("world");
        MinecraftServer server = new MinecraftServer(storage, null, null, null, null, true);
        level = new ServerLevel(server, Runnable::run, storage, null, Level.OVERWORLD, new LevelStem(Holder.direct(
                new DimensionType(-64, 384, 384, false, true, false, 1, Optional.empty())), null), false, 0, List.of(), false);
        // The floor spans x and z from -12 to 12 at y=63, covering the circular play area of
        // radius 12. Markers placed at y=64 therefore stand on stone.
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
        }
        admin = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "admin"));
        repository = new MapRepository(new MapStore(root.resolve("maps")), new MapValidationService());
        EditorRuntimeRegistry worlds = new EditorRuntimeRegistry();
        // Binding the admin's UUID to this level is how the editor service finds the world to read
        // the admin's edits from.
        worlds.bind(admin.getUUID(), new RuntimeMap(null, "editor", level, WorldPurpose.EDIT));
        // The supplier re-reads waiting[0] on each call, so flipping the flag takes effect
        // immediately.
        maps = new MapAdministrationService(new MapEditorService(repository, worlds), () -> waiting[0]);
    }

    /** A small match map: day spawn, meeting circle, one slot and one execution spot. */
    private void createMap(String id, String template) {
        maps.create(admin, id, template, new CircularPlayArea(0, 0, 12), new PositionRegion(0, 64, 0, 0, 0, 1));
        admin.setPos(5, 64, 5);
        maps.setMeetingArea(admin, 4);
        maps.addSlot(admin);
        // The house marker lands at (-6, 64, -6); the world-issue test clears the floor beneath
        // exactly this spot.
        admin.setPos(-6, 64, -6);
        maps.setSlotHouse(admin, 0, 1);
        admin.setPos(4, 64, 4);
        maps.setSlotSeat(admin, 0, 1);
        admin.setPos(6, 64, 6);
        maps.addExecutionPosition(admin, 1);
    }

    /**
     * The workspace is looked up before persisting so its id and document snapshot belong to the
     * same edit that produced the definition. Persist runs before acknowledge, which receives its
     * result.
     */
    private void commit(MapDefinition definition, boolean draft) throws Exception {
        MapEditorWorkspace workspace = maps.workspaceFor(admin.getUUID());
        maps.acknowledgeCheckpoint(workspace.id(), repository.persistDefinition(definition, draft),
                workspace.document().snapshot(), 0);
    }

    @Test
    void validMapIsPublishedAndLoadsBackFromDisk() throws Exception {
        createMap("castle", "castle");
        assertEquals(List.of(), maps.validateDraft(admin));
        MapDefinition published = maps.prepareSave(admin);
        // The first publish of a new map yields revision 1.
        assertEquals(1, published.revision());
        commit(published, false);
        assertFalse(maps.status(admin.getUUID()).dirty());
        assertEquals(published, repository.get("castle"));
        // A second repository over the same directory must load an equal definition, proving the
        // map reached disk and is not only held in memory.
        assertEquals(published, new MapRepository(new MapStore(root.resolve("maps")), new MapValidationService()).get("castle"));
    }

    @Test
    void worldIssueBlocksPublishingButDraftStillSaves() throws Exception {
        createMap("castle", "castle");
        // Clears the 5×5 floor from -8 to -4, centred under the house at (-6, -6). That yields
        // exactly one ground_missing issue, at playerSlots[0].house.
        for (int x = -8; x <= -4; x++) {
            for (int z = -8; z <= -4; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.AIR.defaultBlockState(), 3);
        }
        assertEquals(List.of("map.world.ground_missing playerSlots[0].house"), maps.validateDraftReport(admin).issues()
                .stream().map(issue -> issue.code() + " " + issue.path()).toList());
        VeiledOperationException blocked = assertThrows(VeiledOperationException.class, () -> maps.prepareSave(admin));
        assertEquals(Optional.of("error.veiled.map.publish_blocked"), blocked.translationKey());
        // A blocked publish must write nothing to the published map file.
        assertFalse(Files.exists(root.resolve("maps/castle/map.json")));
        commit(maps.prepareDraftSave(admin), true);
        // The draft save stores only a draft; no published map appears.
        assertNull(repository.get("castle"));
        assertNotNull(repository.getDraft("castle"));
    }

    @Test
    void saveIsRefusedOutsideWaitingOnAStaleBaseAndOnASharedTemplate() throws Exception {
        createMap("castle", "castle");
        waiting[0] = false;
        // Outside the waiting state the save is refused by a game rule, while the draft stays
        // open.
        GameRuleException refused = assertThrows(GameRuleException.class, () -> maps.prepareSave(admin));
        assertEquals("MAP_EDITING_REQUIRES_WAITING", refused.code());
        assertNotNull(maps.findDraft(admin.getUUID()));
        waiting[0] = true;
        MapDefinition first = maps.prepareSave(admin);
        commit(first, false);
        // Writing revision 2 straight to the repository moves the stored map past the editor's
        // starting base, so the next save is refused as stale.
        repository.save(MapDraft.from(first).build(2));
        assertEquals(Optional.of("error.veiled.map.changed_since_edit_start"), assertThrows(VeiledOperationException.class,
                () -> maps.prepareDraftSave(admin)).translationKey());
        maps.cancel(admin);
        // After cancelling, a new map "keep" reuses template "castle", which the published castle
        // already uses, so saving it is refused as a shared template.
        createMap("keep", "castle");
        assertEquals(Optional.of("error.veiled.map.template_shared"), assertThrows(VeiledOperationException.class,
                () -> maps.prepareDraftSave(admin)).translationKey());
    }
}
