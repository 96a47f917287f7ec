/*
 * Writes delimited rows to a Writer field by field: the firstColumn flag puts the delimiter only
 * between the fields of one row, and endRecord ends the row with CRLF and resets that flag, so
 * each row's fields must be written in order.
 */
package com.brasavo.framework;

import java.io.IOException;
import java.io.Writer;

/**
 * 按行写CSV：字段含分隔符、引号或换行时加双引号，字段内的双引号写两次。
 */
public class CsvWriter {

	private final Writer out;
	private final char delimiter;
	private boolean firstColumn = true;

	public CsvWriter(Writer out, char delimiter) {
		this.out = out;
		this.delimiter = delimiter;
	}

	/**
	 * 写当前行的下一个字段，null写为空字段。
	 */
	public void write(String content) throws IOException {
		if (!firstColumn) {
			out.write(delimiter);
		}
		firstColumn = false;
		// Null and empty text both produce an empty field, so a reader cannot tell them apart.
		if (content == null) {
			return;
		}
		if (content.indexOf(delimiter) >= 0 || content.indexOf('"') >= 0 || content.indexOf('\n') >= 0
				|| content.indexOf('\r') >= 0) {
			out.write('"');
			out.write(content.replace("\"", "\"\""));
			out.write('"');
		} else {
			out.write(content);
		}
	}

	/**
	 * 结束当前行。
	 */
	public void endRecord() throws IOException {
		out.write("\r\n");
		firstColumn = true;
	}

	public void flush() throws IOException {
		out.flush();
	}
}
