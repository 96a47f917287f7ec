/*
 * Bundles the records produced by saving one pass into a single Serializable value: pass records,
 * one deduct transaction, further transactions, discount records, two queues of dispatch tasks
 * with a server time in milliseconds, and a list of CommonParam updates. The class has no logic of
 * its own. Every list is stored and returned by reference, so a caller that changes a returned
 * list changes this object's contents as well.
 */
package com.brasavo.carpark.vo;

import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.framework.dao.CommonParam;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class SavePassData implements Serializable {

	/**
	 * Fixed so serialized instances can still be read after recompiling; retyping a field breaks
	 * reading data written before the change.
	 */
	private static final long serialVersionUID = 6259749559739771426L;
	private List<CarparkPassRecord> passRecordList;
	private CarparkTransaction deductTansaction;
	private List<CarparkTransaction> trasactionList;
	private List<CarparkDiscountRecord> dicountRecordList;
	/**
	 * Typed as LinkedList rather than List, so callers must pass a LinkedList and get its queue
	 * methods; regPlateTaskList has the same type.
	 */
	private LinkedList<CarparkDispatchTask> dispatchTaskList;
	/**
	 * A primitive long, so it stays 0 when the no-argument constructor is used and it is never
	 * set.
	 */
	private long dispathServerTimeMills;
	private LinkedList<CarparkDispatchTask> regPlateTaskList;
	/**
	 * The seven-argument constructor does not set this field, so it stays null until setUpdateList
	 * is called.
	 */
	private List<CommonParam> updateList;

	public SavePassData() {
		super();
	}

	/**
	 * Assigns each argument as given, with no copying and no null checks, so null arguments stay
	 * null.
	 */
	public SavePassData(List<CarparkPassRecord> passRecordList,
			CarparkTransaction deductTansaction,
			List<CarparkTransaction> trasactionList,
			List<CarparkDiscountRecord> dicountRecordList,
			LinkedList<CarparkDispatchTask> dispatchTaskList,
			long dispathServerTimeMills,
			LinkedList<CarparkDispatchTask> regPlateTaskList) {
		super();
		this.passRecordList = passRecordList;
		this.deductTansaction = deductTansaction;
		this.trasactionList = trasactionList;
		this.dicountRecordList = dicountRecordList;
		this.dispatchTaskList = dispatchTaskList;
		this.dispathServerTimeMills = dispathServerTimeMills;
		this.regPlateTaskList = regPlateTaskList;
	}

	public List<CarparkPassRecord> getPassRecordList() {
		return passRecordList;
	}

	public void setPassRecordList(List<CarparkPassRecord> passRecordList) {
		this.passRecordList = passRecordList;
	}

	public CarparkTransaction getDeductTansaction() {
		return deductTansaction;
	}

	public void setDeductTansaction(CarparkTransaction deductTansaction) {
		this.deductTansaction = deductTansaction;
	}

	public List<CarparkTransaction> getTrasactionList() {
		return trasactionList;
	}

	public void setTrasactionList(List<CarparkTransaction> trasactionList) {
		this.trasactionList = trasactionList;
	}

	public List<CarparkDiscountRecord> getDicountRecordList() {
		return dicountRecordList;
	}

	public void setDicountRecordList(List<CarparkDiscountRecord> dicountRecordList) {
		this.dicountRecordList = dicountRecordList;
	}

	public LinkedList<CarparkDispatchTask> getDispatchTaskList() {
		return dispatchTaskList;
	}

	public void setDispatchTaskList(LinkedList<CarparkDispatchTask> dispatchTaskList) {
		this.dispatchTaskList = dispatchTaskList;
	}

	public long getDispathServerTimeMills() {
		return dispathServerTimeMills;
	}

	public void setDispathServerTimeMills(long dispathServerTimeMills) {
		this.dispathServerTimeMills = dispathServerTimeMills;
	}

	public LinkedList<CarparkDispatchTask> getRegPlateTaskList() {
		return regPlateTaskList;
	}

	public void setRegPlateTaskList(
			LinkedList<CarparkDispatchTask> regPlateTaskList) {
		this.regPlateTaskList = regPlateTaskList;
	}

	public List<CommonParam> getUpdateList() {
		return updateList;
	}

	public void setUpdateList(List<CommonParam> updateList) {
		this.updateList = updateList;
	}

}
