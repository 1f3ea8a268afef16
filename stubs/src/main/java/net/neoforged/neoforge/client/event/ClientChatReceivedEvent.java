// Stand-in for NeoForge's ClientChatReceivedEvent: System is posted for each system message the client
// receives; a cancelled one is not shown in chat.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    /**
     * Final here, while NeoForge also offers setMessage.
     */
    private final Component message;

    protected ClientChatReceivedEvent(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public static class System extends ClientChatReceivedEvent {
        public System(Component message) {
            super(message);
        }
    }
}
