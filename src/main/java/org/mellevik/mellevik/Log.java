/*
 * Prefixed console logging: info goes to stdout and warn to stderr. debug forwards to warn only
 * when the JVM property ftbmsc.debug is "true".
 */
package org.mellevik.mellevik;

final class Log {
    private static final String PREFIX = "[FTB Chunks Mobs Spawn Control] ";

    static void info(String message) {
        System.out.println(PREFIX + message);
    }

    static void warn(String message, Throwable error) {
        // A null error adds nothing. Otherwise only the error's toString is printed, without a
        // stack trace.
        System.err.println(PREFIX + message + (error == null ? "" : " : " + error));
    }

    static void debug(String message, Throwable error) {
        if (Boolean.getBoolean("ftbmsc.debug")) warn(message, error);
    }
}
