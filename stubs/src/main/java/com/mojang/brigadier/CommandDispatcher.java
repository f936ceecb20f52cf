// Stand-in for Mojang's brigadier: CommandDispatcher, which holds the command tree and parses and runs
// typed commands against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The command tree for sources of type S. */
public class CommandDispatcher<S> {
    private static final String UNKNOWN_COMMAND = "Unknown or incomplete command";
    private static final String UNKNOWN_ARGUMENT = "Incorrect argument for command";

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Builds the command and adds it under the root (merged with a command of the same name). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses the input as words separated by single spaces, walking down the nodes the source can use,
     * and runs the command of the node where the input ends.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parse<S> parse = parseNodes(root, reader, new LinkedHashMap<>(), source);
        reader.setCursor(parse.cursor());
        if (reader.canRead()) {
            if (parse.error() != null) {
                throw parse.error();
            }
            throw new CommandSyntaxException(parse.node() == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT, reader);
        }
        Command<S> command = parse.node().getCommand();
        if (command == null) {
            throw new CommandSyntaxException(UNKNOWN_COMMAND, reader);
        }
        return command.run(new CommandContext<>(source, input, parse.arguments()));
    }

    /** Where a parse stopped: the node, the arguments so far, the cursor and the error that stopped it. */
    private record Parse<S>(CommandNode<S> node, Map<String, Object> arguments, int cursor,
                            CommandSyntaxException error) {
        /** How far into the input this parse got, counting the position of its error. */
        int reach() {
            return error == null ? cursor : Math.max(cursor, error.getCursor());
        }
    }

    /** The best parse of the input from the reader's cursor, below the given node. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader reader, Map<String, Object> arguments,
                                S source) {
        int start = reader.getCursor();
        Parse<S> best = new Parse<>(node, arguments, start, null);
        if (!reader.canRead()) {
            return best;
        }
        // Literals are tried before arguments; a node the source can't use is skipped as if absent.
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        // Brigadier's dispatcher tries only the matching literal when one matches the next word;
        // here every usable child is parsed.
        children.sort(Comparator.comparingInt(child -> child instanceof LiteralCommandNode ? 0 : 1));
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader childReader = new StringReader(reader);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            Parse<S> candidate;
            try {
                if (!child.parse(childReader, childArguments)) {
                    continue;
                }
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw new CommandSyntaxException(
                            "Expected whitespace to end one argument, but found trailing data", childReader);
                }
                if (childReader.canRead(2)) {
                    childReader.skip();
                    candidate = parseNodes(child, childReader, childArguments, source);
                } else {
                    candidate = new Parse<>(child, childArguments, childReader.getCursor(), null);
                }
            } catch (CommandSyntaxException e) {
                candidate = new Parse<>(node, arguments, start, e);
            }
            if (better(candidate, best, reader.getString().length())) {
                best = candidate;
            }
        }
        return best;
    }

    /** The parse that got further wins; at a tie, a complete command, then one with an error. */
    private static <S> boolean better(Parse<S> a, Parse<S> b, int length) {
        // Brigadier's dispatcher instead prefers a parse that read all the input, then one without
        // errors, rather than the furthest reach.
        if (a.reach() != b.reach()) {
            return a.reach() > b.reach();
        }
        return rank(a, length) > rank(b, length);
    }

    private static <S> int rank(Parse<S> parse, int length) {
        if (parse.error() == null && parse.cursor() == length && parse.node().getCommand() != null) {
            return 2;
        }
        return parse.error() != null ? 1 : 0;
    }
}
