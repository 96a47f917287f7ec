package com.brasavo.framework.db.sync;

/**
 * A delete carried by the sync log: the primary key value of the deleted record.
 */
public class DelOp {
	private String pk_value;

	public String getPk_value() {
		return pk_value;
	}

	public void setPk_value(String pk_value) {
		this.pk_value = pk_value;
	}
}
