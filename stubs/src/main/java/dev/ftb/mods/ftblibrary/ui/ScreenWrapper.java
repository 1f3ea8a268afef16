// Stand-in for FTB Library's ScreenWrapper: the game screen that shows one of the library's GUIs.
package dev.ftb.mods.ftblibrary.ui;

import net.minecraft.client.gui.screens.Screen;

public class ScreenWrapper extends Screen {
    private final Object gui;

    public ScreenWrapper(Object gui) {
        this.gui = gui;
    }

    public Object getGui() {
        return gui;
    }
}
