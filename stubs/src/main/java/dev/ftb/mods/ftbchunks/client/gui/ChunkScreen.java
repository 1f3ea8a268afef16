// Stand-in for FTB Chunks' claim map: a panel of 15 x 15 chunk buttons, 16 pixels each, centred on a
// chunk, and where the mouse is.
package dev.ftb.mods.ftbchunks.client.gui;

import java.util.ArrayList;
import java.util.List;

public class ChunkScreen {
    public static final int RADIUS = 7;
    public static final int BUTTON_SIZE = 16;
    public final Panel chunkScreenPanel = new Panel();
    private double mouseX = -1;
    private double mouseY = -1;

    public ChunkScreen(int centerX, int centerZ) {
        for (int z = -RADIUS; z <= RADIUS; z++) {
            for (int x = -RADIUS; x <= RADIUS; x++) {
                chunkScreenPanel.chunkButtons.add(new ChunkButton((x + RADIUS) * BUTTON_SIZE, (z + RADIUS) * BUTTON_SIZE,
                        new XZ(centerX + x, centerZ + z)));
            }
        }
    }

    public void setMouse(double mouseX, double mouseY) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    public static class Panel {
        public final List<ChunkButton> chunkButtons = new ArrayList<>();
    }

    public record XZ(int x, int z) {
    }

    public class ChunkButton {
        public final XZ chunkPos;
        private final int x;
        private final int y;

        ChunkButton(int x, int y, XZ chunkPos) {
            this.x = x;
            this.y = y;
            this.chunkPos = chunkPos;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return BUTTON_SIZE;
        }

        public int getHeight() {
            return BUTTON_SIZE;
        }

        public boolean isMouseOver() {
            return mouseX >= x && mouseY >= y && mouseX < x + BUTTON_SIZE && mouseY < y + BUTTON_SIZE;
        }
    }
}
