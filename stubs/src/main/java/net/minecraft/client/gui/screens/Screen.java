// Stand-in for Minecraft's Screen: a client screen, and the modifier keys the host holds down.
package net.minecraft.client.gui.screens;

public class Screen {
    private static boolean controlDown;
    private static boolean altDown;

    public static boolean hasControlDown() {
        return controlDown;
    }

    public static boolean hasAltDown() {
        return altDown;
    }

    public static void setModifiers(boolean control, boolean alt) {
        controlDown = control;
        altDown = alt;
    }
}
