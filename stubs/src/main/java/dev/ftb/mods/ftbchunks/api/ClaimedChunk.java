// Stand-in for FTB Chunks' ClaimedChunk: a chunk and the team that claimed it.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftblibrary.math.ChunkDimPos;

public class ClaimedChunk {
    private final ChunkTeamData teamData;
    private final ChunkDimPos pos;

    public ClaimedChunk(ChunkTeamData teamData, ChunkDimPos pos) {
        this.teamData = teamData;
        this.pos = pos;
    }

    public ChunkTeamData getTeamData() {
        return teamData;
    }

    public ChunkDimPos getPos() {
        return pos;
    }
}
