// Stand-in for Minecraft's SoundEvents (host game, not served by any registry); written from this mod's callers.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The vanilla sounds this mod plays. */
public final class SoundEvents {
    /**
     * Only these four sounds are registered in this stub, whereas Minecraft's SoundEvents
     * registers every vanilla sound when the class loads.
     */
    public static final SoundEvent BOOK_PAGE_TURN = register("item.book.page_turn");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge_complete");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_SNARE = Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT,
            Identifier.withDefaultNamespace("block.note_block.snare"),
            SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block.note_block.snare")));

    public static final Holder.Reference<SoundEvent> PLAYER_ATTACK_NODAMAGE = Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT,
            Identifier.withDefaultNamespace("entity.player.attack.nodamage"),
            SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("entity.player.attack.nodamage")));

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
