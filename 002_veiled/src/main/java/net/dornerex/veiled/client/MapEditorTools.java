/*
 * Client input for the map editor turns clicks and a key press into actions for the selected
 * target. Right-clicks become Place actions and the teleport key sends Goto actions. register()
 * hooks the block-use, item-use and end-of-tick events. Both paths go through send(), which
 * attaches the editor view's session id and draft revision.
 */
package net.dornerex.veiled.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.block.VeiledBlocks;
import net.dornerex.veiled.map.MapEditorAction;
import net.dornerex.veiled.network.payload.MapEditorActionPayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;

public final class MapEditorTools {
    private static final KeyMapping TELEPORT = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.veiled.editor_teleport",
            InputConstants.Type.KEYBOARD,
            10,
            KeyMapping.Category.register(Veiled.id("editor"))));

    private MapEditorTools() {
    }

    public static Component teleportKeyLabel() {
        return TELEPORT.getTranslatedKeyMessage();
    }

    public static void register() {
        UseBlockCallback.EVENT.register((player, level, hand, result) ->
                handleDefinitionClick(level, hand));
        UseItemCallback.EVENT.register((player, level, hand) ->
                handleDefinitionClick(level, hand));
        ClientTickEvents.END_CLIENT_TICK.register(MapEditorTools::tick);
    }

    /**
     * Returns SUCCESS only after sending a Place action; every other case returns PASS. Off-hand
     * and server-side calls pass, so only a client main-hand click can place.
     */
    static InteractionResult handleDefinitionClick(Level level, InteractionHand hand) {
        if (!level.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        var minecraft = Minecraft.getInstance();
        // Holding the room border block leaves the click to normal use, so that block can still be
        // placed while editing.
        if (minecraft.player != null
                && minecraft.player.getMainHandItem().is(VeiledBlocks.ROOM_BORDER.asItem())) {
            return InteractionResult.PASS;
        }
        if (!definitionModeActive(minecraft)) return InteractionResult.PASS;
        var target = ClientMapEditorState.selectedTarget();
        if (target == null) return InteractionResult.PASS;
        send(new MapEditorAction.Place(target));
        return InteractionResult.SUCCESS;
    }

    /**
     * Passes five flags: a view exists, the pointing state, a target is selected, the client is in
     * the view's dimension (compared as identifier strings), and a screen is open or there is no
     * player.
     */
    static boolean definitionModeActive(Minecraft minecraft) {
        var view = ClientMapEditorState.view();
        return MapEditorInteraction.consumesUse(
                view != null,
                ClientMapEditorState.pointing(),
                ClientMapEditorState.selectedTarget() != null,
                view != null
                        && minecraft.level != null
                        && minecraft.level.dimension().identifier().toString().equals(view.levelId()),
                minecraft.gui.screen() != null || minecraft.player == null);
    }

    private static void tick(Minecraft minecraft) {
        // Drains every queued press, so several presses in one tick each send a Goto. Presses made
        // with no target or with a screen open are consumed and dropped.
        while (TELEPORT.consumeClick()) {
            var target = ClientMapEditorState.selectedTarget();
            if (target != null && minecraft.gui.screen() == null) {
                send(new MapEditorAction.Goto(target));
            }
        }
    }

    public static void send(MapEditorAction action) {
        var view = ClientMapEditorState.view();
        // Without an editor view or a local player, the action is dropped with no feedback.
        if (view == null || Minecraft.getInstance().player == null) return;
        ClientPlayNetworking.send(new MapEditorActionPayload(
                view.sessionId(),
                view.draftRevision(),
                action));
    }
}
