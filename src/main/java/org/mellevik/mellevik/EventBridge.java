/*
 * Attaches listeners to the NeoForge game event bus by event class name through reflection, so no
 * compile-time event types are needed. add returns false when the bus or class cannot be found, or
 * no suitable addListener exists.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Method;
import java.util.function.Consumer;

final class EventBridge {
    static Object gameBus() {
        return Reflect.staticField("net.neoforged.neoforge.common.NeoForge", "EVENT_BUS");
    }

    /**
     * The first pass prefers addListener(Class, Consumer-compatible), and the second accepts any
     * two-argument addListener taking a Class first. The first match is invoked, and an invoke
     * failure is logged and returns false.
     */
    static boolean add(String eventClassName, Consumer<Object> listener) {
        Object bus = gameBus();
        Class<?> eventClass = Reflect.cls(eventClassName);
        if (bus == null || eventClass == null) return false;
        try {
            for (Method method : bus.getClass().getMethods()) {
                if (!method.getName().equals("addListener") || method.getParameterCount() != 2) continue;
                Class<?>[] types = method.getParameterTypes();
                if (types[0] == Class.class && Consumer.class.isAssignableFrom(types[1])) {
                    method.invoke(bus, eventClass, listener);
                    return true;
                }
            }
            for (Method method : bus.getClass().getMethods()) {
                if (!method.getName().equals("addListener") || method.getParameterCount() != 2) continue;
                Class<?>[] types = method.getParameterTypes();
                if (types[0] == Class.class) {
                    method.invoke(bus, eventClass, listener);
                    return true;
                }
            }
        } catch (Throwable error) {
            Log.warn("Event registration failed for " + eventClassName, error);
        }
        return false;
    }
}
