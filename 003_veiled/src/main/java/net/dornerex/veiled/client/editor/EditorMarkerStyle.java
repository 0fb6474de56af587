/*
 * Maps each editor marker kind to a particle type and a text colour. Both switches cover every
 * constant and have no default branch.
 */
package net.dornerex.veiled.client.editor;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

public final class EditorMarkerStyle {
    private EditorMarkerStyle() {}

    /**
     * SEAT and MEETING both use END_ROD, so only their text colour tells them apart.
     */
    public static ParticleOptions particle(EditorMarkerKind kind) {
        return switch (kind) {
            case HOUSE -> ParticleTypes.HAPPY_VILLAGER;
            case SEAT -> ParticleTypes.END_ROD;
            case EXECUTION -> ParticleTypes.FLAME;
            case DAY -> ParticleTypes.SOUL_FIRE_FLAME;
            case MEETING -> ParticleTypes.END_ROD;
            case PLAY_AREA -> ParticleTypes.WAX_ON;
            case WARNING -> ParticleTypes.WAX_OFF;
            case INVALID -> ParticleTypes.CRIT;
        };
    }

    /**
     * The values are 24-bit RGB with the top byte zero.
     */
    public static int textColor(EditorMarkerKind kind) {
        return switch (kind) {
            case HOUSE -> 0x55FF55;
            case SEAT -> 0x55FFFF;
            case EXECUTION -> 0xFF5555;
            case DAY -> 0xFFFF55;
            case MEETING -> 0xBB88FF;
            case PLAY_AREA -> 0xFFFFFF;
            case WARNING -> 0xFFAA00;
            case INVALID -> 0xFF3333;
        };
    }
}
