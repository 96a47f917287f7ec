/*
 * Loads a language's texts once, on first request, from the files named by getSourcePath, read in
 * that order into one map, and wraps them with the locale that the subclass reports. Files are
 * looked up in the owning bundle when a BundleContext is given, and on the classpath of the
 * subclass otherwise.
 */
package com.evrovex.framework.language;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * 从语言包bundle中的文本文件读取文本的工厂。文件为UTF-8，每行 key=value（按第一个 = 分开，两边去空白），
 * 空行和 # 开头的行忽略，空键或空值的行忽略，后出现的键覆盖先出现的。
 */
public abstract class AbstractLanauageFactory implements LanauageFactory {

	private final BundleContext bundleContext;
	private volatile Lanauage lanauage;

	public AbstractLanauageFactory(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * @return 语言文件在bundle中的路径
	 */
	protected abstract String[] getSourcePath();

	@Override
	public Lanauage getCarparkLanauage() {
		// Double-checked locking on the volatile field; if load throws, the field stays null and
		// the next call tries again.
		if (lanauage == null) {
			synchronized (this) {
				if (lanauage == null) {
					lanauage = new DefaultLanauage(load(), getLocale());
				}
			}
		}
		return lanauage;
	}

	private Map<String, String> load() {
		Map<String, String> texts = new HashMap<String, String>();
		for (String path : getSourcePath()) {
			URL url = findSource(path);
			// A path that resolves to nothing is skipped without error, while a read error aborts
			// the whole load.
			if (url == null) {
				continue;
			}
			try (InputStream in = url.openStream()) {
				read(in, texts);
			} catch (IOException e) {
				throw new RuntimeException("load language error: " + path, e);
			}
		}
		return texts;
	}

	private URL findSource(String path) {
		if (bundleContext != null) {
			Bundle bundle = bundleContext.getBundle();
			// The bundle's own entry is tried first, then getResource, which searches the bundle's
			// class space.
			URL url = bundle.getEntry(path.startsWith("/") ? path : "/" + path);
			return url != null ? url : bundle.getResource(path);
		}
		// getClass() is the subclass, and the leading slash makes the path start from the
		// classpath root rather than from its package.
		return getClass().getResource(path.startsWith("/") ? path : "/" + path);
	}

	static void read(InputStream in, Map<String, String> texts) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			// trim does not remove U+FEFF, so a byte-order mark at the start of the first line is
			// cut off here.
			if (line.startsWith("\uFEFF")) {
				line = line.substring(1).trim();
			}
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			// Splits at the first =, so the line a = b = c gives key a and value b = c.
			int index = line.indexOf('=');
			if (index == -1) {
				continue;
			}
			String key = line.substring(0, index).trim();
			String value = line.substring(index + 1).trim();
			if (key.length() == 0 || value.length() == 0) {
				continue;
			}
			texts.put(key, value);
		}
	}
}
