/*
 * Collects the parts of a single-table SELECT or DELETE in a mutable builder: the table name, the
 * selected columns, one list of name/value pairs per operator, order and group clauses, and an
 * extra where fragment. Each add method creates its operator's list on first use and returns this,
 * so calls can be chained. IN and NOT IN values are gathered into one List per column through
 * addAll, while the other operators keep one pair per call, duplicates included. copyTo gives the
 * target condition lists of its own, including fresh IN/NOT IN value lists. The getters and
 * setters hand out and take the live lists.
 */
package com.brasavo.framework.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The table, columns, conditions, grouping and order of a query or of a delete. Conditions are
 * joined with AND; each value goes to the SQL as a parameter. whereString is appended as it is
 * after the conditions when it starts with AND or OR (e.g. " AND end_time IS NULL"), else joined
 * as AND (whereString).
 */
public class SearchParam {
	/**
	 * Target table; the constructor, setTableName and setPhysical_table_name all write this same
	 * field.
	 */
	private String physical_table_name;
	/**
	 * Selected columns; stays null until addQueyField or setQueryFields is called.
	 */
	private String[] queryFields;
	/**
	 * Each condition list stays null until its first add, so readers must treat null as no
	 * conditions of that kind; pairs keep insertion order and a column may appear more than once.
	 */
	private List<KeyValue<String, Object>> propertysEqual;
	private List<KeyValue<String, Object>> propertysNotEqual;
	private List<KeyValue<String, Object>> propertysGT;
	private List<KeyValue<String, Object>> propertysGTE;
	private List<KeyValue<String, Object>> propertysLT;
	private List<KeyValue<String, Object>> propertysLTE;
	/**
	 * For IN and NOT IN, each pair's value is a List holding every value added for that column,
	 * built up by addAll.
	 */
	private List<KeyValue<String, Object>> propertysIN;
	private List<KeyValue<String, Object>> propertysNotIN;
	private List<KeyValue<String, Object>> propertysLike;
	private List<KeyValue<String, Object>> propertysLeftLike;
	private String order_by;
	private String group_by;
	private String whereString;

	public SearchParam() {
	}

	public SearchParam(String tableName) {
		this.physical_table_name = tableName;
	}

	/**
	 * Returns the list, creating it when null; callers must store the result back in their field,
	 * or a newly created list would be lost. Null values are kept as given.
	 */
	static List<KeyValue<String, Object>> add(List<KeyValue<String, Object>> list, String name, Object value) {
		if (list == null) {
			list = new ArrayList<KeyValue<String, Object>>();
		}
		list.add(new KeyValue<String, Object>(name, value));
		return list;
	}

	/**
	 * Adds the values to the list of values of the column, making it when missing.
	 */
	@SuppressWarnings("unchecked")
	static List<KeyValue<String, Object>> addAll(List<KeyValue<String, Object>> list, String name, Collection<?> values) {
		// The list may be empty or null here, so name.equals is first reached only when a pair
		// exists; with a null name that call throws NullPointerException.
		if (list == null) {
			list = new ArrayList<KeyValue<String, Object>>();
		}
		// Merges into the first pair of the same name whose value is a List, so addIN("id", 1)
		// then addIN("id", 2) gives one pair id -> [1, 2]; a same-named pair whose value is not a
		// List, as setPropertysIN can leave, is passed over and a new pair is appended.
		for (KeyValue<String, Object> kv : list) {
			if (name.equals(kv.getKey()) && kv.getValue() instanceof List) {
				((List<Object>) kv.getValue()).addAll(values);
				return list;
			}
		}
		// The values are copied into a fresh ArrayList, so later merges never write into the
		// caller's collection, which may be fixed-size like the one Arrays.asList returns.
		list.add(new KeyValue<String, Object>(name, new ArrayList<Object>(values)));
		return list;
	}

	public SearchParam addEQ(String name, Object value) {
		propertysEqual = add(propertysEqual, name, value);
		return this;
	}

