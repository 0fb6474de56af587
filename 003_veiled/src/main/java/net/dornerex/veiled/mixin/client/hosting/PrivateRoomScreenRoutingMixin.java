/*
 * Hooks screen changes and rendering in Gui. A requested screen can be refused by either of two
 * inventory gates and can be swapped by RoomNavigation.route before vanilla installs it. After
 * installation, each listener is told which screen is actually showing. Each frame first flushes
 * pending UI refreshes and then draws the room presentation under the screen, and the game does
 * not pause while room navigation is required.
 */
package net.dornerex.veiled.mixin.client.hosting;

import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.observer.ClientObserverInventory;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.panorama.RoomPresentation;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientUiRefresh;
import net.dornerex.veiled.client.session.ClientVeiledInventory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Gui.class)
public abstract class PrivateRoomScreenRoutingMixin {
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true, order = 900)
    private void veiled$acceptInventoryResponse(Screen requested, CallbackInfo ci) {
        // The veiled inventory gate is consulted only when the observer gate accepts, so a screen
        // the observer gate refuses never reaches the second gate.
        if (!ClientObserverInventory.acceptScreen(Minecraft.getInstance(), requested)) {
            ci.cancel();
        } else if (!ClientVeiledInventory.acceptScreen(Minecraft.getInstance(), requested)) {
            ci.cancel();
        }
    }

    /**
     * The routed screen replaces the argument, so vanilla installs whatever route returns rather
     * than the requested screen.
     */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen veiled$routePrivateRoom(Screen requested) { return RoomNavigation.route(requested); }

    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void veiled$refreshBeforeScreenSelection(CallbackInfo ci) {
        // Runs at the start of extractRenderState, so refreshes queued since the last frame are
        // applied before this frame's screen is drawn.
        ClientUiRefresh.flush(Minecraft.getInstance());
    }

    @Redirect(method = "extractRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderStateWithTooltipAndSubtitles(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"))
    private void veiled$composeRoom(Screen screen, GuiGraphicsExtractor graphics, int x, int y, float delta) {
        // The room presentation is extracted first, so the screen's content, tooltips and
        // subtitles are layered after it in the same graphics.
        RoomPresentation.extract(screen, graphics);
        screen.extractRenderStateWithTooltipAndSubtitles(graphics, x, y, delta);
    }

    @Inject(method = "setScreen", at = @At("RETURN"))
    private void veiled$recordScreenChange(Screen requested, CallbackInfo ci) {
        // Every listener gets the screen read back from Gui after setScreen, which can differ from
        // requested because of routing.
        ClientVeiledInventory.screenChanged(((Gui) (Object) this).screen());
        ClientObserverInventory.screenChanged(((Gui) (Object) this).screen());
        RoomNavigation.screenChanged(((Gui) (Object) this).screen());
        ClientOnboarding.screenChanged(((Gui) (Object) this).screen());
        ClientUiOpening.installed(((Gui) (Object) this).screen());
    }

    @Inject(method = "isPausing", at = @At("RETURN"), cancellable = true)
    private void veiled$keepRoomTicking(CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces false: with no room navigation required the vanilla answer stands.
        if (RoomNavigation.required()) cir.setReturnValue(false);
    }
}
