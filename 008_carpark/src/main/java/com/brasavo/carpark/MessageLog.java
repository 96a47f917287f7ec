/*
 * Logging facade that manages registered handlers and exposes debug, info, warn and error calls.
 * Each level takes one of three forms: a plain message, a format with one argument, or a format
 * with one argument plus a throwable. hasHandlers reports whether any handler is registered.
 */
package com.brasavo.carpark;

import java.util.Enumeration;

/**
 * 日志输出
 */
public interface MessageLog{
    boolean hasHandlers();

    void register(MessageLogHandler handler);

    void remove(MessageLogHandler handler);

    Enumeration<MessageLogHandler> getHandlers();

    void debug(final Object message);

    void debug(final String format, final Object arg);

    void debug(final String format, final Object arg, final Throwable throwable);

    void info(final Object message);

    void info(final String format, final Object arg);

    void info(final String format, final Object arg, final Throwable throwable);

    void warn(final Object message);

    void warn(final String format, final Object arg);

    void warn(final String format, final Object arg, final Throwable throwable);

    void error(final Object message);

    void error(final String format, final Object arg);

    void error(final String format, final Object arg, final Throwable throwable);
}
