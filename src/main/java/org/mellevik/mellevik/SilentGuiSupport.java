/*
 * Builds the chunk toggle command and drives client claim-screen state through reflection on
 * ClientClaimScreenEvents: it adds or removes chunk keys in the ACTIVE set and sets the
 * resyncAfterMs deadline. A missing class or field is ignored.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Field;
import java.util.Set;

final class SilentGuiSupport {
    private SilentGuiSupport() {}

    /**
     * Every call pushes the resync deadline 350 ms from now, so rapid calls keep postponing it.
     * For example, (3, -2) gives "ftbmobcontrol chunk 3 -2 gui_toggle".
     */
    static String commandFor(int chunkX, int chunkZ) {
        scheduleResync(350L);
        return "ftbmobcontrol chunk " + chunkX + " " + chunkZ + " gui_toggle";
    }

    /**
     * Sets membership outright instead of toggling it, so repeating a call changes nothing.
     */
    static void setActive(long key, boolean selected) {
        try {
            Class<?> c = Class.forName("org.mellevik.mellevik.ClientClaimScreenEvents");
            Field f = c.getDeclaredField("ACTIVE");
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof Set<?> set) {
                @SuppressWarnings("unchecked") Set<Long> ks = (Set<Long>) set;
                if (selected) ks.add(key); else ks.remove(key);
            }
        } catch (Throwable ignored) {
        }
    }

    static void scheduleResync(long delayMs) {
        // Pending batches are flushed before the deadline is set. The deadline is an absolute
        // wall-clock time in milliseconds.
        BatchNetwork.flushPending();
        try {
            Class<?> c = Class.forName("org.mellevik.mellevik.ClientClaimScreenEvents");
            Field f = c.getDeclaredField("resyncAfterMs");
            f.setAccessible(true);
            f.setLong(null, System.currentTimeMillis() + delayMs);
        } catch (Throwable ignored) {
        }
    }

    private static long pack(int x,int z){return (((long)x)<<32)^(z&0xffffffffL);}
}
