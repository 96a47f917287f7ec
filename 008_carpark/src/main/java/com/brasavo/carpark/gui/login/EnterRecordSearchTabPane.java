/*
 * Supplies the enter-record tab's settings to RecordSearchTabPane: the record class, column names,
 * titles, extra search conditions, how each table cell is read from a result row, and the detail
 * dialog opened for a row.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.dao.SearchParam;

import java.util.Map;

/**
 * 进场记录查询: 入场的通行记录(出场时间为空); 出场时另写的出场记录也带入场时间, 不列
 */
public class EnterRecordSearchTabPane extends RecordSearchTabPane {

	private static final long serialVersionUID = 4103587306826517702L;

	@Override
	public String getTabName() {
		return "进场记录";
	}

	@Override
	protected Class<?> getRecordClass() {
		return CarparkPassRecord.class;
	}

	@Override
	protected String getTimeColumn() {
		return "pass_time";
	}

	@Override
	protected String getPlateColumn() {
		return "enter_plate";
	}

	@Override
	protected String getChannelColumn() {
		return "enter_channel_no";
	}

	@Override
	protected String getPicColumn() {
		return "enter_plate_pic";
	}

	@Override
	protected String getTimeLabel() {
		return "入场时间";
	}

	@Override
	protected Boolean isEnterChannel() {
		return Boolean.TRUE;
	}

	@Override
	protected void addConditions(SearchParam p) {
		// These two conditions are added to whatever search parameters the base class has already
		// placed in p.
		p.addEQ("exit_time", null);
		p.addNotEQ("enter_time", null);
	}

	@Override
	protected String[] getTitles() {
		return new String[] {"入场车牌","入场时间","类型/车型","场区/通道","值班信息","车主信息"};
	}

	@Override
	protected Object getCellValue(Map<String, Object> row, int col) {
		// Column indexes follow the order of getTitles, where 0 is the plate and 1 the enter time.
		// Index 5 and any higher index fall through to the owner name.
		switch(col) {
		case 0: return row.get("enter_plate");
		// The displayed time comes from enter_time, which is a different column from the pass_time
		// that getTimeColumn returns.
		case 1: return formatTime(row.get("enter_time"));
		case 2: return join(row.get("passport_type_name"), row.get("enter_car_type_name"));
		case 3: return join(row.get("area_name"), row.get("enter_channel_name"));
		case 4: return row.get("enter_duty_user_name");
		default: return row.get("car_owner_name");
		}
	}

	@Override
	protected MacDialog createDetailDialog(Map<String, Object> record) {
		CarparkPassRecord r = (CarparkPassRecord)new JavaBeanMap(record).toJavaBean(CarparkPassRecord.class);
		MacDialog dialog = EnterRecordDetailDialog.showDialog(r, this, getDetailDialogSize(), mainSize, false);
		// A null plate gives an empty prefix, so the title still ends with the detail suffix.
		dialog.setTitleInfo((r.getEnter_plate() == null ? "" : r.getEnter_plate()) + " 进场详细信息");
		return dialog;
	}

}
