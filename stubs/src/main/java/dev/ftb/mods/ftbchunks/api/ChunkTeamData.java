// Stand-in for FTB Chunks' ChunkTeamData: a team as the owner of claims.
package dev.ftb.mods.ftbchunks.api;

import dev.ftb.mods.ftbteams.api.Team;
import java.util.UUID;

public class ChunkTeamData {
    private final Team team;

    public ChunkTeamData(Team team) {
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }

    public boolean isTeamMember(UUID player) {
        return team.getMembers().contains(player);
    }
}
