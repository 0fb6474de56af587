// Stand-in for Minecraft's Vec2 (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.phys;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;

/** Two floats, e.g. a rotation (yaw, pitch). */
public class Vec2 {
    /** Saved as a list of two floats. */
    public static final Codec<Vec2> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Vec2 value) {
            return DataResult.success(ops.createList(List.of(ops.createFloat(value.x), ops.createFloat(value.y))));
        }
    };

    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
