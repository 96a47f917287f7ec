/*
 * Key and label pair whose toString returns the label, so a Swing combo box shows the text rather
 * than the key.
 */
package com.brasavo.carpark.gui;

import com.brasavo.framework.KeyValueEntry;

public class ComboBoxEntry<K> extends KeyValueEntry<K, String> {
	private static final long serialVersionUID = 5840585170912569768L;
	public ComboBoxEntry(){
		super();
	}
	public ComboBoxEntry(K key, String val) {
		super(key, val);
	}
	
	@Override
	public String toString(){
		return this.getValue();
	}
}
