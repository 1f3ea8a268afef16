// Stand-in for Brigadier's ArgumentBuilder: a command node, its children and the command it runs.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected abstract T getThis();

    /** How much of input, which starts at this node, the node takes; -1 when it does not match. */
    protected abstract int match(String input, Map<String, Object> arguments);

    /** Runs the command that input leads to from this node; null when it leads to none. */
    public Integer dispatch(String input, S source, Map<String, Object> arguments) {
        int end = match(input, arguments);
        if (end < 0) return null;
        String rest = input.substring(end);
        if (rest.isBlank()) return command == null ? null : command.run(new CommandContext<>(source, arguments));
        if (rest.charAt(0) != ' ') return null;
        for (ArgumentBuilder<S, ?> child : children) {
            Integer result = child.dispatch(rest.substring(1), source, new HashMap<>(arguments));
            if (result != null) return result;
        }
        return null;
    }

    static String firstWord(String input) {
        int space = input.indexOf(' ');
        return space < 0 ? input : input.substring(0, space);
    }
}
