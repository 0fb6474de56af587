/*
 * A single grimoire annotation: a mark type plus a detail id that only STATUS marks carry, with
 * one factory per type.
 */
package net.dornerex.veiled.game.information;

import java.util.Objects;

public record GrimoireMark(GrimoireMarkType type, String detailId) {
    /**
     * STATUS marks must name a status id, and PROTECTED or MURDER_TARGET marks must have none.
     * Equality therefore rests only on meaningful fields.
     */
    public GrimoireMark {
        Objects.requireNonNull(type);
        if (type == GrimoireMarkType.STATUS && detailId == null) {
            throw new IllegalArgumentException("STATUS Grimoire mark requires detailId");
        }
        if (type != GrimoireMarkType.STATUS && detailId != null) {
            throw new IllegalArgumentException(type + " Grimoire mark must not have detailId");
        }
    }

    public static GrimoireMark status(String statusId) {
        return new GrimoireMark(GrimoireMarkType.STATUS, statusId);
    }

    public static GrimoireMark protectedPlayer() {
        return new GrimoireMark(GrimoireMarkType.PROTECTED, null);
    }

    public static GrimoireMark murderTarget() {
        return new GrimoireMark(GrimoireMarkType.MURDER_TARGET, null);
    }
}
