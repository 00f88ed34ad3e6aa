/*
 * Starts the JavaFX toolkit once and runs callables on the FX thread, blocking the caller until
 * the result arrives.
 */
package kz.gov.quaberex.api.layer.fx;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once and runs code on its thread. */
public final class FxTestSupport {
    private static boolean started;

    private FxTestSupport() {
    }

    public static synchronized void startFx() {
        if (started) {
            return;
        }
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit is already running
        }
        // Keeps the toolkit running after the last window closes, so later tests can still post
        // work.
        Platform.setImplicitExit(false);
        started = true;
    }

    public static <T> T onFx(Callable<T> task) throws Exception {
        startFx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Waits at most 30 s; a task failure comes back wrapped in ExecutionException.
        return result.get(30, TimeUnit.SECONDS);
    }
}
