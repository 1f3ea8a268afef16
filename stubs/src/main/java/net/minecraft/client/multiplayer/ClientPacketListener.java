// Stand-in for Minecraft's ClientPacketListener: a command the client sends runs on the server's
// dispatcher as the client's player, who is told when it is unknown.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final CommandDispatcher<CommandSourceStack> server;
    private final ServerPlayer player;

    public ClientPacketListener(CommandDispatcher<CommandSourceStack> server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void sendCommand(String command) {
        try {
            server.execute(command, player.createCommandSourceStack());
        } catch (IllegalArgumentException unknown) {
            player.sendSystemMessage(Component.literal(unknown.getMessage()));
        }
    }
}
