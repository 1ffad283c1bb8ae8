package br.com.calretec.report;

/**
 * What an error report carries to the server, sent as JSON under these field names.
 */
public class CrashReport {
    private final String message;
    private final String exceptionMessage;
    private final String stackTrace;

    public CrashReport(String message, String exceptionMessage, String stackTrace) {
        this.message = message;
        this.exceptionMessage = exceptionMessage;
        this.stackTrace = stackTrace;
    }
}
