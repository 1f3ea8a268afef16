/*
 * Keeps the set of protected chunk keys in memory, backed by a properties file under the config
 * directory that is read once on first use and rewritten whole after each change. Every entry
 * point is synchronized on the class and calls ensureLoaded first, so ACTIVE and path are shared
 * under one lock. StoreLogic builds the keys and keeps one entry per chunk; this class decides
 * when to persist.
 */
package org.mellevik.mellevik;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

final class ProtectionStore {
    /**
     * Holds keys in the dimension|chunkX|chunkZ|team form built by StoreLogic.
     */
    private static final Set<String> ACTIVE = new LinkedHashSet<>();
    private static Path path;
    private static boolean loaded;

    static synchronized void ensureLoaded() {
        if (loaded) return;
        // loaded is set before any work, so a load that fails is not retried during this run.
        loaded = true;
        try {
            Path configDir = Paths.get("config");
            try {
                Class<?> fmlPaths = Class.forName("net.neoforged.fml.loading.FMLPaths");
                // CONFIGDIR is read as a static field and get() is called on it; if the class is
                // absent or the result is not a Path, the relative "config" directory stays in
                // use.
                Object dir = Reflect.callAny(fmlPaths.getField("CONFIGDIR").get(null), new String[] { "get" });
                if (dir instanceof Path) configDir = (Path) dir;
            } catch (Throwable ignored) {}
            path = configDir.resolve("mellevik/protected_chunks.properties");
            Files.createDirectories(path.getParent());
            // With no file yet the set starts empty, and path stays set so the first save creates
            // the file.
            if (!Files.exists(path)) return;
            Properties properties = new Properties();
            try (InputStream input = Files.newInputStream(path)) { properties.load(input); }
            for (String key : properties.stringPropertyNames()) {
                // Only values that parse as true, ignoring case, count; "yes" or "1" leaves the
                // chunk off.
                if (Boolean.parseBoolean(properties.getProperty(key))) ACTIVE.add(key);
            }
        } catch (Throwable error) {
            // An unread file is never written over: changes stay in memory for this run.
            path = null;
            Log.warn("Protection store load failed", error);
        }
    }

    static synchronized boolean isEnabled(ClaimContext context) {
        ensureLoaded();
        // A null context is never protected.
        return context != null && ACTIVE.contains(context.key());
    }

    static synchronized boolean set(ClaimContext context, boolean enabled) {
        ensureLoaded();
        if (context == null) return false;
        // The file is written only when the set really changed.
        boolean changed = StoreLogic.set(ACTIVE, context.dimension, context.chunkX, context.chunkZ, context.teamId, enabled);
        if (changed) save();
        return changed;
    }

    static synchronized boolean toggle(ClaimContext context) {
        // The new state comes from the current one; the lock is reentrant, so isEnabled and set
        // run under the same lock. The requested state is returned even if set made no change.
        boolean enabled = !isEnabled(context);
        set(context, enabled);
        return enabled;
    }

    static synchronized boolean removeLocation(String dimension, int chunkX, int chunkZ) {
        ensureLoaded();
        // Removes the entry for that chunk whatever team holds it.
        boolean changed = StoreLogic.removeLocation(ACTIVE, dimension, chunkX, chunkZ);
        if (changed) save();
        return changed;
    }

    static synchronized int applyBatch(List<ClaimContext> contexts, boolean enabled) {
        ensureLoaded();
        int changed = 0;
        for (ClaimContext context : contexts) {
            // Null entries are skipped and the file is written at most once for the batch.
            // Example: three contexts, one already in the requested state, returns 2 with one
            // write.
            if (context != null && StoreLogic.set(ACTIVE, context.dimension, context.chunkX, context.chunkZ, context.teamId, enabled)) changed++;
        }
        if (changed > 0) save();
        return changed;
    }

    private static void save() {
        // path is null after a failed load, so changes stay in memory.
        if (path == null) return;
        try {
            Properties properties = new Properties();
            for (String key : ACTIVE) properties.setProperty(key, "true");
            // CREATE with TRUNCATE_EXISTING replaces the whole file, and every active key is
            // written with the value true.
            try (OutputStream output = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                properties.store(output, "Per-claim chunk mob protection. Format: dimension|chunkX|chunkZ|teamUUID=true");
            }
        } catch (Throwable error) {
            // A failed write is only logged; the in-memory change remains.
            Log.warn("Protection store save failed", error);
        }
    }
}
