/*
 * Serializes public role rules as a rule count, then for each rule its owner role id, rule id and
 * a counted list of named, typed string arguments. readList reverses writeList field for field and
 * rejects counts outside its limits. BookReferenceViewCodec uses both methods for its rules
 * section, so a change to the field order here also changes that layout.
 */
package net.dornerex.veiled.network.codec.gameplay;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.network.view.reference.PublicRoleRuleView;
import net.dornerex.veiled.network.view.reference.PublicRuleArgumentKind;
import net.dornerex.veiled.network.view.reference.PublicRuleArgumentView;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class PublicRoleRuleViewCodec {

    private PublicRoleRuleViewCodec() { }

    public static void writeList(
            RegistryFriendlyByteBuf buffer,
            List<PublicRoleRuleView> rules
    ) {
        // writeList checks no limits, so callers must stay within what readList accepts: at most
        // 128 rules, 32 arguments per rule, 128 characters for ids and names, and 256 for values.
        buffer.writeVarInt(rules.size());

        for (PublicRoleRuleView rule : rules) {
            buffer.writeUtf(rule.ownerRoleId());
            buffer.writeUtf(rule.ruleId());
            buffer.writeVarInt(rule.arguments().size());

            for (PublicRuleArgumentView argument : rule.arguments()) {
                buffer.writeUtf(argument.name());
                // writeEnum sends the constant's ordinal, so reordering the PublicRuleArgumentKind
                // constants changes how existing bytes decode.
                buffer.writeEnum(argument.kind());
                buffer.writeUtf(argument.value());
            }
        }
    }

    public static List<PublicRoleRuleView> readList(RegistryFriendlyByteBuf buffer) {
        int size = buffer.readVarInt();

        // readVarInt can yield a negative value from malformed input, so both ends are checked
        // before the count sizes an ArrayList.
        if (size < 0 || size > 128) {
            throw new IllegalArgumentException("Invalid public role rule count");
        }

        List<PublicRoleRuleView> result = new ArrayList<>(size);

        for (int index = 0; index < size; index++) {
            String ownerRoleId = buffer.readUtf(128);
            String ruleId = buffer.readUtf(128);
            int argumentCount = buffer.readVarInt();

            if (argumentCount < 0 || argumentCount > 32) {
                throw new IllegalArgumentException("Invalid public role rule argument count");
            }

            List<PublicRuleArgumentView> arguments = new ArrayList<>(argumentCount);

            for (int argumentIndex = 0; argumentIndex < argumentCount; argumentIndex++) {
                // Java evaluates constructor arguments left to right, so name, kind and value are
                // read in the order writeList wrote them.
                arguments.add(new PublicRuleArgumentView(
                        buffer.readUtf(128),
                        buffer.readEnum(PublicRuleArgumentKind.class),
                        buffer.readUtf(256)
                ));
            }

            result.add(new PublicRoleRuleView(ownerRoleId, ruleId, arguments));
        }

        return List.copyOf(result);
    }
}
