// Stand-in for the player animation library's layer access (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranim.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

/** Each player's animation layers, made by the registered factories the first time they are asked for. */
public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, Map<Identifier, IAnimation>> LAYERS = new WeakHashMap<>();

    private PlayerAnimationAccess() {
    }

    /** The player's layer with that id, or null when no factory registered it. */
    public static synchronized IAnimation getPlayerAnimationLayer(AbstractClientPlayer player, Identifier id) {
        Map<Identifier, IAnimation> layers = LAYERS.computeIfAbsent(player, owner -> {
            Map<Identifier, IAnimation> created = new LinkedHashMap<>();
            for (PlayerAnimationFactory.Entry entry : PlayerAnimationFactory.ANIMATION_DATA_FACTORY.entries()) {
                created.put(entry.id(), entry.factory().apply(owner));
            }
            return created;
        });
        return layers.get(id);
    }
}
