// Stand-in for Brigadier's CommandContext: the source of a command and its parsed arguments.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    /** Throws IllegalArgumentException when the command has no argument of that name. */
    public <V> V getArgument(String name, Class<V> type) {
        if (!arguments.containsKey(name)) throw new IllegalArgumentException("No such argument '" + name + "'");
        // Wrong type throws ClassCastException; Brigadier throws IllegalArgumentException.
        return type.cast(arguments.get(name));
    }
}
