/*
 * Delivers a text to a recipient: a ServerPlayer goes straight to PlayerAccess.message. Any other
 * object goes to the first two-parameter method named message that reflection finds on
 * PlayerAccess. Null input or any failure sends nothing.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

/** Sends a server-side message to a player through PlayerAccess. */
final class SilentServerMessage {
    private SilentServerMessage() {}

    static void message(Object recipient, String text) {
        if (recipient == null || text == null) return;
        try {
            if (recipient instanceof ServerPlayer player) {
                PlayerAccess.message(player, text); return;
            }
            Class<?> c = Class.forName("org.mellevik.mellevik.PlayerAccess");
            // getDeclaredMethods has no fixed order, so which overload runs when several match is
            // not fixed. An argument type mismatch throws and is swallowed.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("message") && m.getParameterCount()==2) { m.setAccessible(true); m.invoke(null, recipient, text); return; }
            }
        } catch (Throwable ignored) {}
    }
}
