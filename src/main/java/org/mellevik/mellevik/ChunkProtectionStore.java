/*
 * Holds the set of protected claim keys in memory and persists it as a properties file in which
 * each key maps to true. ensureLoaded fills the set from the file on first use and must run before
 * any read or change; every public method calls it first. All access to the set holds LOCK, and
 * each change rewrites the whole file through save, which writes nothing if the load failed.
 */
package org.mellevik.mellevik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

final class ChunkProtectionStore {
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path DIR = Paths.get("config", "mellevik");
    private static final Path FILE = DIR.resolve("protected_chunks.properties");
    private static final Object LOCK = new Object();
    private static final Set<String> ACTIVE = new HashSet<>();
    /**
     * Set once by the first ensureLoaded, even when loading fails, so the file is read at most
     * once.
     */
    private static boolean loaded;
    /** Set when the file could not be read; save then never writes over it. */
    private static boolean readFailed;

    static void ensureLoaded() {
        synchronized (LOCK) {
            if (loaded) return;
            try {
                Files.createDirectories(DIR);
                // A missing file leaves the set empty.
                if (Files.exists(FILE)) {
                    Properties properties = new Properties();
                    try (InputStream input = Files.newInputStream(FILE)) {
                        properties.load(input);
                    }
                    for (String key : properties.stringPropertyNames()) {
                        // Only keys whose value parses as true are kept, so any other entry is
                        // dropped the next time the file is saved.
                        if (Boolean.parseBoolean(properties.getProperty(key))) {
                            ACTIVE.add(key);
                        }
                    }
                }
                loaded = true;
            } catch (IOException exception) {
                System.err.println("[FTB Chunks Mobs Spawn Control] Could not load protected chunk data: " + exception);
                readFailed = true;
                // Marking the store as loaded after a failure stops retries, and readFailed keeps
                // the unread file from being replaced by an empty set.
                loaded = true;
            }
        }
    }

    static boolean isEnabled(ClaimContext claim) {
        ensureLoaded();
        synchronized (LOCK) {
            return ACTIVE.contains(claim.key());
        }
    }

    /**
     * Returns whether the claim's own key was added or removed; the file is saved even when
     * nothing changed.
     */
    static boolean set(ClaimContext claim, boolean enabled) {
        ensureLoaded();
        synchronized (LOCK) {
            ACTIVE.removeIf(key -> key.startsWith(claim.locationKey()) && !key.equals(claim.key()));
            boolean changed = enabled ? ACTIVE.add(claim.key()) : ACTIVE.remove(claim.key());
            save();
            return changed;
        }
    }

    static void removeLocation(String dimension, int x, int z) {
        ensureLoaded();
        synchronized (LOCK) {
            String location = dimension + "|" + x + "|" + z + "|";
            // For dimension d, x 2 and z -3 the prefix is "d|2|-3|"; any key that starts with it,
            // or contains it right after a pipe, is removed, and the file is saved only if
            // something went.
            boolean changed = ACTIVE.removeIf(key -> key.startsWith(location) || key.contains("|" + location));
            if (changed) {
                save();
            }
        }
    }

    static boolean toggle(ClaimContext claim) {
        // Reads the current state, sets the opposite state and returns the new one.
        boolean enabled = !isEnabled(claim);
        set(claim, enabled);
        return enabled;
    }

    private static void save() {
        // Callers hold LOCK while calling this, so ACTIVE does not change while it is being
        // written out.
        if (readFailed) return;
        try {
            Files.createDirectories(DIR);
            Properties properties = new Properties();
            for (String key : ACTIVE) {
                properties.setProperty(key, "true");
            }
            // Opening the file this way replaces its earlier contents with the full current set.
            try (OutputStream output = Files.newOutputStream(FILE)) {
                properties.store(output, "Per-claim chunk mob protection. Format: dimension|chunkX|chunkZ|teamUUID=true");
            }
        } catch (IOException exception) {
            System.err.println("[FTB Chunks Mobs Spawn Control] Could not save protected chunk data: " + exception);
        }
    }
}
