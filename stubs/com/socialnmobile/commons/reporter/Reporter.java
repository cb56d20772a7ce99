/*
 * Stand-in for the crash/event reporter: every factory method starts a Report, and Report.send()
 * writes it to the Android log. Nothing is sent anywhere.
 */
package com.socialnmobile.commons.reporter;

import android.util.Log;

public class Reporter {

    private static final Reporter INSTANCE = new Reporter();

    public static Reporter getInstance() {
        return INSTANCE;
    }

    public Report createReport() {
        return new Report("report");
    }

    public Report createReport(String title) {
        return new Report("report").title(title);
    }

    public Report createEvent(String title) {
        return new Report("event").title(title);
    }

    public Report newReport() {
        return new Report("report");
    }

    public Report newEvent() {
        return new Report("event");
    }

    public Report report(String title) {
        return new Report("report").title(title);
    }

    public static class Report {
        private final String kind;
        private final StringBuilder text = new StringBuilder();
        private int priority = Log.INFO;
        private Throwable exception;

        Report(String kind) {
            this.kind = kind;
        }

        /** Adds a line to the report. */
        public Report title(String title) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(title);
            return this;
        }

        public Report setMessage(String message) {
            return title(message);
        }

        public Report message(String message) {
            return title(message);
        }

        public Report withData(String data) {
            return title(data);
        }

        public Report attach(Object detail) {
            return title(String.valueOf(detail));
        }

        public Report addDetail(Object detail) {
            return attach(detail);
        }

        public Report severe() {
            priority = Log.ERROR;
            return this;
        }

        public Report warn(String message) {
            priority = Math.max(priority, Log.WARN);
            return title(message);
        }

        public Report error(String message) {
            return severe().title(message);
        }

        public Report withException(Throwable e) {
            exception = e;
            return this;
        }

        public Report exception(Throwable e) {
            return withException(e);
        }

        public void send() {
            String message = kind + ": " + text;
            if (exception != null) {
                message += '\n' + Log.getStackTraceString(exception);
            }
            Log.println(priority, "Reporter", message);
        }
    }
}
