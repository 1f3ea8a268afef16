// Forge 1.20.1 stand-in, compile-only: the older Forge-era classes compile against it; nothing runs it.
package net.minecraftforge.eventbus.api;

/**
 * Not kept at runtime, unlike Forge's.
 */
public @interface SubscribeEvent {
}
