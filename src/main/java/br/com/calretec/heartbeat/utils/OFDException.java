package br.com.calretec.heartbeat.utils;

import android.util.Log;

import br.com.calretec.data.PrefsStore;
import br.com.calretec.data.SessionState;
import br.com.calretec.report.CrashReport;
import br.com.calretec.report.CrashReporter;
import br.com.calretec.report.DefaultCrashReporter;
import br.com.calretec.report.ReportSettings;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Error reporting helper: prints a short code to stderr, can upload a crash report, and logs only
 * when debug is enabled.
 */
public class OFDException {

    private final CrashReporter reporter;
    private boolean debugEnabled = false;
    private ReportSettings reportSettings;

    /**
     * Static, so the first instance's session is reused by every later instance, even one built
     * from another PrefsStore.
     */
    private static SessionState sharedConfig;

    public OFDException(PrefsStore config) {
        this(config, new DefaultCrashReporter(config));
    }

    public OFDException(PrefsStore config, CrashReporter crashReporter) {
        this.reporter = crashReporter;

        // If reading the session throws, reportSettings stays null (no uploads) and debugEnabled
        // stays false.
        try {
            if (sharedConfig == null) {
                sharedConfig = config.getSession();
            }
            reportSettings = sharedConfig.getReportSettings();
            debugEnabled = sharedConfig.isDebugEnabled();
        } catch (Exception empty) {
            //NOP
        }
    }

    private void sendCrashReport(final Exception exception, final String message) {

        // Reports are sent only when settings were loaded and reporting is enabled; each send runs
        // on its own new thread.
        if ((reportSettings != null) && reportSettings.isEnabled()) {
            (new Thread(new Runnable() {
                public void run() {
                    String stackTrace = "";
                    String exceptionMessage = "";

                    if (exception != null) {
                        StringWriter stringWriter = new StringWriter();
                        PrintWriter printWriter = new PrintWriter(stringWriter);
                        exception.printStackTrace(printWriter);
                        exceptionMessage = exception.getMessage();
                        stackTrace = stringWriter.toString();
                        // The trace is cut to the configured maximum. For example, with a maximum
                        // of 2000, a 5000-char trace keeps its first 2000 chars.
                        if (stackTrace.length() > reportSettings.getMaxTraceLength()) {
                            stackTrace = stackTrace.substring(0, reportSettings.getMaxTraceLength());
                        }
                    }

                    CrashReport crashReport = new CrashReport(message, exceptionMessage, stackTrace);
                    reporter.send(crashReport);
                }
            })).start();
        }

    }

    public static void printError(String errorMessage) {
        // An empty message is printed as "OFDHB:999". A null message throws NullPointerException.
        errorMessage = "OFDHB:" + (errorMessage.length() > 0 ? errorMessage : "999");
        System.err.println(errorMessage);
    }

    public void debugLog(String message) {
        if (debugEnabled) {
            Log.w("OFDEBUG", message);
        }
    }

    /**
     * The code is always printed. Upload depends on reportSettings, and the local stack trace on
     * debugEnabled.
     */
    public void reportError(Exception exception, String errorMessage) {
        OFDException.printError(errorMessage);
        sendCrashReport(exception, errorMessage);

        if (debugEnabled && exception != null) {
            exception.printStackTrace();
        }
    }

    public void reportError(String errorMessage) {
        reportError(null, errorMessage);
    }
}
