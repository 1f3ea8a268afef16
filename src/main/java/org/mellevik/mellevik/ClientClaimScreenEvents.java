/*
 * Lets a middle-click on the FTB Chunks claim map send a protection command for the chunk under
 * the cursor, and draws an icon over chunks the server reports as protected. Each frame the render
 * handler finds the chunk screen, either directly or inside a wrapper, and takes the smallest
 * chunk coordinates shown as the area origin. When the screen or origin changes, or a delayed
 * resync after a mouse release is due, it sends a gui_sync command. The server answers with
 * prefixed system chat lines, which are hidden and decoded into the shared ACTIVE set that the
 * icon drawing reads. All screen and client access goes through reflection, and failures become
 * null or false instead of exceptions.
 */
package org.mellevik.mellevik;

import dev.ftb.mods.ftblibrary.icon.ImageIcon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side FTB Chunks claim screen integration: middle-click toggles and protection icons.
 */
@Mod.EventBusSubscriber(modid = "mellevik", value = Dist.CLIENT)
public final class ClientClaimScreenEvents {
    /**
     * Mouse button index that the pressed event reports for the middle button.
     */
    private static final int MIDDLE_MOUSE = 2;
    private static final String CHUNK_SCREEN = "dev.ftb.mods.ftbchunks.client.gui.ChunkScreen";
    /**
     * These prefixes must match the ones CommandEvents puts in front of its replies, or
     * onSystemChat neither hides nor decodes them.
     */
    private static final String SYNC_PREFIX = "[FTBMSC_SYNC]";
    private static final String TOGGLE_PREFIX = "[FTBMSC_TOGGLE]";
    /**
     * Chunk keys built by pack for every chunk currently shown as protected. Sync replies replace
     * the set, toggle replies add or remove one key, and it is cleared when the shown area or
     * screen changes.
     */
    private static final Set<Long> ACTIVE = new HashSet<>();
    private static final ImageIcon PROTECTION_ICON = new ImageIcon(new ResourceLocation("mellevik", "textures/gui/mob_protection.png"));
    private static Object lastGui;
    /**
     * Integer.MIN_VALUE means no area origin is known yet.
     */
    private static int lastStartX = Integer.MIN_VALUE;
    private static int lastStartZ = Integer.MIN_VALUE;
    /**
     * Wall-clock time in milliseconds after which the render handler requests a fresh sync; 0
     * means none is pending.
     */
    private static long resyncAfterMs;

