/*
 * Runs the server side of the mod through one shared host with the default config. Covers the
 * /ftbmsc command and its alias for members, non-members, level-2 operators and bypass players,
 * and the store file rewritten on each change and read back by a fresh JVM. Also checks that a
 * store that fails to load is left untouched, spawn checks on a protected chunk, and that
 * unclaiming clears protection. Each test uses its own chunk x so results do not mix.
 */
package org.mellevik.mellevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs J3 to J7 with the default config; each test works on chunks of its own. */
class ServerJobsTest {
    /**
     * The same name-based UUID the host gives team red, so store keys can be matched without
     * asking the host.
     */
    private static final String RED = UUID.nameUUIDFromBytes("team:red".getBytes(StandardCharsets.UTF_8)).toString();
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = new Host(null);
        host.run("team red alice", "team blue bob");
    }

    @Test
    void membersSwitchProtectionAndOthersNeedLevelTwoOrBypass() {
        // Block 5,5 lies in chunk 0,0, so the commands without coordinates act on that chunk.
        host.run("claim red 0 0", "claim red 1 0", "tp alice 5 5");
        // A non-member is refused until op gives level 2 or bypass is set; carol is created on
        // first use and refused the same way.
        assertEquals("""
                > alice /ftbmsc
                  [alice] [Mob Control] /ftbmsc <toggle|on|off|status> or /ftbmsc chunk <x> <z> <toggle|on|off|status>
                > alice /ftbmsc on
                  [alice] [Mob Control] Chunk 0, 0 mob spawn protection: ON
                > alice /ftbmsc status
                  [alice] [Mob Control] minecraft:overworld chunk 0, 0 | protection=ON | filter=ALL
                > alice /ftbmsc off
                  [alice] [Mob Control] Chunk 0, 0 mob spawn protection: OFF
                > alice /ftbmsc toggle
                  [alice] [Mob Control] Chunk 0, 0 mob spawn protection: ON
                > alice /ftbmobcontrol chunk 1 0 on
                  [alice] [Mob Control] Chunk 1, 0 mob spawn protection: ON
                > alice /ftbmsc chunk 9 9 status
                  [alice] [Mob Control] The selected chunk is not claimed with FTB Chunks.
                > bob /ftbmsc chunk 1 0 off
                  [bob] [Mob Control] You do not have permission for this claim.
                > carol /ftbmsc chunk 1 0 status
                  [carol] [Mob Control] You do not have permission for this claim.
                > op bob
                > bob /ftbmsc chunk 1 0 off
                  [bob] [Mob Control] Chunk 1, 0 mob spawn protection: OFF
                > bypass carol
                > carol /ftbmsc chunk 1 0 on
                  [carol] [Mob Control] Chunk 1, 0 mob spawn protection: ON
                """, host.run("alice /ftbmsc", "alice /ftbmsc on", "alice /ftbmsc status", "alice /ftbmsc off",
                "alice /ftbmsc toggle", "alice /ftbmobcontrol chunk 1 0 on", "alice /ftbmsc chunk 9 9 status",
                "bob /ftbmsc chunk 1 0 off", "carol /ftbmsc chunk 1 0 status", "op bob", "bob /ftbmsc chunk 1 0 off",
                "bypass carol", "carol /ftbmsc chunk 1 0 on"));
    }

    @Test
    void everyChangeRewritesTheStoreAndTheNextStartReadsItBack() throws Exception {
        host.run("claim red 2 0", "alice /ftbmsc chunk 2 0 on");
        // The key is expected to end with dimension, x, z and team UUID and to start with the
        // world marker checked below.
        String key = "|minecraft:overworld|2|0|" + RED;
        assertEquals(List.of(true), store().stringPropertyNames().stream().filter(name -> name.endsWith(key))
                .map(name -> name.startsWith("@world=")).toList());

        // The restarted host has no team or claim until these actions rebuild them, so
        // protection=ON can only come from the store it read.
        String printed = restart("team red alice\nclaim red 2 0\nalice /ftbmsc chunk 2 0 status\n");
        assertTrue(printed.contains("chunk 2, 0 | protection=ON"), printed);

        // Switching off removes the key instead of storing a false value.
        host.run("alice /ftbmsc chunk 2 0 off");
        assertTrue(store().stringPropertyNames().stream().noneMatch(name -> name.endsWith(key)));
    }

    @Test
    void aStoreThatCannotBeReadIsNotWrittenOverByTheNextChange() throws Exception {
        String unreadable = "kept=true\nbroken\\u12zz=true\n";
        Files.writeString(Host.STORE, unreadable);
        String printed = restart("team red alice\nclaim red 6 0\nalice /ftbmsc chunk 6 0 on\n");
        assertTrue(printed.contains("Chunk 6, 0 mob spawn protection: ON"), printed);
        assertEquals(unreadable, Files.readString(Host.STORE));
    }

    /** Starts the host again in a JVM of its own, so the store is read afresh; gives what it printed. */
    private static String restart(String actions) throws Exception {
        // The child uses the test JVM's java binary, class path and working directory, so it runs
        // ExampleHost.main in the same run folder.
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        Process restart = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"), "example.ExampleHost").start();
        // Closing the child's standard input ends it, so main's read loop stops and the process
        // exits.
        try (var input = restart.getOutputStream()) {
            input.write(actions.getBytes(StandardCharsets.UTF_8));
        }
        // waitFor returns false if the child has not exited within 60 seconds; output is read only
        // after exit.
        assertTrue(restart.waitFor(60, TimeUnit.SECONDS));
        return new String(restart.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void protectedChunksDenyNaturalSpawnsOnly() {
        // Block 50 is chunk 3 and block 70 is chunk 4. Only 3,0 in the overworld is protected,
        // only NATURAL is denied there, and the default config does not cancel the join.
        host.run("claim red 3 0", "alice /ftbmsc chunk 3 0 on");
        assertEquals("""
                > spawn zombie MONSTER 50 2 NATURAL
                  DENIED
                > spawn zombie MONSTER 50 2 SPAWN_EGG
                  ALLOWED
                > spawn zombie MONSTER 70 2 NATURAL
                  ALLOWED
                > spawn zombie MONSTER 50 2 NATURAL minecraft:the_nether
                  ALLOWED
                > join zombie MONSTER 50 2
                  JOINED
                """, host.run("spawn zombie MONSTER 50 2 NATURAL", "spawn zombie MONSTER 50 2 SPAWN_EGG",
                "spawn zombie MONSTER 70 2 NATURAL", "spawn zombie MONSTER 50 2 NATURAL minecraft:the_nether",
                "join zombie MONSTER 50 2"));
    }

    @Test
    void unclaimingDropsTheProtection() throws Exception {
        host.run("claim red 5 0", "alice /ftbmsc chunk 5 0 on");
        // The store is read before and after unclaim to show the chunk's protection entry goes
        // with the claim.
        assertTrue(store().stringPropertyNames().stream().anyMatch(name -> name.contains("|5|0|")));
        assertEquals("> unclaim alice 5 0\n  unclaimed\n", host.run("unclaim alice 5 0"));
        assertTrue(store().stringPropertyNames().stream().noneMatch(name -> name.contains("|5|0|")));
    }

    private static Properties store() throws Exception {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(Host.STORE)) {
            properties.load(input);
        }
        return properties;
    }
}
