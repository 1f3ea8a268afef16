// Stand-in for Brigadier's ArgumentType: reads an argument from one word, or from all the rest of the
// input when greedy.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Throws IllegalArgumentException when text is not such an argument. */
    T parse(String text);

    default boolean greedy() {
        return false;
    }
}
