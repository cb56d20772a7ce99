/*
 * Stand-in for the reporter's ErrorReporter: severe Reporter reports, written to the Android log.
 */
package com.socialnmobile.commons.reporter;

public class ErrorReporter {

    private static final ErrorReporter INSTANCE = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public Reporter.Report newReport() {
        return new Reporter.Report("error").severe();
    }

    public Reporter.Report newReport(String title) {
        return newReport().title(title);
    }
}
