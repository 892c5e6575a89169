/*
 * A one-method callback that tasks send their status lines to, so a lambda or method reference
 * such as list::add can serve as one.
 */
package com.evsavia.launcher.util;

/**
 * Receives status and log lines from the launcher's tasks.
 */
@FunctionalInterface
public interface LogSink {
    void log(String line);
}
