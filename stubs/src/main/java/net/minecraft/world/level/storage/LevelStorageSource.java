// Stand-in for Minecraft's LevelStorageSource (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** A folder of world saves. */
public class LevelStorageSource {
    /**
     * Opens one save folder at a time, creating it if needed and locking its session file until
     * the access is closed. Paths inside the save resolve against that folder, and level.dat is
     * written through a staged file that is then moved over it.
     */
    private final Path baseDir;

    private LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path baseDir) {
        return new LevelStorageSource(baseDir);
    }

    /** Opens one save by folder name, holding its session lock until closed. */
    public LevelStorageAccess createAccess(String levelId) throws IOException {
        return new LevelStorageAccess(levelId, baseDir.resolve(levelId));
    }

    /** One open world save. */
    public static class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;
        private final FileChannel lockChannel;
        private final FileLock lock;

        LevelStorageAccess(String levelId, Path levelDirectory) throws IOException {
            this.levelId = levelId;
            this.levelDirectory = levelDirectory;
            Files.createDirectories(levelDirectory);
            this.lockChannel = FileChannel.open(levelDirectory.resolve(LevelResource.LOCK_FILE.id()),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock taken = lockChannel.tryLock();
            if (taken == null) {
                lockChannel.close();
                throw new IOException("The world " + levelDirectory + " is already open elsewhere");
            }
            this.lock = taken;
            lockChannel.write(java.nio.ByteBuffer.wrap("\u2603".getBytes(StandardCharsets.UTF_8)));
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.id()).normalize();
        }

        public Path getDimensionPath(ResourceKey<Level> dimension) {
            return DimensionType.getStorageFolder(dimension, levelDirectory);
        }

        /** Closes, reporting a failure on standard error instead of throwing it. */
        public void safeClose() {
            try {
                close();
            } catch (IOException failure) {
                System.err.println("Failed to unlock level " + levelId + ": " + failure);
            }
        }

        /** Writes level.dat (the level name and whether the world was set up); a failure is reported on standard error. */
        public void saveDataTag(WorldData data) {
            try {
                writeDataTag(data);
            } catch (IOException failure) {
                System.err.println("Failed to save level " + levelId + ": " + failure);
            }
        }

        private void writeDataTag(WorldData data) throws IOException {
            // Only the level name and the initialized flag are written, where Minecraft writes the
            // whole level data.
            CompoundTag root = new CompoundTag();
            CompoundTag levelData = new CompoundTag();
            levelData.putString("LevelName", data.getLevelName());
            levelData.putBoolean("initialized", data.overworldData().isInitialized());
            root.put("Data", levelData);
            Path target = getLevelPath(LevelResource.LEVEL_DATA_FILE);
            Path staged = target.resolveSibling("level.dat_new");
            try (OutputStream output = Files.newOutputStream(staged)) {
                NbtIo.writeCompressed(root, output);
            }
            // No level.dat_old backup is kept here, unlike Minecraft.
            Files.move(staged, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }

        @Override
        public void close() throws IOException {
            try {
                if (lock.isValid()) lock.release();
            } finally {
                lockChannel.close();
            }
        }
    }
}
