/*
 * Restarts the running program from a background thread. An optional caller step runs first. The
 * current process's executable and arguments are then read through ProcessHandle and started again
 * as a new process with inherited I/O, after which the OSGi system bundle is stopped and the JVM
 * exits. Any exception is logged and ends the sequence before System.exit.
 */
package kz.gov.quaberex.api.layer.fx.dialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.gov.quaberex.api.layer.service.BundleLog;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Перезапуск NCALayer: та же команда java с теми же аргументами, затем остановка фреймворка и выход.
 */
public class RestartUtil {

    private final BundleContext context;

    public RestartUtil(BundleContext context) {
        this.context = context;
    }

    /** runBeforeRestart (может быть null) выполняется перед запуском новой копии программы. */
    public void restartApplication(Runnable runBeforeRestart) {
        Thread thread = new Thread(() -> {
            try {
                if (runBeforeRestart != null)
                    runBeforeRestart.run();
                ProcessHandle.Info info = ProcessHandle.current().info();
                List<String> command = new ArrayList<>();
                // orElseThrow raises NoSuchElementException when the executable path is
                // unavailable; the catch logs it and no new copy is started.
                command.add(info.command().orElseThrow());
                command.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
                BundleLog.LOG.info("Restarting the application: " + command);
                new ProcessBuilder(command).inheritIO().start();
                Bundle system = context.getBundle(0);
                system.stop();
                // Waits at most about 10 s (100 × 100 ms) for the stop to finish; the exit follows
                // even if the state never reaches RESOLVED.
                for (int i = 0; i < 100 && system.getState() != Bundle.RESOLVED; i++)
                    Thread.sleep(100);
                System.exit(0);
            } catch (Exception e) {
                BundleLog.LOG.error("Restart failed", e);
            }
        }, "ncalayer-restart");
        thread.start();
    }
}
