// Stand-in for Minecraft's ServerPlayer: a player on the server, with a permission level and a chat
// that the host shows.
package net.minecraft.server.level;

import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    private final UUID uuid;
    private final Consumer<Component> chat;
    private ServerLevel level;
    private int permissionLevel;

    public ServerPlayer(UUID uuid, ServerLevel level, BlockPos position, Consumer<Component> chat) {
        super(position);
        this.uuid = uuid;
        this.level = level;
        this.chat = chat;
    }

    public UUID getUUID() {
        return uuid;
    }

    public ServerLevel serverLevel() {
        return level;
    }

    public void teleportTo(ServerLevel level, BlockPos position) {
        this.level = level;
        setPos(position);
    }

    public void sendSystemMessage(Component message) {
        chat.accept(message);
    }

    /**
     * Minecraft takes the level from the server's operator list, while here it is a settable field
     * that starts at 0.
     */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }
}
