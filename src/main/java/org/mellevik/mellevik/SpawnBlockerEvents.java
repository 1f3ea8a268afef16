/*
 * Forge event handlers that stop mobs from spawning on server levels according to SpawnRules. The
 * position check denies spawn placement. The optional join check cancels newly added mobs only
 * when strictJoinFallback is set in the config.
 */
package org.mellevik.mellevik;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mellevik")
public final class SpawnBlockerEvents {
    @SubscribeEvent
    public static void onMobPositionCheck(MobSpawnEvent.PositionCheck event) {
        // The instanceof check skips client levels. Setting DENY rejects the spawn at this
        // position.
        if (event.getLevel() instanceof ServerLevel level && SpawnRules.shouldBlock(level, event.getEntity(), event.getSpawnType())) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Optional strict layer, enabled by strictJoinFallback: checks mobs joining a
     * server level that were not loaded from disk.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // The flag is read on every event, so a config change takes effect without registering the
        // handlers again.
        if (!ExtendedConfig.get().strictJoinFallback) return;
        Level level = event.getLevel();
        // Mobs loaded back from saved chunks are left alone. Only mobs newly added to a
        // ServerLevel are tested, and cancelling keeps them from joining.
        if (!level.m_5776_() && level instanceof ServerLevel sl && !event.loadedFromDisk()
                && event.getEntity() instanceof Mob mob && SpawnRules.shouldBlockFallback(sl, mob)) {
            event.setCanceled(true);
        }
    }

}