	public SearchParam addNotEQ(String name, Object value) {
		propertysNotEqual = add(propertysNotEqual, name, value);
		return this;
	}

	public SearchParam addGT(String name, Object value) {
		propertysGT = add(propertysGT, name, value);
		return this;
	}

	public SearchParam addGTE(String name, Object value) {
		propertysGTE = add(propertysGTE, name, value);
		return this;
	}

	public SearchParam addLT(String name, Object value) {
		propertysLT = add(propertysLT, name, value);
		return this;
	}

	public SearchParam addLTE(String name, Object value) {
		propertysLTE = add(propertysLTE, name, value);
		return this;
	}

	/**
	 * Adds one value to the IN list of the column.
	 */
	public SearchParam addIN(String name, Object value) {
		// Because the parameter's static type is Object, Arrays.asList wraps it as a single
		// element even when it is an array at run time; addINList takes arrays element by element.
		propertysIN = addAll(propertysIN, name, Arrays.asList(value));
		return this;
	}

	public SearchParam addINList(String name, Collection<?> values) {
		propertysIN = addAll(propertysIN, name, values);
		return this;
	}

	/**
	 * Arrays.asList only wraps the array, and addAll copies it, so the caller's array is never
	 * changed by later merges.
	 */
	public SearchParam addINList(String name, Object[] values) {
		return addINList(name, Arrays.asList(values));
	}

	/**
	 * Adds one value to the NOT IN list of the column.
	 */
	public SearchParam addNotIN(String name, Object value) {
		propertysNotIN = addAll(propertysNotIN, name, Arrays.asList(value));
		return this;
	}

	/**
	 * The column contains the text.
	 */
	public SearchParam addLike(String name, String value) {
		propertysLike = add(propertysLike, name, value);
		return this;
	}

	/**
	 * The column ends with the text.
	 */
	public SearchParam addLeftLike(String name, String value) {
		propertysLeftLike = add(propertysLeftLike, name, value);
		return this;
	}

	/**
	 * Copies the table, fields, conditions, grouping and order into the other param, each
	 * condition list as a list of its own.
	 */
	public void copyTo(SearchParam to) {
		// queryFields is shared, not copied, but addQueyField replaces the array instead of
		// writing into it, so appending a field on one param leaves the other's fields as they
		// were.
		to.physical_table_name = physical_table_name;
		to.queryFields = queryFields;
		to.propertysEqual = copy(propertysEqual);
		to.propertysNotEqual = copy(propertysNotEqual);
		to.propertysGT = copy(propertysGT);
		to.propertysGTE = copy(propertysGTE);
		to.propertysLT = copy(propertysLT);
		to.propertysLTE = copy(propertysLTE);
		to.propertysIN = copy(propertysIN);
		to.propertysNotIN = copy(propertysNotIN);
		to.propertysLike = copy(propertysLike);
		to.propertysLeftLike = copy(propertysLeftLike);
		to.order_by = order_by;
		to.group_by = group_by;
		to.whereString = whereString;
	}

	/**
	 * Copies one level deep: the pairs are new and List values get new ArrayLists, while the
	 * values inside are the same objects. A null list stays null, so a kind that is unset stays
	 * unset in the copy.
	 */
	private static List<KeyValue<String, Object>> copy(List<KeyValue<String, Object>> list) {
		if (list == null) {
			return null;
		}
		List<KeyValue<String, Object>> c = new ArrayList<KeyValue<String, Object>>(list.size());
		for (KeyValue<String, Object> kv : list) {
			Object v = kv.getValue();
			c.add(new KeyValue<String, Object>(kv.getKey(), v instanceof List ? new ArrayList<Object>((List<?>) v) : v));
		}
		return c;
	}

	public SearchParam addQueyField(String field) {
		if (queryFields == null) {
			queryFields = new String[] { field };
		} else {
			// Grows the array by one element per call, copying the whole array each time:
			// ["a","b"] plus "c" gives a new length-3 array ["a","b","c"].
			queryFields = Arrays.copyOf(queryFields, queryFields.length + 1);
			queryFields[queryFields.length - 1] = field;
		}
		return this;
	}

