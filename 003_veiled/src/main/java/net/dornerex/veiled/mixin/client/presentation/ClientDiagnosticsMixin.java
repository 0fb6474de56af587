package net.dornerex.veiled.mixin.client.presentation;

import java.io.File;

import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.minecraft.CrashReport;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-only capture points for diagnostics: the frame boundary and the crash report.
 */
@Mixin(Minecraft.class)
public abstract class ClientDiagnosticsMixin {

    /**
     * The frame boundary: hands each tick start to the diagnostics recorder.
     */
    @Inject(method = "runTick(Z)V", at = @At("HEAD"))
    private void veiled$recordFrameBoundary(boolean advanceGameTime, CallbackInfo callback) {
        // Nothing about the game loop may be risked for recording: swallow by design.
        try {
            // Called at HEAD of every runTick, so whatever the recorder costs is paid once per
            // frame before vanilla work begins.
            ClientDiagnostics.frameBoundary((Minecraft) (Object) this);
        } catch (RuntimeException | LinkageError ignored) {
            // Diagnostics must never disturb the frame.
        }
    }

    /**
     * The client crash path: the throwable is recorded before the report is written.
     */
    @Inject(method = "saveReport(Ljava/io/File;Lnet/minecraft/CrashReport;I)I", at = @At("HEAD"))
    private static void veiled$recordCrash(File gameDirectory, CrashReport report,
                                           int reportExitCode, CallbackInfoReturnable<Integer> callback) {
        try {
            // Recorded at HEAD, before saveReport writes anything, so the exception is captured
            // even if writing the report then fails. The handler is static because saveReport is.
            ClientDiagnostics.crash(report.getException());
        } catch (RuntimeException | LinkageError ignored) {
            // Recording must never interfere with writing the crash report.
        }
    }
}
