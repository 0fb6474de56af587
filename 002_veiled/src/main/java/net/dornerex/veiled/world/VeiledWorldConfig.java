/*
 * Holds the server-wide settings for the lobby, new map creation, acoustic compilation,
 * preparation timeouts and limits, navigation and geometry caching. Each shorter constructor drops
 * the last component and chains to the next longer one with a default. The three-argument form
 * therefore reaches the canonical one with every default filled in.
 */
package net.dornerex.veiled.world;

import java.util.Objects;

import net.dornerex.veiled.acoustic.AcousticCompilationBudget;
import net.dornerex.veiled.acoustic.AcousticScanMode;
import net.dornerex.veiled.acoustic.AcousticSearchMode;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.navigation.NavigationPublicationMode;

public record VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn,
        String newMapStemId, AcousticCompilationBudget acousticBudget,
        PreparationTimeouts preparationTimeouts, AcousticScanMode acousticScanMode,
        PreparationLimits preparationLimits, boolean navigationGraphSharing,
        NavigationPublicationMode navigationPublicationMode,
        AcousticSearchMode acousticSearchMode, int geometryCacheSections) {

    /**
     * Only these two enums and the cache size are checked; the other components, the timeouts and
     * limits among them, may be null.
     */
    public VeiledWorldConfig {
        Objects.requireNonNull(navigationPublicationMode);
        Objects.requireNonNull(acousticSearchMode);
        if (geometryCacheSections <= 0)
            throw new IllegalArgumentException("Geometry cache sections must be positive");
    }

    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn,
            String newMapStemId, AcousticCompilationBudget acousticBudget,
            PreparationTimeouts timeouts, AcousticScanMode mode,
            PreparationLimits limits, boolean sharing,
            NavigationPublicationMode publicationMode) {
        // Defaults for the last two components: SYNCHRONOUS_INDEXED acoustic search and 1024
        // geometry cache sections.
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, timeouts, mode,
                limits, sharing, publicationMode,
                AcousticSearchMode.SYNCHRONOUS_INDEXED, 1024);
    }

    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn,
            String newMapStemId, AcousticCompilationBudget acousticBudget,
            PreparationTimeouts timeouts, AcousticScanMode mode,
            PreparationLimits limits, boolean sharing) {
        // Navigation publication defaults to REQUIRED.
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, timeouts, mode,
                limits, sharing, NavigationPublicationMode.REQUIRED);
    }

    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn,
            String newMapStemId, AcousticCompilationBudget acousticBudget,
            PreparationTimeouts timeouts, AcousticScanMode mode,
            PreparationLimits limits) {
        // Navigation graph sharing defaults to on.
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, timeouts, mode,
                limits, true);
    }
    /**
     * The default acoustic scan budget per tick is 10,000 cells and 10,000,000 ns, which is 10 ms.
     */
    public static final int DEFAULT_SCAN_CELLS = 10_000;
    public static final long DEFAULT_SCAN_NANOS = 10_000_000L;
    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget, PreparationTimeouts preparationTimeouts,
            AcousticScanMode acousticScanMode) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, preparationTimeouts,
                acousticScanMode, PreparationLimits.DEFAULT);
    }

    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget, PreparationTimeouts preparationTimeouts) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, preparationTimeouts,
                AcousticScanMode.BUDGETED);
    }

    /**
     * In the order create world, chunk load, acoustic, session: 2 minutes, 2 minutes, 10 minutes
     * and 1 minute, given in milliseconds.
     */
    public static final PreparationTimeouts DEFAULT_TIMEOUTS = new PreparationTimeouts(120_000L, 120_000L, 600_000L, 60_000L);

    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId,
            AcousticCompilationBudget acousticBudget) {
        this(lobbyLevelId, lobbySpawn, newMapStemId, acousticBudget, DEFAULT_TIMEOUTS);
    }

    public VeiledWorldConfig(String lobbyLevelId, PositionRegion lobbySpawn, String newMapStemId) {
        // The full chain from here gives the default budget and timeouts, BUDGETED scanning,
        // PreparationLimits.DEFAULT, sharing on, REQUIRED publication, SYNCHRONOUS_INDEXED search
        // and 1024 sections.
        this(lobbyLevelId, lobbySpawn, newMapStemId,
                new AcousticCompilationBudget(DEFAULT_SCAN_CELLS, DEFAULT_SCAN_NANOS));
    }
}