	/**
	 * Keeps the given array without copying it; a later addQueyField replaces it with a grown
	 * copy.
	 */
	public SearchParam setQueryFields(String... queryFields) {
		this.queryFields = queryFields;
		return this;
	}

	public String[] getQueryFields() {
		return queryFields;
	}

	public SearchParam setTableName(String tableName) {
		this.physical_table_name = tableName;
		return this;
	}

	public String getPhysical_table_name() {
		return physical_table_name;
	}

	public void setPhysical_table_name(String physical_table_name) {
		this.physical_table_name = physical_table_name;
	}

	public String getOrder_by() {
		return order_by;
	}

	public SearchParam setOrder_by(String order_by) {
		this.order_by = order_by;
		return this;
	}

	/**
	 * Same as setOrder_by; both write order_by.
	 */
	public SearchParam setOrerbySql(String orderBy) {
		return setOrder_by(orderBy);
	}

	public String getGroup_by() {
		return group_by;
	}

	public SearchParam setGroup_by(String group_by) {
		this.group_by = group_by;
		return this;
	}

	/**
	 * Same as setGroup_by; both write group_by.
	 */
	public SearchParam setGoupbySql(String groupBy) {
		return setGroup_by(groupBy);
	}

	public String getWhereString() {
		return whereString;
	}

	public SearchParam setWhereString(String whereString) {
		this.whereString = whereString;
		return this;
	}

	/**
	 * The getters return the live list or null, so a caller's changes to that list change this
	 * param.
	 */
	public List<KeyValue<String, Object>> getPropertysEqual() {
		return propertysEqual;
	}

	public void setPropertysEqual(List<KeyValue<String, Object>> propertysEqual) {
		this.propertysEqual = propertysEqual;
	}

	public List<KeyValue<String, Object>> getPropertysNotEqual() {
		return propertysNotEqual;
	}

	public void setPropertysNotEqual(List<KeyValue<String, Object>> propertysNotEqual) {
		this.propertysNotEqual = propertysNotEqual;
	}

	public List<KeyValue<String, Object>> getPropertysGT() {
		return propertysGT;
	}

	public void setPropertysGT(List<KeyValue<String, Object>> propertysGT) {
		this.propertysGT = propertysGT;
	}

	public List<KeyValue<String, Object>> getPropertysGTE() {
		return propertysGTE;
	}

	public void setPropertysGTE(List<KeyValue<String, Object>> propertysGTE) {
		this.propertysGTE = propertysGTE;
	}

	public List<KeyValue<String, Object>> getPropertysLT() {
		return propertysLT;
	}

	public void setPropertysLT(List<KeyValue<String, Object>> propertysLT) {
		this.propertysLT = propertysLT;
	}

	public List<KeyValue<String, Object>> getPropertysLTE() {
		return propertysLTE;
	}

	public void setPropertysLTE(List<KeyValue<String, Object>> propertysLTE) {
		this.propertysLTE = propertysLTE;
	}

	public List<KeyValue<String, Object>> getPropertysIN() {
		return propertysIN;
	}

	public void setPropertysIN(List<KeyValue<String, Object>> propertysIN) {
		this.propertysIN = propertysIN;
	}

	public List<KeyValue<String, Object>> getPropertysNotIN() {
		return propertysNotIN;
	}

	public void setPropertysNotIN(List<KeyValue<String, Object>> propertysNotIN) {
		this.propertysNotIN = propertysNotIN;
	}

	public List<KeyValue<String, Object>> getPropertysLike() {
		return propertysLike;
	}

	public void setPropertysLike(List<KeyValue<String, Object>> propertysLike) {
		this.propertysLike = propertysLike;
	}

	public List<KeyValue<String, Object>> getPropertysLeftLike() {
		return propertysLeftLike;
	}

	public void setPropertysLeftLike(List<KeyValue<String, Object>> propertysLeftLike) {
		this.propertysLeftLike = propertysLeftLike;
	}
}
