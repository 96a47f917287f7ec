/*
 * Holds the data of a write on top of the inherited conditions: addInsert fills two parallel
 * lists, with name i going with value i, and addUpdate collects SET parts. The overridden
 * condition methods only narrow the return type, so a chain of them stays a CommonParam. The
 * inherited methods not overridden here return SearchParam, which ends the CommonParam chain.
 */
package com.brasavo.framework.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The parameters of an insert (insertNames with insertValues) or of an update (updateKeyValues,
 * with the conditions of {@link SearchParam}) on physical_table_name.
 */
public class CommonParam extends SearchParam {
	/**
	 * insertNames and insertValues are created together on the first addInsert and stay null until
	 * then. addInsert keeps them the same length, but the setters replace either one alone.
	 */
	private ArrayList<String> insertNames;
	private ArrayList<Object> insertValues;
	private List<KeyValue<String, Object>> updateKeyValues;

	public CommonParam() {
	}

	public CommonParam(String tableName) {
		super(tableName);
	}

	public CommonParam addInsert(String name, Object value) {
		if (insertNames == null) {
			insertNames = new ArrayList<String>();
			insertValues = new ArrayList<Object>();
		}
		// A repeated name keeps both pairs. For example, addInsert("a",1).addInsert("a",2) gives
		// names [a,a] and values [1,2].
		insertNames.add(name);
		insertValues.add(value);
		return this;
	}

	public CommonParam addUpdate(String name, Object value) {
		updateKeyValues = add(updateKeyValues, name, value);
		return this;
	}

	/**
	 * Adds a SET part given as SQL, e.g. "balance=balance-10".
	 */
	public CommonParam addUpdate(String setSql) {
		// The SQL is stored as the key of an entry whose value is null, the same entry
		// addUpdate(setSql, null) would make.
		return addUpdate(setSql, null);
	}

	@Override
	public CommonParam addEQ(String name, Object value) {
		super.addEQ(name, value);
		return this;
	}

	@Override
	public CommonParam addNotEQ(String name, Object value) {
		super.addNotEQ(name, value);
		return this;
	}

	@Override
	public CommonParam addLT(String name, Object value) {
		super.addLT(name, value);
		return this;
	}

	@Override
	public CommonParam addLTE(String name, Object value) {
		super.addLTE(name, value);
		return this;
	}

	@Override
	public CommonParam addIN(String name, Object value) {
		super.addIN(name, value);
		return this;
	}

	@Override
	public CommonParam addINList(String name, Collection<?> values) {
		super.addINList(name, values);
		return this;
	}

	@Override
	public CommonParam addINList(String name, Object[] values) {
		super.addINList(name, values);
		return this;
	}

	public ArrayList<String> getInsertNames() {
		return insertNames;
	}

	public void setInsertNames(ArrayList<String> insertNames) {
		this.insertNames = insertNames;
	}

	public ArrayList<Object> getInsertValues() {
		return insertValues;
	}

	public void setInsertValues(ArrayList<Object> insertValues) {
		this.insertValues = insertValues;
	}

	/**
	 * Returns the live list itself, null when nothing was added.
	 */
	public List<KeyValue<String, Object>> getUpdateKeyValues() {
		return updateKeyValues;
	}

	public void setUpdateKeyValues(List<KeyValue<String, Object>> updateKeyValues) {
		this.updateKeyValues = updateKeyValues;
	}
}
