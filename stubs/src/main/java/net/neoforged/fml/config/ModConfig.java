// Stand-in for NeoForge's FML ModConfig: only the config type the mod registers.
package net.neoforged.fml.config;

public final class ModConfig {
    /**
     * Lacks NeoForge's CLIENT and SERVER.
     */
    public enum Type { COMMON }
}
