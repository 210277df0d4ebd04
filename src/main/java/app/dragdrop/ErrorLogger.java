/*
 * Appends exception reports to a text file in the app's external files directory, through one
 * shared instance. A static entry point uses a stored application context, so code that has no
 * context can still log. Each entry holds a timestamp header, then the exception's string form and
 * its stack frames, then the same for its direct cause.
 */
package app.dragdrop;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public final class ErrorLogger {
    private static final String LOG_FILE_NAME;
    public static final ErrorLogger INSTANCE;

    static {
        LOG_FILE_NAME = "error_log.txt";
        INSTANCE = new ErrorLogger();
    }

    private ErrorLogger() {
    }

    public final String getLogFileName() {
        return LOG_FILE_NAME;
    }

    public final void writeLog(Context mContext, Throwable e) {
        try {
            // getExternalFilesDir(null) is the app-specific external directory, and the writer
            // opens in append mode (true), so earlier entries are kept.
            File file = new File(mContext.getExternalFilesDir(null), LOG_FILE_NAME);
            FileWriter writer = new FileWriter(file, true);

            writer.append("\n\n" + new Date().toString() + " --- ").append(System.lineSeparator());

            String log = e.toString() + "\n";
            for (StackTraceElement frame : e.getStackTrace()) {
                // Each frame is written as method(File.java:42); the line number is negative when
                // it is unknown.
                log += frame.getMethodName() + "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")\n";
            }
            Throwable cause = e.getCause();
            // Only the immediate cause is written, and causes further down the chain are not
            // followed.
            if (cause != null) {
                log += "\n Cause ---- \n";
                log += cause.toString() + "\n";
                for (StackTraceElement frame : cause.getStackTrace())
                    log += frame.getMethodName() + "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")\n";
            }

            writer.append(log);
            writer.flush();
            writer.close();
        } catch (IOException ioException) {
            // The IOException is rethrown unchanged and undeclared, so callers receive the
            // original checked exception at runtime.
            throw sneakyThrow(ioException);
        }
    }

    /** The application's context, set first thing in AUGApplication.onCreate. */
    public static Context appContext;

    /** Writes the entry with the application's context (none before the application starts). */
    public static void logException(Exception e) {
        if (appContext != null) INSTANCE.writeLog(appContext, e);
    }

    public final void logCrash(Context context, Throwable e) {
        writeLog(context, e);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no ClassCastException can occur, and the method never
        // returns normally.
        throw (T) thrown;
    }
}
