/*
 * Declares the mod's common config spec in four TOML tables: filtering, dimensions,
 * blockedSpawnReasons and exceptions. The static initializer defines every value and then builds
 * SPEC. get() reads all current values into a new immutable Settings record on each call, so
 * callers see edited or reloaded values the next time they ask. List entries are checked to be
 * non-blank strings.
 */
package org.mellevik.mellevik;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.neoforge.common.ModConfigSpec;

final class Config {
    /**
     * Built once in the static initializer and registered by the mod constructor as
     * mellevik-common.toml.
     */
    static final ModConfigSpec SPEC;

    private static final ModConfigSpec.EnumValue<FilterMode> FILTER_MODE;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_WHITELIST;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST;
    private static final ModConfigSpec.EnumValue<DimensionMode> DIMENSION_MODE;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_WHITELIST;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_BLACKLIST;
    private static final ModConfigSpec.BooleanValue BLOCK_NATURAL;
    private static final ModConfigSpec.BooleanValue BLOCK_SPAWNER;
    private static final ModConfigSpec.BooleanValue BLOCK_PATROL;
    private static final ModConfigSpec.BooleanValue BLOCK_RAID;
    private static final ModConfigSpec.BooleanValue BLOCK_STRUCTURE;
    private static final ModConfigSpec.BooleanValue ALLOW_SPAWN_EGG;
    private static final ModConfigSpec.BooleanValue ALLOW_COMMAND;
    private static final ModConfigSpec.BooleanValue ALLOW_BREEDING;
    private static final ModConfigSpec.BooleanValue ALLOW_BUCKET;
    private static final ModConfigSpec.BooleanValue ALLOW_DISPENSER;
    private static final ModConfigSpec.BooleanValue ALLOW_NAMED_MOBS;
    private static final ModConfigSpec.BooleanValue ALLOW_PERSISTENT_MOBS;
    private static final ModConfigSpec.BooleanValue STRICT_JOIN_FALLBACK;

    static {
        // Each push opens a table that the next pop closes, so a define placed between the wrong
        // pair lands in the wrong table. build must come after every define.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("filtering");
        FILTER_MODE = builder.comment("Which mobs protection blocks: ALL, HOSTILE_ONLY, or BLACKLIST.")
                .defineEnum("filterMode", FilterMode.ALL);
        // An empty list is the default. The supplier gives the template value for new entries, and
        // validIdString rejects non-string or blank elements.
        ENTITY_WHITELIST = builder.comment("Entity IDs always allowed, for example minecraft:villager.")
                .defineListAllowEmpty("entityWhitelist", List.of(), () -> "minecraft:pig", Config::validIdString);
        ENTITY_BLACKLIST = builder.comment("Entity IDs blocked when filterMode is BLACKLIST.")
                .defineListAllowEmpty("entityBlacklist", List.of(), () -> "minecraft:zombie", Config::validIdString);
        builder.pop();

        builder.push("dimensions");
        DIMENSION_MODE = builder.comment("Dimension filter: ALL, WHITELIST, or BLACKLIST.")
                .defineEnum("dimensionFilterMode", DimensionMode.ALL);
        DIMENSION_WHITELIST = builder.comment("Dimension IDs used when dimensionFilterMode is WHITELIST.")
                .defineListAllowEmpty("dimensionWhitelist", List.of(), () -> "minecraft:overworld", Config::validIdString);
        DIMENSION_BLACKLIST = builder.comment("Dimension IDs used when dimensionFilterMode is BLACKLIST.")
                .defineListAllowEmpty("dimensionBlacklist", List.of(), () -> "minecraft:the_nether", Config::validIdString);
        builder.pop();

        builder.push("blockedSpawnReasons");
        BLOCK_NATURAL = builder.comment("Block natural mob spawning inside protected claimed chunks.").define("blockNatural", true);
        BLOCK_SPAWNER = builder.comment("Block mob spawner spawning inside protected claimed chunks.").define("blockSpawner", true);
        BLOCK_PATROL = builder.comment("Block patrol spawning inside protected claimed chunks.").define("blockPatrol", true);
        BLOCK_RAID = builder.comment("Block raid spawning inside protected claimed chunks.").define("blockRaid", true);
        BLOCK_STRUCTURE = builder.comment("Block structure-generated mob spawning inside protected claimed chunks.").define("blockStructure", true);
        builder.pop();

        builder.push("exceptions");
        ALLOW_SPAWN_EGG = builder.comment("Allow mobs spawned with spawn eggs.").define("allowSpawnEgg", true);
        ALLOW_COMMAND = builder.comment("Allow mobs spawned by commands.").define("allowCommand", true);
        ALLOW_BREEDING = builder.comment("Allow mobs created by breeding.").define("allowBreeding", true);
        ALLOW_BUCKET = builder.comment("Allow mobs released from buckets.").define("allowBucket", true);
        ALLOW_DISPENSER = builder.comment("Allow dispenser-triggered spawning.").define("allowDispenser", true);
        // The three options from here on default to false, unlike the other blocking and exception
        // flags, which default to true.
        ALLOW_NAMED_MOBS = builder.comment("Allow mobs with a custom name even when their spawn would otherwise be blocked.")
                .define("allowNamedMobs", false);
        ALLOW_PERSISTENT_MOBS = builder.comment("Allow persistent mobs even when their spawn would otherwise be blocked.")
                .define("allowPersistentMobs", false);
        STRICT_JOIN_FALLBACK = builder.comment("Use an additional entity-join fallback for mods that bypass normal spawn checks.")
                .define("strictJoinFallback", false);
        builder.pop();
        SPEC = builder.build();
    }

