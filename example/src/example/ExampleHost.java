// Example host: plays the game's and NeoForge's part for the mod, and no more. It constructs the mod
// as NeoForge would, starts a server with FTB Chunks' claim manager, posts RegisterCommandsEvent,
// then takes one action a line (# starts a comment) and prints what the players or the game see.
package example;

import com.mojang.brigadier.CommandDispatcher;
import dev.ftb.mods.ftbchunks.api.ChunkTeamData;
import dev.ftb.mods.ftbchunks.api.ClaimedChunkManager;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbchunks.client.gui.ChunkScreen;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftblibrary.ui.ScreenWrapper;
import dev.ftb.mods.ftbteams.api.Team;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import org.mellevik.mellevik.FTBChunksMobsSpawnControl;

/**
 * Holds one server, one claim manager and one command dispatcher for the whole run. Levels,
 * players, teams and entity types are cached by name, so a name used by two actions always reaches
 * the same object.
 */
public final class ExampleHost {
    /**
     * Index of the middle mouse button in the usual numbering (0 left, 1 right, 2 middle), sent
     * with both the press and the release events.
     */
    private static final int MIDDLE_BUTTON = 2;
    private final PrintStream out;
    private final MinecraftServer server = new MinecraftServer(Paths.get("world"));
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ClaimedChunkManager claims = new ClaimedChunkManager();
    private final Map<String, ServerLevel> levels = new HashMap<>();
    private final Map<String, ServerPlayer> players = new HashMap<>();
    private final Map<String, ChunkTeamData> teams = new HashMap<>();
    private final Map<String, EntityType<Mob>> entityTypes = new HashMap<>();
    /**
     * The player whose map was opened last; chat() posts ClientChatReceivedEvent only for this
     * player's messages.
     */
    private ServerPlayer client;
    /**
     * Set together with screen by openMap and null until then; button() and render() throw
     * IllegalStateException while no map is open.
     */
    private ChunkScreen map;
    private ScreenWrapper screen;

