/*
 * Starts the host with a hand-edited config file. Checks that valid edits take effect, and that
 * rejected values are corrected both in the loaded settings and in the file. Then shows how the
 * edited filter, the join fallback and the named-mob exception change spawn and join results on
 * one protected chunk.
 */
package org.mellevik.mellevik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EditedConfigTest {
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The test below expects SIDEWAYS to load as ALL and the blank whitelist entry to be
        // dropped; the blockedSpawnReasons section is left out of this file.
        host = new Host("""
                [filtering]
                filterMode = "HOSTILE_ONLY"
                entityWhitelist = ["minecraft:villager", " "]
                [dimensions]
                dimensionFilterMode = "SIDEWAYS"
                [exceptions]
                strictJoinFallback = true
                allowNamedMobs = true
                """);
        // Players start at block 0, 0, so the plain on command protects chunk 0,0, where the
        // spawns and joins below take place.
        host.run("team red alice", "claim red 0 0", "alice /ftbmsc on");
    }

    @Test
    void editedValuesTakeEffectAndRejectedOnesAreCorrectedInTheFile() throws Exception {
        Config.Settings settings = Config.get();
        assertEquals(Config.FilterMode.HOSTILE_ONLY, settings.filterMode());
        assertEquals(Config.DimensionMode.ALL, settings.dimensionMode());
        assertEquals(Set.of("minecraft:villager"), settings.entityWhitelist());
        assertEquals(true, settings.strictJoinFallback());
        assertEquals(true, settings.blockNatural());
        // The file is parsed again after start to show the corrected values were written back,
        // including blockNatural, which the edited file never held.
        CommentedConfig toml = new TomlParser().parse(Files.readString(Host.CONFIG));
        assertEquals("ALL", toml.get("dimensions.dimensionFilterMode"));
        assertEquals(List.of("minecraft:villager"), toml.get("filtering.entityWhitelist"));
        assertEquals(true, toml.get("blockedSpawnReasons.blockNatural"));
    }

    @Test
    void hostileOnlyDeniesMonstersButNotAnimalsOrTheWhitelist() {
        // All three spawn at block 3,3 in protected chunk 0,0 for a NATURAL reason: the cow is
        // passive, the villager is whitelisted, and only the zombie is denied.
        assertEquals("""
                > spawn cow CREATURE 3 3 NATURAL
                  ALLOWED
                > spawn villager CREATURE 3 3 NATURAL
                  ALLOWED
                > spawn zombie MONSTER 3 3 NATURAL
                  DENIED
                """, host.run("spawn cow CREATURE 3 3 NATURAL", "spawn villager CREATURE 3 3 NATURAL", "spawn zombie MONSTER 3 3 NATURAL"));
    }

    @Test
    void strictJoinFallbackCancelsNewMobsButNotThoseLoadedFromDisk() {
        // At chunk 0,0 a new mob is cancelled while one loaded from disk joins; block 40 is chunk
        // 2, which is unprotected, so that join stands.
        assertEquals("""
                > join zombie MONSTER 3 3
                  CANCELLED
                > join zombie MONSTER 3 3 fromdisk
                  JOINED
                > join zombie MONSTER 40 3
                  JOINED
                """, host.run("join zombie MONSTER 3 3", "join zombie MONSTER 3 3 fromdisk", "join zombie MONSTER 40 3"));
    }

    @Test
    void namedMobsAreExemptWhenAllowedAndPersistentOnesAreNot() {
        // This file sets allowNamedMobs but not the persistent-mob exception, so the persistent
        // zombie is still denied.
        assertEquals("""
                > spawn zombie MONSTER 3 3 NATURAL named
                  ALLOWED
                > spawn zombie MONSTER 3 3 NATURAL persistent
                  DENIED
                """, host.run("spawn zombie MONSTER 3 3 NATURAL named", "spawn zombie MONSTER 3 3 NATURAL persistent"));
    }
}