    private Config() {
    }

    /**
     * Each call builds a fresh snapshot. The list values are copied into sets, so later config
     * changes do not alter a Settings already handed out.
     */
    static Settings get() {
        return new Settings(
                FILTER_MODE.get(),
                DIMENSION_MODE.get(),
                asSet(DIMENSION_WHITELIST.get()),
                asSet(DIMENSION_BLACKLIST.get()),
                asSet(ENTITY_WHITELIST.get()),
                asSet(ENTITY_BLACKLIST.get()),
                BLOCK_NATURAL.get(),
                BLOCK_SPAWNER.get(),
                BLOCK_PATROL.get(),
                BLOCK_RAID.get(),
                BLOCK_STRUCTURE.get(),
                ALLOW_SPAWN_EGG.get(),
                ALLOW_COMMAND.get(),
                ALLOW_BREEDING.get(),
                ALLOW_BUCKET.get(),
                ALLOW_DISPENSER.get(),
                ALLOW_NAMED_MOBS.get(),
                ALLOW_PERSISTENT_MOBS.get(),
                STRICT_JOIN_FALLBACK.get());
    }

    /**
     * Empty body, so calling it only forces class initialization, and with it the static block, if
     * that has not happened yet.
     */
    static void ensureLoaded() {
    }

    /**
     * Accepts only non-blank strings, so "  " or a number fails validation.
     */
    private static boolean validIdString(Object value) {
        return value instanceof String s && !s.isBlank();
    }

    private static Set<String> asSet(List<? extends String> values) {
        // Duplicates collapse, and the result is unmodifiable. Entries are not lowercased here,
        // while CoreRules lowercases the ids it looks up, so only lowercase entries can match.
        return Set.copyOf(new LinkedHashSet<>(values));
    }

    enum FilterMode {ALL, HOSTILE_ONLY, BLACKLIST}

    enum DimensionMode {ALL, WHITELIST, BLACKLIST}

    /**
     * The component order must match the argument order in both get() and defaults().
     */
    record Settings(
            FilterMode filterMode,
            DimensionMode dimensionMode,
            Set<String> dimensionWhitelist,
            Set<String> dimensionBlacklist,
            Set<String> entityWhitelist,
            Set<String> entityBlacklist,
            boolean blockNatural,
            boolean blockSpawner,
            boolean blockPatrol,
            boolean blockRaid,
            boolean blockStructure,
            boolean allowSpawnEgg,
            boolean allowCommand,
            boolean allowBreeding,
            boolean allowBucket,
            boolean allowDispenser,
            boolean allowNamedMobs,
            boolean allowPersistentMobs,
            boolean strictJoinFallback
    ) {
        /**
         * Mirrors the spec defaults: both modes ALL, empty lists, every block and allow flag true,
         * and the last three false.
         */
        static Settings defaults() {
            return new Settings(FilterMode.ALL, DimensionMode.ALL, Set.of(), Set.of(), Set.of(), Set.of(),
                    true, true, true, true, true, true, true, true, true, true, false, false, false);
        }
    }
}
