// Forge 1.20.1 stand-in, compile-only: the older Forge-era classes compile against it; nothing runs it.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class MobSpawnEvent extends Event {
    public static class PositionCheck extends MobSpawnEvent {
        private final Mob entity;
        private final Level level;
        private final MobSpawnType spawnType;

        public PositionCheck(Mob entity, Level level, MobSpawnType spawnType) {
            this.entity = entity;
            this.level = level;
            this.spawnType = spawnType;
        }

        public Mob getEntity() {
            return entity;
        }

        /**
         * Returns a Level here, while Forge's MobSpawnEvent gives a ServerLevelAccessor.
         */
        public Level getLevel() {
            return level;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }
    }
}
