// Stand-in for FTB Chunks' ClaimedChunkEvent: AFTER_UNCLAIM is told of each chunk a player unclaims.
package dev.ftb.mods.ftbchunks.api.event;

import dev.architectury.event.Event;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import net.minecraft.commands.CommandSourceStack;

public interface ClaimedChunkEvent {
    Event<After> AFTER_UNCLAIM = new Event<>();

    interface After {
        void after(CommandSourceStack source, ClaimedChunk chunk);
    }
}
