/*
 * Subscribes to FTB Chunks' after-unclaim event through a reflective dynamic proxy, and for each
 * unclaimed chunk deletes the protection data stored for its location. If the event classes cannot
 * be loaded or registration throws, a warning is logged and no listener exists. Cleanup reads the
 * chunk position reflectively and removes entries under the raw dimension id and, when a player
 * can be found, under the dimension as scoped for that player's level.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class ClaimHooks {
    static void register() {
        try {
            Class<?> eventClass = Class.forName("dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent");
            Object event = eventClass.getField("AFTER_UNCLAIM").get(null);
            Class<?> afterClass = Class.forName("dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent$After");
            Object listener = Proxy.newProxyInstance(afterClass.getClassLoader(), new Class<?>[]{afterClass},
                (proxy, method, args) -> {
                    // Only the after callback with at least the source and chunk arguments
                    // triggers cleanup; any other method call on the proxy returns null.
                    if (method.getName().equals("after") && args != null && args.length >= 2) {
                        cleanup(args[0], args[1]);
                    }
                    return null;
                });
            Method register = null;
            // The first public one-argument method named register on the event object is used. If
            // there is none, nothing is registered and no warning is logged.
            for (Method method : event.getClass().getMethods()) {
                if (method.getName().equals("register") && method.getParameterCount() == 1) {
                    register = method;
                    break;
                }
            }
            if (register != null) {
                register.invoke(event, listener);
            }
        } catch (Throwable failure) {
            Log.warn("FTB unclaim hook registration failed", failure);
        }
    }

    private static void cleanup(Object source, Object chunk) {
        try {
            Object position = Reflect.callAny(chunk, new String[]{"getPos"});
            if (position == null) {
                return;
            }
            // Integer.MIN_VALUE is the sentinel for an unreadable coordinate, and the check below
            // aborts before any removal.
            int chunkX = Reflect.intValue(Reflect.callAny(position, new String[]{"x", "getX"}), Integer.MIN_VALUE);
            int chunkZ = Reflect.intValue(Reflect.callAny(position, new String[]{"z", "getZ"}), Integer.MIN_VALUE);
            String dimension = ClaimContext.resourceKeyId(Reflect.callAny(position, new String[]{"dimension", "getDimension"}));
            if (chunkX == Integer.MIN_VALUE || chunkZ == Integer.MIN_VALUE) {
                return;
            }
            ProtectionStore.removeLocation(dimension, chunkX, chunkZ);
            // The scoped removal matches keys built through ClaimContext.atChunk, which scope the
            // dimension by level. It only happens when the event source resolves to a player with
            // a level.
            Object level = PlayerAccess.level(PlayerAccess.playerFromSource(source));
            if (level != null) {
                ProtectionStore.removeLocation(WorldScope.scopeDimension(level, dimension), chunkX, chunkZ);
            }
        } catch (Throwable failure) {
            Log.debug("unclaim cleanup failed", failure);
        }
    }
}