    /**
     * A click is cancelled only when PatchSupport handles it or a command is sent. Otherwise it
     * still reaches the screen, as do clicks outside any chunk button.
     */
    @SubscribeEvent
    public static void onMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != MIDDLE_MOUSE) {
            return;
        }
        Object chunkScreen = unwrapChunkScreen(event.getScreen());
        if (chunkScreen == null) {
            return;
        }
        ChunkHit hit = findChunkAt(chunkScreen, event.getMouseX(), event.getMouseY());
        if (hit == null) {
            return;
        }
        if (PatchSupport.handleCtrlMiddle(event.getScreen(), hit)) {
            event.setCanceled(true);
        } else if (sendCommand(PatchSupport.commandFor(hit.x, hit.z))) {
            event.setCanceled(true);
        }
    }

    /**
     * Fires for any screen. It schedules a resync 350 ms after the release, so the next sync
     * request follows the toggle rather than racing it; onRender clears the timer if no chunk
     * screen is open.
     */
    @SubscribeEvent
    public static void onMouseReleased(ScreenEvent.MouseButtonReleased.Post event) {
        resyncAfterMs = System.currentTimeMillis() + 350L;
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        // Runs for every screen, before the chunk-screen check below.
        PatchSupport.tickMultiSelect(event.getScreen());
        Object chunkScreen = unwrapChunkScreen(event.getScreen());
        if (chunkScreen == null) {
            // The reset runs once, on the first frame after the chunk screen closes. The next open
            // then counts as a change and triggers a sync.
            if (lastGui != null) {
                lastGui = null;
                lastStartX = Integer.MIN_VALUE;
                lastStartZ = Integer.MIN_VALUE;
                ACTIVE.clear();
                resyncAfterMs = 0L;
            }
            return;
        }
        Bounds bounds = bounds(chunkScreen);
        if (bounds == null) {
            return;
        }
        // Example: panning the map so the origin moves from (10, -5) to (11, -5) sets
        // boundsChanged, clears ACTIVE and sends "ftbmobcontrol gui_sync 11 -5".
        boolean boundsChanged = chunkScreen != lastGui || bounds.startX != lastStartX || bounds.startZ != lastStartZ;
        boolean resyncDue = resyncAfterMs > 0L && System.currentTimeMillis() >= resyncAfterMs;
        if (boundsChanged || resyncDue) {
            lastGui = chunkScreen;
            lastStartX = bounds.startX;
            lastStartZ = bounds.startZ;
            // A timed resync keeps the current icons until the reply replaces them. Only a new
            // area clears them at once, since old keys may not belong to it.
            if (boundsChanged) {
                ACTIVE.clear();
            }
            resyncAfterMs = 0L;
            // If sending fails, nothing retries until the area changes or another release
            // schedules a resync.
            sendCommand("ftbmobcontrol gui_sync " + bounds.startX + " " + bounds.startZ);
        }
        // Drawing runs every frame, including before the first reply arrives, when ACTIVE is
        // empty.
        drawProtectionIcons(chunkScreen, event.getGuiGraphics());
    }

    /**
     * Prefixed lines are cancelled so the machine-readable replies never show in chat. Other
     * system messages pass through untouched.
     */
    @SubscribeEvent
    public static void onSystemChat(ClientChatReceivedEvent.System event) {
        String text = componentText(event.getMessage());
        if (text == null) {
            return;
        }
        if (text.startsWith(SYNC_PREFIX)) {
            event.setCanceled(true);
            applySync(text.substring(SYNC_PREFIX.length()));
        } else if (text.startsWith(TOGGLE_PREFIX)) {
            event.setCanceled(true);
            applyToggle(text.substring(TOGGLE_PREFIX.length()));
        }
    }

    /**
     * Payload is "startX,startZ:" followed by 64 hex digits. Digit d covers chunk indices
     * d*4..d*4+3, and bit b marks index d*4+b. The low 4 bits of an index are the column and the
     * rest are the row of a 16x16 area. Example: digit '5' at d=1 sets indices 4 and 6, which are
     * (startX+4, startZ) and (startX+6, startZ). Digit d=4 starts row 1.
     */
    private static void applySync(String payload) {
        try {
            int colon = payload.indexOf(':');
            if (colon < 0) {
                return;
            }
            String[] start = payload.substring(0, colon).split(",", -1);
            if (start.length != 2) {
                return;
            }
            int startX = Integer.parseInt(start[0]);
            int startZ = Integer.parseInt(start[1]);
            String bits = payload.substring(colon + 1).trim();
            // A short payload is dropped whole and ACTIVE is left as it was. Characters after the
            // 64th are ignored.
            if (bits.length() < 64) {
                return;
            }
            // The reply replaces the set rather than merging with it, so chunks that are no longer
            // protected lose their icon.
            ACTIVE.clear();
            for (int digit = 0; digit < 64; digit++) {
                int nibble = Character.digit(bits.charAt(digit), 16);
                // A non-hex character leaves its four chunks unset.
                if (nibble < 0) {
                    continue;
                }
                for (int bit = 0; bit < 4; bit++) {
                    if ((nibble & (1 << bit)) != 0) {
                        int index = digit * 4 + bit;
                        ACTIVE.add(pack(startX + (index & 15), startZ + (index >>> 4)));
                    }
                }
            }
            // Recording the reply's origin matters when it differs from the screen's. The next
            // render then sees a changed area, clears ACTIVE and asks again.
            lastStartX = startX;
            lastStartZ = startZ;
        } catch (Throwable ignored) {
            // Invalid server sync packets should never break the GUI.
        }
    }

    /**
     * Payload is "x,z:flag". Only a flag of exactly "1" after trimming enables; any other flag
     * removes the key. Example: "3,-7:1" adds pack(3, -7).
     */
    private static void applyToggle(String payload) {
        try {
            int colon = payload.indexOf(':');
            if (colon < 0) {
                return;
            }
            String[] coordinates = payload.substring(0, colon).split(",", -1);
            if (coordinates.length != 2) {
                return;
            }
            int x = Integer.parseInt(coordinates[0]);
            int z = Integer.parseInt(coordinates[1]);
            boolean enabled = "1".equals(payload.substring(colon + 1).trim());
            long key = pack(x, z);
            if (enabled) {
                ACTIVE.add(key);
            } else {
                ACTIVE.remove(key);
            }
        } catch (Throwable ignored) {
            // Ignore malformed toggle feedback.
        }
    }

    /**
     * Draws only for buttons whose chunk key is in ACTIVE. Buttons whose position cannot be read
     * are skipped, and a missing size falls back to 16.
     */
    private static void drawProtectionIcons(Object chunkScreen, GuiGraphics graphics) {
        Object value = readField(chunkScreen, "chunkButtons");
        if (!(value instanceof List<?> buttons)) {
            return;
        }
        for (Object button : buttons) {
            if (button == null) {
                continue;
            }
            Object chunk = readField(button, "chunkPos");
            if (chunk == null) {
                continue;
            }
            Integer x = intGetter(chunk, "x");
            Integer z = intGetter(chunk, "z");
            if (x == null || z == null || !ACTIVE.contains(pack(x, z))) {
                continue;
            }
            Integer left = intGetter(button, "getX");
            Integer top = intGetter(button, "getY");
            Integer width = intGetter(button, "getWidth");
            Integer height = intGetter(button, "getHeight");
            if (left == null || top == null) {
                continue;
            }
            if (width == null) {
                width = 16;
            }
            if (height == null) {
                height = 16;
            }
            // The icon is the smaller button side minus 4, clamped to 8..12, and centred. Example:
            // a 16x16 button gives 12 at offset 2, and a 10x10 button gives max(8, 6) = 8 at
            // offset 1.
            int size = Math.max(8, Math.min(12, Math.min(width, height) - 4));
            int drawX = left + (width - size) / 2;
            int drawY = top + (height - size) / 2;
            try {
                PROTECTION_ICON.draw(graphics, drawX, drawY, size, size);
            } catch (Throwable ignored) {
                // Icon drawing failures are ignored.
            }
        }
    }

    /**
     * Takes the minimum x and the minimum z independently over all buttons. Sync replies cover
     * only 16x16 chunks from this origin, so chunks further out never receive a sync bit.
     */
    private static Bounds bounds(Object chunkScreen) {
        Object value = readField(chunkScreen, "chunkButtons");
        if (!(value instanceof List<?> buttons) || buttons.isEmpty()) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        boolean found = false;
        for (Object button : buttons) {
            Object chunk = readField(button, "chunkPos");
            if (chunk == null) {
                continue;
            }
            Integer x = intGetter(chunk, "x");
            Integer z = intGetter(chunk, "z");
            if (x == null || z == null) {
                continue;
            }
            minX = Math.min(minX, x);
            minZ = Math.min(minZ, z);
            found = true;
        }
        return found ? new Bounds(minX, minZ) : null;
    }

    /**
     * Matching uses exact class names, so a subclass of the chunk screen is not recognised. A
     * wrapper screen is opened through its public getGui method.
     */
    private static Object unwrapChunkScreen(Object screen) {
        if (screen == null) {
            return null;
        }
        if (CHUNK_SCREEN.equals(screen.getClass().getName())) {
            return screen;
        }
        if (!"dev.ftb.mods.ftblibrary.ui.ScreenWrapper".equals(screen.getClass().getName())) {
            return null;
        }
        try {
            Object gui = screen.getClass().getMethod("getGui").invoke(screen);
            return gui != null && CHUNK_SCREEN.equals(gui.getClass().getName()) ? gui : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the first button whose rectangle contains the point, using half-open bounds.
     * Example: a button at x 100 with width 16 is hit at 115.9 but not at 116. If that button has
     * no readable chunk, the result is null without checking later buttons.
     */
    private static ChunkHit findChunkAt(Object chunkScreen, double mouseX, double mouseY) {
        Object value = readField(chunkScreen, "chunkButtons");
        if (!(value instanceof List<?> buttons)) {
            return null;
        }
        for (Object button : buttons) {
            if (button == null) {
                continue;
            }
            Integer left = intGetter(button, "getX");
            Integer top = intGetter(button, "getY");
            Integer width = intGetter(button, "getWidth");
            Integer height = intGetter(button, "getHeight");
            if (left == null || top == null) {
                continue;
            }
            if (width == null) {
                width = 16;
            }
            if (height == null) {
                height = 16;
            }
            if (mouseX < left || mouseY < top || mouseX >= left + width || mouseY >= top + height) {
                continue;
            }
            Object chunk = readField(button, "chunkPos");
            if (chunk == null) {
                return null;
            }
            Integer x = intGetter(chunk, "x");
            Integer z = intGetter(chunk, "z");
            return x == null || z == null ? null : new ChunkHit(x, z);
        }
        return null;
    }

    /**
     * Searches declared fields from the runtime class up through its superclasses, so inherited
     * private fields are found. Any failure on one class moves on to the next, and null means no
     * class gave a value.
     */
    private static Object readField(Object target, String name) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Calls a public no-argument method and narrows any Number result to int. A missing method, an
     * exception or a non-numeric result gives null.
     */
    private static Integer intGetter(Object target, String methodName) {
        try {
            Object value = target.getClass().getMethod(methodName).invoke(target);
            return value instanceof Number number ? number.intValue() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The two fixed names return their text whatever it is. The fallback scan returns only text
     * starting with "[FTBMSC_", so it cannot pick an unrelated string getter.
     */
    private static String componentText(Object component) {
        if (component == null) {
            return null;
        }
        for (String methodName : new String[] {"getString", "m_130260_"}) {
            try {
                Method m = component.getClass().getMethod(methodName);
                if (m.getParameterCount() == 0 && m.getReturnType() == String.class) {
                    Object value = m.invoke(component);
                    if (value instanceof String text) {
                        return text;
                    }
                }
            } catch (Throwable ignored) {
                // Try the next known name, then a final reflective scan.
            }
        }
        for (Method method : component.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() != String.class) {
                continue;
            }
            try {
                Object value = method.invoke(component);
                if (value instanceof String text && text.startsWith("[FTBMSC_")) {
                    return text;
                }
            } catch (Throwable ignored) {
                // Continue searching compatible methods.
            }
        }
        return null;
    }

    /**
     * Gets the client instance through a static no-argument method, then the connection through a
     * getter or a field whose class name ends in ClientPacketListener, then invokes a one-String
     * send method. The command goes without a leading slash. True only means a send call returned,
     * not that the server accepted it.
     */
    private static boolean sendCommand(String command) {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = null;
            for (String methodName : new String[] {"getInstance", "m_91087_"}) {
                try {
                    Method m = minecraftClass.getDeclaredMethod(methodName);
                    if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0) {
                        m.setAccessible(true);
                        minecraft = m.invoke(null);
                        if (minecraft != null) {
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                    // Try the next known access path.
                }
            }
            if (minecraft == null) {
                return false;
            }
            Object connection = null;
            for (String methodName : new String[] {"getConnection", "m_91403_"}) {
                try {
                    Object value = minecraft.getClass().getMethod(methodName).invoke(minecraft);
                    if (value != null) {
                        connection = value;
                        break;
                    }
                } catch (Throwable ignored) {
                    // Fall through to field reflection.
                }
            }
            if (connection == null) {
                for (Class<?> type = minecraft.getClass(); type != null && connection == null; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        try {
                            field.setAccessible(true);
                            Object value = field.get(minecraft);
                            if (value != null && value.getClass().getName().endsWith("ClientPacketListener")) {
                                connection = value;
                                break;
                            }
                        } catch (Throwable ignored) {
                            // Keep scanning.
                        }
                    }
                }
            }
            if (connection == null) {
                return false;
            }
            for (String methodName : new String[] {"sendCommand", "m_246623_"}) {
                try {
                    connection.getClass().getMethod(methodName, String.class).invoke(connection, command);
                    return true;
                } catch (Throwable ignored) {
                    // Mapping or required-argument shape differs; try the next method.
                }
            }
            for (String methodName : new String[] {"sendUnsignedCommand", "m_246979_"}) {
                try {
                    Object result = connection.getClass().getMethod(methodName, String.class).invoke(connection, command);
                    // A void or other non-Boolean result counts as sent; only an explicit false
                    // counts as refused.
                    return !(result instanceof Boolean accepted) || accepted;
                } catch (Throwable ignored) {
                    // Not all versions of this method exist.
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * x fills the upper 32 bits and z the lower 32, masked so a negative z cannot sign-extend over
     * x. Example: pack(1, -1) = 0x1FFFFFFFF, so each (x, z) pair has its own key.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private record ChunkHit(int x, int z) {
    }

    /**
     * Smallest chunk x and z among the screen's buttons, used as the sync origin.
     */
    private record Bounds(int startX, int startZ) {
    }
}
