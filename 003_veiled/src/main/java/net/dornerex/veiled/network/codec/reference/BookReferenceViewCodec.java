/*
 * Encodes the book reference in this order: a revision, five roster counts, two lists of role id
 * strings, the public role rules, and the public role entries. write and read are private and are
 * reached only through CODEC, which pairs them as a StreamCodec. Rule and role entries are handed
 * to PublicRoleRuleViewCodec and RolePublicViewCodec, so their formats are part of this one.
 * readSize guards the three list counts read here.
 */
package net.dornerex.veiled.network.codec.reference;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.network.codec.gameplay.PublicRoleRuleViewCodec;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicRoleRuleView;
import net.dornerex.veiled.network.view.setup.roster.RosterConfigurationView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class BookReferenceViewCodec {

    private BookReferenceViewCodec() { }

    public static final StreamCodec<RegistryFriendlyByteBuf, BookReferenceView> CODEC =
            StreamCodec.of(BookReferenceViewCodec::write, BookReferenceViewCodec::read);

    private static void write(RegistryFriendlyByteBuf buffer, BookReferenceView view) {
        buffer.writeVarLong(view.revision());

        RosterConfigurationView roster = view.baseRoster();
        // The five roster counts have no prefix or tag. read takes them back by position, so their
        // order must match both read and the RosterConfigurationView constructor.
        buffer.writeVarInt(roster.villagers());
        buffer.writeVarInt(roster.burdeners());
        buffer.writeVarInt(roster.accomplices());
        buffer.writeVarInt(roster.instigators());
        buffer.writeVarInt(roster.neutrals());

        buffer.writeVarInt(view.availableRoleIds().size());

        for (String roleId : view.availableRoleIds()) {
            buffer.writeUtf(roleId);
        }

        buffer.writeVarInt(view.guaranteedRoleIds().size());

        for (String roleId : view.guaranteedRoleIds()) {
            buffer.writeUtf(roleId);
        }

        // Public role rules are capped at 128 by PublicRoleRuleViewCodec.readList, not by
        // readSize's limit of 4096.
        PublicRoleRuleViewCodec.writeList(buffer, view.publicRoleRules());

        buffer.writeVarInt(view.roles().size());

        for (RolePublicView role : view.roles()) {
            RolePublicViewCodec.write(buffer, role);
        }
    }

    private static BookReferenceView read(RegistryFriendlyByteBuf buffer) {
        long revision = buffer.readVarLong();

        RosterConfigurationView roster = new RosterConfigurationView(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt()
        );

        int availableRoleCount = readSize(buffer, "available role");

        List<String> availableRoleIds = new ArrayList<>(availableRoleCount);

        for (int index = 0; index < availableRoleCount; index++) {
            // Role ids are read without an explicit length limit, so the buffer's default maximum
            // string length applies.
            availableRoleIds.add(buffer.readUtf());
        }

        int guaranteedRoleCount = readSize(buffer, "guaranteed role");

        List<String> guaranteedRoleIds = new ArrayList<>(guaranteedRoleCount);

        for (int index = 0; index < guaranteedRoleCount; index++) {
            guaranteedRoleIds.add(buffer.readUtf());
        }

        List<PublicRoleRuleView> publicRoleRules = PublicRoleRuleViewCodec.readList(buffer);

        int roleCount = readSize(buffer, "role");

        List<RolePublicView> roles = new ArrayList<>(roleCount);

        for (int index = 0; index < roleCount; index++) {
            roles.add(RolePublicViewCodec.read(buffer));
        }

        return new BookReferenceView(
                revision,
                roster,
                availableRoleIds,
                guaranteedRoleIds,
                publicRoleRules,
                roles
        );
    }

    /**
     * This is the shared bound for the available-role, guaranteed-role and role counts. Values
     * from 0 to 4096 pass. A count of -1 or 5000 throws, for example "Invalid book-reference role
     * count: 5000", before any list is allocated.
     */
    private static int readSize(RegistryFriendlyByteBuf buffer, String kind) {
        int value = buffer.readVarInt();

        if (value < 0 || value > 4096) {
            throw new IllegalArgumentException("Invalid book-reference " + kind + " count: " + value);
        }

        return value;
    }
}
