// Stand-in for Minecraft's Entity: something standing at a block position.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;

public class Entity {
    private BlockPos position;

    public Entity(BlockPos position) {
        this.position = position;
    }

    public BlockPos blockPosition() {
        return position;
    }

    public void setPos(BlockPos position) {
        this.position = position;
    }
}
