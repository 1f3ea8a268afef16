/*
 * Scopes dimension ids to one saved world by prefixing a short hash of a world identity string,
 * and strips that prefix off again. The identity comes from reflection in a fixed order: the
 * server reached from the level, then the server's save directory, then path or name fields of its
 * storage access, then level-name fields, and last an in-memory identity hash. Reflection failures
 * are swallowed and turn into null or false, so each step just falls through to the next. The
 * class also holds reflective helpers for the client claim screen, such as its ACTIVE chunk set,
 * its command sender, static long fields and Ctrl-key detection. Multi-select handling and command
 * building are handed to DragMultiSelect and SilentGuiSupport.
 */
package org.mellevik.mellevik;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.LinkedHashSet;
import java.util.Set;

final class PatchSupport {
    private static final Set<Long> MULTI = new LinkedHashSet<>();
    private static boolean ctrlWasDown = false;

    private PatchSupport() {}

    static String scopeDimension(Object levelOfEntity, String plainDimension) {
        if (plainDimension == null || plainDimension.startsWith("@world=")) return plainDimension;
        return "@world=" + shortHash(findWorldIdentity(levelOfEntity)) + "|" + plainDimension;
    }

    private static String findWorldIdentity(Object level) {
        // Tries each listed zero-argument method name in turn, then falls back to any instance
        // field whose type name contains MinecraftServer.
        Object server = invokeNamed(level, "getServer", "m_7654_");
        if (server == null) server = findFieldByTypeName(level, "MinecraftServer");
        if (server != null) {
            // Prefer the save directory, resolved through a Path-returning method that takes a LevelResource.
            Path p = findWorldPath(server);
            if (p != null) {
                // The tags "path:", "storage:", "name:" and the session tags keep identities from
                // different strategies from ever hashing the same input.
                try { return "path:" + p.toAbsolutePath().normalize(); } catch (Throwable ignored) { return "path:" + p.normalize(); }
            }
            Object levelStorage = findFieldByTypeName(server, "LevelStorageAccess");
            if (levelStorage != null) {
                String root = stableStorageValue(levelStorage);
                if (root != null) return "storage:" + root;
            }
            String levelName = findNamedString(server, "levelName", "worldName", "levelId");
            if (levelName != null && !levelName.isBlank()) return "name:" + levelName;
            return "server-session:" + System.identityHashCode(server); // In-memory, this session at minimum cannot mix up.
        }
        return "level-session:" + System.identityHashCode(level);
    }

