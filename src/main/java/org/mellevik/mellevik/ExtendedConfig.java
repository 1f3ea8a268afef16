/*
 * Declares the mod's Forge config spec and turns its current values into a normalized Settings
 * snapshot. The static initializer builds the spec once, in four pushed sections (filtering,
 * dimensions, blockedSpawnReasons, exceptions), and publishes it as SPEC; ensureCreated exists
 * only to trigger that load. get() reads the values anew on each call, parsing mode strings into
 * enums case-insensitively, normalizing ID lists into lowercase sets, and falling back to built-in
 * defaults for unreadable booleans or unknown modes. Settings.defaults() returns the same values
 * as those fallbacks.
 */
package org.mellevik.mellevik;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

final class ExtendedConfig {
	static final ForgeConfigSpec SPEC;

	/**
	 * The handles stay private, so other code reads configuration only through Settings snapshots
	 * from get().
	 */
	private static final ForgeConfigSpec.ConfigValue<String> FILTER_MODE;
	private static final ForgeConfigSpec.ConfigValue<String> DIMENSION_MODE;
	private static final ForgeConfigSpec.ConfigValue<List<? extends String>> DIMENSION_WHITELIST;
	private static final ForgeConfigSpec.ConfigValue<List<? extends String>> DIMENSION_BLACKLIST;
	private static final ForgeConfigSpec.ConfigValue<List<? extends String>> ENTITY_WHITELIST;
	private static final ForgeConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLACKLIST;
	private static final ForgeConfigSpec.ConfigValue<Boolean> BLOCK_NATURAL;
	private static final ForgeConfigSpec.ConfigValue<Boolean> BLOCK_SPAWNER;
	private static final ForgeConfigSpec.ConfigValue<Boolean> BLOCK_PATROL;
	private static final ForgeConfigSpec.ConfigValue<Boolean> BLOCK_RAID;
	private static final ForgeConfigSpec.ConfigValue<Boolean> BLOCK_STRUCTURE;
	private static final ForgeConfigSpec.ConfigValue<Boolean> ALLOW_SPAWN_EGG;
	private static final ForgeConfigSpec.ConfigValue<Boolean> ALLOW_COMMAND;
	private static final ForgeConfigSpec.ConfigValue<Boolean> ALLOW_BREEDING;
	private static final ForgeConfigSpec.ConfigValue<Boolean> ALLOW_BUCKET;
	private static final ForgeConfigSpec.ConfigValue<Boolean> ALLOW_DISPENSER;
	private static final ForgeConfigSpec.ConfigValue<Boolean> ALLOW_NAMED_MOBS;
	private static final ForgeConfigSpec.ConfigValue<Boolean> ALLOW_PERSISTENT_MOBS;
	private static final ForgeConfigSpec.ConfigValue<Boolean> STRICT_JOIN_FALLBACK;

