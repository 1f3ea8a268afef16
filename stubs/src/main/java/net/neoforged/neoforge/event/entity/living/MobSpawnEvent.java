// Stand-in for NeoForge's MobSpawnEvent: PositionCheck asks whether a mob may spawn where it stands;
// a FAIL result stops the spawn.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private final Mob entity;
    private final ServerLevel level;

    protected MobSpawnEvent(Mob entity, ServerLevel level) {
        this.entity = entity;
        this.level = level;
    }

    public Mob getEntity() {
        return entity;
    }

    /**
     * Returns a ServerLevel here, while NeoForge's MobSpawnEvent gives a ServerLevelAccessor.
     */
    public ServerLevel getLevel() {
        return level;
    }

    public static class PositionCheck extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private Result result = Result.DEFAULT;

        public PositionCheck(Mob entity, ServerLevel level, MobSpawnType spawnType) {
            super(entity, level);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() {
            return spawnType;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public enum Result { SUCCEED, DEFAULT, FAIL }
    }
}
