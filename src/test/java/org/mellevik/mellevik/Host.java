package org.mellevik.mellevik;

import example.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the example host, and with it the mod, in a clean run folder (the test JVM's working
 * directory) and keeps what it and the mod print. Each test class gets a JVM of its own.
 */
final class Host {
    static final Path CONFIG = Paths.get("config", "mellevik-common.toml");
    static final Path STORE = Paths.get("config", "mellevik", "protected_chunks.properties");
    final String started;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ExampleHost host;

    /** toml is what the config file holds before the start; null for no file. */
    Host(String toml) throws IOException {
        // Clears what earlier runs left behind; reverse order deletes each file before its folder.
        for (Path folder : new Path[] {Paths.get("config"), Paths.get("world")}) {
            if (!Files.exists(folder)) continue;
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
        if (toml != null) {
            Files.createDirectories(CONFIG.getParent());
            Files.writeString(CONFIG, toml);
        }
        PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8);
        // Also redirects System.out, so the mod's own prints land in printed along with the
        // host's.
        System.setOut(out);
        host = new ExampleHost(out);
        // Holds only what the mod and host printed while starting.
        started = printed.toString(StandardCharsets.UTF_8);
    }

    /** Takes the actions in turn and gives what they printed. */
    String run(String... actions) {
        // Each run gives only what its own actions printed.
        printed.reset();
        for (String action : actions) host.act(action);
        return printed.toString(StandardCharsets.UTF_8);
    }
}
