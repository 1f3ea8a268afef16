// Stand-in for Minecraft's ServerLevel: a dimension as the server runs it.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server, false);
    }
}
