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
        host = new Host("""
                [filtering]
                filterMode = "HOSTILE_ONLY"
                entityWhitelist = ["minecraft:villager", " "]
                [dimensions]
                dimensionFilterMode = "SIDEWAYS"
                [exceptions]
                strictJoinFallback = true
                """);
    }

    @Test
    void editedValuesTakeEffectAndRejectedOnesAreCorrectedInTheFile() throws Exception {
        Config.Settings settings = Config.get();
        assertEquals(Config.FilterMode.HOSTILE_ONLY, settings.filterMode());
        assertEquals(Config.DimensionMode.ALL, settings.dimensionMode());
        assertEquals(Set.of("minecraft:villager"), settings.entityWhitelist());
        assertEquals(true, settings.strictJoinFallback());
        assertEquals(true, settings.blockNatural());
        CommentedConfig toml = new TomlParser().parse(Files.readString(Host.CONFIG));
        assertEquals("ALL", toml.get("dimensions.dimensionFilterMode"));
        assertEquals(List.of("minecraft:villager"), toml.get("filtering.entityWhitelist"));
        assertEquals(true, toml.get("blockedSpawnReasons.blockNatural"));
    }
}
