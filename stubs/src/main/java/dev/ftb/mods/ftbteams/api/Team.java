// Stand-in for FTB Teams' Team: a team's id, its members and whether it is a server team.
package dev.ftb.mods.ftbteams.api;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Team {
    private final UUID id;
    private final boolean serverTeam;
    private final Set<UUID> members = new HashSet<>();

    public Team(UUID id, boolean serverTeam) {
        this.id = id;
        this.serverTeam = serverTeam;
    }

    public UUID getId() {
        return id;
    }

    public boolean isServerTeam() {
        return serverTeam;
    }

    public Set<UUID> getMembers() {
        return members;
    }
}
