/*
 * Writes a reference-book view as its revision, four roster counts, the available and guaranteed
 * id lists, the public rules and the role views, and reads them back in the same order. Each list
 * has a varint size in front of it. The reader rejects sizes above 4096 before allocating, but the
 * writer does not check them, so a larger list is sent and then rejected on the receiving side.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.PublicRoleRuleView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.dornerex.veiled.network.view.RosterConfigurationView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Bounded wire format for the public reference book snapshot.
 */
public final class BookReferenceViewCodec {
    private BookReferenceViewCodec() {}

    public static final StreamCodec<RegistryFriendlyByteBuf, BookReferenceView> CODEC =
            StreamCodec.of(BookReferenceViewCodec::write, BookReferenceViewCodec::read);

    private static void write(RegistryFriendlyByteBuf buffer, BookReferenceView view) {
        buffer.writeVarLong(view.revision());
        RosterConfigurationView roster = view.baseRoster();
        // The four counts must keep this order, because read passes them positionally to the
        // RosterConfigurationView constructor.
        buffer.writeVarInt(roster.villagers());
        buffer.writeVarInt(roster.burdeners());
        buffer.writeVarInt(roster.accomplices());
        buffer.writeVarInt(roster.instigators());
        buffer.writeVarInt(view.availableRoleIds().size());
        // writeUtf without an explicit limit uses the buffer's default maximum length, and readUtf
        // uses the same default.
        for (String id : view.availableRoleIds()) buffer.writeUtf(id);
        buffer.writeVarInt(view.guaranteedRoleIds().size());
        for (String id : view.guaranteedRoleIds()) buffer.writeUtf(id);
        PublicRoleRuleViewCodec.writeList(buffer, view.publicRoleRules());
        buffer.writeVarInt(view.roles().size());
        for (RolePublicView role : view.roles()) RolePublicViewCodec.write(buffer, role);
    }

    private static BookReferenceView read(RegistryFriendlyByteBuf buffer) {
        long revision = buffer.readVarLong();
        // Java evaluates arguments left to right, so the four reads fill villagers, burdeners,
        // accomplices and instigators in the order they were written.
        RosterConfigurationView roster = new RosterConfigurationView(buffer.readVarInt(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt());
        int availableCount = readSize(buffer, "available role");
        List<String> available = new ArrayList<>(availableCount);
        for (int i = 0; i < availableCount; i++) available.add(buffer.readUtf());
        int guaranteedCount = readSize(buffer, "guaranteed role");
        List<String> guaranteed = new ArrayList<>(guaranteedCount);
        for (int i = 0; i < guaranteedCount; i++) guaranteed.add(buffer.readUtf());
        // The rule list uses PublicRoleRuleViewCodec's own size prefix and bounds, not readSize.
        List<PublicRoleRuleView> publicRoleRules = PublicRoleRuleViewCodec.readList(buffer);
        int roleCount = readSize(buffer, "role");
        List<RolePublicView> roles = new ArrayList<>(roleCount);
        for (int i = 0; i < roleCount; i++) roles.add(RolePublicViewCodec.read(buffer));
        return new BookReferenceView(revision, roster, available, guaranteed, publicRoleRules, roles);
    }

    /**
     * The kind only names the list in the error message; sizes from 0 through 4096 are accepted.
     */
    private static int readSize(RegistryFriendlyByteBuf buffer, String kind) {
        int size = buffer.readVarInt();
        if (size < 0 || size > 4096) {
            throw new IllegalArgumentException("Invalid book-reference " + kind + " count: " + size);
        }
        return size;
    }
}
