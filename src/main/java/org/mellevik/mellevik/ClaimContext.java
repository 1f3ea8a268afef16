/*
 * Finds which FTB Chunks team owns a chunk by walking that mod's API through reflection, and holds
 * the result in final fields: the scoped dimension name, chunk coordinates, team id and the team
 * data object. Callers use at with a block position or atChunk with chunk coordinates. Any missing
 * step along the way, or any thrown error, yields null instead of a context. The kept team data
 * answers membership checks later, and the two key methods hand the fields to StoreLogic.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Constructor;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ClaimContext {
    final String dimension;
    final int chunkX;
    final int chunkZ;
    final String teamId;
    final Object teamData;

    ClaimContext(String dimension, int chunkX, int chunkZ, String teamId, Object teamData) {
        this.dimension = dimension;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.teamId = teamId;
        this.teamData = teamData;
    }

    String key() {
        return StoreLogic.key(dimension, chunkX, chunkZ, teamId);
    }

    String locationKey() {
        return StoreLogic.location(dimension, chunkX, chunkZ);
    }

    boolean isTeamMember(UUID player) {
        // A null player is never a member, and false is the fallback when the reflective call
        // gives no usable result.
        return player != null && Reflect.boolValue(Reflect.callAny(teamData, new String[]{"isTeamMember"}, player), false);
    }

    static ClaimContext at(Object level, Object position) {
        if (level == null || position == null) {
            return null;
        }
        // Block coordinates become chunk coordinates by an arithmetic shift, which floors. So x =
        // 17 gives chunk 1 and x = -1 gives chunk -1, not 0. A position whose getX cannot be read
        // falls back to 0 and so to chunk 0.
        int x = Reflect.intValue(Reflect.callAny(position, new String[]{"getX"}), 0) >> 4;
        int z = Reflect.intValue(Reflect.callAny(position, new String[]{"getZ"}), 0) >> 4;
        return atChunk(level, x, z);
    }

    static ClaimContext atChunk(Object level, int chunkX, int chunkZ) {
        try {
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
            Object api = Reflect.callStatic(apiClass, "api");
            if (api == null || !Reflect.boolValue(Reflect.callAny(api, new String[]{"isManagerLoaded"}), false)) {
                return null;
            }
            Object manager = Reflect.callAny(api, new String[]{"getManager"});
            if (manager == null) {
                return null;
            }
            Object dimension = Reflect.callAny(level, new String[]{"dimension"});
            if (dimension == null) {
                return null;
            }
            Class<?> dimPosClass = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");
            Object dimPos = null;
            // The constructor is matched by shape (three parameters, the last two int), and the
            // dimension object is passed as the first. If no such constructor accepts it, dimPos
            // stays null and the lookup ends with null.
            for (Constructor<?> constructor : dimPosClass.getDeclaredConstructors()) {
                if (constructor.getParameterCount() == 3
                    && constructor.getParameterTypes()[1] == int.class
                    && constructor.getParameterTypes()[2] == int.class) {
                    try {
                        constructor.setAccessible(true);
                        dimPos = constructor.newInstance(dimension, chunkX, chunkZ);
                        break;
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (dimPos == null) {
                return null;
            }
            Object chunk = Reflect.callAny(manager, new String[]{"getChunk"}, dimPos);
            if (chunk == null) {
                return null;
            }
            Object teamData = Reflect.callAny(chunk, new String[]{"getTeamData"});
            if (teamData == null) {
                return null;
            }
            Object team = Reflect.callAny(teamData, new String[]{"getTeam"});
            if (team == null) {
                return null;
            }
            Object teamId = Reflect.callAny(team, new String[]{"getTeamId", "getId"});
            if (teamId == null) {
                return null;
            }
            String dimensionId = resourceKeyId(dimension);
            // The stored dimension is the id as scoped by WorldScope for this level, not the raw
            // id, so keys built from this context carry the scoped form.
            return new ClaimContext(
                WorldScope.scopeDimension(level, dimensionId),
                chunkX,
                chunkZ,
                String.valueOf(teamId),
                teamData);
        } catch (Throwable failure) {
            Log.debug("FTB claim lookup failed", failure);
            return null;
        }
    }

    static String resourceKeyId(Object dimension) {
        if (dimension == null) {
            return "minecraft:overworld";
        }
        Object location = Reflect.callAny(dimension, new String[]{"location"});
        if (location != null) {
            return String.valueOf(location);
        }
        // Without a location method, the last namespace:path token in the text form is taken. A
        // text such as ResourceKey[minecraft:dimension / minecraft:the_nether] yields
        // minecraft:the_nether, because the registry name is matched first and then replaced. With
        // no match at all, the whole text is returned.
        Matcher matcher = Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+)").matcher(String.valueOf(dimension));
        String match = null;
        while (matcher.find()) {
            match = matcher.group(1);
        }
        return match == null ? String.valueOf(dimension) : match;
    }
}
