/*
 * Turns an entity type into a namespaced id string, first through the ENTITY_TYPE registry's
 * getKey, otherwise from the type's string form.
 */
package org.mellevik.mellevik;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RegistryIds {
    /**
     * Matches lowercase namespace:path ids.
     */
    private static final Pattern ID = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)");

    static String entityId(Object entityType) {
        try {
            Object registry = Reflect.staticField("net.minecraft.core.registries.BuiltInRegistries", "ENTITY_TYPE");
            Object key = Reflect.callAny(registry, new String[] { "getKey" }, entityType);
            if (key != null) return String.valueOf(key);
        } catch (Throwable ignored) {}
        // Fall back to the last namespaced id found in the type's string form
        Matcher matcher = ID.matcher(String.valueOf(entityType));
        String last = "unknown:unknown";
        while (matcher.find()) last = matcher.group(1);
        return last;
    }
}
