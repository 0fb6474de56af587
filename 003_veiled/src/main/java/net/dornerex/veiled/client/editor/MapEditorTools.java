/*
 * Client-side input for the map editor. Main-hand use clicks in definition mode become Place
 * actions for the selected target, and each press of the teleport key becomes a Goto action,
 * drained on every client tick. send wraps each action in a payload with the session id and draft
 * revision of the current view. The handlers share the selection and view kept in
 * ClientMapEditorState.
 */
package net.dornerex.veiled.client.editor;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.block.VeiledBlocks;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.network.payload.cartography.MapEditorActionPayload;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;

public final class MapEditorTools {
    /**
     * Registered with no default key in its own editor category, so it does nothing until the
     * player binds it.
     */
    private static final KeyMapping TELEPORT = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.veiled.editor_teleport",
            InputConstants.Type.KEYBOARD,
            InputConstants.UNKNOWN.getValue(),
            KeyMapping.Category.register(Veiled.id("editor"))));

    private MapEditorTools() {
    }

    public static Component teleportKeyLabel() {
        return TELEPORT.getTranslatedKeyMessage();
    }

    public static boolean teleportBound() {
        return !TELEPORT.isUnbound();
    }

    /// Unbinds the editor teleport key when it shares its key with the map key.
    /// Returns true if the binding was changed.
    public static boolean resolveMapConflict() {
        // An already unbound key, or one that differs from the map key, is left alone and false is
        // returned.
        if (TELEPORT.isUnbound() || !TELEPORT.same(VeiledKeyMappings.OPEN_MAP)) return false;
        TELEPORT.setKey(InputConstants.UNKNOWN);
        return true;
    }

    public static void register() {
        // Block and item use share one handler, so clicking on a block or into the air both place
        // the target.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> handleDefinitionClick(level, hand));
        UseItemCallback.EVENT.register((player, level, hand) -> handleDefinitionClick(level, hand));
        ClientTickEvents.END_CLIENT_TICK.register(MapEditorTools::tick);
    }

    /// Places the selected editor target on a main-hand client click while definition mode is active;
    /// clicks holding a room border item are passed through.
    static InteractionResult handleDefinitionClick(Level level, InteractionHand hand) {
        // Server-side calls and off-hand clicks pass, so a single click places at most once.
        if (!level.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;

        Minecraft minecraft = Minecraft.getInstance();
        // The room border check comes before the mode check, so holding that item always passes
        // the click on even in definition mode.
        if (minecraft.player != null && minecraft.player.getMainHandItem().is(VeiledBlocks.ROOM_BORDER.asItem())) {
            return InteractionResult.PASS;
        }
        if (!definitionModeActive(minecraft)) return InteractionResult.PASS;
        EditorTarget target = ClientMapEditorState.selectedTarget();
        if (target == null) return InteractionResult.PASS;

        send(new MapEditorAction.Place(target));
        // SUCCESS consumes the click so normal item or block use does not also happen.
        return InteractionResult.SUCCESS;
    }

    /// Whether a use click should define a point, based on the editor view, pointing state, selection,
    /// whether the player is in the edited level, and whether a screen or missing player blocks input.
    static boolean definitionModeActive(Minecraft minecraft) {
        MapEditorView view = ClientMapEditorState.view();
        return MapEditorInteraction.consumesUse(view != null, ClientMapEditorState.pointing(),
                ClientMapEditorState.selectedTarget() != null,
                view != null && minecraft.level != null
                        && minecraft.level.dimension().identifier().toString().equals(view.levelId()),
                minecraft.gui.screen() != null || minecraft.player == null);
    }

    private static void tick(Minecraft minecraft) {
        // The loop drains every press queued since the last tick; presses made while a screen is
        // open or with nothing selected are consumed and dropped.
        while (TELEPORT.consumeClick()) {
            EditorTarget target = ClientMapEditorState.selectedTarget();
            if (target != null && minecraft.gui.screen() == null) {
                send(new MapEditorAction.Goto(target));
            }
        }
    }

    public static void send(MapEditorAction action) {
        MapEditorView view = ClientMapEditorState.view();
        // Actions are dropped without notice when there is no editor view or no player.
        if (view == null || Minecraft.getInstance().player == null) return;
        // The payload carries the session id and draft revision of the view current at send time.
        ClientPlayNetworking.send(new MapEditorActionPayload(view.sessionId(), view.draftRevision(), action));
    }
}
