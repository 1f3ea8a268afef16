/*
 * Calls the rule helpers directly, without the host. Covers which spawn reasons are blocked, how a
 * dimension key is matched against the dimension lists, and how the entity whitelist, blacklist
 * and filter mode rank. Also covers how the chunk store keeps one entry per chunk, and how chunk
 * batches are packed, decoded with a limit, and encoded.
 */
package org.mellevik.mellevik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;
import org.mellevik.mellevik.Config.DimensionMode;
import org.mellevik.mellevik.Config.FilterMode;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: CoreRules, StoreLogic and BatchCodec. */
class RulesTest {
    /**
     * Only the overworld is whitelisted and only the nether blacklisted. Filter, dimension mode,
     * entity lists, blockNatural and allowSpawnEgg vary, while every other flag is fixed at the
     * positional values below.
     */
    private static Config.Settings settings(FilterMode filter, DimensionMode dimensions, Set<String> entityWhitelist,
            Set<String> entityBlacklist, boolean blockNatural, boolean allowSpawnEgg) {
        return new Config.Settings(filter, dimensions, Set.of("minecraft:overworld"), Set.of("minecraft:the_nether"),
                entityWhitelist, entityBlacklist, blockNatural, true, true, false, true, allowSpawnEgg, true, true, true,
                true, false, false, false);
    }

    @Test
    void spawnReasonsFollowTheirBlockAndAllowFlags() {
        Config.Settings defaults = Config.Settings.defaults();
        // With defaults, NATURAL and a null reason are blocked, lower-case reason names match as
        // well, and a spawn egg is let through.
        assertTrue(CoreRules.spawnTypeBlocked(defaults, "NATURAL"));
        assertTrue(CoreRules.spawnTypeBlocked(defaults, null));
        assertTrue(CoreRules.spawnTypeBlocked(defaults, "chunk_generation"));
        assertFalse(CoreRules.spawnTypeBlocked(defaults, "spawn_egg"));
        // With blockNatural and allowSpawnEgg both false the verdicts swap: NATURAL passes and
        // SPAWN_EGG is blocked, while RAID passes here.
        Config.Settings edited = settings(FilterMode.ALL, DimensionMode.ALL, Set.of(), Set.of(), false, false);
        assertFalse(CoreRules.spawnTypeBlocked(edited, "NATURAL"));
        assertTrue(CoreRules.spawnTypeBlocked(edited, "SPAWN_EGG"));
        assertFalse(CoreRules.spawnTypeBlocked(edited, "RAID"));
    }

    @Test
    void dimensionModesCompareThePlainLowerCasedId() {
        // A key with a prefix before the bar and mixed case is expected to match the nether
        // entries; only the lower-cased id after the bar is compared.
        String nether = "@world=0123456789abcdef|Minecraft:The_Nether";
        // ALL allows any dimension, WHITELIST denies the nether because only the overworld is
        // listed, and BLACKLIST denies the nether and allows the overworld.
        assertTrue(CoreRules.dimensionAllowed(settings(FilterMode.ALL, DimensionMode.ALL, Set.of(), Set.of(), true, true), nether));
        assertFalse(CoreRules.dimensionAllowed(settings(FilterMode.ALL, DimensionMode.WHITELIST, Set.of(), Set.of(), true, true), nether));
        assertTrue(CoreRules.dimensionAllowed(settings(FilterMode.ALL, DimensionMode.WHITELIST, Set.of(), Set.of(), true, true), "minecraft:overworld"));
        assertFalse(CoreRules.dimensionAllowed(settings(FilterMode.ALL, DimensionMode.BLACKLIST, Set.of(), Set.of(), true, true), nether));
        assertTrue(CoreRules.dimensionAllowed(settings(FilterMode.ALL, DimensionMode.BLACKLIST, Set.of(), Set.of(), true, true), "minecraft:overworld"));
    }

