package com.brasavo.carpark;

import java.math.BigDecimal;

import com.brasavo.carpark.dto.CarparkDutyNumber;
import com.brasavo.carpark.dto.CarparkUser;

/**
 * 交接班监听器, registered with ApplicationService.addChangeShiftsListener.
 */
public interface ChangeShiftsListener {

	/**
	 * @param oldShiftNumber
	 *            交班的班次
	 * @param oldUser
	 *            交班人员
	 * @param newShiftNumber
	 *            接班的班次
	 * @param newUser
	 *            接班人员
	 * @param cash
	 *            本班现金收入
	 */
	void onChangeShifts(CarparkDutyNumber oldShiftNumber, CarparkUser oldUser, CarparkDutyNumber newShiftNumber,
			CarparkUser newUser, BigDecimal cash);
}
