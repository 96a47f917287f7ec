/*
 * Formats each record on the caller's thread, then queues the actual file write as a LogTask on
 * LogThreadPool, tagged with logName. The write step appends to the file of the record's own day
 * and switches files when the day changes. The writer and currentDay are changed only in
 * synchronized methods, so write and close never interleave. Each record is flushed as it is
 * written, which is why flush has nothing to do.
 */
package com.brasavo.framework.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Writes log records to one file a day, <code>&lt;log dir&gt;/&lt;prefix&gt;yyyy-MM-dd.log</code>,
 * on the threads of {@link LogThreadPool}, so the caller never waits for the disk.<br>
 * Settings (log.properties), each prefixed with this class's name: level, filter, formatter,
 * encoding, prefix.
 */
public class AsynDailyFileHandler extends Handler {

	private final String prefix;

	private final String logName;

	/**
	 * Day whose file the writer is open on; null until the first write.
	 */
	private String currentDay;

	private Writer writer;

	public AsynDailyFileHandler() {
		String cname = getClass().getName();
		setLevel(LogManagerUtil.getLevelProperty(cname + ".level", Level.ALL));
		setFilter(LogManagerUtil.getFilterProperty(cname + ".filter", null));
		setFormatter(LogManagerUtil.getFormatterProperty(cname + ".formatter", new SimpleFormatter()));
		try {
			setEncoding(LogManagerUtil.getStringProperty(cname + ".encoding", "UTF-8"));
		} catch (Exception ex) {
			reportError(null, ex, ErrorManager.OPEN_FAILURE);
		}
		prefix = LogManagerUtil.getStringProperty(cname + ".prefix", "carpark-");
		// Task name given to LogThreadPool, made of the class name and prefix, so handlers with
		// different prefixes get different names.
		logName = cname + "." + prefix;
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		final String text;
		try {
			// Formatting here captures the record's text before it is handed to another thread.
			text = getFormatter().format(record);
		} catch (Exception ex) {
			reportError(null, ex, ErrorManager.FORMAT_FAILURE);
			return;
		}
		// The day comes from the record's own time, not the write time, so a record made just
		// before midnight still goes to that day's file; SimpleDateFormat is not thread-safe,
		// hence a new one for each call.
		final String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(record.getMillis()));
		LogThreadPool.getLogThreadPool().submitTask(new LogTask() {
			@Override
			public String getLogName() {
				return logName;
			}

			@Override
			public void run() {
				write(day, text);
			}
		});
	}

	private synchronized void write(String day, String text) {
		try {
			// Opens a file on the first write and whenever a record's day differs from the open
			// file's day, closing the old one first.
			if (writer == null || !day.equals(currentDay)) {
				closeWriter();
				File dir = new File(LogManagerUtil.getDefualtLogDir());
				dir.mkdirs();
				// Opened in append mode, so restarts on the same day add to that day's file
				// instead of replacing it.
				writer = new OutputStreamWriter(new FileOutputStream(new File(dir, prefix + day + ".log"), true),
						getEncoding());
				currentDay = day;
			}
			writer.write(text);
			// Flushing each record is what makes the empty flush() below enough.
			writer.flush();
		} catch (IOException ex) {
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}
	}

	private void closeWriter() throws IOException {
		if (writer != null) {
			writer.close();
			writer = null;
		}
	}

	@Override
	public void flush() {
	}

	/**
	 * Synchronized with write, so the writer is not closed while a queued task is writing; a later
	 * write opens it again.
	 */
	@Override
	public synchronized void close() {
		try {
			closeWriter();
		} catch (IOException ex) {
			reportError(null, ex, ErrorManager.CLOSE_FAILURE);
		}
	}
}
