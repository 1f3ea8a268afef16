/*
 * Hooks two event types through EventBridge: the position check before a mob spawn, whose result
 * is set to fail when SpawnRules says to block, and an entity joining a level, which is cancelled
 * when the join fallback applies. Both handlers read event data by reflection and send errors only
 * to the debug log.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Method;

final class SpawnEvents {
    static void register() {
        EventBridge.add("net.neoforged.neoforge.event.entity.living.MobSpawnEvent$PositionCheck", SpawnEvents::position);
        EventBridge.add("net.neoforged.neoforge.event.entity.EntityJoinLevelEvent", SpawnEvents::join);
    }

    private static void position(Object event) {
        try {
            Object entity = Reflect.callAny(event, new String[] { "getEntity" });
            Object level = Reflect.callAny(event, new String[] { "getLevel" });
            Object spawnType = Reflect.callAny(event, new String[] { "getSpawnType" });
            // If the entity or level cannot be read, the spawn goes ahead.
            if (entity == null || level == null || !SpawnRules.shouldBlock(level, entity, spawnType)) return;
            setFail(event);
        } catch (Throwable error) {
            Log.debug("PositionCheck failed", error);
        }
    }

    private static void setFail(Object event) {
        for (Method method : event.getClass().getMethods()) {
            // The first public one-argument setResult is used; if its parameter enum has neither
            // FAIL nor DENY, no other overload is tried.
            if (!method.getName().equals("setResult") || method.getParameterCount() != 1) continue;
            Object fail = Reflect.enumConstant(method.getParameterTypes()[0], "FAIL", "DENY");
            if (fail == null) return;
            try { method.invoke(event, fail); } catch (Throwable ignored) {}
            return;
        }
    }

    private static void join(Object event) {
        try {
            Config.Settings settings = Config.get();
            if (!settings.strictJoinFallback()) return;
            // Entities loaded from disk are left alone; if neither method exists the value falls
            // back to false and the join is treated as new.
            if (Reflect.boolValue(Reflect.callAny(event, new String[] { "isLoadedFromDisk", "loadedFromDisk" }), false)) return;
            Object level = Reflect.callAny(event, new String[] { "getLevel" });
            // Levels whose class name lacks ServerLevel are skipped.
            if (level == null || !level.getClass().getName().contains("ServerLevel")) return;
            Object entity = Reflect.callAny(event, new String[] { "getEntity" });
            Class<?> mob = Reflect.cls("net.minecraft.world.entity.Mob");
            // Only Mob instances are checked; if Mob cannot be loaded, nothing is cancelled.
            if (entity == null || mob == null || !mob.isInstance(entity)) return;
            // The boxed true matches a boolean parameter through Reflect's wrapping.
            if (SpawnRules.shouldBlockFallback(level, entity)) Reflect.invokeVoid(event, "setCanceled", true);
        } catch (Throwable error) {
            Log.debug("EntityJoin fallback failed", error);
        }
    }
}