    /**
     * The mod is built before RegisterCommandsEvent is posted, so anything its constructor
     * registers on NeoForge.EVENT_BUS hears that event. The claim manager is in place before any
     * command or event can ask for it.
     */
    public ExampleHost(PrintStream out) {
        this.out = out;
        new FTBChunksMobsSpawnControl(BusBuilder.builder().build(), new ModContainer());
        FTBChunksAPI.api().setManager(claims);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /**
     * Reads standard input as UTF-8 and hands each line to act until end of input; a failing
     * action prints its error without ending the loop, because act catches it.
     */
    public static void main(String[] args) throws IOException {
        ExampleHost host = new ExampleHost(System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) host.act(line);
    }

    public void act(String line) {
        // Everything from the first # on is dropped, so "claim red 0 0 # note" runs as "claim red
        // 0 0"; a line that is blank or only a comment prints nothing.
        int comment = line.indexOf('#');
        String action = (comment < 0 ? line : line.substring(0, comment)).trim();
        if (action.isEmpty()) return;
        // Each action is echoed with "> " before it runs, so its output follows it, and tests
        // compare the echo as well.
        out.println("> " + action);
        String[] words = action.split("\\s+");
        // A missing word gives ArrayIndexOutOfBoundsException and a bad number
        // NumberFormatException; both are RuntimeExceptions, so they appear as an "  error:" line
        // instead of ending the run.
        try {
            switch (words[0]) {
                case "team" -> team(words);
                // Level 2 is the level ServerJobsTest gives a non-member before that player may
                // manage another team's claim.
                case "op" -> player(words[1]).setPermissionLevel(2);
                case "bypass" -> claims.setBypassProtection(player(words[1]).getUUID(), true);
                // claim takes a team name rather than a player, then chunk x and z, with an
                // optional dimension word after them.
                case "claim" -> out.println(claims.claim(teams.get(words[1]), chunk(words, 2)) ? "  claimed" : "  already claimed");
                // Unclaiming runs as the named player's command source, so the manager decides
                // with that player's rights.
                case "unclaim" -> out.println(claims.unclaim(player(words[1]).createCommandSourceStack(), chunk(words, 2)) ? "  unclaimed" : "  not unclaimed");
                // Takes block x and z with y fixed at 64; "tp alice 1600 0" puts the player in
                // chunk 100, 0, since 1600 >> 4 is 100.
                case "tp" -> player(words[1]).teleportTo(level(words, 4), new BlockPos(Integer.parseInt(words[2]), 64, Integer.parseInt(words[3])));
                case "spawn" -> spawn(words);
                case "join" -> join(words);
                case "map" -> openMap(player(words[1]));
                case "click" -> click(words);
                // A drag only moves the pointer to the named chunk and renders one frame; no
                // button event is posted until release.
                case "drag" -> {
                    moveMouse(words);
                    render();
                }
                case "release" -> {
                    // Release carries no position, only the button. Modifiers are cleared after it
                    // is posted, so the next click starts with neither ctrl nor alt held.
                    post(new ScreenEvent.MouseButtonReleased.Pre(screen, 0, 0, MIDDLE_BUTTON));
                    Screen.setModifiers(false, false);
                }
                case "render" -> out.println("  icons: " + render());
                // Sleeps the host thread for the given milliseconds; an interrupt is reported like
                // any other error.
                case "wait" -> Thread.sleep(Long.parseLong(words[1]));
                default -> {
                    // Any other line must be "<player> /<command>". Everything after the first
                    // slash is sent on the shared dispatcher, so "alice /ftbmsc chunk 1 0 on"
                    // sends "ftbmsc chunk 1 0 on".
                    if (words.length < 2 || !words[1].startsWith("/")) throw new IllegalArgumentException("unknown action");
                    new ClientPacketListener(dispatcher, player(words[0])).sendCommand(action.substring(action.indexOf('/') + 1));
                }
            }
        } catch (RuntimeException | InterruptedException error) {
            out.println("  error: " + error.getMessage());
        }
    }

    /**
     * Each team is made once per name, with a UUID derived from "team:" plus the name, so
     * ServerJobsTest can compute the same UUID. Each later word adds that player, created if new,
     * to the members, and repeating the action adds more members to the same team.
     */
    private void team(String[] words) {
        ChunkTeamData team = teams.computeIfAbsent(words[1], name -> new ChunkTeamData(
                new Team(UUID.nameUUIDFromBytes(("team:" + name).getBytes(StandardCharsets.UTF_8)), false)));
        for (int i = 2; i < words.length; i++) team.getTeam().getMembers().add(player(words[i]).getUUID());
    }

    /**
     * Format: spawn <entity> <category> <x> <z> <reason> [named] [persistent] [dimension].
     * words[5] must name a MobSpawnType constant; valueOf throws for any other word. A FAIL result
     * prints DENIED, and every other result prints ALLOWED.
     */
    private void spawn(String[] words) {
        ServerLevel level = level(words, 6);
        MobSpawnEvent.PositionCheck check = post(new MobSpawnEvent.PositionCheck(mob(words, List.of(words).contains("named"),
                List.of(words).contains("persistent")), level, MobSpawnType.valueOf(words[5])));
        out.println(check.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL ? "  DENIED" : "  ALLOWED");
    }

    /**
     * Format: join <entity> <category> <x> <z> [fromdisk] [dimension]. The mob is never named or
     * persistent here, and the event's fromDisk flag is set only by the word fromdisk.
     */
    private void join(String[] words) {
        boolean fromDisk = List.of(words).contains("fromdisk");
        EntityJoinLevelEvent join = post(new EntityJoinLevelEvent(mob(words, false, false), level(words, 5), fromDisk));
        out.println(join.isCanceled() ? "  CANCELLED" : "  JOINED");
    }

    /** A mob of the entity and category that words name, at their block x and z. */
    private Mob mob(String[] words, boolean named, boolean persistent) {
        // A bare id gets the minecraft namespace, so "zombie" becomes "minecraft:zombie".
        String id = words[1].contains(":") ? words[1] : "minecraft:" + words[1];
        // Types are cached under the id and category together, so each pair such as
        // "minecraft:zombie MONSTER" is registered at most once per run.
        EntityType<Mob> type = entityTypes.computeIfAbsent(id + " " + words[2], key -> BuiltInRegistries.ENTITY_TYPE.register(
                new ResourceLocation(id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1)),
                new EntityType<>(MobCategory.valueOf(words[2]))));
        return new Mob(type, new BlockPos(Integer.parseInt(words[3]), 64, Integer.parseInt(words[4])), named, persistent);
    }

    private void openMap(ServerPlayer player) {
        client = player;
        Minecraft.getInstance().setConnection(new ClientPacketListener(dispatcher, player));
        BlockPos position = player.blockPosition();
        // Shifting right by 4 turns block coordinates into chunk coordinates, flooring for
        // negatives: block -1000 gives chunk -63 and block 1600 gives chunk 100.
        map = new ChunkScreen(position.getX() >> 4, position.getZ() >> 4);
        screen = new ScreenWrapper(map);
    }

