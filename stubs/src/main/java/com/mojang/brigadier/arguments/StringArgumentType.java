// Stand-in for Brigadier's StringArgumentType: only the greedy kind, which takes the rest of the input.
package com.mojang.brigadier.arguments;

public class StringArgumentType implements ArgumentType<String> {
    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    @Override
    public String parse(String text) {
        return text;
    }

    @Override
    public boolean greedy() {
        return true;
    }
}
