/*
 * Supplies the RecordSearchTabPane hooks for the charge transaction table. It filters by
 * tran_time, plate_number and tran_channel_no and sorts newest first by tran_time. There is no
 * picture column and no fixed condition, the channel list is not filtered by direction, and a
 * double-click opens nothing.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.framework.dao.SearchParam;

import java.util.Map;

/**
 * 收费记录查询: 收费交易记录
 */
public class ChargeRecordSearchTabPane extends RecordSearchTabPane {

	private static final long serialVersionUID = 8848187913327310915L;

	@Override
	public String getTabName() {
		return "收费记录";
	}

	@Override
	protected Class<?> getRecordClass() {
		return CarparkTransaction.class;
	}

	@Override
	protected String getTimeColumn() {
		return "tran_time";
	}

	@Override
	protected String getPlateColumn() {
		return "plate_number";
	}

	@Override
	protected String getChannelColumn() {
		return "tran_channel_no";
	}

	@Override
	protected String getPicColumn() {
		// null leaves the table without a picture column, so column 0 is the plate.
		return null;
	}

	@Override
	protected String getTimeLabel() {
		return "收费时间";
	}

	@Override
	protected Boolean isEnterChannel() {
		// null lists every channel in the channel drop-down.
		return null;
	}

	@Override
	protected void addConditions(SearchParam p) {
	}

	@Override
	protected String[] getTitles() {
		return new String[] {"车牌","收费时间","类型/车型","应收/实收","场区/通道","操作员","说明"};
	}

	@Override
	protected Object getCellValue(Map<String, Object> row, int col) {
		// The cases follow getTitles in order; the default case covers index 6, the description.
		switch(col) {
		case 0: return row.get("plate_number");
		case 1: return formatTime(row.get("tran_time"));
		case 2: return join(row.get("passport_type_name"), row.get("car_type_name"));
		// Shows the amount due and the amount paid together, for example 10 and 8 giving "10/8".
		case 3: return join(row.get("should_charge"), row.get("tran_money"));
		case 4: return join(row.get("tran_area_name"), row.get("tran_channel_name"));
		case 5: return row.get("operate_user_name");
		default: return row.get("tran_des");
		}
	}

	@Override
	protected MacDialog createDetailDialog(Map<String, Object> record) {
		// Returning null makes a double-click do nothing, and nothing is added to the open-dialog
		// map.
		return null;
	}

}
