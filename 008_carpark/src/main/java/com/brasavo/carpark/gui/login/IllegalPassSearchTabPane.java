/*
 * Supplies the RecordSearchTabPane hooks for abnormal pass records of one record type. That type
 * is the fixed query condition, and it comes from getRecordType rather than a constant in
 * addConditions. Filters use pass_time, pass_plate and channel_no; the picture comes from
 * pic_path, and all channels are offered. A double-click opens the abnormal-pass detail dialog
 * titled with the plate and tab name.
 */
package com.brasavo.carpark.gui.login;

import com.brasavo.carpark.dto.CarparkIllegalPassRecord;
import com.brasavo.carpark.gui.MacDialog;
import com.brasavo.framework.JavaBeanMap;
import com.brasavo.framework.dao.SearchParam;

import java.util.Map;

/**
 * 非法通行查询: 人工开闸的异常通行记录(record_type 0)
 */
public class IllegalPassSearchTabPane extends RecordSearchTabPane {

	private static final long serialVersionUID = 6470944580914226164L;

	@Override
	public String getTabName() {
		return "非法通行";
	}
	
	/** 异常通行记录的类型: 0 人工开闸, 1 特殊放行 */
	protected int getRecordType() {
		return 0;
	}

	@Override
	protected Class<?> getRecordClass() {
		return CarparkIllegalPassRecord.class;
	}

	@Override
	protected String getTimeColumn() {
		return "pass_time";
	}

	@Override
	protected String getPlateColumn() {
		return "pass_plate";
	}

	@Override
	protected String getChannelColumn() {
		return "channel_no";
	}

	@Override
	protected String getPicColumn() {
		return "pic_path";
	}

	@Override
	protected String getTimeLabel() {
		return "通行时间";
	}

	@Override
	protected Boolean isEnterChannel() {
		// null lists every channel, entrance or exit.
		return null;
	}

	@Override
	protected void addConditions(SearchParam p) {
		// The record type is read through getRecordType, so a subclass that overrides it and
		// getTabName gets the same tab for another type.
		p.addEQ("record_type", getRecordType());
	}

	@Override
	protected String[] getTitles() {
		return new String[] {"车牌","通行时间","场区/通道","岗亭","操作员","说明"};
	}

	@Override
	protected Object getCellValue(Map<String, Object> row, int col) {
		switch(col) {
		case 0: return row.get("pass_plate");
		case 1: return formatTime(row.get("pass_time"));
		// Area and channel names joined with "/", empty on either side when null.
		case 2: return join(row.get("area_name"), row.get("channel_name"));
		case 3: return row.get("host_name");
		case 4: return row.get("op_user_name");
		default: return row.get("description");
		}
	}

	@Override
	protected MacDialog createDetailDialog(Map<String, Object> record) {
		CarparkIllegalPassRecord r = (CarparkIllegalPassRecord)new JavaBeanMap(record).toJavaBean(CarparkIllegalPassRecord.class);
		MacDialog dialog = IllegalPassDetailDialog.showDialog(r, this, getDetailDialogSize(), mainSize, false);
		// The title reuses getTabName, so a subclass that renames the tab also renames its
		// dialogs.
		dialog.setTitleInfo((r.getPass_plate() == null ? "" : r.getPass_plate()) + " " + getTabName());
		return dialog;
	}

}
