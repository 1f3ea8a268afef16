// Stand-in for Minecraft's Level: one dimension of a world, on the server or the client side.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

public class Level {
    private final ResourceKey<Level> dimension;
    private final MinecraftServer server;
    private final boolean clientSide;

    public Level(ResourceKey<Level> dimension, MinecraftServer server, boolean clientSide) {
        this.dimension = dimension;
        this.server = server;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Whether this is the client's copy of the level. */
    public boolean m_5776_() {
        return clientSide;
    }
}