	static {
		// Each push must be matched by a pop before the next push, otherwise later keys would nest
		// inside the earlier section.
		ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
		builder.comment(
				"FTB Chunks Mobs Spawn Control settings.",
				"Chunk protection itself is enabled per claimed chunk from the FTB Chunks claim screen.",
				"These options control what an enabled protected chunk blocks."
		).push("filtering");

		// defineInList limits the stored value to the three listed strings; enumValue still guards
		// the read with a fallback.
		FILTER_MODE = builder.comment(
				"Which mobs are blocked in protected chunks.",
				"ALL: block every Mob category unless explicitly allowed by entityWhitelist.",
				"HOSTILE_ONLY: block only the MONSTER category, plus entries in entityBlacklist.",
				"BLACKLIST: block only entries in entityBlacklist.",
				"Default: ALL."
		).defineInList("filterMode", "ALL", List.of("ALL", "HOSTILE_ONLY", "BLACKLIST"));

		// isString as validator rejects entries that are not strings, while an empty list is
		// accepted.
		ENTITY_WHITELIST = builder.comment(
				"Entity registry IDs that are always allowed, regardless of filterMode.",
				"Examples: minecraft:villager, minecraft:horse"
		).defineListAllowEmpty("entityWhitelist", Collections.emptyList(), ExtendedConfig::isString);

		ENTITY_BLACKLIST = builder.comment(
				"Entity registry IDs that are force-blocked.",
				"In BLACKLIST mode, only entities in this list are blocked.",
				"Examples: minecraft:zombie, minecraft:skeleton"
		).defineListAllowEmpty("entityBlacklist", Collections.emptyList(), ExtendedConfig::isString);
		builder.pop();

		builder.comment("Dimension filtering for protected chunks.").push("dimensions");
		DIMENSION_MODE = builder.comment(
				"ALL: apply protection in every dimension.",
				"WHITELIST: apply only in dimensionWhitelist.",
				"BLACKLIST: apply everywhere except dimensionBlacklist."
		).defineInList("dimensionFilterMode", "ALL", List.of("ALL", "WHITELIST", "BLACKLIST"));

		DIMENSION_WHITELIST = builder.comment(
				"Dimension IDs used when dimensionFilterMode is WHITELIST.",
				"Example: minecraft:overworld"
		).defineListAllowEmpty("dimensionWhitelist", Collections.emptyList(), ExtendedConfig::isString);

		DIMENSION_BLACKLIST = builder.comment(
				"Dimension IDs used when dimensionFilterMode is BLACKLIST.",
				"Example: minecraft:the_end"
		).defineListAllowEmpty("dimensionBlacklist", Collections.emptyList(), ExtendedConfig::isString);
		builder.pop();

		// All five block flags default to true, so a fresh config blocks every listed spawn
		// reason.
		builder.comment("Spawn reasons that protection should block.").push("blockedSpawnReasons");
		BLOCK_NATURAL = builder.comment("Block natural mob spawning.").define("blockNatural", true);
		BLOCK_SPAWNER = builder.comment("Block mob-spawner spawning.").define("blockSpawner", true);
		BLOCK_PATROL = builder.comment("Block patrol spawning.").define("blockPatrol", true);
		BLOCK_RAID = builder.comment("Block raid spawning.").define("blockRaid", true);
		BLOCK_STRUCTURE = builder.comment("Block structure-generated mob spawning.").define("blockStructure", true);
		builder.pop();

		builder.comment("Spawn reasons and mob states that are allowed through protection.").push("exceptions");
		ALLOW_SPAWN_EGG = builder.comment("Allow mobs spawned with spawn eggs.").define("allowSpawnEgg", true);
		ALLOW_COMMAND = builder.comment("Allow mobs spawned by commands.").define("allowCommand", true);
		ALLOW_BREEDING = builder.comment("Allow mobs created by breeding.").define("allowBreeding", true);
		ALLOW_BUCKET = builder.comment("Allow mobs placed from buckets.").define("allowBucket", true);
		ALLOW_DISPENSER = builder.comment("Allow mobs spawned by dispensers.").define("allowDispenser", true);
		// These two default to false, unlike the other exceptions, and get() passes false as their
		// fallback to match.
		ALLOW_NAMED_MOBS = builder.comment(
				"Allow mobs that have a custom name to bypass fallback protection checks.",
				"Default: false."
		).define("allowNamedMobs", false);
		ALLOW_PERSISTENT_MOBS = builder.comment(
				"Allow mobs marked persistent to bypass fallback protection checks.",
				"Default: false."
		).define("allowPersistentMobs", false);
		STRICT_JOIN_FALLBACK = builder.comment(
				"Extra fallback check when a mob joins the world.",
				"Leave false unless another mod bypasses normal Forge spawn checks."
		).define("strictJoinFallback", false);
		builder.pop();

		// Built after the last pop so that every value defined above belongs to the spec.
		SPEC = builder.build();
	}

	private ExtendedConfig() {
	}

	static void ensureCreated() {
		// Calling this loads the class, which builds the spec.
	}

	/**
	 * Builds a fresh snapshot per call, so a caller holding an older Settings does not see later
	 * config changes. Arguments are positional and many share a type, so reordering them still
	 * compiles but silently swaps options.
	 */
	static Settings get() {
		return new Settings(
				enumValue(FilterMode.class, FILTER_MODE.get(), FilterMode.ALL),
				enumValue(DimensionMode.class, DIMENSION_MODE.get(), DimensionMode.ALL),
				ids(DIMENSION_WHITELIST.get()),
				ids(DIMENSION_BLACKLIST.get()),
				ids(ENTITY_WHITELIST.get()),
				ids(ENTITY_BLACKLIST.get()),
				bool(BLOCK_NATURAL, true),
				bool(BLOCK_SPAWNER, true),
				bool(BLOCK_PATROL, true),
				bool(BLOCK_RAID, true),
				bool(BLOCK_STRUCTURE, true),
				bool(ALLOW_SPAWN_EGG, true),
				bool(ALLOW_COMMAND, true),
				bool(ALLOW_BREEDING, true),
				bool(ALLOW_BUCKET, true),
				bool(ALLOW_DISPENSER, true),
				bool(ALLOW_NAMED_MOBS, false),
				bool(ALLOW_PERSISTENT_MOBS, false),
				bool(STRICT_JOIN_FALLBACK, false)
		);
	}

