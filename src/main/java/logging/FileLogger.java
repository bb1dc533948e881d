package logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import upload.AttachmentSource;

/**
 * Writes log lines to dma_log.txt in its directory. A file that reaches the maximum size becomes
 * dma_log.old.txt (replacing the older one) and a new file is begun. The directory's files are the
 * attachments sent with the logs.
 */
public class FileLogger extends AttachmentSource {
    private final File logFile;
    private final File oldLogFile;
    private long maxFileSize = Long.MAX_VALUE;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public FileLogger(File dir) throws IOException {
        super(dir);
        logFile = new File(dir, "dma_log.txt");
        oldLogFile = new File(dir, "dma_log.old.txt");
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * Begins a new log: the files of earlier runs are emptied.
     */
    public synchronized void start() throws IOException {
        oldLogFile.delete();
        new FileOutputStream(logFile, false).close();
        write("I", "FileLogger", "log started", null);
    }

    public void logInfo(String msg, String tag) {
        write("I", tag, msg, null);
    }

    public void logError(String msg, String tag) {
        write("E", tag, msg, null);
    }

    public void logWarning(String msg, String tag) {
        write("W", tag, msg, null);
    }

    public void logInfoThrowable(String msg, String tag, Throwable e) {
        write("I", tag, msg, e);
    }

    public void logErrorThrowable(String msg, String tag, Throwable e) {
        write("E", tag, msg, e);
    }

    public void logWarningThrowable(String msg, String tag, Throwable e) {
        write("W", tag, msg, e);
    }

    private synchronized void write(String level, String tag, String msg, Throwable e) {
        if (logFile.length() >= maxFileSize) {
            oldLogFile.delete();
            logFile.renameTo(oldLogFile);
        }

        StringWriter line = new StringWriter();
        line.append(dateFormat.format(new Date())).append(' ').append(level).append('/').append(tag).append(": ").append(msg).append('\n');
        if (e != null)
            e.printStackTrace(new PrintWriter(line, true));

        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            writer.write(line.toString());
        } catch (IOException ignore) {
            // a log that cannot be written has nowhere to report it
        }
    }
}
