// Stand-in for the player animation library's animation controller (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranim.animation;

import java.util.ArrayList;
import java.util.List;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.animation.layered.modifier.AbstractModifier;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.enums.PlayState;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;

/** Plays one triggered animation at a time on a player, with its first-person settings. */
public class PlayerAnimationController implements IAnimation {
    private final AbstractClientPlayer player;
    private final AnimationStateHandler stateHandler;
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration();
    private boolean firstPersonFollowsCamera;
    private int firstPersonTransitionLength;
    private Identifier currentAnimation;

    public PlayerAnimationController(AbstractClientPlayer player, AnimationStateHandler stateHandler) {
        this.player = player;
        this.stateHandler = stateHandler;
    }

    public void setFirstPersonMode(FirstPersonMode mode) {
        this.firstPersonMode = mode;
    }

    public void setFirstPersonConfiguration(FirstPersonConfiguration configuration) {
        this.firstPersonConfiguration = configuration;
    }

    public void setFirstPersonFollowsCamera(boolean follows) {
        this.firstPersonFollowsCamera = follows;
    }

    public void setFirstPersonTransitionLength(int ticks) {
        this.firstPersonTransitionLength = ticks;
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
    }

    /** Starts the named animation, replacing the current one. */
    public void triggerAnimation(Identifier animation) {
        this.currentAnimation = animation;
    }

    public void stop() {
        this.currentAnimation = null;
    }

    public Identifier getCurrentAnimation() {
        return currentAnimation;
    }

    @Override
    public boolean isActive() {
        return currentAnimation != null;
    }

    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, Identifier animation, float tickDelta);
    }
}
