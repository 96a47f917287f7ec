/*
 * Java serialization to and from bytes through one shared instance. Reading resolves classes
 * through the current thread's context class loader first and falls back to ObjectInputStream's
 * default lookup. A class that cannot be found surfaces as an IOException.
 */
package com.brasavo.framework.rpc.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * 对象的Java序列化。读取时类先从线程上下文类加载器找，再按默认方式找，
 * 使调用方bundle里的类也能还原。
 */
public class ClassSerialize {

	private static final ClassSerialize instance = new ClassSerialize();

	public static ClassSerialize getInstance() {
		return instance;
	}

	public byte[] toBytes(Object value) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeObject(value);
		// Closing flushes the object stream into the buffer before toByteArray copies it out.
		out.close();
		return bout.toByteArray();
	}

	/**
	 * @throws IOException 数据不合法或类找不到
	 */
	public Object readObject(InputStream in) throws IOException {
		// Anonymous subclass that changes only how classes are resolved.
		ObjectInputStream oin = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl != null) {
					try {
						// Passing false loads the class without running its static initialisers.
						return Class.forName(desc.getName(), false, cl);
					} catch (ClassNotFoundException e) {
						// fall back to the default lookup
					}
				}
				// Reached when there is no context loader or it cannot find the class.
				return super.resolveClass(desc);
			}
		};
		try {
			return oin.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
