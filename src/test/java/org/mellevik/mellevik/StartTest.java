package org.mellevik.mellevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

/**
 * Starts the host with no config file and checks the start log line. The default config must be
 * written with exactly the four sections, a comment on each listed key, and filterMode ALL, and
 * the loaded settings must equal Settings.defaults().
 */
class StartTest {
    @Test
    void startWritesTheDefaultConfigWithCommentsAndLogsTheLoad() throws Exception {
        Host host = new Host(null);
        assertTrue(host.started.contains("Loaded v1.0.3 for NeoForge 1.21.1"), host.started);
        CommentedConfig toml = new TomlParser().parse(Files.readString(Host.CONFIG));
        assertEquals(Set.of("filtering", "dimensions", "blockedSpawnReasons", "exceptions"), toml.valueMap().keySet());
        for (String key : List.of("filtering.filterMode", "filtering.entityWhitelist", "filtering.entityBlacklist",
                "dimensions.dimensionFilterMode", "dimensions.dimensionWhitelist", "dimensions.dimensionBlacklist",
                "blockedSpawnReasons.blockNatural", "blockedSpawnReasons.blockSpawner", "blockedSpawnReasons.blockPatrol",
                "blockedSpawnReasons.blockRaid", "blockedSpawnReasons.blockStructure", "exceptions.allowSpawnEgg",
                "exceptions.allowCommand", "exceptions.allowBreeding", "exceptions.allowBucket", "exceptions.allowDispenser",
                "exceptions.allowNamedMobs", "exceptions.allowPersistentMobs", "exceptions.strictJoinFallback")) {
            // getComment gives null for a key without a comment, which fails the check and names
            // that key.
            assertNotNull(toml.getComment(key), key);
        }
        assertEquals("ALL", toml.get("filtering.filterMode"));
        assertEquals(Config.Settings.defaults(), Config.get());
    }
}
