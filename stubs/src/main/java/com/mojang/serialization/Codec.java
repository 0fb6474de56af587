// Stand-in for DataFixerUpper's codec (no registry serves it); written from this mod's callers.
package com.mojang.serialization;

/** Encodes values of type A into any serialized format. */
public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return input == null ? DataResult.error("null string") : DataResult.success(ops.createString(input));
        }
    };

    Codec<Long> LONG = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long input) {
            return input == null ? DataResult.error("null long") : DataResult.success(ops.createLong(input));
        }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
