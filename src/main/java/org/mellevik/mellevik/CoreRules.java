/*
 * Pure decision functions over a Settings snapshot: whether a spawn reason, a dimension and an
 * entity id fall under blocking. They keep no state, and their callers combine the three answers.
 */
package org.mellevik.mellevik;

import java.util.Locale;

final class CoreRules {
    /**
     * Exception reasons are blocked when their allowance is off, while spawner, patrol, raid and
     * structure are blocked when their flag is on. For example, "spawner" uppercases to SPAWNER
     * and returns blockSpawner. A null or unrecognised type counts as natural.
     */
    static boolean spawnTypeBlocked(Config.Settings settings, String spawnType) {
        if (spawnType == null) return settings.blockNatural();
        return switch (spawnType.toUpperCase(Locale.ROOT)) {
            case "SPAWN_EGG" -> !settings.allowSpawnEgg();
            case "COMMAND" -> !settings.allowCommand();
            case "BREEDING" -> !settings.allowBreeding();
            case "BUCKET" -> !settings.allowBucket();
            case "DISPENSER" -> !settings.allowDispenser();
            case "SPAWNER" -> settings.blockSpawner();
            case "PATROL" -> settings.blockPatrol();
            case "RAID" -> settings.blockRaid();
            case "STRUCTURE" -> settings.blockStructure();
            default -> settings.blockNatural();
        };
    }

    static boolean dimensionAllowed(Config.Settings settings, String dimensionId) {
        // The plain id is lowercased before lookup, so list entries must be lowercase to match.
        String dimension = WorldScope.plainDimension(dimensionId).toLowerCase(Locale.ROOT);
        return switch (settings.dimensionMode()) {
            case ALL -> true;
            case WHITELIST -> settings.dimensionWhitelist().contains(dimension);
            case BLACKLIST -> !settings.dimensionBlacklist().contains(dimension);
        };
    }

    static boolean entityBlocked(Config.Settings settings, String entityId, boolean hostilePreference) {
        String entity = entityId == null ? "" : entityId.toLowerCase(Locale.ROOT);
        // The whitelist wins over the blacklist, so an id in both lists is never blocked. In
        // BLACKLIST mode, only listed ids get past this point as blocked.
        if (settings.entityWhitelist().contains(entity)) return false;
        if (settings.entityBlacklist().contains(entity)) return true;
        return switch (settings.filterMode()) {
            case ALL -> true;
            case HOSTILE_ONLY -> hostilePreference;
            case BLACKLIST -> false;
        };
    }
}
