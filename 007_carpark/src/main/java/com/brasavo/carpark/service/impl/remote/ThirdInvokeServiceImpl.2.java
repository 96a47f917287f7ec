package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.service.remote.ThirdInvokeService;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.SearchParam;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Third-party API handlers that write one JSON object per call to the writer. Failures go through
 * printErr with a code and message; successes carry code "SUCCESS" and msg "操作成功".
 */
@Service
public class ThirdInvokeServiceImpl implements ThirdInvokeService {

	@Override
	@ThirdApiService
	public void softTrigger(Map<String, String> paramMap, PrintWriter writer) {
		String camera_no = paramMap.get("camera_no");
		if (camera_no == null || camera_no.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: camera_no");
			return;
		}
		Map<String, CarparkChannel> tMap = ServiceUtil.getServiceContext()
				.getDBConfigCache().getChannelsMap();
		Map<String, List<ChannelEquipmentVo>> eqMap = ServiceUtil
				.getServiceContext().getDBConfigCache()
				.getChannelEquipmentVoListMap();
		CarparkChannel passChannel = null;
		if (tMap != null && !tMap.isEmpty() && eqMap != null
				&& !eqMap.isEmpty()) {
			// Scans every channel's equipment for a type-33 device whose number equals camera_no;
			// the first match stops both loops, so if several channels list the same camera, map
			// iteration order decides the winner.
			for (CarparkChannel channel : tMap.values()) {
				List<ChannelEquipmentVo> eqList = eqMap.get(channel
						.getChannel_no());
				if (eqList == null) {
					continue;
				}
				for (ChannelEquipmentVo vo : eqList) {
					if (vo.getEquipment_type() != null
							&& 33 == vo.getEquipment_type()
							&& camera_no.equals(vo.getEquipment_no())) {
						passChannel = channel;
						break;
					}
				}
				if (passChannel != null) {
					break;
				}
			}
		}
		// Also reached when either cache map is null or empty, so a cold cache reports the camera
		// as invalid rather than as a configuration error.
		if (passChannel == null) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: 无效相机编号");
			return;
		}
		// 获取管理主机编号
		if (passChannel.getManaged_host_no() == null
				|| passChannel.getManaged_host_no().length() == 0) {
			printErr(writer, "CONFIG_ERROR", "该相机未分配管理主机");
			return;
		}
		CommonRemoteService commonRemoteService;
		// A channel managed by this host is served in-process; any other host number must resolve
		// through the hosts cache and an RPC factory before the call.
		if (passChannel.getManaged_host_no().equals(
				ServiceUtil.getServiceContext().getLocalHostNo())) {
			// 本地
			commonRemoteService = ServiceUtil.getServiceContext().getService(
					CommonRemoteService.class);
		} else {
			CarparkHost host = ServiceUtil.getServiceContext()
					.getDBConfigCache().getHostsMap()
					.get(passChannel.getManaged_host_no());
			if (host == null) {
				printErr(writer, "CONFIG_ERROR", "该相机配置的管理主机无效");
				return;
			}
			RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext()
					.createRpcReomtecServiceFactory(host.getHost_no(), true);
			if (rpc == null) {
				printErr(writer, "REQUEST_ERROR", "无法连接该相机的管理主机");
				return;
			}
			commonRemoteService = rpc.crateRemoteService(CommonRemoteService.class);
		}
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("camera_no", camera_no);
		// Passed to triggerCameraSoftReg together with camera_no and a null second argument.
		requestMap.put("op_soruce", "2");
		Map<String, Object> rpcResultMap;
		try {
			// Any exception from the local or remote call becomes a single INVOKE_ERROR response;
			// the cause is not reported to the caller.
			rpcResultMap = commonRemoteService.triggerCameraSoftReg(requestMap, null);
		} catch (Exception e) {
			printErr(writer, "INVOKE_ERROR", "调用失败");
			return;
		}
		// A non-"0" responseCode means the call itself failed, so opType is not consulted; a blank
		// responseMsg falls back to the generic failure text.
		if (!"0".equals(rpcResultMap.get("responseCode"))) {
			String responseMsg = (String) rpcResultMap.get("responseMsg");
			if (responseMsg == null || responseMsg.length() == 0) {
				responseMsg = "操作失败";
			}
			printErr(writer, "OP_ERROR", responseMsg);
			return;
		}
		String opType = (String) rpcResultMap.get("opType");
		if (opType == null || opType.length() == 0) {
			opType = "OP_ERROR";
		}
		// Only an opType of exactly "SUCCESS" counts as success; a missing or blank opType is
		// treated as "OP_ERROR" and answered with opMsg or the generic failure text.
		if ("SUCCESS".equals(opType)) {
			Map<String,String> dataMap = new LinkedHashMap<String,String>();
			dataMap.put("code", "SUCCESS");
			dataMap.put("msg", "操作成功");
			writer.print(GsonBuilder.create().toJson(dataMap));
			return;
		}
		String opMsg = (String) rpcResultMap.get("opMsg");
		if (opMsg == null || opMsg.length() == 0) {
			opMsg = "操作失败";
		}
		printErr(writer, "OP_ERROR", opMsg);
	}

	@Override
	@ThirdApiService
	public void obtainCamerasSate(Map<String, String> paramMap, PrintWriter writer) {
		String _camera_nos = paramMap.get("camera_nos");
		if (_camera_nos == null || _camera_nos.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: camera_nos");
			return;
		}
		// Splits on commas and trims each part, so "a, ,b," yields entries for "a" and "b" only;
		// if every part is blank, data is an empty list yet code is still SUCCESS.
		String[] camera_nos = _camera_nos.split(",");
		Map<String,Object> resultMap = new LinkedHashMap<String,Object>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "操作成功");
		List<Map<String,Object>> list = new LinkedList<Map<String,Object>>();
		resultMap.put("data", list);
		for (String camera_no : camera_nos) {
			camera_no = camera_no.trim();
			if (camera_no.length() == 0) {
				continue;
			}
			Map<String,Object> vMap = new HashMap<String,Object>();
			vMap.put("camera_no", camera_no);
			EquipmentState state = ServiceUtil.getServiceContext().getEquipmentState(camera_no);
			// Only CONNECTED maps to "1"; every other state, including null for an unknown camera,
			// maps to "0".
			if (state == EquipmentState.CONNECTED) {
				vMap.put("camera_state", "1");
			} else {
				vMap.put("camera_state", "0");
			}
			list.add(vMap);
		}
		writer.print(GsonBuilder.create().toJson(resultMap));
	}

	// 仅支持配置类型 33 和 34
	private boolean isValidConfigType(Integer config_type) {
		// Null is rejected here, so callers need no separate null check after parsing.
		if (config_type == null) {
			return false;
		}
		if (config_type == 33) {
			return true;
		}
		if (config_type == 34) {
			return true;
		}
		return false;	
	}
	@Override
	@ThirdApiService
	public void queryConfigItems(Map<String, String> paramMap, PrintWriter writer) {
		String _config_type = paramMap.get("config_type");
		if (_config_type == null || _config_type.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: config_type");
			return;
		}
		Integer config_type;
		try {
			// Integer.valueOf accepts a leading sign and rejects surrounding spaces, so " 33"
			// fails and is reported with the raw text.
			config_type = Integer.valueOf(_config_type);
		} catch (Exception e) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+_config_type);
			return;
		}
		if (!this.isValidConfigType(config_type)) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+config_type);
			return;
		}
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		// Restricted to the current project and car park and ordered by id, so items come back in
		// creation order when ids come from the sequence.
		List<CarparkAttribute> dataList = commonDaoService.selectList(
				new SearchParam().setQueryFields(new String[]{
						"attribute_key",
						"attribute_value",
						"attribute_type"
				}).addEQ("attribute_type", config_type)
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id)
				.setOrerbySql("id")
				, CarparkAttribute.class, null);
		Map<String,Object> resultMap = new LinkedHashMap<String,Object>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "操作成功");
		List<Map<String,Object>> list = new LinkedList<Map<String,Object>>();
		resultMap.put("data", list);
		if (dataList != null && !dataList.isEmpty()) {
			for (CarparkAttribute attr : dataList) {
				Map<String,Object> vmap = new HashMap<String,Object>();
				vmap.put("item_no", attr.getAttribute_key());
				vmap.put("item_value", attr.getAttribute_value());
				list.add(vmap);
			}
		}
		writer.print(GsonBuilder.create().toJson(resultMap));
	}
	
	//新增
	@Override
	@ThirdApiService
	public void addConfigItem(Map<String, String> paramMap, PrintWriter writer) {
		String _config_type = paramMap.get("config_type");
		if (_config_type == null || _config_type.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: config_type");
			return;
		}
		Integer config_type;
		try {
			config_type = Integer.valueOf(_config_type);
		} catch (Exception e) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+_config_type);
			return;
		}
		if (!this.isValidConfigType(config_type)) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+config_type);
			return;
		}
		String item_value = paramMap.get("item_value");
		if (item_value == null || item_value.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: item_value");
			return;
		}
		try {
			// The limit is on encoded bytes, not characters: 34 three-byte characters make 102
			// bytes and are rejected even though the message speaks of 100 characters.
			if (item_value.getBytes("UTF-8").length > 100) {
				printErr(writer, "PARAM_ERROR", "参数值: item_value长度过长！不能超过100个UTF-8字符");
				return;
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the JVM, so this branch is not expected to run.
			throw new RuntimeException(e.getMessage(), e);
		}
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		//先查询数据是否存在
		CarparkAttribute attr = commonDaoService.selectOne(
				new SearchParam().setQueryFields(new String[]{
						"attribute_key",
						"attribute_value",
						"attribute_type"
				}).addEQ("attribute_type", config_type)
				.addEQ("attribute_value", item_value)
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id)
				,CarparkAttribute.class, null);
		// Lookup is by value, so adding a value that already exists for this type returns the
		// existing item_code instead of inserting a duplicate. The find and the insert are
		// separate steps, so two concurrent calls with the same value can both insert.
		if (attr == null) {
			//新增数据
			Date now = ServiceUtil.getNow();
			CarparkAttribute t = new CarparkAttribute();
			t.setId(commonDaoService.getSequece("ck_common_seq"));
			// The item code is "C" plus the sequence id, e.g. id 1024 gives "C1024"; the id must
			// be set first because the key is built from it.
			t.setAttribute_key("C"+t.getId());
			t.setAttribute_type(config_type);
			t.setAttribute_value(item_value);
			// Items created through this API are marked deletable.
			t.setCan_del(1);
			t.setCarpark_id(carpark_id);
			t.setCreated_time(now);
			t.setLast_updated_time(now);
			t.setProject_id(project_id);
			commonDaoService.insert(t);
			attr = t;
		}
		Map<String,Object> resultMap = new LinkedHashMap<String,Object>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "操作成功");
		resultMap.put("item_code", attr.getAttribute_key());
		writer.print(GsonBuilder.create().toJson(resultMap));
	}
	
	@Override
	@ThirdApiService
	public void modifyConfigItem(Map<String, String> paramMap, PrintWriter writer) {
		String _config_type = paramMap.get("config_type");
		if (_config_type == null || _config_type.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: config_type");
			return;
		}
		Integer config_type;
		try {
			config_type = Integer.valueOf(_config_type);
		} catch (Exception e) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+_config_type);
			return;
		}
		if (!this.isValidConfigType(config_type)) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+config_type);
			return;
		}
		String item_value = paramMap.get("item_value");
		if (item_value == null || item_value.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: item_value");
			return;
		}
		try {
			if (item_value.getBytes("UTF-8").length > 100) {
				printErr(writer, "PARAM_ERROR", "参数值: item_value长度过长！不能超过100个UTF-8字符");
				return;
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		String item_code = paramMap.get("item_code");
		if (item_code == null || item_code.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: item_code");
			return;
		}
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		//先查询数据是否存在
		CarparkAttribute attr = commonDaoService.selectOne(
				new SearchParam().setQueryFields(new String[]{
						"id",
						"attribute_key",
						"attribute_value",
						"attribute_type"
				}).addEQ("attribute_type", config_type)
				.addEQ("attribute_key", item_code)
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id)
				,CarparkAttribute.class, null);
		// The item is found by code within the given config_type, so a valid code sent with the
		// other type is reported as invalid.
		if (attr == null) {
			printErr(writer, "INVALID_ITEM_CODE", "无效item_code");
			return;
		}
		// The update runs only when the value actually changes; an unchanged value still answers
		// SUCCESS.
		if (!item_value.equals(attr.getAttribute_value())) {
			//更新数据
			CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkAttribute.class));
			updateP.addUpdate("attribute_value", item_value);
			updateP.addEQ("id", attr.getId());
			commonDaoService.update(updateP);
		}
		Map<String,Object> resultMap = new LinkedHashMap<String,Object>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "操作成功");
		writer.print(GsonBuilder.create().toJson(resultMap));
	}
	
	@Override
	@ThirdApiService
	public void deleteConfigItem(Map<String, String> paramMap, PrintWriter writer) {
		String _config_type = paramMap.get("config_type");
		if (_config_type == null || _config_type.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: config_type");
			return;
		}
		Integer config_type;
		try {
			config_type = Integer.valueOf(_config_type);
		} catch (Exception e) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+_config_type);
			return;
		}
		if (!this.isValidConfigType(config_type)) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+config_type);
			return;
		}
		String item_code = paramMap.get("item_code");
		if (item_code == null || item_code.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: item_code");
			return;
		}
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		//先查询数据是否存在
		CarparkAttribute attr = commonDaoService.selectOne(
				new SearchParam().setQueryFields(new String[]{
						"id",
						"attribute_key",
						"attribute_value",
						"attribute_type"
				}).addEQ("attribute_type", config_type)
				.addEQ("attribute_key", item_code)
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id)
				,CarparkAttribute.class, null);
		// Deleting an unknown item_code is not an error: the response is SUCCESS either way.
		if (attr != null) {
			//删除数据
			commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkAttribute.class))
					.addEQ("id", attr.getId()));
		}
		Map<String,Object> resultMap = new LinkedHashMap<String,Object>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "操作成功");
		writer.print(GsonBuilder.create().toJson(resultMap));
	}
	
	/**
	 * Returns null for a null key or map, a missing or empty value, or anything that does not
	 * parse. Numbers are narrowed with intValue, so 3.9 becomes 3 and values beyond int range
	 * wrap.
	 */
	private Integer getIntValue(String key, Map<?,?> paramMap) {
		if (key == null || paramMap == null) {
			return null;
		}
		Object o = paramMap.get(key);
		if (o == null) {
			return null;
		}
		if (o instanceof String) {
			String v = (String)o;
			if (v.length() == 0) {
				return null;
			}
			try {
				return Integer.valueOf(v);
			} catch (Exception e) {
				return null;
			}
		}
		if (o instanceof Number) {
			return ((Number)o).intValue();
		}
		try {
			return Integer.valueOf(o.toString());
		} catch (Exception e) {
			return null;
		}
	}

}
