// Stand-in for Brigadier's command dispatcher (no registry serves it); written from this mod's callers.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** Holds the command tree; parses lines against it, runs them, completes them and lists usages. */
public class CommandDispatcher<S> {
    public static final String ARGUMENT_SEPARATOR = " ";
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
    private static final String USAGE_OPTIONAL_OPEN = "[";
    private static final String USAGE_OPTIONAL_CLOSE = "]";
    private static final String USAGE_REQUIRED_OPEN = "(";
    private static final String USAGE_REQUIRED_CLOSE = ")";
    private static final String USAGE_OR = "|";

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs a parsed line; an incomplete or unknown line throws with the position where it failed. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            } else if (parse.getContext().getRange().isEmpty()) {
                throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(parse.getReader());
            } else {
                throw BuiltInExceptions.UNKNOWN_ARGUMENT.createWithContext(parse.getReader());
            }
        }
        String command = parse.getReader().getString();
        CommandContext<S> context = parse.getContext().build(command);
        // A redirect continues parsing under its target, so the command to run is in the last child.
        CommandContext<S> last = context.getLastChild();
        // Only the last child's command runs, once, with that context's own source, and its value
        // is returned as is; Brigadier instead flattens the chain, applies each redirect modifier
        // (which may fork one source into several), reports each outcome to the dispatcher's
        // result consumer and, after a fork, returns the number of successful runs.
        if (last.getCommand() == null) {
            throw BuiltInExceptions.UNKNOWN_COMMAND.createWithContext(parse.getReader());
        }
        return last.getCommand().run(last);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader,
            CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                // A runtime exception from a node's parse is not caught here and ends the whole
                // parse; Brigadier wraps it in a dispatcher parse error, records it for that node
                // and goes on to the remaining siblings.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw BuiltInExceptions.EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException ex) {
                errors.put(child, ex);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source,
                            child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
                }
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
            }
        }
        if (potentials.isEmpty()) {
            return new ParseResults<>(contextSoFar, originalReader, errors);
        }
        // A parse that consumed the whole line wins; then one without errors.
        potentials.sort((a, b) -> {
            if (!a.getReader().canRead() && b.getReader().canRead()) {
                return -1;
            }
            if (a.getReader().canRead() && !b.getReader().canRead()) {
                return 1;
            }
            if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) {
                return -1;
            }
            if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) {
                return 1;
            }
            return 0;
        });
        return potentials.get(0);
    }

    /** One condensed usage per child the source may use, with optional and alternative parts marked. */
    public Map<CommandNode<S>, String> getSmartUsage(CommandNode<S> node, S source) {
        Map<CommandNode<S>, String> result = new LinkedHashMap<>();
        boolean optional = node.getCommand() != null;
        for (CommandNode<S> child : node.getChildren()) {
            String usage = smartUsage(child, source, optional, false);
            if (usage != null) {
                result.put(child, usage);
            }
        }
        return result;
    }

    private String smartUsage(CommandNode<S> node, S source, boolean optional, boolean deep) {
        if (!node.canUse(source)) {
            return null;
        }
        String self = optional ? USAGE_OPTIONAL_OPEN + node.getUsageText() + USAGE_OPTIONAL_CLOSE
                : node.getUsageText();
        boolean childOptional = node.getCommand() != null;
        String open = childOptional ? USAGE_OPTIONAL_OPEN : USAGE_REQUIRED_OPEN;
        String close = childOptional ? USAGE_OPTIONAL_CLOSE : USAGE_REQUIRED_CLOSE;
        if (deep) {
            return self;
        }
        if (node.getRedirect() != null) {
            String redirect = node.getRedirect() == root ? "..." : "-> " + node.getRedirect().getUsageText();
            return self + ARGUMENT_SEPARATOR + redirect;
        }
        List<CommandNode<S>> children = node.getChildren().stream().filter(c -> c.canUse(source)).toList();
        if (children.size() == 1) {
            String usage = smartUsage(children.get(0), source, childOptional, childOptional);
            if (usage != null) {
                return self + ARGUMENT_SEPARATOR + usage;
            }
        } else if (children.size() > 1) {
            Set<String> childUsage = new LinkedHashSet<>();
            for (CommandNode<S> child : children) {
                String usage = smartUsage(child, source, childOptional, true);
                if (usage != null) {
                    childUsage.add(usage);
                }
            }
            if (childUsage.size() == 1) {
                String usage = childUsage.iterator().next();
                return self + ARGUMENT_SEPARATOR + (childOptional ? open + usage + close : usage);
            } else if (childUsage.size() > 1) {
                StringBuilder builder = new StringBuilder(open);
                int count = 0;
                for (CommandNode<S> child : children) {
                    if (count > 0) {
                        builder.append(USAGE_OR);
                    }
                    builder.append(child.getUsageText());
                    count++;
                }
                if (count > 0) {
                    builder.append(close);
                    return self + ARGUMENT_SEPARATOR + builder;
                }
            }
        }
        return self;
    }
}
