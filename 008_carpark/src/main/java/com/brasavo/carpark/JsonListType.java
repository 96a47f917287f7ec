/*
 * Describes the type List<T> as a ParameterizedType: raw type List, no owner, and the single
 * element class as the type argument. This lets a reflective library such as Gson learn the
 * element type, which erasure removes from a plain List class.
 */
package com.brasavo.carpark;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * The type {@code List<T>} for Gson, e.g.
 * {@code gson.fromJson(json, new JsonListType<CarparkPassDiscount>(CarparkPassDiscount.class))}.
 */
public class JsonListType<T> implements ParameterizedType {

	private final Class<T> elementClass;

	public JsonListType(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	@Override
	public Type[] getActualTypeArguments() {
		return new Type[] { elementClass };
	}

	@Override
	public Type getRawType() {
		return List.class;
	}

	@Override
	public Type getOwnerType() {
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ParameterizedType))
			return false;
		ParameterizedType o = (ParameterizedType) obj;
		// It matches any ParameterizedType with a null owner, raw type List and equal type
		// arguments, so it can equal another implementation describing the same List<T>.
		return o.getOwnerType() == null && List.class.equals(o.getRawType())
				&& Arrays.equals(getActualTypeArguments(), o.getActualTypeArguments());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getActualTypeArguments()) ^ List.class.hashCode();
	}

	@Override
	public String toString() {
		return List.class.getName() + "<" + elementClass.getName() + ">";
	}
}
