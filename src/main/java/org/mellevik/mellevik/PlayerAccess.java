/*
 * Pulls a server player, its server level, UUID and block position out of objects whose types are
 * known only at runtime, and sends a player a chat message. Each lookup first tries known method
 * names through Reflect.callAny, then scans public no-argument methods for a return type whose
 * name matches, returning the first that invokes without throwing. Lookups that find nothing give
 * null.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Method;
import java.util.UUID;

final class PlayerAccess {
    static Object playerFromSource(Object source) {
        if (source == null) return null;
        // callAny gives null when neither name resolves or both throw, and isServerPlayer rejects
        // that null.
        Object player = Reflect.callAny(source, new String[] { "getPlayer", "getPlayerOrException" });
        if (isServerPlayer(player)) return player;
        // getMethods has no fixed order, so when several methods match, which one wins is not set.
        for (Method method : source.getClass().getMethods()) {
            if (method.getParameterCount() != 0) continue;
            if (!method.getReturnType().getName().endsWith("ServerPlayer")) continue;
            try { return method.invoke(source); } catch (Throwable ignored) {}
        }
        return null;
    }

    static boolean isServerPlayer(Object object) {
        // Matching is by class-name suffix: a type named exactly ServerPlayer or ending in it
        // passes, but a subclass with any other name does not.
        return object != null && object.getClass().getName().endsWith("ServerPlayer");
    }

    static Object level(Object source) {
        if (source == null) return null;
        Object level = Reflect.callAny(source, new String[] { "serverLevel", "level" });
        // Unlike the player check, this uses contains, so any class name with ServerLevel in it is
        // accepted.
        if (level != null && level.getClass().getName().contains("ServerLevel")) return level;
        for (Method method : source.getClass().getMethods()) {
            if (method.getParameterCount() != 0) continue;
            if (!method.getReturnType().getName().contains("ServerLevel")) continue;
            try { return method.invoke(source); } catch (Throwable ignored) {}
        }
        return null;
    }

    static UUID uuid(Object player) {
        Object value = Reflect.callAny(player, new String[] { "getUUID", "getUuid" });
        // A null or non-UUID result gives null.
        return value instanceof UUID ? (UUID) value : null;
    }

    static Object blockPos(Object player) {
        return Reflect.callAny(player, new String[] { "blockPosition", "getOnPos" });
    }

    static void message(Object player, String text) {
        if (player == null || text == null) return;
        try {
            Class<?> component = Class.forName("net.minecraft.network.chat.Component");
            // translatable is tried only when literal is absent or throws, because callStatic
            // turns both cases into null.
            Object message = Reflect.callStatic(component, "literal", text);
            if (message == null) message = Reflect.callStatic(component, "translatable", text);
            if (message == null) return;
            // invokeVoid returns true once sendSystemMessage has run without throwing.
            if (Reflect.invokeVoid(player, "sendSystemMessage", message)) return;
            // Fallback for older APIs: a (Component, boolean) message method
            for (Method method : player.getClass().getMethods()) {
                if (method.getParameterCount() == 2 && method.getParameterTypes()[1] == boolean.class
                        && method.getParameterTypes()[0].isAssignableFrom(message.getClass())) {
                    // The message goes in as the first argument and false as the flag.
                    method.invoke(player, message, false);
                    return;
                }
            }
        } catch (Throwable error) {
            // Failures, including a Component class that cannot be loaded, go only to the debug
            // log.
            Log.debug("message failed", error);
        }
    }
}
