package com.brasavo.framework.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file name extension.
 */
public class MimeType {

	private static final Map<String, String> types = new HashMap<String, String>();

	static {
		String[] pairs = {
				"html", "text/html", "htm", "text/html", "css", "text/css", "js", "application/javascript",
				"json", "application/json", "xml", "text/xml", "txt", "text/plain", "csv", "text/csv",
				"png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
				"bmp", "image/bmp", "ico", "image/x-icon", "svg", "image/svg+xml", "webp", "image/webp",
				"woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "otf", "font/otf",
				"eot", "application/vnd.ms-fontobject", "map", "application/json", "swf", "application/x-shockwave-flash",
				"mp3", "audio/mpeg", "wav", "audio/wav", "mp4", "video/mp4", "flv", "video/x-flv",
				"pdf", "application/pdf", "zip", "application/zip", "gz", "application/gzip",
				"tar", "application/x-tar", "jar", "application/java-archive", "apk", "application/vnd.android.package-archive",
				"xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"bin", "application/octet-stream", "exe", "application/octet-stream" };
		for (int i = 0; i < pairs.length; i += 2)
			types.put(pairs[i], pairs[i + 1]);
	}

	/**
	 * @param ext the extension, with or without the dot, any case
	 * @return its MIME type, or defaultValue when it is not known
	 */
	public static String get(String ext, String defaultValue) {
		if (ext == null)
			return defaultValue;
		if (ext.startsWith("."))
			ext = ext.substring(1);
		String type = types.get(ext.toLowerCase(Locale.ENGLISH));
		return type == null ? defaultValue : type;
	}

	/**
	 * @param fileName a file name or path
	 * @return the MIME type of its extension, or null when it has none or an unknown one
	 */
	public static String getByFilename(String fileName) {
		if (fileName == null)
			return null;
		int dot = fileName.lastIndexOf('.');
		if (dot == -1 || dot < fileName.lastIndexOf('/'))
			return null;
		return get(fileName.substring(dot + 1), null);
	}
}
