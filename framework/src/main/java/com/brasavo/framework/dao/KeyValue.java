package com.brasavo.framework.dao;

/**
 * A key and its value, e.g. a column name and the value it is compared with or set to.
 */
public class KeyValue<K, V> {
	private K key;
	private V value;

	public KeyValue() {
	}

	public KeyValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
