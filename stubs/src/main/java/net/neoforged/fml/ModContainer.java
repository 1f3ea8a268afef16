// Stand-in for NeoForge's FML ModContainer: registerConfig loads config/<file> with NightConfig,
// corrects it against the spec, writes it back when anything changed, then binds the spec's values.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        Path file = Paths.get("config", fileName);
        // Loads at once from ./config, while NeoForge defers loading to its config tracker.
        try (CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build()) {
            Files.createDirectories(file.getParent());
            boolean existed = Files.exists(file);
            if (existed) config.load();
            if (spec.correct(config) > 0 || !existed) config.save();
            spec.bind(config);
        } catch (java.io.IOException error) {
            throw new java.io.UncheckedIOException("Config " + file + " could not be loaded", error);
        }
    }
}
