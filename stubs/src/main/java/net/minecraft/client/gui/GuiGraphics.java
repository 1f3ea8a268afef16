// Stand-in for Minecraft's GuiGraphics: records each texture drawn and where, instead of rendering.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final List<Blit> drawn = new ArrayList<>();

    public void blit(ResourceLocation texture, int x, int y, int width, int height) {
        drawn.add(new Blit(texture, x, y, width, height));
    }

    public List<Blit> drawn() {
        return drawn;
    }

    public record Blit(ResourceLocation texture, int x, int y, int width, int height) {
    }
}