    /**
     * Moves the pointer onto the chunk, sets ctrl and alt from the words, then presses the middle
     * button. The modifiers stay set through any drags until release clears them.
     */
    private void click(String[] words) {
        ChunkScreen.ChunkButton button = moveMouse(words);
        Screen.setModifiers(List.of(words).contains("ctrl"), List.of(words).contains("alt"));
        // The press uses the same point, 8 past the button's top-left corner, that moveMouse gave
        // the pointer, so the press position and the pointer agree.
        post(new ScreenEvent.MouseButtonPressed.Pre(screen, button.getX() + 8, button.getY() + 8, MIDDLE_BUTTON));
    }

    private ChunkScreen.ChunkButton moveMouse(String[] words) {
        ChunkScreen.ChunkButton button = button(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
        // Fails before the pointer moves, so a click on a chunk outside the shown map posts
        // nothing.
        if (button == null) throw new IllegalArgumentException("that chunk is not on the open map");
        map.setMouse(button.getX() + 8, button.getY() + 8);
        return button;
    }

    /** Renders one frame of the open map and gives the chunks drawn with an icon. */
    private String render() {
        if (screen == null) throw new IllegalStateException("no map is open");
        GuiGraphics graphics = new GuiGraphics();
        // Only the post-render event is posted; the icons counted are whatever its listeners blit
        // onto this GuiGraphics.
        post(new ScreenEvent.Render.Post(screen, graphics));
        List<String> chunks = new ArrayList<>();
        for (GuiGraphics.Blit blit : graphics.drawn()) {
            for (ChunkScreen.ChunkButton button : map.chunkScreenPanel.chunkButtons) {
                // A blit belongs to a button when its top-left point lies inside that button, left
                // and top edges included and right and bottom excluded. Chunks are listed in draw
                // order.
                if (blit.x() >= button.getX() && blit.x() < button.getX() + button.getWidth()
                        && blit.y() >= button.getY() && blit.y() < button.getY() + button.getHeight()) {
                    chunks.add(button.chunkPos.x() + "," + button.chunkPos.z());
                }
            }
        }
        return chunks.isEmpty() ? "none" : String.join(" ", chunks);
    }

    private ChunkScreen.ChunkButton button(int chunkX, int chunkZ) {
        if (map == null) throw new IllegalStateException("no map is open");
        for (ChunkScreen.ChunkButton button : map.chunkScreenPanel.chunkButtons) {
            if (button.chunkPos.x() == chunkX && button.chunkPos.z() == chunkZ) return button;
        }
        // Returns null when the chunk has no button on the open map; moveMouse turns that into an
        // error.
        return null;
    }

    /** Players appear when first named, in the overworld at 0, 0, with an offline-mode UUID. */
    private ServerPlayer player(String name) {
        // A name-based UUID gives the same name the same UUID in every run. Messages sent to the
        // player reach chat() under the name captured here.
        return players.computeIfAbsent(name, key -> new ServerPlayer(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                level("minecraft:overworld"), new BlockPos(0, 64, 0), message -> chat(name, message)));
    }

    /** The client whose map is open sees a system message only when no listener cancels it. */
    private void chat(String name, Component message) {
        // The event is posted only for the open-map client, so other players' messages print
        // unfiltered. The identity comparison works because player() caches one object per name.
        if (players.get(name) == client && post(new ClientChatReceivedEvent.System(message)).isCanceled()) return;
        out.println("  [" + name + "] " + message.getString());
    }

    private ChunkDimPos chunk(String[] words, int index) {
        // Chunk x and z come from words[index] and words[index + 1], and the dimension is searched
        // for from two words later: "claim red 2 0 minecraft:the_nether" reads words 2, 3, then 4
        // onward.
        return new ChunkDimPos(level(words, index + 2).dimension(), Integer.parseInt(words[index]), Integer.parseInt(words[index + 1]));
    }

    /** The level named by words[index], or the overworld when there is no such word. */
    private ServerLevel level(String[] words, int index) {
        // The first word from index on that contains a colon names the level, so flags such as
        // named or fromdisk may come before or after it.
        for (int i = index; i < words.length; i++) {
            if (words[i].contains(":")) return level(words[i]);
        }
        return level("minecraft:overworld");
    }

    private ServerLevel level(String dimension) {
        // Levels are made once per id, split at the first colon into namespace and path; every
        // caller passes an id that contains a colon.
        return levels.computeIfAbsent(dimension, id -> new ServerLevel(server, new ResourceKey<Level>(
                new ResourceLocation(id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1)))));
    }

    /**
     * Returns the event it posted, so callers can read the result or cancellation that listeners
     * set on it.
     */
    private static <E extends Event> E post(E event) {
        return NeoForge.EVENT_BUS.post(event);
    }
}
