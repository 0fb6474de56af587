// Stand-in for Minecraft's NbtAccounter (host game, not served by any registry); written from this mod's callers.
package net.minecraft.nbt;

/** Counts the bytes and nesting depth read, and refuses input beyond the limits. */
public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public void accountBytes(long bytes) {
        if (usage + bytes > quota) throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + (usage + bytes) + " bytes where max allowed: " + quota);
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    public void popDepth() {
        depth--;
    }

    public long getUsage() {
        return usage;
    }
}
