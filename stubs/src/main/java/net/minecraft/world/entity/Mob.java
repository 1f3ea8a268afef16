// Stand-in for Minecraft's Mob: an entity of a type, maybe named, maybe kept from despawning.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class Mob extends Entity {
    private final EntityType<?> type;
    private final boolean customName;
    private final boolean persistenceRequired;

    public Mob(EntityType<?> type, BlockPos position, boolean customName, boolean persistenceRequired) {
        super(position);
        this.type = type;
        this.customName = customName;
        this.persistenceRequired = persistenceRequired;
    }

    public EntityType<?> getType() {
        return type;
    }

    public boolean hasCustomName() {
        return customName;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }
}
