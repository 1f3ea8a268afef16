/*
 * Prefixes dimension ids with a short hash of the world identity, giving
 * "@world=<hash>|dimension", so entries from different saves stay apart, and strips that prefix
 * again. The identity is the normalized absolute save path found by reflection on the server,
 * otherwise the server's world data or mod name, otherwise an identity hash.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;

final class WorldScope {
    static String scopeDimension(Object level, String dimension) {
        // Already-scoped ids come back unchanged, so scoping twice adds nothing; null passes
        // through.
        if (dimension == null || dimension.startsWith("@world=")) return dimension;
        return "@world=" + shortHash(findWorldIdentity(level)) + "|" + dimension;
    }

    static String plainDimension(String dimension) {
        if (dimension == null) return "";
        if (!dimension.startsWith("@world=")) return dimension;
        int separator = dimension.indexOf('|');
        // Example: "@world=ab12|minecraft:overworld" gives "minecraft:overworld"; with no
        // separator, or one at the very end, the whole string is returned.
        return separator >= 0 && separator + 1 < dimension.length() ? dimension.substring(separator + 1) : dimension;
    }

    private static String findWorldIdentity(Object level) {
        Object server = Reflect.callAny(level, new String[] { "getServer" });
        // Without a server the level's identity hash is used, which differs between runs.
        if (server == null) return "level-session:" + System.identityHashCode(level);
        try {
            // Look for a server method mapping a static resource constant to a save path
            for (Method method : server.getClass().getMethods()) {
                // Any public one-argument method returning a Path is tried with the first non-null
                // static field of its parameter type; the first call that yields a Path wins, in
                // getMethods order.
                if (method.getParameterCount() != 1 || !Path.class.isAssignableFrom(method.getReturnType())) continue;
                Class<?> storageType = method.getParameterTypes()[0];
                Object storage = null;
                for (Field field : storageType.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || !storageType.isAssignableFrom(field.getType())) continue;
                    try {
                        field.setAccessible(true);
                        Object candidate = field.get(null);
                        if (candidate != null) {
                            storage = candidate;
                            break;
                        }
                    } catch (Throwable ignored) {}
                }
                if (storage == null) continue;
                Object result = method.invoke(server, storage);
                // Absolute and normalized, so relative and absolute forms of the same folder hash
                // alike.
                if (result instanceof Path) return "path:" + ((Path) result).toAbsolutePath().normalize();
            }
        } catch (Throwable ignored) {}
        Object sessionName = Reflect.callAny(server, new String[] { "getWorldData", "getServerModName" });
        // Uses the string form of getWorldData or getServerModName, or the server's identity hash
        // when both give null.
        return "server-session:" + (sessionName == null ? System.identityHashCode(server) : String.valueOf(sessionName));
    }

    private static String shortHash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(16);
            // The first 8 digest bytes become 16 hex characters.
            for (int i = 0; i < 8; i++) out.append(String.format("%02x", bytes[i]));
            return out.toString();
        } catch (Throwable error) {
            // If SHA-256 is unavailable, the hex of String.hashCode is used, up to 8 characters.
            return Integer.toHexString(value.hashCode());
        }
    }
}
