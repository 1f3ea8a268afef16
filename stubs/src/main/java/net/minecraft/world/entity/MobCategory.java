// Stand-in for Minecraft's MobCategory: the spawn categories the example host uses.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, AMBIENT, WATER_CREATURE, MISC }
