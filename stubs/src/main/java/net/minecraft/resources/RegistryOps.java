// Stand-in for Minecraft's RegistryOps (host game, not served by any registry); written from this mod's callers.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import net.minecraft.core.HolderLookup;

/** A format's ops that also know the registries, so registry references can be encoded. */
public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        this.delegate = delegate;
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public T createLong(long value) { return delegate.createLong(value); }
    @Override public T createMap(Map<T, T> entries) { return delegate.createMap(entries); }
    @Override public T createList(List<T> values) { return delegate.createList(values); }
    @Override public T createDouble(double value) { return delegate.createDouble(value); }
    @Override public T createFloat(float value) { return delegate.createFloat(value); }

    @Override
    public String toString() {
        return "RegistryOps[" + delegate + "]";
    }
}
