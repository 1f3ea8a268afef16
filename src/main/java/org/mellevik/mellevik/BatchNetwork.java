/*
 * Collects chunk protection on/off commands on the client into batches and sends each batch as one
 * packet over a Forge network channel that is built and used entirely through reflection. On the
 * client, collectCommand parses each command and adds the packed chunk to a pending set that
 * shares one flag, and flushPending turns that set into a packet for sendBatch. On the server,
 * decode and handle queue applyServerBatch, which keeps only chunks whose claim lists the sender
 * as a team member and then applies the whole batch to ChunkProtectionStore under that store's own
 * lock, saving once. The pending set and its flag are shared and guarded by CLIENT_BATCH_LOCK, and
 * the channel is registered at most once per run.
 */
package org.mellevik.mellevik;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class BatchNetwork {
    private static final String CHANNEL_NAMESPACE = "mellevik";
    private static final String CHANNEL_PATH = "batch";
    private static final String PROTOCOL = "1";
    /**
     * One limit serves both ends: the client sends once this many chunks are pending, and the
     * server rejects any packet that declares more.
     */
    private static final int MAX_BATCH = 16_384;

    private static final Object REGISTRATION_LOCK = new Object();
    /**
     * Stays null until registration fully succeeds; it is volatile so the unlocked checks in
     * register and sendBatch see a channel published by another thread.
     */
    private static volatile Object channel;
    /**
     * Set before the attempt is made, so a failed registration is never retried and channel stays
     * null for the rest of the run.
     */
    private static volatile boolean registrationAttempted;

    private static final Object CLIENT_BATCH_LOCK = new Object();
    /**
     * Packed chunk coordinates waiting to be sent; the set drops repeated chunks and keeps them in
     * the order they were added.
     */
    private static final LinkedHashSet<Long> PENDING = new LinkedHashSet<>();
    /**
     * The flag shared by every pending chunk; null means no batch is open, and the next command
     * then sets it.
     */
    private static Boolean pendingEnabled;

    private BatchNetwork() {
    }

    static void register() {
        // Unlocked fast path, repeated inside the lock so that only one thread ever runs the
        // registration.
        if (channel != null || registrationAttempted) {
            return;
        }
        synchronized (REGISTRATION_LOCK) {
            if (channel != null || registrationAttempted) {
                return;
            }
            registrationAttempted = true;
            try {
                // Platform classes are looked up by name, so a missing class or method throws and
                // is caught and logged at the end.
                Class<?> resourceLocationClass = Class.forName("net.minecraft.resources.ResourceLocation");
                Object resourceLocation = newResourceLocation(resourceLocationClass, CHANNEL_NAMESPACE, CHANNEL_PATH);
                Class<?> registryClass = Class.forName("net.minecraftforge.network.NetworkRegistry");
                // Takes the first static method with this name and four parameters, searching
                // public methods before declared ones.
                Method newChannel = findMethod(registryClass, "newSimpleChannel", 4, true);
                if (newChannel == null) {
                    throw new NoSuchMethodException("NetworkRegistry.newSimpleChannel");
                }

                Supplier<String> protocol = () -> PROTOCOL;
                // The same predicate checks both the client and the server protocol string, so
                // only an exact match with PROTOCOL is accepted.
                Predicate<String> accepted = value -> PROTOCOL.equals(value);
                Object created = newChannel.invoke(null, resourceLocation, protocol, accepted, accepted);
                Method registerMessage = findRegisterMessage(created.getClass());
                if (registerMessage == null) {
                    throw new NoSuchMethodException("SimpleChannel.registerMessage");
                }

                BiConsumer<BatchPacket, Object> encoder = BatchNetwork::encode;
                Function<Object, BatchPacket> decoder = BatchNetwork::decode;
                BiConsumer<BatchPacket, Object> handler = BatchNetwork::handle;
                // Registers message id 0; the field is assigned only after this call returns, so a
                // failure at any step leaves channel null.
                registerMessage.invoke(created, 0, BatchPacket.class, encoder, decoder, handler);
                channel = created;
            } catch (Throwable exception) {
                System.err.println("[FTB Chunks Mobs Spawn Control] Failed to register batch network channel: " + exception);
            }
        }
    }

    static synchronized void collectCommand(String command) {
        ParsedCommand parsed = parse(command);
        if (parsed == null) {
            return;
        }
        boolean flush;
        synchronized (CLIENT_BATCH_LOCK) {
            // A batch carries a single on/off flag, so a command with the other flag first sends
            // what is pending; the lock is released before flushing because flushPending takes it
            // again. Collectors run one at a time, so no other command can start a batch with the
            // other flag between the two blocks.
            flush = pendingEnabled != null && pendingEnabled != parsed.enabled;
        }
        // Sends the open batch that has the opposite flag before this command starts a new one.
        if (flush) {
            flushPending();
        }
        synchronized (CLIENT_BATCH_LOCK) {
            if (pendingEnabled == null) {
                pendingEnabled = parsed.enabled;
            }
            // Adding a chunk that is already pending leaves the size unchanged, so repeating a
            // command never brings the flush closer.
            PENDING.add(pack(parsed.x, parsed.z));
            // A full batch is sent at once, which keeps every packet within the MAX_BATCH check
            // done by decode.
            flush = PENDING.size() >= MAX_BATCH;
        }
        if (flush) {
            flushPending();
        }
    }

    /**
     * Copies and clears the pending state under the lock, then sends outside it; it returns early
     * when nothing is pending.
     */
    static void flushPending() {
        long[] chunks;
        boolean enabled;
        synchronized (CLIENT_BATCH_LOCK) {
            if (PENDING.isEmpty() || pendingEnabled == null) {
                return;
            }
            enabled = pendingEnabled;
            chunks = new long[PENDING.size()];
            int index = 0;
            for (Long value : PENDING) {
                chunks[index++] = value;
            }
            PENDING.clear();
            // Clearing the flag closes the batch, so the next command is free to choose either
            // flag.
            pendingEnabled = null;
        }
        sendBatch(new BatchPacket(enabled, chunks));
    }

    private static void sendBatch(BatchPacket packet) {
        // Empty packets are never sent.
        if (packet.chunks.length == 0) {
            return;
        }
        if (channel == null) {
            // Registration is attempted lazily here; after a failed attempt register returns at
            // once and the message below is logged.
            register();
        }
        Object selected = channel;
        if (selected == null) {
            System.err.println("[FTB Chunks Mobs Spawn Control] Batch update was not sent because the network channel is unavailable.");
            return;
        }
        try {
            // The send method is looked up again for every packet: any one-argument public method
            // with this name.
            Method sendToServer = findMethod(selected.getClass(), "sendToServer", 1, false);
            if (sendToServer == null) {
                throw new NoSuchMethodException("SimpleChannel.sendToServer");
            }
            sendToServer.invoke(selected, packet);
        } catch (Throwable exception) {
            System.err.println("[FTB Chunks Mobs Spawn Control] Failed to send batch update: " + exception);
        }
    }

    /**
     * Wire format: the flag as a boolean, the chunk count as an int, then that many longs; decode
     * reads these in the same order.
     */
    private static void encode(BatchPacket packet, Object buffer) {
        try {
            invoke(buffer, "writeBoolean", new Class<?>[]{boolean.class}, packet.enabled);
            invoke(buffer, "writeInt", new Class<?>[]{int.class}, packet.chunks.length);
            for (long chunk : packet.chunks) {
                invoke(buffer, "writeLong", new Class<?>[]{long.class}, chunk);
            }
        } catch (Throwable exception) {
            throw new RuntimeException("Failed to encode batch update", exception);
        }
    }

    private static BatchPacket decode(Object buffer) {
        try {
            boolean enabled = (Boolean) invoke(buffer, "readBoolean", new Class<?>[]{});
            int count = (Integer) invoke(buffer, "readInt", new Class<?>[]{});
            // The count is checked before the array is allocated, so a packet can make the server
            // allocate at most MAX_BATCH longs.
            if (count < 0 || count > MAX_BATCH) {
                throw new IllegalArgumentException("Invalid batch size: " + count);
            }
            long[] chunks = new long[count];
            for (int index = 0; index < count; index++) {
                chunks[index] = (Long) invoke(buffer, "readLong", new Class<?>[]{});
            }
            return new BatchPacket(enabled, chunks);
        } catch (Throwable exception) {
            throw new RuntimeException("Failed to decode batch update", exception);
        }
    }

    private static void handle(BatchPacket packet, Object contextRef) {
        try {
            // The context arrives as a Supplier; anything else is ignored and nothing is marked
            // handled.
            if (!(contextRef instanceof Supplier<?> supplier)) {
                return;
            }
            Object context = supplier.get();
            if (context == null) {
                return;
            }
            Object sender = invoke(context, "getSender", new Class<?>[]{});
            // With no sending player there is nothing to apply, but the packet is still marked
            // handled.
            if (sender == null) {
                markHandled(context);
                return;
            }
            // The batch is applied later by whatever thread enqueueWork hands the task to, not
            // inside this handler.
            Runnable task = () -> applyServerBatch(sender, packet);
            invoke(context, "enqueueWork", new Class<?>[]{Runnable.class}, task);
            markHandled(context);
        } catch (Throwable exception) {
            System.err.println("[FTB Chunks Mobs Spawn Control] Failed to handle batch update: " + exception);
        }
    }

    private static void markHandled(Object context) {
        try {
            invoke(context, "setPacketHandled", new Class<?>[]{boolean.class}, true);
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private static void applyServerBatch(Object player, BatchPacket packet) {
        // The size is checked again because this method reads the packet fields directly.
        if (packet == null || packet.chunks.length == 0 || packet.chunks.length > MAX_BATCH) {
            return;
        }
        try {
            // Player access and claim lookup are resolved by name and parameter count each time a
            // batch is applied.
            Class<?> playerAccessClass = Class.forName("org.mellevik.mellevik.PlayerAccess");
            Method levelMethod = findDeclaredMethod(playerAccessClass, "level", 1);
            Method uuidMethod = findDeclaredMethod(playerAccessClass, "uuid", 1);
            if (levelMethod == null || uuidMethod == null) {
                return;
            }

            Object level = levelMethod.invoke(null, player);
            UUID playerId = (UUID) uuidMethod.invoke(null, player);
            if (level == null || playerId == null) {
                return;
            }

            Class<?> claimClass = Class.forName("org.mellevik.mellevik.ClaimContext");
            Method atChunkMethod = findDeclaredMethod(claimClass, "atChunk", 3);
            Method isTeamMemberMethod = findDeclaredMethod(claimClass, "isTeamMember", 1);
            if (atChunkMethod == null || isTeamMemberMethod == null) {
                return;
            }

            List<Object> claims = new ArrayList<>(packet.chunks.length);
            LinkedHashSet<Long> seen = new LinkedHashSet<>();
            for (long chunk : packet.chunks) {
                // A chunk repeated inside one packet is looked up only once.
                if (!seen.add(chunk)) {
                    continue;
                }
                // Unpacks the value built by pack, e.g. 0x00000001FFFFFFFF gives chunkX 1 and
                // chunkZ -1.
                int chunkX = (int) (chunk >> 32);
                int chunkZ = (int) chunk;
                Object claim = atChunkMethod.invoke(null, level, chunkX, chunkZ);
                // Chunks with no claim, or with a claim whose team does not include the sender,
                // are dropped without notice.
                if (claim != null && Boolean.TRUE.equals(isTeamMemberMethod.invoke(claim, playerId))) {
                    claims.add(claim);
                }
            }
            if (!claims.isEmpty()) {
                applyStoreOnce(claims, packet.enabled);
            }
        } catch (Throwable exception) {
            System.err.println("[FTB Chunks Mobs Spawn Control] Failed to apply batch update: " + exception);
        }
    }

    /**
     * Repeats the steps of ChunkProtectionStore.set for many claims, but reads the store's private
     * LOCK and ACTIVE fields and takes that lock once, so the file is written at most once per
     * batch.
     */
    private static void applyStoreOnce(Collection<Object> claims, boolean enabled) throws Exception {
        Class<?> storeClass = Class.forName("org.mellevik.mellevik.ChunkProtectionStore");
        Method ensureLoaded = findDeclaredMethod(storeClass, "ensureLoaded", 0);
        Method save = findDeclaredMethod(storeClass, "save", 0);
        Field lockField = storeClass.getDeclaredField("LOCK");
        Field activeField = storeClass.getDeclaredField("ACTIVE");
        lockField.setAccessible(true);
        activeField.setAccessible(true);
        if (ensureLoaded != null) {
            // Loads the file before ACTIVE is read; if no ensureLoaded method is found this step
            // is skipped.
            ensureLoaded.invoke(null);
        }
        Object lock = lockField.get(null);
        @SuppressWarnings("unchecked")
        Set<String> active = (Set<String>) activeField.get(null);
        boolean dirty = false;
        synchronized (lock) {
            for (Object claim : claims) {
                Method keyMethod = findDeclaredMethod(claim.getClass(), "key", 0);
                Method locationKeyMethod = findDeclaredMethod(claim.getClass(), "locationKey", 0);
                if (keyMethod == null || locationKeyMethod == null) {
                    continue;
                }
                String key = (String) keyMethod.invoke(claim);
                String locationKey = (String) locationKeyMethod.invoke(claim);
                // Every active key that starts with the claim's location key but is not the
                // claim's own key is removed, so afterwards this location keeps at most that one
                // key.
                for (Iterator<String> iterator = active.iterator(); iterator.hasNext(); ) {
                    String value = iterator.next();
                    if (value.startsWith(locationKey) && !value.equals(key)) {
                        iterator.remove();
                        dirty = true;
                    }
                }
                if (enabled) {
                    dirty |= active.add(key);
                } else {
                    dirty |= active.remove(key);
                }
            }
            // Saves only when some key was added or removed, and does so while still holding the
            // store lock.
            if (dirty && save != null) {
                save.invoke(null);
            }
        }
    }

    private static ParsedCommand parse(String command) {
        if (command == null) {
            return null;
        }
        // For "ftbmobcontrol chunk 3 -7 ON" the split gives five tokens, so x is 3, z is -7 and
        // enabled is true; the first two tokens must match exactly, while on and off ignore case.
        String[] split = command.trim().split("\\s+");
        if (split.length != 5 || !"ftbmobcontrol".equals(split[0]) || !"chunk".equals(split[1])) {
            return null;
        }
        boolean enabled;
        if ("on".equalsIgnoreCase(split[4])) {
            enabled = true;
        } else if ("off".equalsIgnoreCase(split[4])) {
            enabled = false;
        } else {
            return null;
        }
        try {
            int x = Integer.parseInt(split[2]);
            int z = Integer.parseInt(split[3]);
            return new ParsedCommand(x, z, enabled);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static long pack(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32 bits, masking z so its sign does not
        // spread; x 1 and z -1 give 0x00000001FFFFFFFF.
        return (((long) x) << 32) ^ (z & 0xFFFF_FFFFL);
    }

    /**
     * Tries a public (String, String) constructor first, then a static two-argument
     * fromNamespaceAndPath; if neither exists the original NoSuchMethodException is rethrown.
     */
    private static Object newResourceLocation(Class<?> type, String namespace, String path) throws Exception {
        try {
            Constructor<?> constructor = type.getConstructor(String.class, String.class);
            return constructor.newInstance(namespace, path);
        } catch (NoSuchMethodException ignored) {
            Method factory = findMethod(type, "fromNamespaceAndPath", 2, true);
            if (factory != null) {
                return factory.invoke(null, namespace, path);
            }
            throw ignored;
        }
    }

    private static Method findRegisterMessage(Class<?> channelClass) {
        for (Method method : channelClass.getMethods()) {
            // Takes the first public method with this name and five parameters, without checking
            // their types.
            if (method.getName().equals("registerMessage") && method.getParameterCount() == 5) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Public methods, including inherited ones, are searched before the class's own declared ones;
     * the first match by name and parameter count wins, whatever its parameter types.
     */
    private static Method findMethod(Class<?> type, String name, int parameterCount, boolean requireStatic) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)
                && method.getParameterCount() == parameterCount
                && (!requireStatic || Modifier.isStatic(method.getModifiers()))) {
                method.setAccessible(true);
                return method;
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)
                && method.getParameterCount() == parameterCount
                && (!requireStatic || Modifier.isStatic(method.getModifiers()))) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Searches only methods declared by this exact class, matching by name and parameter count,
     * and makes the match accessible.
     */
    private static Method findDeclaredMethod(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Needs an exact public method on the target's runtime class; primitive arguments and results
     * are passed boxed, and a missing method throws NoSuchMethodException.
     */
    private static Object invoke(Object target, String name, Class<?>[] parameterTypes, Object... arguments) throws Exception {
        Method method = target.getClass().getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method.invoke(target, arguments);
    }

    private record ParsedCommand(int x, int z, boolean enabled) {
    }

    /**
     * Holds the chunk array it is given as is, without a copy.
     */
    private static final class BatchPacket {
        final boolean enabled;
        final long[] chunks;

        BatchPacket(boolean enabled, long[] chunks) {
            this.enabled = enabled;
            this.chunks = chunks;
        }
    }
}
