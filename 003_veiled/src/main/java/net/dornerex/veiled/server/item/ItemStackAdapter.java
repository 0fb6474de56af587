/*
 * Converts between authoritative match item records and the vanilla stacks that display them:
 * create stamps a stack with the item's instance id, definition id and revision, and inspect reads
 * those components back. inspect sorts a stack into MATCH_ITEM, OTHER_ITEM or INVALID_MATCH_ITEM
 * by parsing the instance id, looking the id up in the ItemService and comparing match id, kind
 * and definition id. inspectCurrent adds a revision check, and validate and inspectCurrentPair are
 * built on it. refresh uses the revision-free inspect, so a genuine but outdated stack is rebuilt
 * from current state.
 */
package net.dornerex.veiled.server.item;

import java.util.UUID;

import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.item.VeiledItems;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/**
 * Translates between authoritative match item state and the vanilla stacks
 * that represent it.
 */
public final class ItemStackAdapter {

    /**
     * OTHER_ITEM covers empty stacks and stacks with neither an instance id nor a match item kind;
     * INVALID_MATCH_ITEM covers any stack that carries only part of a match identity or disagrees
     * with the stored record.
     */
    public enum StackIdentity {
        MATCH_ITEM,
        OTHER_ITEM,
        INVALID_MATCH_ITEM
    }

    /**
     * item is non-null only when identity is MATCH_ITEM; every other result carries null.
     */
    public record IdentityResult(
            StackIdentity identity,
            MatchItem item
    ) {
    }

    public record IdentityPair(
            IdentityResult first,
            IdentityResult second
    ) {
        /** True when neither stack is an invalid match item. */
        public boolean valid() {
            return first.identity() != StackIdentity.INVALID_MATCH_ITEM
                    && second.identity() != StackIdentity.INVALID_MATCH_ITEM;
        }
    }

    /**
     * Both stacks are checked with the revision test from inspectCurrent, so callers should check
     * valid() before trusting either half.
     */
    public IdentityPair inspectCurrentPair(
            ItemStack first,
            ItemStack second,
            UUID matchId,
            ItemService items
    ) {
        return new IdentityPair(
                inspectCurrent(first, matchId, items),
                inspectCurrent(second, matchId, items)
        );
    }

    /**
     * Builds a vanilla stack representing the authoritative state of an item.
     * The display item and use semantics both come from its definition.
     */
    public ItemStack create(MatchItem item) {
        ItemStack stack = new ItemStack(VeiledItems.get(item.definitionId()));
        stack.set(VeiledItems.ITEM_INSTANCE, item.id().toString());
        stack.set(VeiledItems.ITEM_DEFINITION, item.definitionId());
        stack.set(VeiledItems.ITEM_REVISION, item.revision());
        ItemDefinitionRegistry.ItemDefinition definition =
                ItemDefinitionRegistry.standard().require(item.definitionId());
        // For DAMAGE, an item with initialUses 10 and remainingUses 3 gets damage 7; for
        // STACK_COUNT the same item becomes a stack of 3; other presentations keep count 1 and set
        // no damage.
        switch (definition.usePresentation()) {
            case STACK_COUNT -> stack.setCount(item.remainingUses());
            case DAMAGE -> stack.set(
                    DataComponents.DAMAGE,
                    definition.initialUses() - item.remainingUses()
            );
            default -> {
            }
        }
        return stack;
    }

    /** Returns the item only when the stack identity still matches it. */
    public MatchItem validate(ItemStack stack, UUID matchId, ItemService items) {
        IdentityResult result = inspectCurrent(stack, matchId, items);
        return result.identity() == StackIdentity.MATCH_ITEM ? result.item() : null;
    }

    public IdentityResult inspect(ItemStack stack, UUID matchId, ItemService items) {
        if (stack.isEmpty()) {
            return new IdentityResult(StackIdentity.OTHER_ITEM, null);
        }
        String instanceId = stack.get(VeiledItems.ITEM_INSTANCE);
        ItemKind kind = VeiledItems.kind(stack.getItem());
        // A stack whose item has a match kind but no instance id is a bare match item and is
        // invalid, while a plain vanilla item is OTHER_ITEM.
        if (instanceId == null) {
            return new IdentityResult(
                    kind == null ? StackIdentity.OTHER_ITEM : StackIdentity.INVALID_MATCH_ITEM,
                    null
            );
        }
        // An instance id stamped on an item with no match kind is treated as invalid.
        if (kind == null) {
            return new IdentityResult(StackIdentity.INVALID_MATCH_ITEM, null);
        }
        UUID id;
        try {
            id = UUID.fromString(instanceId);
        } catch (IllegalArgumentException invalidId) {
            return new IdentityResult(StackIdentity.INVALID_MATCH_ITEM, null);
        }
        MatchItem item;
        // require signals an unknown id with IllegalArgumentException, which is turned into an
        // invalid result instead of propagating.
        try {
            item = items.require(id);
        } catch (IllegalArgumentException missing) {
            return new IdentityResult(StackIdentity.INVALID_MATCH_ITEM, null);
        }
        // The stack's definition id may be null; equals then returns false and the stack is
        // invalid.
        String definitionId = stack.get(VeiledItems.ITEM_DEFINITION);
        if (!item.matchId().equals(matchId)
                || item.kind() != kind
                || !item.definitionId().equals(definitionId)) {
            return new IdentityResult(StackIdentity.INVALID_MATCH_ITEM, null);
        }
        return new IdentityResult(StackIdentity.MATCH_ITEM, item);
    }

    /** Accepts only stacks whose revision matches the current item state. */
    public IdentityResult inspectCurrent(ItemStack stack, UUID matchId, ItemService items) {
        IdentityResult result = inspect(stack, matchId, items);
        if (result.identity() != StackIdentity.MATCH_ITEM) {
            return result;
        }
        // For example, a stack stamped with revision 4 while the record is at revision 5 is
        // invalid, and so is a stack with no revision component.
        Long revision = stack.get(VeiledItems.ITEM_REVISION);
        if (revision == null || revision.longValue() != result.item().revision()) {
            return new IdentityResult(StackIdentity.INVALID_MATCH_ITEM, null);
        }
        return result;
    }

    /** Rebuilds the stack from the current item state when it represents a match item. */
    public ItemStack refresh(ItemStack represented, UUID matchId, ItemService items) {
        // Uses inspect rather than inspectCurrent, so a stack with an old revision is still
        // rebuilt; OTHER_ITEM and invalid stacks are returned unchanged.
        IdentityResult result = inspect(represented, matchId, items);
        return result.identity() == StackIdentity.MATCH_ITEM
                ? create(result.item())
                : represented;
    }
}
