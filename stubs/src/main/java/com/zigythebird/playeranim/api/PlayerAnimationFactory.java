// Stand-in for the player animation library's layer factory registry (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranim.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

/** Factories that give every player its animation layers, by id and priority. */
public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();

    private final List<Entry> factories = new ArrayList<>();

    private PlayerAnimationFactory() {
    }

    public synchronized void registerFactory(Identifier id, int priority,
            Function<AbstractClientPlayer, IAnimation> factory) {
        factories.add(new Entry(id, priority, factory));
        factories.sort(Comparator.comparingInt(Entry::priority));
    }

    synchronized List<Entry> entries() {
        return List.copyOf(factories);
    }

    record Entry(Identifier id, int priority, Function<AbstractClientPlayer, IAnimation> factory) {
    }
}
