/*
 * Listens to OSGi log entries and appends each one, formatted as a single line and followed by any
 * stack trace, to a log file under the user's home directory. The method is synchronized, so
 * entries delivered at the same time are written whole, one after another. If the directory or
 * file cannot be written, the same text goes to standard error.
 */
package kz.gov.quaberex.api.layer.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;

/**
 * Дописывает каждую запись журнала в ${user.home}/.config/NCALayer/ncalayer.log.
 */
public class LogWriter implements LogListener {

    private final Path file = Paths.get(System.getProperty("user.home"), ".config", "NCALayer", "ncalayer.log");

    @Override
    public synchronized void logged(LogEntry entry) {
        // Line layout: timestamp with milliseconds, the level name, the bundle's symbolic name in
        // brackets ("-" when the entry has no bundle), then the message.
        StringBuilder sb = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(entry.getTime())))
                .append(' ').append(entry.getLogLevel())
                .append(" [").append(entry.getBundle() == null ? "-" : entry.getBundle().getSymbolicName())
                .append("] ").append(entry.getMessage()).append(System.lineSeparator());
        if (entry.getException() != null) {
            StringWriter sw = new StringWriter();
            entry.getException().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        try {
            Files.createDirectories(file.getParent());
            // CREATE with APPEND makes the file on the first write and adds to its end on later
            // writes.
            Files.writeString(file, sb, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            System.err.print(sb);
        }
    }
}
