// Stand-in for Mojang Brigadier's CommandDispatcher, not the real one: registered command trees run from typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Replaces any root with the same literal and drops that root's children; Brigadier instead
     * merges the new tree into the existing node.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.removeIf(r -> r instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String line = input.strip();
        if (line.isEmpty()) throw new CommandSyntaxException("Unknown or incomplete command: '" + input + "'");
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : line.split("\\s+")) {
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(word)) {
                    // A matching literal that the source may not use throws at once here, while
                    // Brigadier skips nodes the source cannot use.
                    if (!child.getRequirement().test(source)) throw new CommandSyntaxException("Not permitted: '" + word + "' in '" + line + "'");
                    next = child;
                    break;
                }
            }
            for (int i = 0; next == null && i < children.size(); i++) {
                ArgumentBuilder<S, ?> child = children.get(i);
                if (child instanceof RequiredArgumentBuilder<?, ?> a && child.getRequirement().test(source)) {
                    try {
                        arguments.put(a.getName(), a.getType().parse(word));
                        next = child;
                    } catch (CommandSyntaxException e) {
                        error = error == null ? e : error;
                    }
                }
            }
            if (next == null) {
                if (error != null) throw new CommandSyntaxException(error.getMessage() + " at '" + word + "' in '" + line + "'");
                throw new CommandSyntaxException((node == null ? "Unknown command" : "Incorrect argument for command")
                        + " at '" + word + "' in '" + line + "'");
            }
            node = next;
            children = node.getArguments();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: '" + line + "'");
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
