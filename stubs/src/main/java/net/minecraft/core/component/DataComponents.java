// Stand-in for Minecraft's DataComponents (host game, not served by any registry); written from this mod's callers.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;

/** The vanilla components this mod reads or writes. */
public final class DataComponents {
    /**
     * Only encoding is given here, and it writes the number with createLong, so NBT gets a long
     * tag; vanilla's codec writes an int tag, and vanilla's max_damage requires a value above
     * zero, where this stub accepts zero.
     */
    private static final Codec<Integer> NON_NEGATIVE_INT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) {
            return value == null || value < 0 ? DataResult.error("Value must be non-negative: " + value) : DataResult.success(ops.createLong(value));
        }
    };

    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage",
            DataComponentType.<Integer>builder().persistent(NON_NEGATIVE_INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            DataComponentType.<Integer>builder().persistent(NON_NEGATIVE_INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), builder.build());
    }
}
