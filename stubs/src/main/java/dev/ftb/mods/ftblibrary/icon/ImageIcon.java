// Stand-in for FTB Library's ImageIcon: draws a texture that it reads, as the game would, from
// assets/<namespace>/<path> on the classpath; a missing or unreadable texture is reported and not drawn.
package dev.ftb.mods.ftblibrary.icon;

import java.io.InputStream;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class ImageIcon {
    private final ResourceLocation texture;
    private Boolean readable;

    public ImageIcon(ResourceLocation texture) {
        this.texture = texture;
    }

    public void draw(GuiGraphics graphics, int x, int y, int width, int height) {
        if (readable == null) readable = read();
        if (readable) graphics.blit(texture, x, y, width, height);
    }

    private boolean read() {
        String file = "assets/" + texture.namespace() + "/" + texture.path();
        try (InputStream input = ImageIcon.class.getClassLoader().getResourceAsStream(file)) {
            if (input != null && ImageIO.read(input) != null) return true;
        } catch (java.io.IOException ignored) {
        }
        System.err.println("Missing texture " + file);
        return false;
    }
}