	private static boolean isString(Object value) {
		return value instanceof String;
	}

	/**
	 * Both a null value and any RuntimeException from the read give the fallback.
	 */
	private static boolean bool(ForgeConfigSpec.ConfigValue<Boolean> value, boolean fallback) {
		try {
			Boolean out = value.get();
			return out == null ? fallback : out;
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Example: [" Minecraft:Zombie ", "minecraft:zombie", "", null] becomes {"minecraft:zombie"}:
	 * entries are trimmed, lowercased with the ROOT locale, deduplicated in first-seen order, and
	 * null or blank ones dropped. The result is unmodifiable.
	 */
	private static Set<String> ids(List<? extends String> values) {
		if (values == null || values.isEmpty()) {
			return Collections.emptySet();
		}
		LinkedHashSet<String> out = new LinkedHashSet<>();
		for (String value : values) {
			if (value == null) continue;
			String clean = value.trim().toLowerCase(Locale.ROOT);
			if (!clean.isEmpty()) {
				out.add(clean);
			}
		}
		return Collections.unmodifiableSet(out);
	}

	/**
	 * Trims and uppercases before lookup, so " hostile_only " gives HOSTILE_ONLY, while null or
	 * "hostile" gives the fallback.
	 */
	private static <E extends Enum<E>> E enumValue(Class<E> cls, String raw, E fallback) {
		if (raw == null) return fallback;
		try {
			return Enum.valueOf(cls, raw.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException ignored) {
			return fallback;
		}
	}

	/**
	 * Constant names must match the strings allowed by defineInList for filterMode, since
	 * enumValue resolves them by name.
	 */
	enum FilterMode {
		ALL,
		HOSTILE_ONLY,
		BLACKLIST
	}

	/**
	 * Constant names must match the strings allowed for dimensionFilterMode for the same reason.
	 */
	enum DimensionMode {
		ALL,
		WHITELIST,
		BLACKLIST
	}

	/**
	 * Snapshot whose fields cannot be reassigned; get() and defaults() pass only unmodifiable
	 * sets, and ID sets hold lowercase entries, so lookups should use lowercase IDs.
	 */
	static final class Settings {
		final FilterMode filterMode;
		final DimensionMode dimensionMode;
		final Set<String> dimensionWhitelist;
		final Set<String> dimensionBlacklist;
		final Set<String> entityWhitelist;
		final Set<String> entityBlacklist;
		final boolean blockNatural;
		final boolean blockSpawner;
		final boolean blockPatrol;
		final boolean blockRaid;
		final boolean blockStructure;
		final boolean allowSpawnEgg;
		final boolean allowCommand;
		final boolean allowBreeding;
		final boolean allowBucket;
		final boolean allowDispenser;
		final boolean allowNamedMobs;
		final boolean allowPersistentMobs;
		final boolean strictJoinFallback;

		/**
		 * Stores the given sets by reference without copying them.
		 */
		Settings(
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
			this.filterMode = filterMode;
			this.dimensionMode = dimensionMode;
			this.dimensionWhitelist = dimensionWhitelist;
			this.dimensionBlacklist = dimensionBlacklist;
			this.entityWhitelist = entityWhitelist;
			this.entityBlacklist = entityBlacklist;
			this.blockNatural = blockNatural;
			this.blockSpawner = blockSpawner;
			this.blockPatrol = blockPatrol;
			this.blockRaid = blockRaid;
			this.blockStructure = blockStructure;
			this.allowSpawnEgg = allowSpawnEgg;
			this.allowCommand = allowCommand;
			this.allowBreeding = allowBreeding;
			this.allowBucket = allowBucket;
			this.allowDispenser = allowDispenser;
			this.allowNamedMobs = allowNamedMobs;
			this.allowPersistentMobs = allowPersistentMobs;
			this.strictJoinFallback = strictJoinFallback;
		}

		/**
		 * Mirrors the fallbacks used in get(): both modes ALL, empty ID sets, and every block and
		 * allow flag true except allowNamedMobs, allowPersistentMobs and strictJoinFallback.
		 */
		static Settings defaults() {
			return new Settings(
					FilterMode.ALL,
					DimensionMode.ALL,
					Collections.emptySet(),
					Collections.emptySet(),
					Collections.emptySet(),
					Collections.emptySet(),
					true,
					true,
					true,
					true,
					true,
					true,
					true,
					true,
					true,
					true,
					false,
					false,
					false
			);
		}
	}
}
