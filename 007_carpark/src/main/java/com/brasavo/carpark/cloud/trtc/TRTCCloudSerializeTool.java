/*
 * Converts values to strings and back so they can pass between processes as text. serialize picks
 * a format from the value's runtime type, while deserialize picks a parser from a requested class,
 * so both sides must agree on the type. Numbers, booleans, strings and BigDecimal use toString and
 * the matching parse method. The three date types use fixed SimpleDateFormat patterns, and
 * InvokeSerializable objects convert themselves. Anything else is written by ClassSerialize and
 * compressed into a string by BytesTool.
 */
package com.brasavo.carpark.cloud.trtc;

import com.brasavo.framework.BytesTool;
import com.brasavo.framework.rpc.impl.ClassSerialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 将各种类型的数据统一转换为字符串类型，
 * 以字符串形式在进程间进行传递
 */
public class TRTCCloudSerializeTool {
	
	/**
	 * A null classType throws and a null value gives null. An empty string is accepted only for
	 * String; for any other class, "" throws NullPointerException.
	 */
	public static Object deserialize(String value, Class<?> classType) {

		if (classType == null) {
			throw new NullPointerException("Deserialize classType is null");
		}
		
		if (value == null) {
			return null;
		}
		if (value.length() == 0) {
			if (String.class.equals(classType)) {
				return value;
			}
			throw new NullPointerException("Deserialize value is empty");
		}
		
		// Parse failures propagate: "12a" as Integer throws NumberFormatException. Boolean.valueOf
		// gives false for any text other than "true" in any case.
		if (int.class.equals(classType) || Integer.class.equals(classType)) {
			return Integer.valueOf(value);
		}
		else if (long.class.equals(classType) || Long.class.equals(classType)) {
			return Long.valueOf(value);
		}
		else if (byte.class.equals(classType) || Byte.class.equals(classType)) {
			return Byte.valueOf(value);
		}
		else if (short.class.equals(classType) || Short.class.equals(classType)) {
			return Short.valueOf(value);
		}
		else if (float.class.equals(classType) || Float.class.equals(classType)) {
			return Float.valueOf(value);
		}
		else if (double.class.equals(classType) || Double.class.equals(classType)) {
			return Double.valueOf(value);
		}
		else if (boolean.class.equals(classType) || Boolean.class.equals(classType)) {
			return Boolean.valueOf(value);
		}
		else if (String.class.equals(classType)) {
			return value;
		}
		else if (BigDecimal.class.equals(classType)) {
			return new BigDecimal(value);
		}
		else if (Date.class.equals(classType)) {
			try {
				long time = new SimpleDateFormat("yyyy-MM-dd").parse(value).getTime();
				return new Date(time);
			} catch (ParseException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		else if (Time.class.equals(classType)) {
			try {
				long time = new SimpleDateFormat("HH:mm:ss").parse(value).getTime();
				return new Time(time);
			} catch (ParseException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		else if (Timestamp.class.equals(classType)) {
			// Precision is seconds only: a Timestamp serialized at 12:00:00.750 comes back as
			// 12:00:00.000, because serialize formats it with this same pattern.
			try {
				long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime();
				return new Timestamp(time);
			} catch (ParseException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		else if (java.util.Date.class.equals(classType)) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
			} catch (ParseException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		else if (InvokeSerializable.class.isAssignableFrom(classType)) {
			// Needs an accessible no-argument constructor; checked failures are wrapped in
			// RuntimeException and runtime ones are rethrown as is.
			try {
				Object instance = classType.newInstance();
				((InvokeSerializable)instance).deserialize(value);
				return instance;
			} catch (Exception ex) {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException)ex;
				}
				else {
					throw new RuntimeException(ex.getMessage(), ex);
				}
			}
		}
		else {
			// Reverses the last branch of toStringObject: the text is uncompressed to bytes, which
			// ClassSerialize then reads back.
			byte[] data = BytesTool.unCompress(value);
			try {
				return ClassSerialize.getInstance().readObject(new ByteArrayInputStream(data));
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}
	
	public static String serialize(Object value) {
		if (value == null) {
			return null;
		}
		SimpleDateFormat df = null;
		// java.sql.Date and Time are tested before java.util.Date because they extend it.
		// Timestamp, also a subclass, falls to the full date-time pattern that deserialize parses
		// for it.
		if (value instanceof Date) {
			df = new SimpleDateFormat("yyyy-MM-dd");
		}
		else if (value instanceof Time) {
			df = new SimpleDateFormat("HH:mm:ss");
		}
		else if (value instanceof java.util.Date) {
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		return toStringObject(value, df);
	}
	
	/**
	 * df is used only for java.util.Date values and must then be non-null; serialize supplies one
	 * for each of them.
	 */
	public static String toStringObject(Object value, SimpleDateFormat df) {
		if (value == null) {
			return null;
		}
		String result;
		if (value instanceof java.util.Date) {
			result = df.format((java.util.Date)value);
		}
		else if (value instanceof String
				|| value instanceof Byte
				|| value instanceof Short
				|| value instanceof Integer
				|| value instanceof Long
				|| value instanceof Float
				|| value instanceof Double
				|| value instanceof BigDecimal
				|| value instanceof Boolean) {
			result = value.toString();
		}
		else if (value instanceof InvokeSerializable) {
			try {
				result = ((InvokeSerializable)value).serialize();
			} catch (Exception ex) {
				if (ex instanceof RuntimeException) {
					throw (RuntimeException)ex;
				}
				else {
					throw new RuntimeException(ex.getMessage(), ex);
				}
			}
		}
		else {
			try {
				byte[] data = ClassSerialize.getInstance().toBytes(value);
				result = BytesTool.compressBytes(data);
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		return result;
	}
}
