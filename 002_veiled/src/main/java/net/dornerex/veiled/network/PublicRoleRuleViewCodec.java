/*
 * Writes a list of public role rules to a Minecraft RegistryFriendlyByteBuf and reads it back. The
 * read order must match the write order: a rule count, then for each rule its owner, id and
 * argument count, then each argument's name, kind enum and value. Only the reader enforces limits.
 */
package net.dornerex.veiled.network;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.network.view.PublicRoleRuleView;
import net.dornerex.veiled.network.view.PublicRuleArgumentKind;
import net.minecraft.network.RegistryFriendlyByteBuf;

final class PublicRoleRuleViewCodec {

    private PublicRoleRuleViewCodec() {
    }

    /**
     * No sizes are checked here. A list longer than 128 entries or over-long strings will be
     * written successfully but rejected by readList.
     */
    static void writeList(RegistryFriendlyByteBuf buffer, List<PublicRoleRuleView> rules) {
        buffer.writeVarInt(rules.size());
        for (PublicRoleRuleView rule : rules) {
            buffer.writeUtf(rule.ownerRoleId());
            buffer.writeUtf(rule.ruleId());
            buffer.writeVarInt(rule.arguments().size());
            for (var argument : rule.arguments()) {
                buffer.writeUtf(argument.name());
                buffer.writeEnum(argument.kind());
                buffer.writeUtf(argument.value());
            }
        }
    }

    /**
     * Rejects more than 128 rules or more than 32 arguments per rule with an
     * IllegalArgumentException. Owner, id and argument names are capped at 128 characters and
     * values at 256. The returned list is immutable.
     */
    static List<PublicRoleRuleView> readList(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > 128) {
            throw new IllegalArgumentException("Invalid public role rule count");
        }
        List<PublicRoleRuleView> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            String owner = buffer.readUtf(128);
            String id = buffer.readUtf(128);
            int argumentCount = buffer.readVarInt();
            if (argumentCount < 0 || argumentCount > 32) {
                throw new IllegalArgumentException("Invalid public role rule argument count");
            }
            List<net.dornerex.veiled.network.view.PublicRuleArgumentView> arguments = new ArrayList<>(argumentCount);
            for (int argumentIndex = 0; argumentIndex < argumentCount; argumentIndex++) {
                arguments.add(new net.dornerex.veiled.network.view.PublicRuleArgumentView(
                        buffer.readUtf(128), buffer.readEnum(PublicRuleArgumentKind.class), buffer.readUtf(256)));
            }
            result.add(new PublicRoleRuleView(owner, id, arguments));
        }
        return List.copyOf(result);
    }
}
