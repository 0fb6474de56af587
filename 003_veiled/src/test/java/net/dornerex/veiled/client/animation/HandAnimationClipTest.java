/*
 * A bare client with a level and one remote player is built, and the Veiled hand animations are
 * registered. The test then steps that player's hand state through six values, firing the
 * end-of-tick event after each, and records the clip the player's hand layer is playing. The first
 * state has no earlier state, so it plays the plain pose clip. Every later step plays the clip
 * that leads from the previous state to the new one.
 */
package net.dornerex.veiled.client.animation;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import java.nio.file.Files;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.session.ClientHandState;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.Test;

/** The hand layer plays the clip that leads from where the hand was to the state the server sent. */
class HandAnimationClipTest {
    @Test
    void firstSightSnapsToThePoseAndChangesPlayTheClipFromThePreviousState() throws Exception {
        Minecraft client = new Minecraft(Files.createTempDirectory("hands").toFile(), new User("p", UUID.randomUUID()), null);
        client.level = new ClientLevel(Level.OVERWORLD, Holder.direct(new DimensionType(-64, 384, 384, false, true, false, 1, Optional.empty())));
        RemotePlayer other = new RemotePlayer(client.level, new GameProfile(UUID.randomUUID(), "q"));
        // The player is added to the client's level, and that level is the one the tick event
        // receives through the client.
        client.level.addFreshEntity(other);
        // Registration comes before the layer lookup, because that lookup reads the layer
        // registered under "hand_animation".
        VeiledHandAnimations.register();
        var controller = (PlayerAnimationController) PlayerAnimationAccess.getPlayerAnimationLayer(other, Veiled.id("hand_animation"));
        String clips = "";
        // Traced: UP → right_hand_up, UP→POINTING → raised_to_point_right_hand, POINTING→UP →
        // point_to_raised_right_hand, UP→DOWN → lower_right_hand, DOWN→POINTING →
        // point_right_hand, POINTING→DOWN → lower_point_right_hand.
        for (HandState state : new HandState[] {HandState.UP, HandState.POINTING, HandState.UP, HandState.DOWN, HandState.POINTING, HandState.DOWN}) {
            ClientHandState.set(other.getUUID(), state);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            // "-" marks a step where no clip was playing, and the expected string has none.
            clips += " " + (controller.isActive() ? controller.getCurrentAnimation().getPath() : "-");
        }
        assertEquals(" right_hand_up raised_to_point_right_hand point_to_raised_right_hand lower_right_hand point_right_hand"
                + " lower_point_right_hand", clips);
    }
}
