// Stand-in for Brigadier's CommandDispatcher: parses input against the registered command trees and
// runs the command it leads to; input that leads to none is refused, not run.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Throws IllegalArgumentException for unknown or incomplete input. */
    public int execute(String input, S source) {
        for (LiteralArgumentBuilder<S> root : roots) {
            Integer result = root.dispatch(input, source, new HashMap<>());
            if (result != null) return result;
        }
        // Brigadier throws the checked CommandSyntaxException here instead.
        throw new IllegalArgumentException("Unknown or incomplete command: " + input);
    }
}
