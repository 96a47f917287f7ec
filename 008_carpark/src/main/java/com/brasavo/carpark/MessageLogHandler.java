/*
 * Receives one log entry: a level byte from the constants below, 1 for debug through 4 for error,
 * plus category, message and throwable.
 */
package com.brasavo.carpark;

/**
 * 消息日志处理器
 */
public interface MessageLogHandler {
	static final byte LEVEL_DEBUG = 1;
	static final byte LEVEL_INFO = 2;
	static final byte LEVEL_WARN = 3;
	static final byte LEVEL_ERROR = 4;
	void handle(final byte level, final String category, final Object message, final Throwable throwable);
}
