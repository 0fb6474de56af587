/*
 * Adjusts player name tag visibility after vanilla's shouldShowName has answered. Ordinary
 * observers in an observed match follow a fixed distance rule. For any other player during a match
 * that has not ended, a name vanilla would show stays visible only while the camera is aimed at
 * that player.
 */
package net.dornerex.veiled.mixin.client.observer;

import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AvatarRenderer.class)
public abstract class PlayerNameVisibilityMixin {
    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/Avatar;D)Z", at = @At("RETURN"), cancellable = true)
    private void veiled$hideNamesUnlessLookedAt(Avatar avatar, double distance,
            CallbackInfoReturnable<Boolean> callback) {
        if (avatar instanceof Player target
                && (ClientAudienceState.inObservedMatch() && ClientAudienceState.isOrdinaryObserver(target.getUUID()))) {
            Minecraft minecraft = Minecraft.getInstance();
            // distance is compared with range squared, so it is squared: a discrete observer at 40
            // blocks gives 1600, which is not below 1024, so the name hides.
            double range = target.isDiscrete() ? 32.0 : 64.0;
            callback.setReturnValue(!minecraft.gui.hud.isHidden()
                    && target != minecraft.getCameraEntity() && distance < range * range);
            return;
        }
        PlayerGameView view = ClientGameState.view();
        // This branch can only hide names: it keeps the vanilla answer for non-players, no game
        // view, a finished match, or a name vanilla already hides.
        if (!(avatar instanceof Player) || view == null || view.phase() == MatchPhase.GAME_END
                || !callback.getReturnValue()) return;
        // During a match, only show a player's name while the camera is aimed at them
        Entity camera = Minecraft.getInstance().getCameraEntity();
        if (camera == null) {
            callback.setReturnValue(false);
            return;
        }
        Vec3 start = camera.getEyePosition(1.0F);
        Vec3 direction = camera.getViewVector(1.0F).scale(64.0);
        // The block ray ends at the first solid hit within 64 blocks, so players behind a wall
        // fall outside the entity search.
        Vec3 end = camera.pick(64.0, 1.0F, false).getLocation();
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, start, end,
                camera.getBoundingBox().expandTowards(direction).inflate(1.0),
                entity -> entity instanceof Player && !entity.isSpectator(),
                start.distanceToSqr(end));
        // A non-spectator player nearer along the ray takes the hit, so the target's name hides.
        if (hit == null || hit.getEntity() != avatar) callback.setReturnValue(false);
    }
}
