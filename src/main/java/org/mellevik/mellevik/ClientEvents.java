/*
 * Adds middle-click chunk controls to the FTB Chunks map screen on the client and draws an icon
 * over chunks the server reports as active. A plain middle click sends one toggle command. Holding
 * Alt or Ctrl while pressing starts a drag that collects chunks into SELECTED until the button or
 * mode key is released; flush then sends one batch command holding only the chunks whose state
 * would change. Server replies arrive as system chat lines with FTBMSC prefixes, which are hidden
 * and applied to ACTIVE. Render keeps ACTIVE current by sending gui_sync with the visible area's
 * top-left chunk when the view moves, and again 350 ms after a release or batch.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ClientEvents {
    /**
     * Drag intent: ENABLE comes from Ctrl, DISABLE from Alt, and NONE means no drag is running.
     */
    enum Mode {NONE, ENABLE, DISABLE}
    /**
     * Packed coordinates of chunks last reported active. It is filled only by sync and toggle
     * replies, and cleared when the view moves or the map closes.
     */
    private static final Set<Long> ACTIVE = Collections.synchronizedSet(new HashSet<>());
    /**
     * Chunks visited during the current drag, in first-visited order. Every access holds its
     * monitor, so flush can copy and clear it in one step.
     */
    private static final Set<Long> SELECTED = new LinkedHashSet<>();
    private static Object lastPanel;
    private static Object icon;
    /**
     * The top-left chunk of the view last sent in gui_sync. Each render compares it with the
     * current bounds to detect scrolling.
     */
    private static int lastStartX = Integer.MIN_VALUE;
    private static int lastStartZ = Integer.MIN_VALUE;
    private static boolean dragging;
    private static Mode mode = Mode.NONE;
    /**
     * Wall-clock deadline in milliseconds for a delayed gui_sync; zero means none is pending.
     */
    private static long resyncAfter;
    static void register() {
        EventBridge.add("net.neoforged.neoforge.client.event.ScreenEvent$MouseButtonPressed$Pre", ClientEvents::pressed);
        EventBridge.add("net.neoforged.neoforge.client.event.ScreenEvent$MouseButtonReleased$Pre", ClientEvents::released);
        EventBridge.add("net.neoforged.neoforge.client.event.ScreenEvent$Render$Post", ClientEvents::render);
        EventBridge.add("net.neoforged.neoforge.client.event.ClientChatReceivedEvent$System", ClientEvents::chat);
    }

    private static void pressed(Object event) {
        // Only the middle button, index 2, is handled; the -1 fallback keeps an unreadable button
        // out.
        if (Reflect.intValue(Reflect.callAny(event, new String[]{"getButton"}), -1) != 2) {
            return;
        }
        Object panel = panel(Reflect.callAny(event, new String[]{"getScreen"}));
        if (panel == null) {
            return;
        }
        Hit hit = find(panel, Reflect.doubleValue(Reflect.callAny(event, new String[]{"getMouseX"}), -1),
            Reflect.doubleValue(Reflect.callAny(event, new String[]{"getMouseY"}), -1));
        if (hit == null) {
            return;
        }
        // The modifier held at press time fixes the mode for the whole drag, and the clicked chunk
        // seeds the selection.
        Mode current = currentMode();
        if (current != Mode.NONE) {
            synchronized (SELECTED) {
                SELECTED.clear();
                SELECTED.add(BatchCodec.pack(hit.x, hit.z));
            }
            dragging = true;
            mode = current;
        } else {
            send("ftbmsc chunk " + hit.x + " " + hit.z + " gui_toggle");
        }
        // The event is cancelled in both branches, so the map screen does not also act on the
        // middle click.
        Reflect.invokeVoid(event, "setCanceled", true);
    }

    private static void released(Object event) {
        if (Reflect.intValue(Reflect.callAny(event, new String[]{"getButton"}), -1) == 2 && dragging) {
            flush();
        }
        // Any button release, middle or not, schedules a gui_sync 350 ms later, even when no drag
        // was running.
        resyncAfter = System.currentTimeMillis() + 350L;
    }

    private static void render(Object event) {
        Object panel = panel(Reflect.callAny(event, new String[]{"getScreen"}));
        if (panel == null) {
            // A drag still open when the map closes is committed now, while ACTIVE is current.
            flush();
            // Forgetting lastPanel makes the next opened map count as changed and sync at once.
            // Emptying ACTIVE keeps stale icons off it.
            lastPanel = null;
            ACTIVE.clear();
            return;
        }
        if (dragging) {
            // Letting go of the mode key ends the drag just as releasing the button does. While
            // the key is held, each frame adds the chunk under the cursor.
            if (!modeKeyDown(mode)) {
                flush();
            } else {
                Hit hit = hovered(panel);
                if (hit != null) {
                    synchronized (SELECTED) {
                        SELECTED.add(BatchCodec.pack(hit.x, hit.z));
                    }
                }
            }
        }
        Bounds bounds = bounds(panel);
        // A null bounds counts as changed but is filtered out below, so a map with no readable
        // chunk buttons sends nothing.
        boolean changed = panel != lastPanel || bounds == null || bounds.x != lastStartX || bounds.z != lastStartZ;
        boolean timedResync = resyncAfter > 0 && System.currentTimeMillis() >= resyncAfter;
        if (bounds != null && (changed || timedResync)) {
            // Unlike changed, this ignores the timer, so ACTIVE is cleared only when the view
            // actually moved. A timed resync keeps the current icons until the reply overwrites
            // them.
            boolean positionChanged = panel != lastPanel || bounds.x != lastStartX || bounds.z != lastStartZ;
            lastPanel = panel;
            lastStartX = bounds.x;
            lastStartZ = bounds.z;
            if (positionChanged) {
                ACTIVE.clear();
            }
            resyncAfter = 0;
            send("ftbmsc gui_sync " + bounds.x + " " + bounds.z);
        }
        Object graphics = Reflect.callAny(event, new String[]{"getGuiGraphics"});
        if (graphics != null) {
            draw(panel, graphics);
        }
    }

    private static void flush() {
        Mode pending;
        List<Long> snapshot;
        synchronized (SELECTED) {
            if (!dragging) {
                return;
            }
            // Resetting the drag state and copying the selection under one lock means a second
            // flush, from render or released, finds dragging false and returns.
            dragging = false;
            pending = mode;
            mode = Mode.NONE;
            snapshot = new ArrayList<>(SELECTED);
            SELECTED.clear();
        }
        List<Long> changes = new ArrayList<>();
        for (long packed : snapshot) {
            boolean active = ACTIVE.contains(packed);
            // Only chunks whose state differs from the target are sent. With SELECTED holding A
            // and B, A already active and mode ENABLE, the command is ftbmsc batch on followed by
            // B's x,z only.
            if (pending == Mode.ENABLE && !active || pending == Mode.DISABLE && active) {
                changes.add(packed);
            }
        }
        if (!changes.isEmpty()) {
            send("ftbmsc batch " + (pending == Mode.ENABLE ? "on " : "off ") + BatchCodec.encode(changes));
        }
        // The resync is scheduled even when no command was sent.
        resyncAfter = System.currentTimeMillis() + 350L;
    }

    private static void chat(Object event) {
        String text = componentText(Reflect.callAny(event, new String[]{"getMessage"}));
        if (text == null) {
            return;
        }
        if (text.startsWith("[FTBMSC_SYNC]")) {
            Reflect.invokeVoid(event, "setCanceled", true);
            sync(text.substring("[FTBMSC_SYNC]".length()));
        } else if (text.startsWith("[FTBMSC_TOGGLE]")) {
            Reflect.invokeVoid(event, "setCanceled", true);
            toggle(text.substring("[FTBMSC_TOGGLE]".length()));
        }
    }

    private static void sync(String text) {
        try {
            // The expected text is startX,startZ:hex. A missing comma or colon, or a bad number,
            // throws before the loop and leaves ACTIVE unchanged.
            int comma = text.indexOf(',');
            int colon = text.indexOf(':');
            int startX = Integer.parseInt(text.substring(0, comma));
            int startZ = Integer.parseInt(text.substring(comma + 1, colon));
            String encoded = text.substring(colon + 1);
            // 16x16 chunk area, row by row; each hex digit carries four chunk flags.
            for (int bit = 0; bit < 256; bit++) {
                // Bit b maps to column b & 15 and row b >>> 4, read from hex digit b / 4 with the
                // lowest bit first. Bit 17 is bit 1 of the fifth digit and marks chunk (startX +
                // 1, startZ + 1). Digits missing from a short string count as inactive, so those
                // chunks are removed.
                int digit = bit / 4;
                boolean active = digit < encoded.length()
                    && (Character.digit(encoded.charAt(digit), 16) & (1 << (bit % 4))) != 0;
                long packed = BatchCodec.pack(startX + (bit & 15), startZ + (bit >>> 4));
                if (active) {
                    ACTIVE.add(packed);
                } else {
                    ACTIVE.remove(packed);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static void toggle(String text) {
        try {
            int comma = text.indexOf(',');
            int colon = text.indexOf(':');
            long packed = BatchCodec.pack(Integer.parseInt(text.substring(0, comma)), Integer.parseInt(text.substring(comma + 1, colon)));
            // The text is x,z:flag; anything other than true, ignoring case, removes the chunk
            // from ACTIVE.
            if (Boolean.parseBoolean(text.substring(colon + 1))) {
                ACTIVE.add(packed);
            } else {
                ACTIVE.remove(packed);
            }
        } catch (Throwable ignored) {
        }
    }

    private static String componentText(Object component) {
        Object value = Reflect.callAny(component, new String[]{"getString"});
        return value == null ? null : String.valueOf(value);
    }

    private static Object panel(Object screen) {
        if (screen == null) {
            return null;
        }
        Object candidate = screen;
        // A screen whose class name ends with ScreenWrapper is replaced by its getGui result
        // before the exact ChunkScreen name check. Any other screen yields null.
        if (screen.getClass().getName().endsWith("ScreenWrapper")) {
            Object gui = Reflect.callAny(screen, new String[]{"getGui"});
            if (gui != null) {
                candidate = gui;
            }
        }
        if (!candidate.getClass().getName().equals("dev.ftb.mods.ftbchunks.client.gui.ChunkScreen")) {
            return null;
        }
        Object panel = Reflect.callAny(candidate, new String[]{"getChunkScreen"});
        // The getChunkScreen method is tried first, with the chunkScreenPanel field as the
        // fallback.
        return panel == null ? Reflect.field(candidate, "chunkScreenPanel") : panel;
    }

    private record Hit(int x, int z) {
    }

    private static Hit hovered(Object panel) {
        // Used during drags, where each button's own isMouseOver decides. The first hovered button
        // with readable coordinates wins.
        Object buttons = Reflect.field(panel, "chunkButtons");
        if (buttons instanceof Iterable<?> iterable) {
            for (Object button : iterable) {
                if (Reflect.boolValue(Reflect.callAny(button, new String[]{"isMouseOver"}), false)) {
                    Hit hit = coords(button);
                    if (hit != null) {
                        return hit;
                    }
                }
            }
        }
        return null;
    }

    private static Hit find(Object panel, double mouseX, double mouseY) {
        Object buttons = Reflect.field(panel, "chunkButtons");
        if (!(buttons instanceof Iterable<?> iterable)) {
            return null;
        }
        for (Object button : iterable) {
            int x = intGet(button, "getX", Integer.MIN_VALUE);
            int y = intGet(button, "getY", Integer.MIN_VALUE);
            int width = intGet(button, "getWidth", 16);
            int height = intGet(button, "getHeight", 16);
            // Buttons without a readable position are skipped. The test is half-open, so a button
            // at x = 100 with width 16 covers mouseX from 100 up to but not including 116.
            if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE
                || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) {
                continue;
            }
            Hit hit = coords(button);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    private static Hit coords(Object button) {
        // The chunkPos field is read first, then getChunkPos. A MIN_VALUE x or z marks an
        // unreadable value and turns the result into null.
        Object position = Reflect.field(button, "chunkPos");
        if (position == null) {
            position = Reflect.callAny(button, new String[]{"getChunkPos"});
        }
        if (position == null) {
            return null;
        }
        int x = intGet(position, "x", Integer.MIN_VALUE);
        int z = intGet(position, "z", Integer.MIN_VALUE);
        return x == Integer.MIN_VALUE || z == Integer.MIN_VALUE ? null : new Hit(x, z);
    }

    private record Bounds(int x, int z) {
    }

    private static Bounds bounds(Object panel) {
        Object buttons = Reflect.field(panel, "chunkButtons");
        // The smallest x and z over all buttons give the top-left chunk of the visible grid, which
        // is what gui_sync sends.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        boolean found = false;
        if (buttons instanceof Iterable<?> iterable) {
            for (Object button : iterable) {
                Hit hit = coords(button);
                if (hit != null) {
                    minX = Math.min(minX, hit.x);
                    minZ = Math.min(minZ, hit.z);
                    found = true;
                }
            }
        }
        return found ? new Bounds(minX, minZ) : null;
    }

    private static void draw(Object panel, Object graphics) {
        Object buttons = Reflect.field(panel, "chunkButtons");
        if (!(buttons instanceof Iterable<?> iterable)) {
            return;
        }
        Object textured = icon();
        if (textured == null) {
            return;
        }
        for (Object button : iterable) {
            Hit hit = coords(button);
            if (hit == null || !ACTIVE.contains(BatchCodec.pack(hit.x, hit.z))) {
                continue;
            }
            int x = intGet(button, "getX", 0);
            int y = intGet(button, "getY", 0);
            int width = intGet(button, "getWidth", 16);
            int height = intGet(button, "getHeight", 16);
            // The icon side is min(width, height) - 4, clamped to 8..12, and the icon is centred.
            // A 16x16 button gets a 12-pixel icon at offset 2; a 10x10 button gets 8 pixels at
            // offset 1.
            int size = Math.max(8, Math.min(12, Math.min(width, height) - 4));
            int drawX = x + (width - size) / 2;
            int drawY = y + (height - size) / 2;
            try {
                // The first public five-parameter draw method is invoked with graphics, position
                // and size. A failure skips only this button.
                for (Method method : textured.getClass().getMethods()) {
                    if (method.getName().equals("draw") && method.getParameterCount() == 5) {
                        method.invoke(textured, graphics, drawX, drawY, size, size);
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static Object icon() {
        // The icon is cached after the first success. A failed load leaves it null, so creation is
        // tried again on the next frame.
        if (icon != null) {
            return icon;
        }
        try {
            Object location = Reflect.callStatic(Class.forName("net.minecraft.resources.ResourceLocation"),
                "fromNamespaceAndPath", "mellevik", "textures/gui/mob_protection.png");
            icon = Reflect.newInstance(Class.forName("dev.ftb.mods.ftblibrary.icon.ImageIcon"), location);
            return icon;
        } catch (Throwable failure) {
            return null;
        }
    }

    private static int intGet(Object target, String name, int fallback) {
        // A method with this name is tried first, then a field with the same name, and
        // Reflect.intValue applies the fallback.
        Object value = Reflect.callAny(target, new String[]{name});
        if (value == null) {
            value = Reflect.field(target, name);
        }
        return Reflect.intValue(value, fallback);
    }

    private static Mode currentMode() {
        // Alt is checked first, so holding both keys starts a DISABLE drag.
        if (isAlt()) {
            return Mode.DISABLE;
        }
        if (isCtrl()) {
            return Mode.ENABLE;
        }
        return Mode.NONE;
    }

    private static boolean modeKeyDown(Mode current) {
        // An ENABLE drag ends when Ctrl is released or Alt is pressed. A DISABLE drag ends only
        // when Alt is released.
        return current == Mode.ENABLE ? isCtrl() && !isAlt() : current == Mode.DISABLE && isAlt();
    }

    private static boolean isCtrl() {
        return Reflect.boolValue(Reflect.callStatic(Reflect.cls("net.minecraft.client.gui.screens.Screen"), "hasControlDown"), false);
    }

    private static boolean isAlt() {
        return Reflect.boolValue(Reflect.callStatic(Reflect.cls("net.minecraft.client.gui.screens.Screen"), "hasAltDown"), false);
    }

    private static boolean send(String command) {
        try {
            Object minecraft = Reflect.callStatic(Class.forName("net.minecraft.client.Minecraft"), "getInstance");
            Object connection = Reflect.callAny(minecraft, new String[]{"getConnection"});
            // Returns false when there is no connection or the lookup throws.
            return connection != null && Reflect.invokeVoid(connection, "sendCommand", command);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
