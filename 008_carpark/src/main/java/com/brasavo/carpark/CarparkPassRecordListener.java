package com.brasavo.carpark;

import org.apache.ibatis.session.SqlSession;

import com.brasavo.carpark.dto.CarparkPassRecord;

/**
 * Told by RecordSaveService of each pass record that it saves.
 */
public interface CarparkPassRecordListener {

	/**
	 * @param passRecord
	 *            保存的通行记录
	 * @param session
	 *            保存记录所用的数据库会话
	 * @param remotePass
	 *            是否为其他主机的通行
	 */
	void onAdd(CarparkPassRecord passRecord, SqlSession session, boolean remotePass);
}
