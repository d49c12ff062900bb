package com.valrono.zyntra.mixin;

import com.valrono.zyntra.ZyntraMod;

import net.minecraft.class_2561;
import net.minecraft.class_419;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Mixin that attaches to DisconnectedScreen.
 * Replaces the disconnect reason with the pending server crash message, if any.
 */
@Mixin(class_419.class)
public class MixinDisconnectedScreen {

    /**
     * argsOnly with ordinal 1 selects the second class_2561 constructor parameter.
     */
    @ModifyVariable(method = "<init>", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private static class_2561 injectCrashReason(class_2561 reason) {
        if (ZyntraMod.lastCrashReason != null) {
            String crash = ZyntraMod.lastCrashReason;
            // Cleared before use so the crash text appears on one disconnect screen only.
            ZyntraMod.lastCrashReason = null;
            return class_2561.method_43470("§cServer crash !\n\n" + crash);
        }
        return reason;
    }
}
