/*
 * Holds the immutable world settings and accepts them through a chain of constructors: each
 * shorter constructor supplies defaults and delegates to the next longer one, ending at the full
 * constructor, which validates and assigns. The chain's defaults are a budget of 10,000 cells and
 * 10,000,000 ns, DEFAULT_TIMEOUTS, BUDGETED scanning, PreparationLimits.DEFAULT, graph sharing on,
 * REQUIRED publication, SYNCHRONOUS_INDEXED search, 1024 geometry sections, zero retention bytes
 * and a 30,000 ms shutdown budget. withArtifactRetentionBytes copies through the full constructor,
 * so its checks apply again.
 */
package net.dornerex.veiled.infrastructure.world;

import java.util.Objects;

import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationBudget;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticScanMode;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticSearchMode;
import net.dornerex.veiled.infrastructure.navigation.runtime.NavigationPublicationMode;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationLimits;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationTimeouts;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;

public record VeiledWorldConfig(
        String lobbyLevelId,
        PositionRegion lobbySpawn,
        String newMapStemId,
        AcousticCompilationBudget acousticBudget,
        PreparationTimeouts preparationTimeouts,
        AcousticScanMode acousticScanMode,
        PreparationLimits preparationLimits,
        boolean navigationGraphSharing,
        NavigationPublicationMode navigationPublicationMode,
        AcousticSearchMode acousticSearchMode,
        int geometryCacheSections,
        long artifactRetentionBytes,
        long shutdownBudgetMillis) {
    /**
     * 30 seconds; the full constructor rejects any value at or below zero or above
     * ShutdownDeadline.MAX_BUDGET.
     */
    public static final long DEFAULT_SHUTDOWN_MILLIS = 30_000L;
    public static final int DEFAULT_SCAN_CELLS = 10_000;
    /**
     * 10,000,000 ns is 10 ms of scanning per tick, paired with DEFAULT_SCAN_CELLS in the
     * three-argument constructor.
     */
    public static final long DEFAULT_SCAN_NANOS = 10_000_000L;
    /**
     * Arguments follow the order WorldConfigStore reads them: 120,000 ms to create the world,
     * 120,000 ms for chunk loading, 600,000 ms for acoustics and 60,000 ms for the session.
     */
    public static final PreparationTimeouts DEFAULT_TIMEOUTS =
            new PreparationTimeouts(120_000L, 120_000L, 600_000L, 60_000L);

    /**
     * Twelve-argument form that fills in DEFAULT_SHUTDOWN_MILLIS.
     */
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget, PreparationTimeouts timeouts, AcousticScanMode mode,
            PreparationLimits limits, boolean sharing, NavigationPublicationMode publicationMode,
            AcousticSearchMode searchMode, int geometryCacheSections, long artifactRetentionBytes) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, timeouts, mode, limits, sharing,
                publicationMode, searchMode, geometryCacheSections, artifactRetentionBytes, DEFAULT_SHUTDOWN_MILLIS);
    }

    /**
     * Eleven-argument form that sets artifact retention to zero bytes and then picks up the
     * default shutdown budget.
     */
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget, PreparationTimeouts timeouts, AcousticScanMode mode,
            PreparationLimits limits, boolean sharing, NavigationPublicationMode publicationMode,
            AcousticSearchMode searchMode, int geometryCacheSections) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, timeouts, mode, limits, sharing,
                publicationMode, searchMode, geometryCacheSections, 0L);
    }

    /**
     * Only this constructor checks values; the other components are stored as passed, so a null
     * level id, spawn, stem, budget, timeouts, scan mode or limits is accepted here.
     */
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget, PreparationTimeouts preparationTimeouts,
            AcousticScanMode acousticScanMode, PreparationLimits preparationLimits,
            boolean navigationGraphSharing, NavigationPublicationMode navigationPublicationMode,
            AcousticSearchMode acousticSearchMode, int geometryCacheSections,
            long artifactRetentionBytes, long shutdownBudgetMillis) {
        // The shutdown budget is checked first, so a config wrong in several ways reports this
        // message; a zero or negative budget throws before retention bytes are looked at.
        if (shutdownBudgetMillis <= 0L
                || shutdownBudgetMillis > ShutdownDeadline.MAX_BUDGET.toMillis()) {
            throw new IllegalArgumentException("Shutdown budget must be between 1 and 300000 ms");
        }
        if (artifactRetentionBytes < 0L) {
            throw new IllegalArgumentException("Artifact retention bytes must be nonnegative");
        }
        Objects.requireNonNull(navigationPublicationMode);
        Objects.requireNonNull(acousticSearchMode);
        // Zero sections is rejected just like negatives; 1024 is the value the shorter
        // constructors supply.
        if (geometryCacheSections <= 0) {
            throw new IllegalArgumentException("Geometry cache sections must be positive");
        }
        this.lobbyLevelId = lobbyLevelId;
        this.lobbySpawn = lobbySpawn;
        this.newMapStemId = newMapStemId;
        this.acousticBudget = acousticBudget;
        this.preparationTimeouts = preparationTimeouts;
        this.acousticScanMode = acousticScanMode;
        this.preparationLimits = preparationLimits;
        this.navigationGraphSharing = navigationGraphSharing;
        this.navigationPublicationMode = navigationPublicationMode;
        this.acousticSearchMode = acousticSearchMode;
        this.geometryCacheSections = geometryCacheSections;
        this.artifactRetentionBytes = artifactRetentionBytes;
        this.shutdownBudgetMillis = shutdownBudgetMillis;
    }

    /**
     * Adds SYNCHRONOUS_INDEXED search and a 1024-section geometry cache.
     */
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget, PreparationTimeouts timeouts, AcousticScanMode mode,
            PreparationLimits limits, boolean sharing, NavigationPublicationMode publicationMode) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, timeouts, mode, limits, sharing,
                publicationMode, AcousticSearchMode.SYNCHRONOUS_INDEXED, 1024);
    }

    /**
     * Adds REQUIRED navigation publication.
     */
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget, PreparationTimeouts timeouts, AcousticScanMode mode,
            PreparationLimits limits, boolean sharing) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, timeouts, mode, limits, sharing,
                NavigationPublicationMode.REQUIRED);
    }

    /**
     * Adds navigation graph sharing, enabled.
     */
    public VeiledWorldConfig(
            String lobbyLevelId,
            PositionRegion lobbySpawn,
            String newMapStemId,
            AcousticCompilationBudget acousticBudget,
            PreparationTimeouts timeouts,
            AcousticScanMode mode,
            PreparationLimits limits) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, timeouts, mode, limits, true);
    }

    /**
     * Adds PreparationLimits.DEFAULT.
     */
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget, PreparationTimeouts preparationTimeouts,
            AcousticScanMode acousticScanMode) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, preparationTimeouts, acousticScanMode,
                PreparationLimits.DEFAULT);
    }

    /**
     * Adds the BUDGETED scan mode.
     */
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget, PreparationTimeouts preparationTimeouts) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, preparationTimeouts, AcousticScanMode.BUDGETED);
    }

    /**
     * Adds DEFAULT_TIMEOUTS.
     */
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, DEFAULT_TIMEOUTS);
    }

    /**
     * Shortest form: only level, spawn and stem are given, and every remaining component comes
     * from the defaults gathered while passing down the whole chain.
     */
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId) {
        this(lobbyLevelId, lobbySpawn, newMapStemId,
                new AcousticCompilationBudget(DEFAULT_SCAN_CELLS, DEFAULT_SCAN_NANOS));
    }

    /**
     * Copies every component except retention; because it goes through the full constructor, a
     * negative byte count throws IllegalArgumentException.
     */
    public VeiledWorldConfig withArtifactRetentionBytes(long bytes) {
        return new VeiledWorldConfig(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget,
                preparationTimeouts, acousticScanMode, preparationLimits, navigationGraphSharing,
                navigationPublicationMode, acousticSearchMode, geometryCacheSections, bytes,
                shutdownBudgetMillis);
    }
}
