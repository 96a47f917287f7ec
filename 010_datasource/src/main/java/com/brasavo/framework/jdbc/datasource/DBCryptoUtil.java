package com.brasavo.framework.jdbc.datasource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * Key handling of DynamicDataSource's encrypted configuration lines (http sources).
 * The bundle ships no key, and this build holds no decoder for those lines: an http source
 * is refused with an IOException; "classpath:" and file sources are read as plain text.
 */
class DBCryptoUtil {

	/**
	 * Reads the raw bytes at the URL as an AES key.
	 * @throws IOException when the URL is null or holds no key
	 */
	static Key readKeyFromURL(URL url) throws IOException {
		if (url == null) {
			throw new IOException("key resource not found!");
		}
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			byte[] data = out.toByteArray();
			if (data.length == 0) {
				throw new IOException(new StringBuilder("no key in ").append(url).toString());
			}
			return new SecretKeySpec(data, "AES");
		} finally {
			in.close();
		}
	}

	/**
	 * Encrypted configuration lines are not decoded in this build.
	 * @throws IOException always
	 */
	static String decrypt(String line, String charset, Key key, String algorithm) throws IOException {
		throw new IOException("encrypted configuration is not supported!");
	}
}
