/*
 * Looks up and invokes methods, constructors, fields and enum constants by name against the
 * runtime types of the arguments, turning failure into null, false or a caller-given fallback.
 * findMethod walks declared methods up the superclass chain, then public methods, matching by name
 * and argument compatibility through matches and wrap. callAny is the common entry: it tries names
 * in order and returns the first successful result.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class Reflect {
    private Reflect() {}

    static Class<?> cls(String name) {
        try { return Class.forName(name); } catch (Throwable error) { return null; }
    }

    static Object callAny(Object target, String[] names, Object... args) {
        if (target == null) return null;
        // A name that is absent or throws moves on to the next name; a successful call that
        // returns null, such as a void method, ends the loop with null.
        for (String name : names) {
            try {
                Method method = findMethod(target.getClass(), name, args);
                if (method == null) continue;
                // setAccessible lets private or protected declared methods run; if it throws, the
                // exception is caught and the next name is tried.
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    static Object call(Object target, String name, Object... args) {
        return callAny(target, new String[] { name }, args);
    }

    /**
     * Null both when the method is missing or throws and when it returns null or is void.
     */
    static Object callStatic(Class<?> type, String name, Object... args) {
        if (type == null) return null;
        try {
            Method method = findMethod(type, name, args);
            if (method == null) return null;
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Throwable error) {
            return null;
        }
    }

    static Method findMethod(Class<?> type, String name, Object... args) {
        // Declared methods are searched from the runtime class upward, so a subclass override is
        // found before the parent's; the public-method pass then reaches interface methods that
        // are not on the superclass chain.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) return method;
            }
        }
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) return method;
        }
        return null;
    }

    /**
     * Only the parameter count is compared, not types, and public methods are searched before
     * declared ones, the reverse of findMethod.
     */
    static Method findNamedArity(Class<?> type, String name, int arity) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == arity) return method;
        }
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arity) return method;
            }
        }
        return null;
    }

    static Object field(Object target, String... names) {
        if (target == null) return null;
        // A Class target means static fields: the instance is null. Example: field(SomeType.class,
        // "X") reads static X.
        Class<?> type = target instanceof Class<?> ? (Class<?>) target : target.getClass();
        Object instance = target instanceof Class<?> ? null : target;
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(instance);
                } catch (Throwable ignored) {
                    // Any failure, whether not found or not accessible, moves to the superclass;
                    // after the chain ends the next name is tried.
                    current = current.getSuperclass();
                }
            }
        }
        return null;
    }

    static Object staticField(String typeName, String... names) {
        Class<?> type = cls(typeName);
        return type == null ? null : field(type, names);
    }

    static int intValue(Object value, int fallback) {
        // Narrowing follows Number.intValue: a Long of 5000000000 gives 705032704.
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    static double doubleValue(Object value, double fallback) {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    static boolean boolValue(Object value, boolean fallback) {
        // Only a real Boolean counts; the string "true" gives the fallback.
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    static String string(Object value) { return value == null ? null : String.valueOf(value); }

    static Object newInstance(Class<?> type, Object... args) {
        if (type == null) return null;
        // The first constructor whose parameters match and that builds without throwing is used.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (!matches(constructor.getParameterTypes(), args)) continue;
            try { constructor.setAccessible(true); return constructor.newInstance(args); }
            catch (Throwable ignored) {}
        }
        return null;
    }

    static boolean invokeVoid(Object target, String name, Object... args) {
        // A null target throws inside the try and yields false.
        try {
            Method method = findMethod(target.getClass(), name, args);
            if (method == null) return false;
            method.setAccessible(true);
            method.invoke(target, args);
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static Object enumConstant(Class<?> type, String... names) {
        if (type == null || !type.isEnum()) return null;
        Object[] constants = type.getEnumConstants();
        // Names are tried in priority order, ignoring case: with FAIL and DENY both present, FAIL
        // wins.
        for (String name : names) {
            for (Object constant : constants) {
                if (((Enum) constant).name().equalsIgnoreCase(name)) return constant;
            }
        }
        return null;
    }

    static String enumName(Object value) {
        // Non-enum values fall back to their string form.
        return value instanceof Enum ? ((Enum<?>) value).name() : value == null ? null : String.valueOf(value);
    }

    /**
     * A null argument fits any reference parameter but no primitive; a non-null one must be
     * assignable after boxing, so an Integer fits int but not long, since no widening is done.
     */
    private static boolean matches(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) return false;
        for (int i = 0; i < parameterTypes.length; i++) {
            if (args[i] == null) {
                if (parameterTypes[i].isPrimitive()) return false;
            } else if (!wrap(parameterTypes[i]).isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        // void.class and any other primitive not listed come back unchanged.
        return type;
    }
}