    /**
     * Walks every declared method up the class chain and looks for one that takes a single
     * parameter whose type name contains LevelResource and that returns a Path. It passes in a
     * static constant of that parameter type and returns the first Path it gets. Any exception
     * just moves on to the next method.
     */
    private static Path findWorldPath(Object server) {
        for (Class<?> c = server.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                try {
                    if (m.getParameterCount() != 1 || !Path.class.isAssignableFrom(m.getReturnType())) continue;
                    Class<?> pt = m.getParameterTypes()[0];
                    if (!pt.getName().contains("LevelResource")) continue;
                    Object rootResource = null;
                    // The first non-null static constant of the parameter type is kept unless a
                    // field named ROOT (in any letter case) turns up, and ROOT replaces it
                    // whatever the declaration order.
                    for (Field f : pt.getDeclaredFields()) if (Modifier.isStatic(f.getModifiers()) && pt.isAssignableFrom(f.getType())) { f.setAccessible(true); Object v = f.get(null); if (v != null && (f.getName().equalsIgnoreCase("ROOT") || rootResource == null)) rootResource = v; }
                    if (rootResource == null) continue;
                    m.setAccessible(true);
                    Object p = m.invoke(server, rootResource);
                    if (p instanceof Path path) return path;
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Returns the first usable instance field, checking subclass fields before superclass fields.
     * A Path or File becomes a normalized absolute path. A non-blank String counts only if its
     * field name contains "level" or "id". A field whose type name contains LevelDirectory is
     * searched for a path of its own.
     */
    private static String stableStorageValue(Object storage) {
        for (Class<?> c = storage.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object v = f.get(storage);
                    if (v instanceof Path p) return p.toAbsolutePath().normalize().toString();
                    if (v instanceof File fl) return fl.getAbsoluteFile().toPath().normalize().toString();
                    if (v instanceof String s && !s.isBlank() && (f.getName().toLowerCase().contains("level") || f.getName().toLowerCase().contains("id"))) return s;
                    if (v != null && v.getClass().getName().contains("LevelDirectory")) {
                        String s = pathLikeField(v);
                        if (s != null) return s;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * A File is returned absolute but not normalized, unlike the Path branch.
     */
    private static String pathLikeField(Object dir) {
        for (Class<?> c = dir.getClass(); c != null; c = c.getSuperclass()) for (Field f : c.getDeclaredFields()) try {
            if (Modifier.isStatic(f.getModifiers())) continue; f.setAccessible(true); Object v=f.get(dir);
            if (v instanceof Path p) return p.toAbsolutePath().normalize().toString();
            if (v instanceof File fl) return fl.getAbsolutePath();
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Matches on the fully qualified type name of the declared field. Static and null-valued
     * fields are skipped, and a null target gives null.
     */
    private static Object findFieldByTypeName(Object o, String part) {
        if (o == null) return null;
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) for (Field f : c.getDeclaredFields()) try {
            if (Modifier.isStatic(f.getModifiers()) || !f.getType().getName().contains(part)) continue;
            f.setAccessible(true); Object v=f.get(o); if (v != null) return v;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Name parts match as case-insensitive substrings. For example, "levelId" matches a field
     * named "currentLevelIdValue". Blank values are skipped.
     */
    private static String findNamedString(Object o, String... nameParts) {
        if (o == null) return null;
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) for (Field f : c.getDeclaredFields()) try {
            if (Modifier.isStatic(f.getModifiers()) || f.getType()!=String.class) continue; String n=f.getName().toLowerCase(); boolean ok=false; for(String p:nameParts) if(n.contains(p.toLowerCase())) { ok=true; break; }
            if(!ok) continue; f.setAccessible(true); Object v=f.get(o); if(v instanceof String s && !s.isBlank()) return s;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Names are tried in argument order, each one across the whole class chain. The first method
     * found that does not throw ends the search, even when it returns null.
     */
    private static Object invokeNamed(Object o, String... names) {
        if (o == null) return null;
        for (String n : names) {
            for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
                try { Method m=c.getDeclaredMethod(n); if(m.getParameterCount()!=0) continue; m.setAccessible(true); return m.invoke(o); } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Hex-encodes the first 8 bytes of a SHA-256 digest into 16 lowercase characters. It falls
     * back to String.hashCode in hex if the digest can't be made. The input must be non-null, and
     * findWorldIdentity never returns null.
     */
    private static String shortHash(String s){ try { byte[] h=MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)); StringBuilder b=new StringBuilder(16); for(int i=0;i<8;i++) b.append(String.format("%02x", h[i])); return b.toString(); } catch(Throwable ignored){ return Integer.toHexString(s.hashCode()); } }

    static String plainDimension(String scoped) { if (scoped == null) return null; if (scoped.startsWith("@world=")) { int i = scoped.indexOf('|'); if (i >= 0 && i + 1 < scoped.length()) return scoped.substring(i + 1); } return scoped; }

    /**
     * Set.remove returns false when the key is absent, so the key is added instead. Each call
     * flips whether the chunk key is in the client's ACTIVE set.
     */
    private static void toggleClientActive(long k) {
        try {
            Class<?> c = Class.forName("org.mellevik.mellevik.ClientClaimScreenEvents");
            Field f = c.getDeclaredField("ACTIVE"); f.setAccessible(true); Object v = f.get(null);
            if (v instanceof Set<?> set) { @SuppressWarnings("unchecked") Set<Long> ks = (Set<Long>) set; if (!ks.remove(k)) ks.add(k); }
        } catch (Throwable ignored) {}
    }

    private static void invokeClientSend(String sub) {
        try { Class<?> c = Class.forName("org.mellevik.mellevik.ClientClaimScreenEvents"); Method m = c.getDeclaredMethod("sendCommand", String.class); m.setAccessible(true); m.invoke(null, sub); } catch (Throwable ignored) {}
    }
    private static void setStaticLong(String name, long v) { try { Class<?> c=Class.forName("org.mellevik.mellevik.ClientClaimScreenEvents"); Field f=c.getDeclaredField(name); f.setAccessible(true); f.setLong(null, v); } catch(Throwable ignored) {} }
    /**
     * Looks only at fields declared on the runtime class itself, not on superclasses, and returns
     * null when the field is absent.
     */
    private static Integer intField(Object o, String name) { try { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.getInt(o); } catch (Throwable ignored) { return null; } }

    /**
     * First asks a static boolean method on Screen. If none resolves, it reads the raw GLFW key
     * state through the Minecraft instance, its window and the native window handle, and reports
     * true if either Control key is pressed. Any failure gives false.
     */
    private static boolean isCtrlDown(Object screenObj) {
        try { Class<?> s=Class.forName("net.minecraft.client.gui.screens.Screen"); for(String n:new String[]{"hasControlDown","m_96638_"}) try { Method m=s.getDeclaredMethod(n); if(Modifier.isStatic(m.getModifiers()) && m.getReturnType()==boolean.class){ m.setAccessible(true); return (Boolean)m.invoke(null);} } catch(Throwable ignored){} } catch(Throwable ignored){}
        try {
            Class<?> mc=Class.forName("net.minecraft.client.Minecraft"); Object instance=null; for(String n:new String[]{"getInstance","m_91087_"}) try{Method m=mc.getDeclaredMethod(n);m.setAccessible(true);instance=m.invoke(null);if(instance!=null)break;}catch(Throwable ignored){}
            if(instance==null)return false; Object window=null; for(String n:new String[]{"getWindow","m_91268_"}) try{Method m=instance.getClass().getMethod(n);m.setAccessible(true);window=m.invoke(instance);if(window!=null)break;}catch(Throwable ignored){}
            // The handle is the first Long returned by the listed methods on the window object.
            if(window==null)return false; Long handle=null; for(String n:new String[]{"getWindow","m_85439_"}) try{Method m=window.getClass().getMethod(n);m.setAccessible(true);Object h=m.invoke(window);if(h instanceof Long l){handle=l;break;}}catch(Throwable ignored){}
            if(handle==null)return false; Class<?> glfw=Class.forName("org.lwjgl.glfw.GLFW"); Method getKey=glfw.getMethod("glfwGetKey", long.class,int.class); int l=(Integer)glfw.getField("GLFW_KEY_LEFT_CONTROL").get(null), r=(Integer)glfw.getField("GLFW_KEY_RIGHT_CONTROL").get(null), press=(Integer)glfw.getField("GLFW_PRESS").get(null); return ((Integer)getKey.invoke(null,handle,l))==press || ((Integer)getKey.invoke(null,handle,r))==press;
        } catch(Throwable ignored){return false;}
    }

    /**
     * Puts x in the high 32 bits and z in the low 32 bits. Masking z stops sign extension from
     * overwriting x. For example, x=1 and z=-1 give 0x00000001FFFFFFFF.
     */
    private static long pack(int x,int z){return (((long)x)<<32)^(z&0xffffffffL);}

    /** Handles a Ctrl + middle-click on the claim screen by delegating to DragMultiSelect. */
    static boolean handleCtrlMiddle(Object screenObj, Object buttonObj) {
        return DragMultiSelect.handlePress(screenObj, buttonObj);
    }

    /** Advances the multi-select state by delegating to DragMultiSelect. */
    static void tickMultiSelect(Object screenObj) {
        DragMultiSelect.tick(screenObj);
    }

    /** Command builder; delegates to SilentGuiSupport, which also schedules a resync. */
    static String commandFor(int chunkX, int chunkZ) {
        // Besides setting the resync deadline, the call first flushes pending batch network work.
        return SilentGuiSupport.commandFor(chunkX, chunkZ);
    }
}
