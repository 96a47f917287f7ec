/*
 * A key-value pair that adds a text description for the key and one for the value, plus a list of
 * further entries of the same key and value types.
 */
package com.brasavo.carpark.vo;

import com.brasavo.framework.KeyValueEntry;

import java.util.List;

public class DesKeyValueEntry<K, V> extends KeyValueEntry<K, V> {
	private static final long serialVersionUID = 6272872251199539143L;
	private String keyDes;
	private String valueDes;
	private List<KeyValueEntry<K, V>> selectList;

	/**
	 * The key and value go to the parent constructor. The two descriptions and the list are stored
	 * as given, and any of them may be null.
	 */
	public DesKeyValueEntry(K key, String keyDes, V value, String valueDes, List<KeyValueEntry<K, V>> selectList) {
		super(key, value);
		this.keyDes = keyDes;
		this.valueDes = valueDes;
		this.selectList = selectList;
	}

	public String getKeyDes() {
		return keyDes;
	}

	public void setKeyDes(String keyDes) {
		this.keyDes = keyDes;
	}

	public String getValueDes() {
		return valueDes;
	}

	public void setValueDes(String valueDes) {
		this.valueDes = valueDes;
	}

	/**
	 * Returns the stored list reference itself, so changes made through it alter this entry's
	 * list.
	 */
	public List<KeyValueEntry<K, V>> getSelectList() {
		return selectList;
	}

	public void setSelectList(List<KeyValueEntry<K, V>> selectList) {
		this.selectList = selectList;
	}

}
