/*
 * Single shared logger that sends messages to an OSGi LogService when one is tracked, and to
 * standard error otherwise. Until discoverLogService has run inside a started bundle, and whenever
 * no LogService is registered, every message goes to System.err.
 */
package kz.gov.quaberex.api.layer.service;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Журнал бандла: пишет через OSGi LogService, а без него (вне OSGi) — в стандартный поток ошибок.
 */
@SuppressWarnings("deprecation")
public final class BundleLog {

    public static final BundleLog LOG = new BundleLog();

    private volatile ServiceTracker<LogService, LogService> tracker;

    private BundleLog() {
    }

    /** Начинает отслеживать LogService через контекст бандла (вне OSGi ничего не делает). */
    public synchronized void discoverLogService() {
        Bundle bundle = FrameworkUtil.getBundle(BundleLog.class);
        // Repeat calls do nothing once a tracker exists. A missing bundle or a bundle without a
        // context, as before start, also leaves tracking off.
        if (tracker != null || bundle == null || bundle.getBundleContext() == null)
            return;
        ServiceTracker<LogService, LogService> t = new ServiceTracker<>(bundle.getBundleContext(), LogService.class, null);
        t.open();
        // Published only after open(), so a reader of the volatile field never gets an unopened
        // tracker.
        tracker = t;
    }

    public void info(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    public void error(String message, Throwable t) {
        log(LogService.LOG_ERROR, message, t);
    }

    private void log(int level, String message, Throwable t) {
        // Reads the volatile field once, so the null check and the call use the same tracker.
        ServiceTracker<LogService, LogService> tr = tracker;
        LogService service = tr == null ? null : tr.getService();
        if (service != null) {
            service.log(level, message, t);
            return;
        }
        // Prefixes "ERROR " or "INFO "; the stack trace printed below also goes to standard error.
        System.err.println((level == LogService.LOG_ERROR ? "ERROR " : "INFO ") + message);
        if (t != null)
            t.printStackTrace();
    }
}
