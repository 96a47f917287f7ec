package com.brasavo.carpark.charge;

import java.util.Date;

/**
 * 日期类型选择器。
 *
 */
public interface DateTypeSelector {
	
	/**
	 * 
	 * @param date 待识别的日期对象。
	 * @return 日期类型
	 */
	int getDateType(Date date);

}
