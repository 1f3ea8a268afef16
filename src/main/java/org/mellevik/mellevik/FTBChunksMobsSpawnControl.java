/*
 * Mod entry point that registers the common config and then starts the stores and hook
 * registrations in a fixed order.
 */
package org.mellevik.mellevik;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(FTBChunksMobsSpawnControl.MOD_ID)
public final class FTBChunksMobsSpawnControl {
    public static final String MOD_ID = "mellevik";
    public static final String VERSION = "1.0.3";

    public FTBChunksMobsSpawnControl(IEventBus modBus, ModContainer container) {
        // Registered first so the config file exists before any class that reads Config values is
        // set up.
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC, MOD_ID + "-common.toml");
        Config.ensureLoaded();
        ProtectionStore.ensureLoaded();
        SpawnEvents.register();
        CommandBridge.register();
        ClaimHooks.register();
        ClientEvents.register();
        Log.info("Loaded v" + VERSION + " for NeoForge 1.21.1");
    }
}
