/*
 * Describes a room screen's current place as a closed set of route records, each answering
 * section(): Page carries its section directly, Presets, Admissions and Setting fix LOBBY, ACCESS
 * and RULES, and Options reuses its origin's section.
 */
package net.dornerex.veiled.client.screen.setup.room;

sealed interface RoomRoute {
    enum Section { LOBBY, MAP, ROLES, RULES, ACCESS }

    record Presets() implements RoomRoute {
        @Override public Section section() { return Section.LOBBY; }
    }

    record Options(RoomRoute origin) implements RoomRoute {
        @Override public Section section() { return origin.section(); }
    }

    record Page(Section section) implements RoomRoute {}

    record Admissions(RoomRoute origin) implements RoomRoute {
        @Override public Section section() { return Section.ACCESS; }
    }

    record Setting(String id, RoomRoute origin) implements RoomRoute {
        @Override public Section section() { return Section.RULES; }
    }

    Section section();
}
