// Stand-in for FTB Chunks' ClaimedChunkManager: the claims of a world and who bypasses protection.
// A team member or a bypassing player may unclaim; AFTER_UNCLAIM then hears of it.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;

public class ClaimedChunkManager {
    private final Map<ChunkDimPos, ClaimedChunk> claims = new HashMap<>();
    private final Set<UUID> bypass = new HashSet<>();

    public ClaimedChunk getChunk(ChunkDimPos pos) {
        return claims.get(pos);
    }

    public boolean getBypassProtection(UUID player) {
        return bypass.contains(player);
    }

    public void setBypassProtection(UUID player, boolean enabled) {
        if (enabled) bypass.add(player); else bypass.remove(player);
    }

    /** Returns false when the chunk is claimed already. */
    public boolean claim(ChunkTeamData team, ChunkDimPos pos) {
        return claims.putIfAbsent(pos, new ClaimedChunk(team, pos)) == null;
    }

    /** Returns false when the chunk is not claimed or the source's player may not unclaim it. */
    public boolean unclaim(CommandSourceStack source, ChunkDimPos pos) {
        ClaimedChunk chunk = claims.get(pos);
        UUID player = source.getPlayer().getUUID();
        if (chunk == null || !chunk.getTeamData().isTeamMember(player) && !getBypassProtection(player)) return false;
        claims.remove(pos);
        for (ClaimedChunkEvent.After listener : ClaimedChunkEvent.AFTER_UNCLAIM.listeners()) listener.after(source, chunk);
        return true;
    }
}
