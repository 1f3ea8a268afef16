/*
 * Decides whether a mob should be stopped in a protected chunk. Both checks locate the claim at
 * the entity's block position, require that chunk to be protected and its dimension allowed, and
 * exempt named or persistence-required mobs when the settings allow it. They then pass the
 * registry id and whether the category is MONSTER to CoreRules.entityBlocked. shouldBlock also
 * filters on spawn type, while shouldBlockFallback checks strictJoinFallback instead.
 */
package org.mellevik.mellevik;

final class SpawnRules {
    static boolean shouldBlock(Object level, Object entity, Object spawnType) {
        ClaimContext context = ClaimContext.at(level, Reflect.callAny(entity, new String[] { "blockPosition" }));
        // With no claim context or an unprotected chunk, the mob is never blocked.
        if (context == null || !ProtectionStore.isEnabled(context)) return false;
        Config.Settings settings = Config.get();
        if (!CoreRules.dimensionAllowed(settings, context.dimension)) return false;
        // The spawn type goes in by enum name; a null spawn type passes null.
        if (!CoreRules.spawnTypeBlocked(settings, Reflect.enumName(spawnType))) return false;
        // If hasCustomName is absent, boolValue gives false, so the mob is not exempt.
        if (settings.allowNamedMobs() && Reflect.boolValue(Reflect.callAny(entity, new String[] { "hasCustomName" }), false)) return false;
        if (settings.allowPersistentMobs() && Reflect.boolValue(Reflect.callAny(entity, new String[] { "isPersistenceRequired" }), false)) return false;
        Object type = Reflect.callAny(entity, new String[] { "getType" });
        // Only a category named MONSTER, ignoring case, sets the flag; CREATURE, for example,
        // gives false.
        return CoreRules.entityBlocked(settings, RegistryIds.entityId(type), "MONSTER".equalsIgnoreCase(Reflect.enumName(Reflect.callAny(type, new String[] { "getCategory" }))));
    }

    static boolean shouldBlockFallback(Object level, Object entity) {
        Config.Settings settings = Config.get();
        // The setting is checked again here, so callers other than the join handler also respect
        // it.
        if (!settings.strictJoinFallback()) return false;
        ClaimContext context = ClaimContext.at(level, Reflect.callAny(entity, new String[] { "blockPosition" }));
        if (context == null || !ProtectionStore.isEnabled(context) || !CoreRules.dimensionAllowed(settings, context.dimension)) return false;
        if (settings.allowNamedMobs() && Reflect.boolValue(Reflect.callAny(entity, new String[] { "hasCustomName" }), false)) return false;
        if (settings.allowPersistentMobs() && Reflect.boolValue(Reflect.callAny(entity, new String[] { "isPersistenceRequired" }), false)) return false;
        Object type = Reflect.callAny(entity, new String[] { "getType" });
        Object category = Reflect.callAny(type, new String[] { "getCategory" });
        return CoreRules.entityBlocked(settings, RegistryIds.entityId(type), "MONSTER".equalsIgnoreCase(Reflect.enumName(category)));
    }
}
