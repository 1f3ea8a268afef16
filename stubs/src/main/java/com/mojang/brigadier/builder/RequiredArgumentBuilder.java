// Stand-in for Brigadier's RequiredArgumentBuilder: a node reading a named argument of a type.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import java.util.Map;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }

    @Override
    protected int match(String input, Map<String, Object> arguments) {
        String text = type.greedy() ? input : firstWord(input);
        if (text.isEmpty()) return -1;
        try {
            arguments.put(name, type.parse(text));
            return text.length();
        } catch (IllegalArgumentException invalid) {
            return -1;
        }
    }
}