    @Test
    void whitelistWinsOverBlacklistWhichWinsOverTheFilterMode() {
        Set<String> both = Set.of("minecraft:zombie");
        // Zombie on both lists, given in mixed case, is not blocked, so the whitelist is checked
        // first. In BLACKLIST mode a listed id is blocked whatever the boolean says, and an
        // unlisted one is not.
        assertFalse(CoreRules.entityBlocked(settings(FilterMode.ALL, DimensionMode.ALL, both, both, true, true), "Minecraft:Zombie", true));
        assertTrue(CoreRules.entityBlocked(settings(FilterMode.BLACKLIST, DimensionMode.ALL, Set.of(), both, true, true), "minecraft:zombie", false));
        assertFalse(CoreRules.entityBlocked(settings(FilterMode.BLACKLIST, DimensionMode.ALL, Set.of(), both, true, true), "minecraft:skeleton", true));
        // A null id in ALL mode counts as blocked.
        assertTrue(CoreRules.entityBlocked(settings(FilterMode.ALL, DimensionMode.ALL, Set.of(), Set.of(), true, true), null, false));
        // Under HOSTILE_ONLY the boolean argument decides: false for the cow is allowed, and true
        // for the zombie is blocked.
        assertFalse(CoreRules.entityBlocked(settings(FilterMode.HOSTILE_ONLY, DimensionMode.ALL, Set.of(), Set.of(), true, true), "minecraft:cow", false));
        assertTrue(CoreRules.entityBlocked(settings(FilterMode.HOSTILE_ONLY, DimensionMode.ALL, Set.of(), Set.of(), true, true), "minecraft:zombie", true));
    }

    @Test
    void aChunkKeepsOneEntryAndRemoveLocationDropsEveryTeams() {
        // Entries are dimension|x|z|team strings. Setting the same chunk for blue replaces red's
        // entry, and another z is a separate chunk. set returns false when nothing changes, such
        // as switching off a chunk never stored.
        Set<String> store = new LinkedHashSet<>();
        assertTrue(StoreLogic.set(store, "minecraft:overworld", 1, -2, "red", true));
        assertTrue(StoreLogic.set(store, "minecraft:overworld", 1, -2, "blue", true));
        assertTrue(StoreLogic.set(store, "minecraft:overworld", 1, -20, "red", true));
        assertEquals(Set.of("minecraft:overworld|1|-2|blue", "minecraft:overworld|1|-20|red"), store);
        assertFalse(StoreLogic.set(store, "minecraft:overworld", 5, 5, "red", false));
        // removeLocation drops the chunk whatever team holds it, and returns false once nothing is
        // left to remove.
        assertTrue(StoreLogic.removeLocation(store, "minecraft:overworld", 1, -2));
        assertEquals(Set.of("minecraft:overworld|1|-20|red"), store);
        assertFalse(StoreLogic.removeLocation(store, "minecraft:overworld", 1, -2));
    }

    @Test
    void batchDecodeKeepsNegativeChunksSkipsMalformedOnesAndStopsAtTheLimit() {
        // Trace with limit 2: -1,-2 is kept. ",3", "4", "x,1" and a z below the int range are
        // skipped. The repeated -1,-2 is not kept twice, 7,8 fills the limit, and 9,10 is never
        // taken.
        long[] decoded = BatchCodec.decode("-1,-2;,3;4;x,1;1,-2147483649;-1,-2;7,8;9,10", 2);
        assertArrayEquals(new long[] {BatchCodec.pack(-1, -2), BatchCodec.pack(7, 8)}, decoded);
        assertEquals(-1, BatchCodec.unpackX(decoded[0]));
        assertEquals(-2, BatchCodec.unpackZ(decoded[0]));
        // Encoding joins x,z pairs with semicolons, the same form decode reads.
        assertEquals("-1,-2;7,8", BatchCodec.encode(java.util.List.of(decoded[0], decoded[1])));
        // Blank input decodes to an empty array.
        assertEquals(0, BatchCodec.decode(" ", 5).length);
    }
}
