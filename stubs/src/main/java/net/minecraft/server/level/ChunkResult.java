// Stand-in for Minecraft's ChunkResult (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.level;

/** A loaded chunk, or why it could not be loaded. */
public record ChunkResult<T>(T value, String getError) {
    public static <T> ChunkResult<T> of(T value) {
        return new ChunkResult<>(value, null);
    }

    public static <T> ChunkResult<T> error(String error) {
        return new ChunkResult<>(null, error);
    }

    public boolean isSuccess() {
        return getError == null;
    }
}
