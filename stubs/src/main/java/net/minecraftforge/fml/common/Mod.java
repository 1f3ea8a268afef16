// Forge 1.20.1 stand-in, compile-only: the older Forge-era classes compile against it; nothing runs it.
package net.minecraftforge.fml.common;

import net.minecraftforge.api.distmarker.Dist;

/**
 * Lacks Forge's value() and runtime retention.
 */
public @interface Mod {
    @interface EventBusSubscriber {
        String modid();

        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};
    }
}
