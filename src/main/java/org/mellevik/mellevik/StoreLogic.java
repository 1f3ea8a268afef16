/*
 * Builds the dimension|x|z|team keys for the protection store and edits the set so each chunk
 * location holds at most one team entry.
 */
package org.mellevik.mellevik;

import java.util.Set;

final class StoreLogic {
    static String location(String dimension, int x, int z) {
        return dimension + '|' + x + '|' + z;
    }

    static String key(String dimension, int x, int z, String team) {
        return location(dimension, x, z) + '|' + team;
    }

    static boolean set(Set<String> store, String dimension, int x, int z, String team, boolean enabled) {
        // A chunk holds at most one entry: drop any existing team's entry first
        String prefix = location(dimension, x, z) + '|';
        boolean changed = store.removeIf(value -> value.startsWith(prefix));
        // Example: a chunk held by team A, set enabled for team B, drops A, adds B and returns
        // true; disabling removes any team's entry, whatever team is given.
        if (enabled) changed |= store.add(key(dimension, x, z, team));
        return changed;
    }

    static boolean removeLocation(Set<String> store, String dimension, int x, int z) {
        String prefix = location(dimension, x, z) + '|';
        return store.removeIf(value -> value.startsWith(prefix));
    }
}
