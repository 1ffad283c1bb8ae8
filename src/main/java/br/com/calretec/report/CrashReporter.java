/*
 * Sends one CrashReport; DefaultCrashReporter posts it to the server.
 */
package br.com.calretec.report;

public interface CrashReporter {
    void send(CrashReport report);
}
