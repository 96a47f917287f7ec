/*
 * Supplies the RecordSearchTabPane hooks for pass records that already have an exit time. The
 * plate filter and the picture use the exit columns, and only exit channels are offered. The table
 * shows both entry and exit times plus the charge. A double-click turns the row map into a
 * CarparkPassRecord and opens the exit detail dialog.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.dao.SearchParam;

import java.util.Map;

/**
 * 出场记录查询: 已出场的通行记录
 */
public class ExitRecordSearchTabPane extends RecordSearchTabPane {

	private static final long serialVersionUID = -2803716236180373871L;

	@Override
	public String getTabName() {
		return "出场记录";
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
		return "exit_plate";
	}

	@Override
	protected String getChannelColumn() {
		return "exit_channel_no";
	}

	@Override
	protected String getPicColumn() {
		return "exit_plate_pic";
	}

	@Override
	protected String getTimeLabel() {
		return "出场时间";
	}

	@Override
	protected Boolean isEnterChannel() {
		// FALSE keeps only channels whose ChannelArea lists at least one exit area.
		return Boolean.FALSE;
	}

	@Override
	protected void addConditions(SearchParam p) {
		// Any record with an exit time qualifies, whatever its entry time.
		p.addNotEQ("exit_time", null);
	}

	@Override
	protected String[] getTitles() {
		return new String[] {"出场车牌","入场时间","出场时间","类型/车型","场区/通道","应收/现金","值班信息"};
	}

	@Override
	protected Object getCellValue(Map<String, Object> row, int col) {
		switch(col) {
		case 0: return row.get("exit_plate");
		case 1: return formatTime(row.get("enter_time"));
		case 2: return formatTime(row.get("exit_time"));
		case 3: return join(row.get("passport_type_name"), row.get("exit_car_type_name"));
		case 4: return join(row.get("area_name"), row.get("exit_channel_name"));
		// Amount due and cash paid, for example 10 and 5 giving "10/5"; a null value shows as
		// empty, as in "/5".
		case 5: return join(row.get("exit_should_charge"), row.get("cash_pay"));
		default: return row.get("exit_duty_user_name");
		}
	}

	@Override
	protected MacDialog createDetailDialog(Map<String, Object> record) {
		// Same conversion as the entry tab; a null exit plate gives an empty text before the title
		// suffix.
		CarparkPassRecord r = (CarparkPassRecord)new JavaBeanMap(record).toJavaBean(CarparkPassRecord.class);
		MacDialog dialog = ExitRecordDetailDialog.showDialog(r, this, getDetailDialogSize(), mainSize, false);
		dialog.setTitleInfo((r.getExit_plate() == null ? "" : r.getExit_plate()) + " 出场详细信息");
		return dialog;
	}

}
