/*
 * Adds two chat commands, ftbmsc and ftbmobcontrol, and runs them against FTB Chunks claims
 * without compiling against Brigadier. When the command-registration event fires, each root is
 * built reflectively with an optional greedy text argument, and both execute the same dynamic
 * proxy. Every run reaches execute, which resolves the player and level from the source, splits
 * the text and picks a handler: a claim action at the player's position or at a given chunk, a
 * 16x16 sync report, or a batch update. Each handler gates every chunk through canManage. A result
 * of 1 means handled, and 0 means rejected or failed.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class CommandBridge {
    /**
     * Cap on the number of packed coordinates one batch command may decode, handed to
     * BatchCodec.decode.
     */
    private static final int MAX_BATCH = 16_384;

    /**
     * Must be called before the game fires the command-registration event, which is why the mod
     * constructor calls it.
     */
    static void register() {
        EventBridge.add("net.neoforged.neoforge.event.RegisterCommandsEvent", CommandBridge::onRegister);
    }

    /**
     * Any reflective failure here is logged once, and the server then runs without these commands.
     */
    private static void onRegister(Object event) {
        try {
            Object dispatcher = Reflect.callAny(event, new String[]{"getDispatcher"});
            if (dispatcher == null) return;
            // Both names get an identical node tree and handler, so they behave as aliases.
            registerRoot(dispatcher, "ftbmsc");
            registerRoot(dispatcher, "ftbmobcontrol");
        } catch (Throwable error) {
            Log.warn("Command registration failed", error);
        }
    }

    private static void registerRoot(Object dispatcher, String name) throws Exception {
        Class<?> literal = Class.forName("com.mojang.brigadier.builder.LiteralArgumentBuilder");
        Class<?> required = Class.forName("com.mojang.brigadier.builder.RequiredArgumentBuilder");
        Class<?> stringType = Class.forName("com.mojang.brigadier.arguments.StringArgumentType");

        Object root = Reflect.callStatic(literal, "literal", name);
        Object args = Reflect.callStatic(stringType, "greedyString");
        Object argument = Reflect.callStatic(required, "argument", "args", args);
        Object command = commandProxy();

        // The bare root also executes the proxy. There the "args" lookup in executeContext fails,
        // the text stays empty and the usage line is sent.
        Reflect.call(argument, "executes", command);
        Reflect.call(root, "executes", command);
        Reflect.call(root, "then", argument);
        Reflect.call(dispatcher, "register", root);
    }

    // Implements Brigadier's Command interface without compiling against Brigadier.
    private static Object commandProxy() throws Exception {
        Class<?> command = Class.forName("com.mojang.brigadier.Command");
        return Proxy.newProxyInstance(command.getClassLoader(), new Class<?>[]{command},
                (proxy, method, args) -> {
                    // Only run(context) does work, and its int becomes Brigadier's command result.
                    // Any other interface method falls through to 0.
                    if (method.getName().equals("run") && args != null && args.length == 1) {
                        return executeContext(args[0]);
                    }
                    if (method.getName().equals("toString")) return "FTBMSCCommand";
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("equals")) return proxy == args[0];
                    return 0;
                });
    }

    private static int executeContext(Object context) {
        Object source = Reflect.callAny(context, new String[]{"getSource"});
        // Starts empty so a missing or unreadable argument still reaches execute and produces the
        // usage message.
        String text = "";
        try {
            Object value = Reflect.call(context, "getArgument", "args", String.class);
            if (value != null) text = String.valueOf(value);
        } catch (Throwable ignored) {
        }
        return execute(source, text.trim());
    }

    /**
     * Returns 0 without replying when the source is not a player or the player has no level.
     */
    static int execute(Object source, String text) {
        Object player = PlayerAccess.playerFromSource(source);
        if (player == null) return 0;
        Object level = PlayerAccess.level(player);
        if (level == null) return 0;
        try {
            if (text.isBlank()) {
                PlayerAccess.message(player,
                        "[Mob Control] /ftbmsc <toggle|on|off|status> or /ftbmsc chunk <x> <z> <toggle|on|off|status>");
                return 1;
            }

            // A limit of 4 keeps any extra words inside parts[3]. For example, "chunk 3 -5 on now"
            // gives ["chunk","3","-5","on now"], and only "on" is used as the action.
            String[] parts = text.split("\\s+", 4);
            String first = parts[0].toLowerCase(Locale.ROOT);
            // A bare action applies to the claim containing the player's own block position.
            if (Set.of("toggle", "on", "off", "status").contains(first)) {
                return executeClaim(player, ClaimContext.at(level, PlayerAccess.blockPos(player)), first);
            }
            // "chunk 3 -5" with no action word falls through and returns 0. A non-numeric
            // coordinate throws into the catch below.
            if (first.equals("chunk") && parts.length >= 4) {
                String[] tail = parts[3].split("\\s+");
                return executeClaim(player,
                        ClaimContext.atChunk(level, Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                        tail[0].toLowerCase(Locale.ROOT));
            }
            // gui_sync x z names the corner chunk of the 16x16 area that guiSync reports.
            if (first.equals("gui_sync") && parts.length >= 3) {
                return guiSync(player, level, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
            // Only "on", in any case, enables; every other second word disables. The encoded
            // payload is all the text after that word.
            if (first.equals("batch") && parts.length >= 3) {
                String encoded = text.substring(text.indexOf(parts[1]) + parts[1].length()).trim();
                return batch(player, level, parts[1].equalsIgnoreCase("on"), encoded);
            }
        } catch (Throwable error) {
            // Parse and reflection errors are printed only when the ftbmsc.debug property is set.
            // The player gets no reply and the result is 0.
            Log.debug("Command execution failed: " + text, error);
        }
        return 0;
    }

    /**
     * Besides the four text actions, the chunk form can pass "gui_toggle", which flips the state
     * and replies with the line [FTBMSC_TOGGLE]x,z:true|false instead of prose. Unknown actions
     * return 0 silently.
     */
    private static int executeClaim(Object player, ClaimContext context, String action) {
        if (context == null) {
            PlayerAccess.message(player, "[Mob Control] The selected chunk is not claimed with FTB Chunks.");
            return 0;
        }
        if (!canManage(player, context)) {
            PlayerAccess.message(player, "[Mob Control] You do not have permission for this claim.");
            return 0;
        }
        // Read before the switch because toggle needs it to flip and status reports it.
        boolean current = ProtectionStore.isEnabled(context);
        boolean next;
        switch (action) {
            case "status" -> {
                PlayerAccess.message(player, status(context, current));
                return 1;
            }
            case "on" -> next = true;
            case "off" -> next = false;
            case "toggle", "gui_toggle" -> next = !current;
            default -> {
                return 0;
            }
        }
        ProtectionStore.set(context, next);
        if (action.equals("gui_toggle")) {
            PlayerAccess.message(player, "[FTBMSC_TOGGLE]" + context.chunkX + "," + context.chunkZ + ":" + next);
        } else {
            PlayerAccess.message(player, "[Mob Control] Chunk " + context.chunkX + ", " + context.chunkZ
                    + " mob spawn protection: " + (next ? "ON" : "OFF"));
        }
        return 1;
    }

    /**
     * The filter mode is read from the live config on each call, so it reflects reloads.
     */
    private static String status(ClaimContext context, boolean enabled) {
        return "[Mob Control] " + WorldScope.plainDimension(context.dimension)
                + " chunk " + context.chunkX + ", " + context.chunkZ
                + " | protection=" + (enabled ? "ON" : "OFF")
                + " | filter=" + Config.get().filterMode();
    }

    /**
     * Unclaimed chunks and chunks the player may not manage are dropped without a message. The
     * result is still 1 even when the list handed to applyBatch is empty.
     */
    private static int batch(Object player, Object level, boolean enabled, String encoded) {
        if (PlayerAccess.uuid(player) == null) return 0;
        // The number of decoded coordinates is limited by MAX_BATCH.
        long[] coordinates = BatchCodec.decode(encoded, MAX_BATCH);
        List<ClaimContext> contexts = new ArrayList<>();
        for (long coordinate : coordinates) {
            ClaimContext context = ClaimContext.atChunk(level, BatchCodec.unpackX(coordinate),
                    BatchCodec.unpackZ(coordinate));
            if (context != null && canManage(player, context)) contexts.add(context);
        }
        ProtectionStore.applyBatch(contexts, enabled);
        return 1;
    }

    // Reports a 16x16 chunk area as 64 hex digits, each holding the protection bits of 4 chunks.
    private static int guiSync(Object player, Object level, int chunkX, int chunkZ) {
        if (PlayerAccess.uuid(player) == null) return 0;
        StringBuilder state = new StringBuilder(64);
        for (int digit = 0; digit < 64; digit++) {
            int value = 0;
            for (int bit = 0; bit < 4; bit++) {
                // Index runs 0..255, with x offset = index & 15 and z offset = index >>> 4. For
                // example, digit 5 covers indices 20..23, which is x offsets 4..7 in row z+1, and
                // the lowest bit is the smallest x.
                int index = digit * 4 + bit;
                ClaimContext context = ClaimContext.atChunk(level, chunkX + (index & 15), chunkZ + (index >>> 4));
                // A bit is 1 only for a claimed, manageable chunk with protection on. Chunks the
                // player cannot manage read as 0, as if unprotected.
                if (context != null && canManage(player, context) && ProtectionStore.isEnabled(context)) {
                    value |= 1 << bit;
                }
            }
            // forDigit yields lowercase 0-9a-f, and the builder ends at exactly 64 characters.
            state.append(Character.forDigit(value, 16));
        }
        PlayerAccess.message(player, "[FTBMSC_SYNC]" + chunkX + "," + chunkZ + ":" + state);
        return 1;
    }

    /**
     * Checks in order: team membership, then hasPermissions(2), then the FTB Chunks
     * bypass-protection flag for the player's UUID, then a final check for server-team claims. A
     * reflective failure in any step just moves on to the next.
     */
    private static boolean canManage(Object player, ClaimContext context) {
        if (player == null || context == null) return false;
        UUID uuid = PlayerAccess.uuid(player);
        if (uuid != null && context.isTeamMember(uuid)) return true;

        try {
            Object access = Reflect.callAny(player, new String[]{"hasPermissions", "m_20310_"}, 2);
            if (Boolean.TRUE.equals(access)) return true;
        } catch (Throwable ignored) {
        }

        try {
            if (uuid != null) {
                Object api = Reflect.callStatic(Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI"), "api");
                if (api != null) {
                    Object manager = Reflect.call(api, "getManager");
                    if (manager != null) {
                        Object bypass = Reflect.call(manager, "getBypassProtection", uuid);
                        if (Boolean.TRUE.equals(bypass)) return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            // The final step applies only to claims whose team reports isServerTeam, accepting
            // either hasPermissions(2) or the player's command source at permission 2.
            if (context.teamData == null) return false;
            Object team = Reflect.call(context.teamData, "getTeam");
            if (team == null || !Boolean.TRUE.equals(Reflect.call(team, "isServerTeam"))) return false;
            Object access = Reflect.callAny(player, new String[]{"hasPermissions", "m_20310_"}, 2);
            if (Boolean.TRUE.equals(access)) return true;
            Object stack = Reflect.callAny(player, new String[]{"createCommandSourceStack", "m_20194_"});
            return stack != null && Boolean.TRUE.equals(Reflect.call(stack, "hasPermission", 2));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
