// Stand-in for Brigadier's parsed node entry (no registry serves it); written from this mod's callers.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** One node the parser passed, with the part of the input it consumed. */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }

    public CommandNode<S> getNode() {
        return node;
    }

    @Override
    public String toString() {
        return node + "@" + range;
    }
}
