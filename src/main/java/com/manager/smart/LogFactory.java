package com.manager.smart;

import java.util.logging.Logger;

/** Hands out a java.util.logging logger named after a class. */
public class LogFactory {
    private LogFactory() {
    }

    public static Logger getLogger(Class<?> cls) {
        return Logger.getLogger(cls.getName());
    }

    public static Logger createLogger(Class<?> cls) {
        return getLogger(cls);
    }
}
