/*
 * Appends diagnostic transfer messages to a daily log file, but only while the
 * transfer_diagnostic_logs_enabled preference is on. Each message is flattened to one line and
 * redacted before it is written. A shared lock serializes directory creation, rotation and the
 * append across threads. Errors while writing the file are swallowed.
 */
package app.transfer;

import android.content.Context;
import android.os.Environment;

import kotlin.jvm.internal.Intrinsics;
import runtime.DialogHolder;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class TransferLog {

    public static final Object lock = new Object();
    /**
     * Supplies the pattern that redacts messages without a special prefix; its value is cast to
     * Pattern where it is used.
     */
    public static final DialogHolder redactor = new DialogHolder(1);

    public static File logDirectory(Context context) {
        File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Falls back to internal storage when the external files directory is unavailable.
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        return new File(baseDir, "DrasaZo/logs");
    }

    public static void appendLog(Context context, String message) {
        FileOutputStream fileOutputStream;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(message, "message");

        if (context.getSharedPreferences("fling_settings", 0).getBoolean("transfer_diagnostic_logs_enabled", false)) {
            // CR and LF become spaces, so each entry takes exactly one line.
            String redactedMessage = StringsKt.replace(message, '\r', ' ', false);
            redactedMessage = StringsKt.replace(redactedMessage, '\n', ' ', false);

            // The prefix checks use the raw message, and these two message kinds are replaced
            // entirely rather than pattern-redacted.
            if (StringsKt.startsWith(message, "INCOMING_REQUEST\t", false)) {
                redactedMessage = "INCOMING_REQUEST [request metadata omitted]";
            } else if (StringsKt.startsWith(message, "REMOTE_IDENTITY_TOKEN\t", false)) {
                redactedMessage = "REMOTE_IDENTITY_TOKEN\t[redacted]";
            } else {
                redactedMessage = ((Pattern) redactor.value).matcher(redactedMessage).replaceAll("[redacted]");
            }

            // The day part names the file, so a new file starts each day; the full timestamp
            // prefixes each line.
            String fileDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
            File logDir = logDirectory(context);
            File file = new File(logDir, "transfer-" + fileDate + ".log");
            try {
                synchronized (lock) {
                    logDir.mkdirs();
                    String entryString = timestamp + " " + redactedMessage + "\n";
                    // Rotates the daily log once it would grow past 5 MiB
                    if (file.length() + entryString.getBytes(Charsets.UTF_8).length > 5242880L) {
                        // Only one previous file per day is kept: an older one is deleted before
                        // the current file is renamed to its name. Example: a 5,242,870-byte log
                        // plus a 20-byte entry exceeds 5,242,880 bytes and triggers rotation.
                        File previousLog = new File(logDir, "transfer-" + fileDate + "-previous.log");
                        previousLog.delete();
                        file.renameTo(previousLog);
                    }

                    // Opens in append mode; after a rotation this creates a fresh file.
                    fileOutputStream = new FileOutputStream(file, true);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutputStream, Charsets.UTF_8);
                    BufferedWriter bufferedWriter = new BufferedWriter(outputWriter, 8192);

                    // On a write error the writer is passed with the error to closeWithSuppressed,
                    // and the error is rethrown to the outer catch.
                    try {
                        bufferedWriter.write(entryString);
                    } catch (Throwable logError) {
                        try {
                            throw logError;
                        } finally {
                            LanHelper.closeWithSuppressed(bufferedWriter, logError);
                        }
                    }

                    bufferedWriter.close();
                }
            } catch (Throwable ignored) {
                // ignored
            }
        }
    }
}
