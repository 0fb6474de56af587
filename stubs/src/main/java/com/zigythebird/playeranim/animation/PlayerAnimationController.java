// Stand-in for the player animation library's animation controller (no registry serves it); written from this mod's callers.
package com.zigythebird.playeranim.animation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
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
    /**
     * This stub stores the state handler but never calls it, so a handler that returns STOP
     * changes nothing here, whereas the library's controller consults its handler while an
     * animation plays to decide whether it goes on.
     */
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

    /**
     * Modifiers are only stored in this stub, like the first-person settings above, whereas the
     * library applies a controller's modifiers to how its animation is shown.
     */
    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
    }

    /**
     * Starts the named animation, replacing the current one. The clip is looked up as the library
     * reads them, under assets/<namespace>/player_animations/<path>.json, keyed by its path in
     * "animations"; a clip not found there is reported and stops the layer.
     */
    public void triggerAnimation(Identifier animation) {
        this.currentAnimation = clipExists(animation) ? animation : null;
        if (currentAnimation == null) System.err.println("Missing player animation " + animation);
    }

    private static boolean clipExists(Identifier animation) {
        String file = "assets/" + animation.getNamespace() + "/player_animations/" + animation.getPath() + ".json";
        InputStream input = PlayerAnimationController.class.getClassLoader().getResourceAsStream(file);
        if (input == null) return false;
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonObject clips = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("animations");
            return clips != null && clips.has(animation.getPath());
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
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
