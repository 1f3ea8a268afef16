/*
 * Drives the map screen through the example host for a player on the red team. Each test claims
 * chunks, teleports there, opens the map, and checks which chunks a rendered frame marks with an
 * icon and what middle clicks and ctrl or alt drags change. All tests share one host, so each
 * works far from the others, at chunk x 0, 100, 200 or negative coordinates, and the map shows
 * only its own claims.
 */
package org.mellevik.mellevik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job J8 on alice's client; each test opens the map over claims of its own. */
class ClaimMapTest {
    /**
     * Shared by every test in the class, together with its claims and protection state.
     */
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(null);
        host.run("team red alice", "team blue bob");
    }

    @Test
    void aFrameSyncsAndDrawsIconsOnlyOnProtectedChunksThePlayerMayManage() {
        // Red claims 0,0 and 1,0 but protects only 0,0, and blue protects 2,0. Only 0,0 is
        // expected to get an icon: 1,0 is unprotected, and 2,0 belongs to another team.
        host.run("claim red 0 0", "claim red 1 0", "claim blue 2 0", "alice /ftbmsc chunk 0 0 on",
                "bob /ftbmsc chunk 2 0 on", "tp alice 0 0", "map alice");
        assertEquals("> render\n  icons: 0,0\n", host.run("render"));
    }

    @Test
    void aMiddleClickTogglesItsChunkAndAnUnclaimedOneIsRefusedInChat() {
        // Block 1600 is chunk 100, so the map opens around the claim; one frame is rendered and
        // its output discarded before the checked actions.
        host.run("claim red 100 0", "tp alice 1600 0", "map alice", "render");
        // A click and release switch 100,0 on, and a second click alone switches it off again. A
        // click on unclaimed 101,0 is answered in chat, which passes through
        // ClientChatReceivedEvent because this player's map is open.
        assertEquals("""
                > click 100 0
                > release
                > render
                  icons: 100,0
                > click 100 0
                > render
                  icons: none
                > click 101 0
                  [alice] [Mob Control] The selected chunk is not claimed with FTB Chunks.
                """, host.run("click 100 0", "release", "render", "click 100 0", "render", "click 101 0"));
    }

    @Test
    void ctrlAndAltDragsSendOneBatchOnReleaseAndLeaveOtherTeamsChunksAlone() throws Exception {
        // Block 3200 is chunk 200, so all four claims are on the opened map.
        host.run("claim red 200 0", "claim red 201 0", "claim red 202 0", "claim blue 203 0", "tp alice 3200 0", "map alice", "render");
        // A ctrl drag over 200 to 203 changes nothing before release: 201,0 still reads OFF. After
        // release and a wait, red's three chunks are on and blue's 203,0 is still off. An alt drag
        // from 202 to 201 then turns those two off, leaving only 200,0.
        assertEquals("""
                > click 200 0 ctrl
                > drag 201 0
                > drag 202 0
                > drag 203 0
                > alice /ftbmsc chunk 201 0 status
                  [alice] [Mob Control] minecraft:overworld chunk 201, 0 | protection=OFF | filter=ALL
                > release
                > wait 400
                > render
                  icons: 200,0 201,0 202,0
                > bob /ftbmsc chunk 203 0 status
                  [bob] [Mob Control] minecraft:overworld chunk 203, 0 | protection=OFF | filter=ALL
                > click 202 0 alt
                > drag 201 0
                > release
                > wait 400
                > render
                  icons: 200,0
                """, host.run("click 200 0 ctrl", "drag 201 0", "drag 202 0", "drag 203 0", "alice /ftbmsc chunk 201 0 status",
                "release", "wait 400", "render", "bob /ftbmsc chunk 203 0 status", "click 202 0 alt", "drag 201 0",
                "release", "wait 400", "render"));
    }

    @Test
    void theSyncLayoutPutsIconsOnTheRightChunksAtNegativeCoordinates() {
        // Four chunks spread over negative x and z; block -1000, -600 is chunk -63, -38, so the
        // opened map covers all four, and each icon must land on its own chunk.
        String[] corners = {"-70 -45", "-56 -44", "-65 -38", "-68 -31"};
        for (String chunk : corners) host.run("claim red " + chunk, "alice /ftbmsc chunk " + chunk + " on");
        host.run("tp alice -1000 -600", "map alice");
        assertEquals("> render\n  icons: -70,-45 -56,-44 -65,-38 -68,-31\n", host.run("render"));
    }
}
