/*
 * Overrides the name tag decision for player avatars in two cases. An ordinary observer seen
 * during an observed match gets a fixed range test. Otherwise, while a game view exists and its
 * phase is not GAME_END, a name that vanilla would show stays visible only when a ray of up to 64
 * blocks from the camera hits that player first.
 */
package net.dornerex.veiled.mixin.client;

import net.dornerex.veiled.client.ClientAudienceState;
import net.dornerex.veiled.client.ClientGameState;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.network.view.PlayerGameView;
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

/**
 * During a match, shows a player's name only while the camera looks at that player;
 * ordinary observers in an observed match use a plain distance check instead.
 */
@Mixin(AvatarRenderer.class)
public abstract class PlayerNameVisibilityMixin {
    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/Avatar;D)Z", at = @At("RETURN"), cancellable = true)
    private void veiled$hideNamesUnlessLookedAt(Avatar avatar, double distance, CallbackInfoReturnable<Boolean> cir) {
        if (avatar instanceof Player player && ClientAudienceState.inObservedMatch()
                && ClientAudienceState.isOrdinaryObserver(player.getUUID())) {
            Minecraft client = Minecraft.getInstance();
            // Distance is squared, as the comparison with range * range shows. A sneaking observer
            // 40 blocks away gives 1600, which is above 32*32=1024, so the name is hidden;
            // standing, the limit is 4096, so it shows.
            double range = player.isDiscrete() ? 32 : 64;
            // This result replaces vanilla's entirely; a hidden HUD, or the observer being the
            // camera itself, hides the name.
            cir.setReturnValue(!client.gui.hud.isHidden() && player != client.getCameraEntity() && distance < range * range);
            return;
        }
        PlayerGameView view = ClientGameState.view();
        // Non-player avatars, no game view, or the end phase keep vanilla's answer.
        if (!(avatar instanceof Player) || view == null || view.phase() == MatchPhase.GAME_END) return;
        // A name that vanilla already hides is never revealed by the ray test.
        if (!cir.getReturnValueZ()) return;
        Entity camera = Minecraft.getInstance().getCameraEntity();
        // With no camera entity, nothing can be looked at, so the name is hidden.
        if (camera == null) {
            cir.setReturnValue(false);
            return;
        }
        Vec3 eye = camera.getEyePosition(1.0F);
        Vec3 view64 = camera.getViewVector(1.0F).scale(64.0);
        // pick ignores fluids and stops at the first block within 64 blocks, so a player behind a
        // wall is out of reach of the entity search.
        Vec3 end = camera.pick(64.0, 1.0F, false).getLocation();
        // The search box is the camera's box stretched 64 blocks along the view and grown by one.
        // Only non-spectator players count, and hits must be nearer than the block hit.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(camera, eye, end,
                camera.getBoundingBox().expandTowards(view64).inflate(1.0),
                entity -> entity instanceof Player player && !player.isSpectator(), eye.distanceToSqr(end));
        // Only the nearest player in the ray keeps a name; every other avatar is hidden even where
        // vanilla would show it.
        if (hit == null || hit.getEntity() != avatar) cir.setReturnValue(false);
    }
}
