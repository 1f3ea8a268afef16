/*
 * Registers the same server command tree under two root names. Players can act on their current
 * chunk or a given chunk, or ask for the protection bits of a 16x16 area. Each path resolves the
 * player and level through PlayerAccess and finds the claim with ClaimContext. It then checks
 * canManage and reads or writes ChunkProtectionStore, replying through SilentServerMessage.
 * gui_toggle and gui_sync answer with prefixed machine-readable lines that the client claim screen
 * decodes; the other actions answer with readable text.
 */
package org.mellevik.mellevik;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mellevik")
public final class CommandEvents {
    /**
     * Must match the prefixes ClientClaimScreenEvents checks for.
     */
    private static final String SYNC_PREFIX = "[FTBMSC_SYNC]";
    private static final String TOGGLE_PREFIX = "[FTBMSC_TOGGLE]";

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent e) {
        // Both roots are built by separate buildRoot calls, so they accept identical arguments.
        e.getDispatcher().register(buildRoot("ftbmobcontrol"));
        e.getDispatcher().register(buildRoot("ftbmsc"));
    }

    /**
     * Tree: root then toggle, on, off or status for the player's chunk; "chunk x z" then the same
     * actions or gui_toggle; "gui_sync startX startZ". No node restricts who may run it, so access
     * is decided per claim by canManage.
     */
    private static LiteralArgumentBuilder buildRoot(String name) {
        LiteralArgumentBuilder root = LiteralArgumentBuilder.literal(name);

        root.then(LiteralArgumentBuilder.literal("toggle").executes(ctx -> executeCurrent(ctx.getSource(), "toggle")));
        root.then(LiteralArgumentBuilder.literal("on").executes(ctx -> executeCurrent(ctx.getSource(), "on")));
        root.then(LiteralArgumentBuilder.literal("off").executes(ctx -> executeCurrent(ctx.getSource(), "off")));
        root.then(LiteralArgumentBuilder.literal("status").executes(ctx -> executeCurrent(ctx.getSource(), "status")));

        RequiredArgumentBuilder xArg = RequiredArgumentBuilder.argument("x", IntegerArgumentType.integer());
        RequiredArgumentBuilder zArg = RequiredArgumentBuilder.argument("z", IntegerArgumentType.integer());

        zArg.then(LiteralArgumentBuilder.literal("toggle").executes(ctx -> executeChunk(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "z"), "toggle")));
        zArg.then(LiteralArgumentBuilder.literal("on").executes(ctx -> executeChunk(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "z"), "on")));
        zArg.then(LiteralArgumentBuilder.literal("off").executes(ctx -> executeChunk(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "z"), "off")));
        zArg.then(LiteralArgumentBuilder.literal("status").executes(ctx -> executeChunk(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "z"), "status")));
        zArg.then(LiteralArgumentBuilder.literal("gui_toggle").executes(ctx -> executeChunk(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "x"), IntegerArgumentType.getInteger(ctx, "z"), "gui_toggle")));

        xArg.then(zArg);
        root.then(LiteralArgumentBuilder.literal("chunk").then(xArg));

        RequiredArgumentBuilder startXArg = RequiredArgumentBuilder.argument("startX", IntegerArgumentType.integer());
        RequiredArgumentBuilder startZArg = RequiredArgumentBuilder.argument("startZ", IntegerArgumentType.integer());
        startZArg.executes(ctx -> executeGuiSync(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "startX"), IntegerArgumentType.getInteger(ctx, "startZ")));
        startXArg.then(startZArg);
        root.then(LiteralArgumentBuilder.literal("gui_sync").then(startXArg));

        return root;
    }

    /**
     * Uses the claim at the player's block position. A return of 0 marks failure, 1 success.
     */
    private static int executeCurrent(Object src, String action) {
        ServerPlayer player = (ServerPlayer) PlayerAccess.playerFromSource(src);
        if (player == null) return 0;

        ServerLevel level = (ServerLevel) PlayerAccess.level(player);
        if (level == null) return 0;

        ClaimContext claim = ClaimContext.at(level, PlayerAccess.blockPos(player));
        return executeForClaim(player, claim, action);
    }

    private static int executeChunk(Object src, int x, int z, String action) {
        ServerPlayer player = (ServerPlayer) PlayerAccess.playerFromSource(src);
        if (player == null) return 0;

        ServerLevel level = (ServerLevel) PlayerAccess.level(player);
        if (level == null) return 0;

        ClaimContext claim = ClaimContext.atChunk(level, x, z);
        return executeForClaim(player, claim, action);
    }

    /**
     * A bit is set only where a claim exists, the player can manage it and protection is on.
     * Unclaimed or foreign chunks therefore read as unprotected, and each request makes 256 claim
     * lookups. A missing UUID returns 0 with no reply.
     */
    private static int executeGuiSync(Object src, int startX, int startZ) {
        ServerPlayer player = (ServerPlayer) PlayerAccess.playerFromSource(src);
        if (player == null) return 0;

        ServerLevel level = (ServerLevel) PlayerAccess.level(player);
        if (level == null) return 0;
        if (PlayerAccess.uuid(player) == null) return 0;

        // 16x16 chunk area encoded as 64 hex digits, 4 chunks per digit.
        StringBuilder data = new StringBuilder(64);
        // This encoding must match ClientClaimScreenEvents.applySync: index = digit*4+bit, x = low
        // 4 bits, z = index >>> 4. forDigit gives one lowercase hex digit for values 0..15.
        for (int digit = 0; digit < 64; digit++) {
            int value = 0;
            for (int bit = 0; bit < 4; bit++) {
                int index = digit * 4 + bit;
                int x = startX + (index & 15);
                // Example: startX 10, startZ -5, digit 5, bit 2 gives index 22. That is chunk x =
                // 10 + (22 & 15) = 16 and z = -5 + (22 >>> 4) = -4.
                int z = startZ + (index >>> 4);
                ClaimContext claim = ClaimContext.atChunk(level, x, z);
                if (claim != null && canManage(player, claim) && ChunkProtectionStore.isEnabled(claim)) {
                    value |= 1 << bit;
                }
            }
            data.append(Character.forDigit(value, 16));
        }

        // Reply looks like "[FTBMSC_SYNC]10,-5:" followed by the 64 digits.
        SilentServerMessage.message(player, SYNC_PREFIX + startX + "," + startZ + ":" + data);
        return 1;
    }

    private static int executeForClaim(ServerPlayer player, ClaimContext claim, String action) {
        if (claim == null) {
            SilentServerMessage.message(player, "[Mob Control] The selected chunk is not claimed with FTB Chunks.");
            return 0;
        }

        if (!canManage(player, claim)) {
            SilentServerMessage.message(player, "[Mob Control] You do not have permission for this claim.");
            return 0;
        }

        // status only reports the state. Every other action writes a new value, even when it
        // equals the current one.
        boolean now = ChunkProtectionStore.isEnabled(claim);
        if ("status".equals(action)) {
            SilentServerMessage.message(player, status(claim, now));
            return 1;
        }

        boolean next = switch (action) {
            case "on" -> true;
            case "off" -> false;
            // Covers both "toggle" and "gui_toggle", which flip the current state.
            default -> !now;
        };
        ChunkProtectionStore.set(claim, next);

        if ("gui_toggle".equals(action)) {
            // Sends "x,z:1" or "x,z:0", which the client's applyToggle parses to update a single
            // icon.
            SilentServerMessage.message(player, TOGGLE_PREFIX + claim.chunkX + "," + claim.chunkZ + ":" + (next ? "1" : "0"));
        } else {
            SilentServerMessage.message(player, "[Mob Control] Chunk " + claim.chunkX + ", " + claim.chunkZ + " mob spawn protection: " + (next ? "ON" : "OFF"));
        }
        return 1;
    }

    /**
     * Permission is granted by the first passing check: team membership, a permission level of at
     * least 2 through either method name, or FTB Chunks bypass protection when its manager is
     * loaded. Failures inside any check fall through to the next one.
     */
    private static boolean canManage(ServerPlayer player, ClaimContext claim) {
        if (player == null || claim == null) return false;

        UUID uuid = PlayerAccess.uuid(player);
        if (uuid != null && claim.isTeamMember(uuid)) return true;

        for (String name : new String[]{"m_20310_", "hasPermissions"}) {
            try {
                Method method = player.getClass().getMethod(name, int.class);
                if (Boolean.TRUE.equals(method.invoke(player, 2))) return true;
            } catch (Throwable ignored) {
            }
        }

        try {
            if (uuid != null && FTBChunksAPI.api().isManagerLoaded() && FTBChunksAPI.api().getManager().getBypassProtection(uuid)) return true;
        } catch (Throwable ignored) {
        }

        try {
            if (claim.teamData != null && Boolean.TRUE.equals(Reflect.call(Reflect.call(claim.teamData, "getTeam"), "isServerTeam"))) {
                for (String name : new String[]{"m_20310_", "hasPermissions"}) {
                    try {
                        Method method = player.getClass().getMethod(name, int.class);
                        if (Boolean.TRUE.equals(method.invoke(player, 2))) return true;
                    } catch (Throwable ignored) {
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Example result: "[Mob Control] <dimension> chunk 3, -7 | protection=ON | filter=<mode>",
     * with the dimension and mode filled from PatchSupport and ExtendedConfig.
     */
    private static String status(ClaimContext claim, boolean enabled) {
        ExtendedConfig.Settings settings = ExtendedConfig.get();
        return "[Mob Control] " + PatchSupport.plainDimension(claim.dimension) + " chunk " + claim.chunkX + ", " + claim.chunkZ
                + " | protection=" + (enabled ? "ON" : "OFF")
                + " | filter=" + settings.filterMode;
    }
}
