/*
 * Holds named text values in insertion order and converts them to and from URL-encoded pairs such
 * as "a=1&b=x&b=y". A name maps to a bare String until a second value is added, and then to a
 * LinkedList of its values. Every getter, adder and remover switches on which of the two is
 * stored. deserialize rebuilds a packet by passing each pair to addHeader, so repeated names come
 * back as lists in their serialized order.
 */
package com.brasavo.carpark.cloud.trtc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * 属性数据包
 */
public class ProcessPacket {
	
	private Map<String, Object> headerMap = new LinkedHashMap<String, Object>();
	
	public Enumeration<String> getHeaderNames() {
		return Collections.enumeration(headerMap.keySet());
	}
	
	/**
	 * Returns the only value of a name, or the first element of its list; null when the name is
	 * absent.
	 */
	public String getHeaderValue(String name) {
		Object value = headerMap.get(name);
		if (value != null) {
			if (value instanceof String) {
				return (String)value;
			}
			else if (value instanceof Queue<?>) {
				Queue<?> queue = (Queue<?>)value;
				Object object = queue.peek();
				if (object != null) {
					if (object instanceof String) {
						return (String)object;
					}
					else {
						return object.toString();
					}
				}
				return null;
			}
		}
		else {
			return null;
		}
		// Reached only for stored values that are neither a String nor a Queue; falls back to the
		// first element of getHeaderValues.
		String[] values = getHeaderValues(name);
		if (values != null && values.length != 0) {
			return values[0];
		}
		else {
			return null;
		}
	}
	
	/**
	 * A lone String is wrapped in a one-element array and a list becomes a new array in list
	 * order; null when the name is absent.
	 */
	public String[] getHeaderValues(String name) {
		Object value = headerMap.get(name);
		if (value != null) {
			if (value instanceof String[]) {
				return (String[])value;
			}
			else if (value instanceof Collection<?>) {
				Collection<String> collection =  (Collection<String>)value;
				return collection.toArray(new String[collection.size()]);
			}
			else {
				return new String[] { value.toString() };
			}
		}
		else {
			return null;
		}
	}
	
	public void addHeader(String name, String value) {
		addHeader(name, value, true);
	}
	
	/**
	 * Null names or values are ignored. The first value is stored as a bare String. A second value
	 * turns it into a LinkedList holding the old value, and last decides whether the new value
	 * goes at the end or the front. Example: adding "x", then "y" with last false, leaves [y, x].
	 */
	public void addHeader(String name, String value, boolean last) {
		if (name != null && value != null) {
			Object v = headerMap.get(name);
			if (v == null) {
				headerMap.put(name, value);
				return;
			}
			LinkedList<String> linked;
			if (v instanceof String) {
				linked = new LinkedList<String>();
				headerMap.put(name, linked);
				linked.addLast((String)v);
			}
			else {
				linked = (LinkedList<String>)v;
			}
			if (last) {
				linked.addLast(value);
			}
			else {
				linked.addFirst(value);
			}
		}
	}
	
	public void addFirstHeader(String name, String value) {
		addHeader(name, value, false);
	}
	
	public void setHeader(String name, String value) {
		if (name != null && value != null) {
			headerMap.put(name, value);
		}
	}
	
	/**
	 * A single String is removed outright whatever last says. For a list, one end is removed, and
	 * the name is deleted once its list is empty, so later calls treat it as absent.
	 */
	public String removeHeaderValue(String name, boolean last) {
		if (name == null) {
			return null;
		}
		Object v = headerMap.get(name);
		if (v == null) {
			return null;
		}
		if (v instanceof String) {
			return (String) headerMap.remove(name);
		}
		else {
			LinkedList<String> linked = (LinkedList<String>)v;
			if (last) {
				v = linked.removeLast();
			}
			else {
				v = linked.removeFirst();
			}
			if (linked.isEmpty()) {
				headerMap.remove(name);
			}
			return (String)v;
		}
	}
	
	public byte[] serialize(String charset) throws UnsupportedEncodingException {
		// A null or empty charset means UTF-8, here and in deserialize.
		if (charset == null || charset.length() == 0) {
			charset = "UTF-8";
		}
		StringBuilder bu = new StringBuilder(128);
		char equal = '=';
		char ampersand = '&';
		for (Map.Entry<String, Object> entry : headerMap.entrySet()) {
			if (bu.length() > 0) {
				bu.append(ampersand);
			}
			if (entry.getValue() instanceof String) {
				bu.append(URLEncoder.encode(entry.getKey(), charset))
					.append(equal)
					.append(URLEncoder.encode((String)entry.getValue(), charset));
			}
			else if (entry.getValue() instanceof Collection<?>) {
				Collection<?> values = (Collection<?>)entry.getValue();
				boolean first = true;
				for (Object o : values) {
					// 同名的多个值之间也需要分隔
					if (!first) {
						bu.append(ampersand);
					}
					first = false;
					bu.append(URLEncoder.encode(entry.getKey(), charset))
						.append(equal)
						.append(URLEncoder.encode(o.toString(), charset));
				}
			}
		}
		// An empty packet yields null, not an empty array.
		if (bu.length() == 0) {
			return null;
		}
		else {
			return bu.toString().getBytes(charset);
		}
	}
	
	public static ProcessPacket deserialize(byte[] data, int offset, int length, String charset) throws UnsupportedEncodingException {
		if (charset == null || charset.length() == 0) {
			charset = "UTF-8";
		}
		ProcessPacket appPacket = new ProcessPacket();
		// Nothing to parse gives an empty packet rather than null, so callers can always read
		// headers from the result.
		if (data == null || data.length == 0 || length == 0) {
			return appPacket;
		}
		String headerStr = new String(data, offset, length, charset);
		String ampersand = "&";
		char equal = '=';
		StringTokenizer tokens = new StringTokenizer(headerStr, ampersand);
		String key;
		String value;
		int equalIndex;
		while (tokens.hasMoreTokens()) {
			String entry = tokens.nextToken();
			if (entry.length() <= 0) {
				continue;
			}
			equalIndex = entry.indexOf(equal);
			// Pairs without '=' are dropped; only the first '=' splits, so "a=b=c" gives name "a"
			// and value "b=c".
			if (equalIndex == -1) {
				continue;
			}
			key = URLDecoder.decode(entry.substring(0, equalIndex), charset);
			value = URLDecoder.decode(entry.substring(equalIndex + 1, entry.length()), charset);
			appPacket.addHeader(key, value);
		}
		return appPacket;
	}
}
