// Stand-in for Minecraft's DerivedLevelData (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.storage;

/** The data of an extra level: everything read from the wrapped (overworld) data; writes are ignored. */
public class DerivedLevelData implements ServerLevelData {
    private final WorldData worldData;
    private final ServerLevelData wrapped;

    public DerivedLevelData(WorldData worldData, ServerLevelData wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }

    @Override public RespawnData getRespawnData() { return wrapped.getRespawnData(); }
    @Override public void setSpawn(RespawnData spawn) { }
    @Override public long getGameTime() { return wrapped.getGameTime(); }
    @Override public void setGameTime(long gameTime) { }
    @Override public boolean isInitialized() { return wrapped.isInitialized(); }
    @Override public void setInitialized(boolean initialized) { }
}
