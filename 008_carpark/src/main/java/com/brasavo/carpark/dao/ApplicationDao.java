/*
 * Declares parameter-map queries for equipment use load, returned as one list or streamed row by
 * row to a MyBatis ResultHandler, plus channel equipment views.
 */
package com.brasavo.carpark.dao;

import com.brasavo.carpark.vo.ChannelEquipmentVo;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.ResultHandler;

public interface ApplicationDao {

	List<Map<String,Object>> queryEquipmentUseLoad(Map<String,Object> paramMap);
	
	void queryEquipmentUseLoad(Map<String,Object> paramMap, ResultHandler<Map<String,Object>> handler);
	
	List<ChannelEquipmentVo> queryChannelEqVoList(Map<String,Object> paramMap);
}
