/*
 * Tracks a ctrl- or alt-modified drag across the FTB Chunks claim map and turns the chunks it
 * touches into batched on/off commands. handlePress starts or extends a drag from a clicked chunk
 * button. tick, called repeatedly with the current screen, keeps adding the hovered chunk while
 * the middle button and the same modifier stay held, and calls flush once either is released.
 * flush snapshots and clears the shared selection under its lock, sends a command only for chunks
 * whose client-side active state differs from the requested one, and schedules a resync. tick also
 * schedules resyncs on mouse-button releases and on a 1500 ms fallback timer while the chunk
 * screen is open.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class DragMultiSelect {
	/**
	 * ENABLE comes from ctrl and DISABLE from alt; NONE means no drag is running or no modifier is
	 * held.
	 */
	private enum Mode { NONE, ENABLE, DISABLE }

	/**
	 * Packed chunk coordinates of the current drag, in the order they were touched; duplicates
	 * collapse so each chunk is sent at most once per flush. The set is also the lock guarding
	 * dragging and dragMode.
	 */
	private static final Set<Long> SELECTED = new LinkedHashSet<>();
	private static boolean dragging;
	private static Mode dragMode = Mode.NONE;
	/**
	 * Button states from the previous tick, used to detect a down-to-up edge; they are reset to
	 * false whenever the chunk screen is not shown.
	 */
	private static boolean lastLeftDown;
	private static boolean lastRightDown;
	private static boolean lastMiddleDown;
	/**
	 * Wall-clock deadline for the next fallback resync; 0 means unarmed, so the first tick on the
	 * chunk screen only arms it.
	 */
	private static long nextFallbackSyncMs;

	private DragMultiSelect() {
	}

	/**
	 * Starts or extends a drag from a pressed chunk button; currentScreen is not read here.
	 */
	static boolean handlePress(Object currentScreen, Object chunkButton) {
		Mode mode = currentMode();
		if (mode == Mode.NONE || chunkButton == null) {
			return false;
		}

		// The click is consumed whenever ctrl/alt is held, even if the chunk coordinates cannot be read.
		Integer x = readInt(chunkButton, "x");
		Integer z = readInt(chunkButton, "z");
		if (x == null || z == null) {
			return true;
		}

		synchronized (SELECTED) {
			// A new drag, or a switch between ctrl and alt, discards the earlier selection unsent:
			// a ctrl-drag followed by an alt-click leaves only the alt-clicked chunk, which will
			// be turned off.
			if (!dragging || dragMode != mode) {
				SELECTED.clear();
			}
			dragging = true;
			dragMode = mode;
			addSelection(x, z);
		}
		return true;
	}

	/**
	 * Leaving the chunk screen flushes any pending drag, so a selection never outlives the screen.
	 */
	static void tick(Object currentScreen) {
		Object chunkScreen = unwrapChunkScreen(currentScreen);
		if (chunkScreen == null) {
			if (dragging) {
				flush();
			}
			lastLeftDown = false;
			lastRightDown = false;
			lastMiddleDown = false;
			nextFallbackSyncMs = 0L;
			return;
		}

		boolean left = isMouseButtonDown(0);
		boolean right = isMouseButtonDown(1);
		boolean middle = isMouseButtonDown(2);
		// Any of the three buttons going from down to up schedules a resync, whether or not a drag
		// is running.
		if ((lastLeftDown && !left) || (lastRightDown && !right) || (lastMiddleDown && !middle)) {
			SilentGuiSupport.scheduleResync(90L);
		}
		lastLeftDown = left;
		lastRightDown = right;
		lastMiddleDown = middle;

		long now = System.currentTimeMillis();
		// Example: the first tick at t=10000 arms 11500; the first tick at or after 11500
		// schedules an immediate resync and re-arms 1500 ms after that tick.
		if (nextFallbackSyncMs == 0L) {
			nextFallbackSyncMs = now + 1500L;
		} else if (now >= nextFallbackSyncMs) {
			SilentGuiSupport.scheduleResync(0L);
			nextFallbackSyncMs = now + 1500L;
		}

		if (!dragging) {
			return;
		}

		// Only a held middle button with the original modifier extends the drag; without the
		// middle button, a drag started by a click is flushed on the next tick with just the
		// pressed chunk.
		if (middle && modeKeyStillDown(dragMode)) {
			int[] hovered = hoveredChunk(chunkScreen);
			if (hovered != null) {
				synchronized (SELECTED) {
					addSelection(hovered[0], hovered[1]);
				}
			}
			return;
		}

		flush();
	}

	private static void addSelection(int x, int z) {
		SELECTED.add(pack(x, z));
	}

	/**
	 * With no drag running this returns at the dragging check and sends nothing.
	 */
	private static void flush() {
		List<Long> coords;
		Mode mode;
		synchronized (SELECTED) {
			if (!dragging) {
				return;
			}
			dragging = false;
			mode = dragMode;
			dragMode = Mode.NONE;
			// Copying under the lock lets the sends and active-state lookups below run without
			// holding SELECTED.
			coords = new ArrayList<>(SELECTED);
			SELECTED.clear();
		}

		for (long coord : coords) {
			// Reverses pack: the arithmetic shift restores a negative x, and the int cast keeps
			// the low 32 bits as z.
			int x = (int) (coord >> 32);
			int z = (int) coord;
			// If the active set cannot be read every chunk counts as inactive, so an ENABLE drag
			// then sends all chunks and a DISABLE drag sends none.
			boolean active = isClientActive(coord);
			boolean shouldSend = (mode == Mode.ENABLE && !active)
					|| (mode == Mode.DISABLE && active);
			if (shouldSend) {
				invokeClientSend("ftbmobcontrol chunk "
						+ x
						+ " " + z
						+ " " + (mode == Mode.ENABLE ? "on" : "off"));
			}
		}
		SilentGuiSupport.scheduleResync(350L);
	}

	/**
	 * Alt is checked first, so holding both keys gives DISABLE.
	 */
	private static Mode currentMode() {
		if (isAltDown()) {
			return Mode.DISABLE;
		}
		if (isCtrlDown()) {
			return Mode.ENABLE;
		}
		return Mode.NONE;
	}

	private static boolean modeKeyStillDown(Mode mode) {
		return switch (mode) {
			case ENABLE -> isCtrlDown() && !isAltDown();
			case DISABLE -> isAltDown();
			case NONE -> false;
		};
	}

	// Resolves the FTB Chunks screen reflectively, unwrapping FTB Library's ScreenWrapper if needed.
	private static Object unwrapChunkScreen(Object currentScreen) {
		if (currentScreen == null) {
			return null;
		}
		if (isChunkScreen(currentScreen)) {
			return currentScreen;
		}
		// Walking the superclass chain lets subclasses of the wrapper be unwrapped too; a wrapper
		// whose getGui result is not the chunk screen yields null.
		for (Class<?> type = currentScreen.getClass(); type != null; type = type.getSuperclass()) {
			String name = type.getName();
			if ("dev.ftb.mods.ftblibrary.ui.ScreenWrapper".equals(name) || name.endsWith(".ScreenWrapper")) {
				Object gui = invokeNoArgs(currentScreen, "getGui");
				return isChunkScreen(gui) ? gui : null;
			}
		}
		return null;
	}

	private static boolean isChunkScreen(Object screen) {
		return screen != null && "dev.ftb.mods.ftbchunks.client.gui.ChunkScreen".equals(screen.getClass().getName());
	}

	/**
	 * Returns {x, z} of the first button reporting the mouse over it; a missing field, no hovered
	 * button, unreadable coordinates or any reflection failure yields null.
	 */
	private static int[] hoveredChunk(Object screen) {
		try {
			Field buttonsField = findField(screen.getClass(), "chunkButtons");
			if (buttonsField == null) return null;
			buttonsField.setAccessible(true);
			Object value = buttonsField.get(screen);
			if (!(value instanceof Iterable<?> buttons)) return null;
			for (Object button : buttons) {
				if (button != null && isMouseOver(button)) {
					Field chunkPosField = findField(button.getClass(), "chunkPos");
					if (chunkPosField == null) continue;
					chunkPosField.setAccessible(true);
					Object chunkPos = chunkPosField.get(button);
					Integer x = readCoordinate(chunkPos, "x");
					Integer z = readCoordinate(chunkPos, "z");
					if (x != null && z != null) {
						return new int[]{x, z};
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Prefers a no-arg method returning boolean and falls back to a field of the same name;
	 * anything unreadable counts as not hovered.
	 */
	private static boolean isMouseOver(Object button) {
		try {
			Method method = findNoArgMethod(button.getClass(), "isMouseOver");
			if (method != null && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
				method.setAccessible(true);
				Object result = method.invoke(button);
				if (result instanceof Boolean b) return b;
			}
		} catch (Throwable ignored) {
		}
		try {
			Field field = findField(button.getClass(), "isMouseOver");
			if (field == null) return false;
			field.setAccessible(true);
			if (field.getType() == boolean.class) {
				return field.getBoolean(button);
			}
			Object value = field.get(button);
			return value instanceof Boolean b && b;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static Integer readCoordinate(Object owner, String name) {
		if (owner == null) return null;
		Integer value = readInt(owner, name);
		if (value != null) return value;
		String getter = "get" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		return readInt(owner, getter);
	}

	/**
	 * A field of the given name wins over a method of that name; non-numeric values and failures
	 * give null.
	 */
	private static Integer readInt(Object owner, String fieldOrGetter) {
		if (owner == null) return null;
		try {
			Field field = findField(owner.getClass(), fieldOrGetter);
			if (field != null) {
				field.setAccessible(true);
				if (field.getType() == int.class) return field.getInt(owner);
				Object value = field.get(owner);
				if (value instanceof Number n) return n.intValue();
			}
		} catch (Throwable ignored) {
		}
		try {
			Method method = findNoArgMethod(owner.getClass(), fieldOrGetter);
			if (method == null) return null;
			method.setAccessible(true);
			Object value = method.invoke(owner);
			return value instanceof Number n ? n.intValue() : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static Field findField(Class<?> type, String name) {
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			try {
				return current.getDeclaredField(name);
			} catch (NoSuchFieldException ignored) {
			}
		}
		return null;
	}

	private static Method findNoArgMethod(Class<?> type, String name) {
		try {
			return type.getMethod(name);
		} catch (Throwable ignored) {
		}
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			try {
				Method method = current.getDeclaredMethod(name);
				if (method.getParameterCount() != 0) continue;
				return method;
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	/**
	 * Returns the result of the first name that resolves and invokes without throwing, so later
	 * names act as alternatives.
	 */
	private static Object invokeNoArgs(Object owner, String... names) {
		if (owner == null) return null;
		for (String name : names) {
			try {
				Method method = findNoArgMethod(owner.getClass(), name);
				if (method == null) continue;
				method.setAccessible(true);
				return method.invoke(owner);
			} catch (Throwable ignored) {
			}
		}
		return null;
	}

	private static boolean isCtrlDown() {
		return isGlfwKeyDown("GLFW_KEY_LEFT_CONTROL") || isGlfwKeyDown("GLFW_KEY_RIGHT_CONTROL");
	}

	private static boolean isAltDown() {
		return isGlfwKeyDown("GLFW_KEY_LEFT_ALT");
	}

	/**
	 * Resolves GLFW reflectively on each call and compares glfwGetKey with GLFW_PRESS; no window
	 * or any failure reads as not pressed.
	 */
	private static boolean isGlfwKeyDown(String keyField) {
		Long window = getWindowHandle();
		if (window == null) return false;
		try {
			Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
			Method getKey = glfw.getMethod("glfwGetKey", long.class, int.class);
			int key = glfw.getField(keyField).getInt(null);
			int press = glfw.getField("GLFW_PRESS").getInt(null);
			return ((Integer) getKey.invoke(null, window, key)) == press;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static boolean isMouseButtonDown(int button) {
		Long window = getWindowHandle();
		if (window == null) return false;
		try {
			Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
			Method getButton = glfw.getMethod("glfwGetMouseButton", long.class, int.class);
			int press = glfw.getField("GLFW_PRESS").getInt(null);
			return ((Integer) getButton.invoke(null, window, button)) == press;
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Tries each instance-method name in turn, then asks the game object for its window and that
	 * window for its native handle; any step yielding nothing gives null.
	 */
	private static Long getWindowHandle() {
		try {
			Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
			Object minecraft = null;
			for (String methodName : new String[]{"getInstance", "m_91087_"}) {
				try {
					Method getInstance = minecraftClass.getDeclaredMethod(methodName);
					getInstance.setAccessible(true);
					minecraft = getInstance.invoke(null);
					if (minecraft != null) break;
				} catch (Throwable ignored) {
				}
			}
			if (minecraft == null) return null;
			Object window = invokeNoArgs(minecraft, "getWindow", "m_91268_");
			if (window == null) return null;
			Object handle = invokeNoArgs(window, "getWindow", "m_85439_");
			return handle instanceof Number n ? n.longValue() : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Looks up the packed coordinate in the static ACTIVE set of ClientClaimScreenEvents, so both
	 * sides must pack coordinates the same way.
	 */
	private static boolean isClientActive(long coord) {
		try {
			Class<?> clientClass = Class.forName("org.mellevik.mellevik.ClientClaimScreenEvents");
			Field field = clientClass.getDeclaredField("ACTIVE");
			field.setAccessible(true);
			Object value = field.get(null);
			return value instanceof Set<?> set && set.contains(coord);
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static void invokeClientSend(String command) {
		BatchNetwork.collectCommand(command);
	}

	/**
	 * Puts x in the high 32 bits and z in the low 32; masking z keeps its sign bits from
	 * overwriting x. Example: x=-1, z=2 gives 0xFFFFFFFF00000002.
	 */
	private static long pack(int x, int z) {
		return (((long) x) << 32) ^ (z & 0xffffffffL);
	}
}
