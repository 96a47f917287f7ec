package com.brasavo.carpark.service.impl.remote;

import com.google.gson.Gson;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkRegplateRecord;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.remote.ThirdInvokeService;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.dao.CommonParam;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.service.RecordSaveService;
import java.util.ArrayList;
import java.util.Calendar;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.ValidateUtil;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.service.ApplicationService;
import java.math.BigDecimal;
import org.apache.ibatis.session.SqlSession;
import java.util.concurrent.TimeUnit;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.service.CarparkCommonService;
import com.brasavo.carpark.vo.ParingSpaceVo;
import com.brasavo.framework.ObjectCreateCallback;

/**
 * Third-party API handlers that write one JSON object per call to the writer. Failures go through
 * printErr with a code and message; successes carry code "SUCCESS" and msg "操作成功".
 *
 * 第三方系统合作管理
 *
 * Handlers for third-party API calls.
 *
 * Handles third-party API calls. Each method writes a single JSON object with code and msg to the
 * writer, and errors are reported through printErr instead of exceptions, except for database
 * failures.
 */
@Service
public class ThirdInvokeServiceImpl implements ThirdInvokeService{

	/**
	 * Streams plate recognition records whose reg_time falls in the half-open range from timeBegin
	 * (inclusive) to timeEnd (exclusive) as a JSON array. It reads them in batches of 500 using id
	 * as a cursor rather than page offsets, and writes each row as soon as it is mapped, so the
	 * full result set is never held in memory.
	 */
	@Override
	@ThirdApiService
	public void queryRegPlateRecords(Map<String, String> paramMap,
			PrintWriter writer) {
		// Both bounds are required and are checked for presence before either one is parsed, so a
		// missing timeEnd is reported even when timeBegin is malformed.
		String timeBegin = paramMap.get("timeBegin");
		String timeEnd = paramMap.get("timeEnd");
		if(timeBegin == null || timeBegin.length() == 0){
			printErr(writer,"PARAM_ERROR","缺少参数值: timeBegin");
			return;
		}
		if(timeEnd == null || timeEnd.length() == 0){
			printErr(writer,"PARAM_ERROR","缺少参数值: timeEnd");
			return ;
		}
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing (month 13 becomes January of the next year), and parse ignores trailing text
		// after a complete match.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date qTimeBegin = null;
		try {
			qTimeBegin = df.parse(timeBegin);
		}catch(Exception ex){
			printErr(writer,"PARAM_ERROR","timeBegin日期格式错误,应该为: yyyy-MM-dd HH:mm:ss");
			return;
		}
		Date qTimeEnd = null;
		try{
			qTimeEnd = df.parse(timeEnd);
		}catch(Exception ex){
			printErr(writer,"PARAM_ERROR","timeEnd日期格式错误,应该为: yyyy-MM-dd HH:mm:ss");
			return;
		}
		// The envelope is written by hand around individually serialized rows: begin goes out
		// before the first query and end after the loop, so the array stays well formed only if
		// the loop finishes.
		String begin = "{\"code\":\"SUCCESS\",\"msg\":\"操作成功\",\"data\":[";
		String end = "]}";
		// The optional plate filter is upper-cased so it matches stored plates with an exact EQ
		// condition.
		String q_plate_number = paramMap.get("plate_number");
		if(q_plate_number != null && q_plate_number.length() > 0)
			q_plate_number = q_plate_number.toUpperCase();
		// The same value serves as the page size, the preset record count (so no count query runs)
		// and the short-batch test that ends the loop.
		int fethSize = 500;
		CommonDaoService commonServie = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Keyset cursor: every query asks for id greater than the last id seen, sorted ascending,
		// and always reads page 1. For example, a first batch holding ids 1 to 500 makes the next
		// query id > 500.
		long id = 0 ;
		writer.print(begin);
		Gson gosn = GsonBuilder.create();
		boolean isprintFirst = true;
		// The channel and equipment maps are fetched once from the configuration cache and reused
		// for every row of every batch.
		Map<String,CarparkChannel> channelmap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> ceMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		// Memo of camera_no to IP for this call only; a failed lookup is stored as an empty string
		// so the same camera is not searched again.
		Map<String,String> cameraMap = new HashMap<String,String>();
		while(true){
			// Pagination is rebuilt for each batch with counting turned off; the id condition, not
			// the page number, moves the window forward.
			Pagination pagination = new Pagination();
			pagination.setNeedQueryCount(false);
			pagination.setGotoPage(1);
			pagination.setRecordsCount(fethSize);
			pagination.setPageSize(fethSize);
			SearchParam sp = new SearchParam(commonServie.getTableName(CarparkRegplateRecord.class));
			sp.addGT("id", id);
			sp.addGTE("reg_time", qTimeBegin);
			sp.addLT("reg_time", qTimeEnd);
			sp.setOrerbySql("id ASC");
			if(q_plate_number != null && q_plate_number.length() > 0){
				sp.addEQ("plate_number",q_plate_number);
			}
			// An empty or null batch means the cursor has passed the last matching row.
			List<Map<String,Object>> list = (List<Map<String,Object>>)commonServie.selectList(sp, pagination);
			if(list == null || list.isEmpty())
				break;
			for(Map<String,Object> objMap : list){
				// The cursor advances before the plate check, so rows skipped below still move it
				// forward; otherwise a batch made only of skipped rows would be fetched again and
				// again.
				id = (((Long)objMap.get("id")).longValue());
				String plate_number = (String)objMap.get("plate_number");
				// Rows with no plate or a plate shorter than 6 characters are left out of the
				// output but still count toward the 500-row batch.
				if(plate_number == null || plate_number.length() < 6)
					continue;
				Map<String,String> returnMap = new LinkedHashMap<String, String>();
				returnMap.put("reg_no", (String)objMap.get("reg_no"));
				returnMap.put("plate_number", (String)objMap.get("plate_number"));
				// reg_time is written back in the same pattern the caller used for the bounds.
				returnMap.put("reg_time",df.format((Date)objMap.get("reg_time")));
				String channel_name = "";
				String camera_ip = "";
				// The channel name comes from the cached channel map and stays empty when the row
				// has no channel number or the channel is not cached.
				String channel_no = (String)objMap.get("channel_no");
				if(channel_no != null && channel_no.length() > 0 && channelmap != null){
					CarparkChannel ch = channelmap.get(channel_no);
					if(ch != null){
						channel_name = ch.getChannel_name();
					}
				}
				returnMap.put("channel_name", channel_name);
				String camera_no = (String)objMap.get("camera_no");
				// Camera IP resolution needs both the channel and the camera number, because
				// findChannelEquipmentVo searches only the list of the row's channel.
				if(camera_no != null && camera_no.length() > 0){
					String caip = (String)cameraMap.get(camera_no);
					if(caip == null){
						ChannelEquipmentVo vo = findChannelEquipmentVo(ceMap, channel_no, camera_no);
						if(vo != null)
							caip = vo.getEquipment_ip();
						if(caip == null)
							caip = "";
						cameraMap.put(camera_no, caip);
					}
					camera_ip = caip;
				}
				returnMap.put("camera_ip", camera_ip);
				returnMap.put("plate_color",getStringValue("plate_color",objMap,""));
				returnMap.put("plate_type",getStringValue("plate_type",objMap,""));
				returnMap.put("car_color",getStringValue("car_color",objMap,""));
				returnMap.put("car_type",getStringValue("car_type",objMap,""));
				returnMap.put("car_logo",getStringValue("car_logo",objMap,""));
				// Picture paths are not sent as stored: the UTF-8 bytes go through
				// BytesTool.compressBytes and its string result is returned, and an absent path
				// becomes an empty string. Every JVM supports UTF-8, so the empty catch blocks are
				// there only to satisfy the checked exception.
				String big_pic_path1 = (String)objMap.get("big_pic_path");
				String small_pic_path1 = (String)objMap.get("small_pic_path");
				String big_pic_path = "";
				String small_pic_path = "";
				if(big_pic_path1 != null && big_pic_path1.length() > 0){
					try{
						big_pic_path = com.brasavo.framework.BytesTool.compressBytes(big_pic_path1.getBytes("UTF-8"));
					}catch(java.io.UnsupportedEncodingException ex){}
				}
				if(small_pic_path1 != null && small_pic_path1.length() > 0){
					try{
						small_pic_path = com.brasavo.framework.BytesTool.compressBytes(small_pic_path1.getBytes("UTF-8"));
					}catch(java.io.UnsupportedEncodingException ex){}
				}
				returnMap.put("big_pic_path",big_pic_path);
				returnMap.put("small_pic_path",small_pic_path);
				// A comma goes before every object except the first, which keeps the hand-built
				// array valid.
				if(isprintFirst){
					isprintFirst = false;
				}else{
					writer.print(',');
				}
				writer.print(gosn.toJson(returnMap));
				// Flushing after each object lets the client receive rows while later batches are
				// still being queried.
				writer.flush();
			}
			// A batch shorter than the fetch size must be the last one, which saves the empty
			// query that would otherwise end the loop.
			if(list.size() < fethSize)
				break;
		}
		writer.print(end);
	}

	/**
	 * Returns the value's toString, or defaultValue when the key is missing or maps to null, so
	 * numeric columns come out as text.
	 */
	private String getStringValue(String name, Map<String, Object> objMap, String defaultValue) {
		Object obj = objMap.get(name);
		if(obj == null)
			return defaultValue;
		return obj.toString();
	}

	/**
	 * Linear search of one channel's equipment list for the entry whose equipment_no equals eqNo.
	 * It returns null for a null map, a blank channel or equipment number, a channel with no list,
	 * or no match, and it skips null list entries.
	 */
	private ChannelEquipmentVo findChannelEquipmentVo(
			Map<String, List<ChannelEquipmentVo>> ceMap, String channelNo,
			String eqNo) {
		if(ceMap == null || channelNo == null || channelNo.length() == 0
				|| eqNo == null || eqNo.length() == 0)
			return null;
		List<ChannelEquipmentVo> list = ceMap.get(channelNo);
		if(list == null)
			return null;
		for(ChannelEquipmentVo vo : list){
			if(vo != null && eqNo.equals(vo.getEquipment_no()))
				return vo;
		}
		return null;
	}

	/**
	 * Error response writer: LinkedHashMap keeps code before msg in the JSON. It neither flushes
	 * nor closes the writer, and every caller returns right after calling it, so each request
	 * produces a single JSON object.
	 */
	private void printErr(PrintWriter writer,String errcode,String msg){
		Map<String,String> dataMap = new LinkedHashMap<String, String>();
		dataMap.put("code",errcode);
		dataMap.put("msg", msg);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	/**
	 * Lists every piece of equipment of type 33 across all cached channels, together with its
	 * channel number and name. When either cache map is null or empty the response is SUCCESS with
	 * an empty data list.
	 */
	@Override
	@ThirdApiService
	public void queryAllCameras(Map<String, String> paramMap,
			PrintWriter writer) {
		Map<String,CarparkChannel> tMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> eqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		Map<String,Object> resultMap = new LinkedHashMap<String, Object>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "操作成功");
		List<Map<String,Object>> list = new java.util.LinkedList<Map<String,Object>>();
		resultMap.put("data",list);
		// Channel order follows the iteration order of the cached map, and each camera object is a
		// HashMap, so key order inside it is not fixed.
		if(tMap != null && !tMap.isEmpty() && eqMap != null && !eqMap.isEmpty()){
			for(CarparkChannel channel : tMap.values()){
				List<ChannelEquipmentVo> eqList = eqMap.get(channel.getChannel_no());
				if(eqList == null)
					continue;
				for(ChannelEquipmentVo vo : eqList){
					// Equipment with a null type is skipped along with every type other than 33.
					if(vo.getEquipment_type() == null || vo.getEquipment_type().intValue() != 33){
						continue;
					}
					Map<String,Object> vmap = new HashMap<String,Object>();
					vmap.put("camera_no",vo.getEquipment_no());
					vmap.put("camera_name",vo.getEquipment_name());
					vmap.put("camera_ip", vo.getEquipment_ip());
					vmap.put("channel_name",channel.getChannel_name());
					vmap.put("channel_no", channel.getChannel_no());
					list.add(vmap);
				}
			}
		}
		writer.print(GsonBuilder.create().toJson(resultMap));
	}

	/**
	 * Opens the barrier for the channel that owns the given camera. The camera number must match
	 * equipment of type 33; the owning channel's managed host decides whether CommonRemoteService
	 * is the local bean or an RPC proxy, and the remote result is translated into SUCCESS or an
	 * error code.
	 */
	@Override
	@ThirdApiService
	public void openPole(Map<String, String> paramMap, PrintWriter writer) {
		String camera_no = paramMap.get("camera_no");
		if(camera_no == null || camera_no.length() == 0){
			printErr(writer,"PARAM_ERROR","缺少参数值: camera_no");
			return ;
		}
		Map<String,CarparkChannel> tMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> eqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		CarparkChannel passChannel = null;
		if(tMap != null && !tMap.isEmpty() && eqMap != null && !eqMap.isEmpty()){
			// The first channel whose type-33 equipment matches camera_no wins; the inner break
			// leaves the equipment loop and the check below leaves the channel loop.
			for (CarparkChannel channel : tMap.values()) {
				List<ChannelEquipmentVo> eqList = eqMap.get(channel.getChannel_no());
				if (eqList == null)
					continue;
				for (ChannelEquipmentVo vo : eqList) {
					if (vo.getEquipment_type() == null || vo.getEquipment_type().intValue() != 33) {
						continue;
					}
					if (camera_no.equals(vo.getEquipment_no())) {
						passChannel = channel;
						break;
					}
				}
				if (passChannel != null) {
					break;
				}
			}
		}
		// An unknown camera number and empty caches both lead here with the same PARAM_ERROR.
		if(passChannel == null){
			printErr(writer,"PARAM_ERROR","缺少参数值: 无效相机编号");
			return;
		}
		// A channel without a managing host cannot be addressed, so the request stops before any
		// service lookup.
		if(passChannel.getManaged_host_no() == null || passChannel.getManaged_host_no().length() == 0){
			printErr(writer,"CONFIG_ERROR","该相机未分配管理主机");
			return;
		}
		com.brasavo.carpark.service.remote.CommonRemoteService commonRemoteService = null;
		// When the managing host is this host, the local CommonRemoteService bean handles the call
		// directly; otherwise the host must exist in the cached host map and an RPC factory is
		// created for it.
		if(passChannel.getManaged_host_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			commonRemoteService = (com.brasavo.carpark.service.remote.CommonRemoteService)ServiceUtil.getServiceContext().getService(com.brasavo.carpark.service.remote.CommonRemoteService.class);
		}else{
			Map<String,?> hostmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			com.brasavo.carpark.dto.CarparkHost host = (com.brasavo.carpark.dto.CarparkHost)hostmap.get(passChannel.getManaged_host_no());
			if(host == null){
				printErr(writer,"CONFIG_ERROR","该相机配置的管理主机无效");
				return;
			}
			// A null factory means no connection to the managing host could be set up, which is
			// reported as REQUEST_ERROR rather than an exception.
			com.brasavo.carpark.RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(),true);
			if(rpc == null){
				printErr(writer,"REQUEST_ERROR","无法连接该相机的管理主机");
				return;
			}
			commonRemoteService = (com.brasavo.carpark.service.remote.CommonRemoteService)rpc.crateRemoteService(com.brasavo.carpark.service.remote.CommonRemoteService.class);
		}
		// Request keys are those the remote service reads, including the key op_soruce spelled
		// that way, with the fixed value "2".
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("camera_no", camera_no);
		requestMap.put("op_soruce","2");
		java.util.Map<String,Object> rpcResultMap = null;
		// Any exception from the local or RPC call becomes INVOKE_ERROR, and its details are not
		// passed to the client.
		try {
			rpcResultMap = commonRemoteService.triggerCameraOpenPole(requestMap, null);
		} catch (Exception e) {
			printErr(writer,"INVOKE_ERROR","调用失败");
			return;
		}
		// The result is checked at two levels: responseCode "0" means the call itself went
		// through, and opType "SUCCESS" means the barrier operation succeeded. A missing or
		// different responseCode yields OP_ERROR with responseMsg, or a default message when it is
		// blank.
		if(!"0".equals(rpcResultMap.get("responseCode"))){
			String responseMsg = (String)rpcResultMap.get("responseMsg");
			if(responseMsg == null || responseMsg.length() == 0)
				responseMsg = "操作失败";
			printErr(writer,"OP_ERROR",responseMsg);
			return ;
		}
		// A blank opType counts as failure, so anything other than "SUCCESS" is reported as
		// OP_ERROR with opMsg or the default message.
		String opType = (String)rpcResultMap.get("opType");
		if(opType == null || opType.length() == 0)
			opType = "OP_ERROR";
		if("SUCCESS".equals(opType)){
			Map<String,String> dataMap = new LinkedHashMap<String, String>();
			dataMap.put("code","SUCCESS");
			dataMap.put("msg", "操作成功");
			writer.print(GsonBuilder.create().toJson(dataMap));
		}else{
			String opMsg = (String)rpcResultMap.get("opMsg");
			if(opMsg == null || opMsg.length() == 0)
				opMsg = "操作失败";
			printErr(writer,"OP_ERROR",opMsg);
		}
	}

	/**
	 * Lowers the barrier for the camera's channel using the same camera lookup, host resolution
	 * and result mapping as openPole, but calls triggerCameraDownPole.
	 */
	@Override
	@ThirdApiService
	public void downPole(Map<String, String> paramMap, PrintWriter writer) {
		String camera_no = paramMap.get("camera_no");
		if(camera_no == null || camera_no.length() == 0){
			printErr(writer,"PARAM_ERROR","缺少参数值: camera_no");
			return ;
		}
		Map<String,CarparkChannel> tMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> eqMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		CarparkChannel passChannel = null;
		if(tMap != null && !tMap.isEmpty() && eqMap != null && !eqMap.isEmpty()){
			for (CarparkChannel channel : tMap.values()) {
				List<ChannelEquipmentVo> eqList = eqMap.get(channel.getChannel_no());
				if (eqList == null)
					continue;
				for (ChannelEquipmentVo vo : eqList) {
					if (vo.getEquipment_type() == null || vo.getEquipment_type().intValue() != 33) {
						continue;
					}
					if (camera_no.equals(vo.getEquipment_no())) {
						passChannel = channel;
						break;
					}
				}
				if (passChannel != null) {
					break;
				}
			}
		}
		if(passChannel == null){
			printErr(writer,"PARAM_ERROR","缺少参数值: 无效相机编号");
			return;
		}
		if(passChannel.getManaged_host_no() == null || passChannel.getManaged_host_no().length() == 0){
			printErr(writer,"CONFIG_ERROR","该相机未分配管理主机");
			return;
		}
		com.brasavo.carpark.service.remote.CommonRemoteService commonRemoteService = null;
		if(passChannel.getManaged_host_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			commonRemoteService = (com.brasavo.carpark.service.remote.CommonRemoteService)ServiceUtil.getServiceContext().getService(com.brasavo.carpark.service.remote.CommonRemoteService.class);
		}else{
			Map<String,?> hostmap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
			com.brasavo.carpark.dto.CarparkHost host = (com.brasavo.carpark.dto.CarparkHost)hostmap.get(passChannel.getManaged_host_no());
			if(host == null){
				printErr(writer,"CONFIG_ERROR","该相机配置的管理主机无效");
				return;
			}
			com.brasavo.carpark.RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(),true);
			if(rpc == null){
				printErr(writer,"REQUEST_ERROR","无法连接该相机的管理主机");
				return;
			}
			commonRemoteService = (com.brasavo.carpark.service.remote.CommonRemoteService)rpc.crateRemoteService(com.brasavo.carpark.service.remote.CommonRemoteService.class);
		}
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("camera_no", camera_no);
		requestMap.put("op_soruce","2");
		java.util.Map<String,Object> rpcResultMap = null;
		try {
			rpcResultMap = commonRemoteService.triggerCameraDownPole(requestMap, null);
		} catch (Exception e) {
			printErr(writer,"INVOKE_ERROR","调用失败");
			return;
		}
		if(!"0".equals(rpcResultMap.get("responseCode"))){
			String responseMsg = (String)rpcResultMap.get("responseMsg");
			if(responseMsg == null || responseMsg.length() == 0)
				responseMsg = "操作失败";
			printErr(writer,"OP_ERROR",responseMsg);
			return ;
		}
		String opType = (String)rpcResultMap.get("opType");
		if(opType == null || opType.length() == 0)
			opType = "OP_ERROR";
		if("SUCCESS".equals(opType)){
			Map<String,String> dataMap = new LinkedHashMap<String, String>();
			dataMap.put("code","SUCCESS");
			dataMap.put("msg", "操作成功");
			writer.print(GsonBuilder.create().toJson(dataMap));
		}else{
			String opMsg = (String)rpcResultMap.get("opMsg");
			if(opMsg == null || opMsg.length() == 0)
				opMsg = "操作失败";
			printErr(writer,"OP_ERROR",opMsg);
		}
	}


	/**
	 * Sends a soft recognition trigger to a camera with the same camera lookup and host resolution
	 * as openPole; here the type-33 check and the number match are a single condition, and the
	 * call is triggerCameraSoftReg.
	 */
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
		if (passChannel.getManaged_host_no().equals(
				ServiceUtil.getServiceContext().getLocalHostNo())) {
			// 本地
			commonRemoteService = ServiceUtil.getServiceContext().getService(
					CommonRemoteService.class);
		} else {
			// The host map is generically typed here, so no cast is needed; a host number missing
			// from the map gives CONFIG_ERROR.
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
		requestMap.put("op_soruce", "2");
		Map<String, Object> rpcResultMap;
		try {
			rpcResultMap = commonRemoteService.triggerCameraSoftReg(requestMap, null);
		} catch (Exception e) {
			printErr(writer, "INVOKE_ERROR", "调用失败");
			return;
		}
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
		// Success returns early, so the code after this block handles only non-success opType
		// values.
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

	/**
	 * Reports the connection state of each camera in a comma-separated list. Entries are trimmed
	 * and blank ones skipped, so "c1, ,c2" yields two results. A camera is "1" only when the
	 * context reports CONNECTED; any other state, including none for an unknown number, is "0".
	 */
	@Override
	@ThirdApiService
	public void obtainCamerasSate(Map<String, String> paramMap, PrintWriter writer) {
		String _camera_nos = paramMap.get("camera_nos");
		if (_camera_nos == null || _camera_nos.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: camera_nos");
			return;
		}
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
		// Comparing the Integer with int literals unboxes it, which is why null has to be rejected
		// first.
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

	/**
	 * Lists the attributes of the given configuration type for this project and car park, ordered
	 * by id, mapping attribute_key to item_no and attribute_value to item_value.
	 */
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
			// Non-numeric text fails Integer.valueOf and is echoed as given; a number outside the
			// allowed types is rejected afterwards with the parsed value in the message.
			config_type = Integer.valueOf(_config_type);
		} catch (Exception e) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+_config_type);
			return;
		}
		if (!this.isValidConfigType(config_type)) {
			printErr(writer, "PARAM_ERROR", "无效参数值: config_type:"+config_type);
			return;
		}
		// Project and car park ids come from the service context and scope the query, so
		// attributes of other car parks are never listed.
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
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
			// The limit counts UTF-8 bytes, not characters: 33 three-byte CJK characters (99
			// bytes) pass, while 34 (102 bytes) are rejected.
			if (item_value.getBytes("UTF-8").length > 100) {
				printErr(writer, "PARAM_ERROR", "参数值: item_value长度过长！不能超过100个UTF-8字符");
				return;
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this wrapper only satisfies the checked exception.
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
		// New items take an id from ck_common_seq and use "C" plus that id as their key, so id
		// 1024 gives item_code "C1024"; creation and update times share one timestamp.
		if (attr == null) {
			//新增数据
			Date now = ServiceUtil.getNow();
			CarparkAttribute t = new CarparkAttribute();
			t.setId(commonDaoService.getSequece("ck_common_seq"));
			t.setAttribute_key("C"+t.getId());
			t.setAttribute_type(config_type);
			t.setAttribute_value(item_value);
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
		// The lookup is scoped to the current project and car park, so an item_code from another
		// car park is treated as invalid.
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
		if (attr == null) {
			printErr(writer, "INVALID_ITEM_CODE", "无效item_code");
			return;
		}
		if (!item_value.equals(attr.getAttribute_value())) {
			//更新数据
			CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkAttribute.class));
			updateP.addUpdate("attribute_value", item_value);
			// The update targets the id found by the scoped lookup, so the type, key and scope
			// filters have already been applied.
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
	 * Instance helper that returns null for a null key or map, a missing or empty value, or an
	 * unparsable one. Strings go through Integer.valueOf, Numbers are truncated by intValue (1.9
	 * becomes 1), and other objects are parsed from their toString.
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

	/**
	 * Forwards a pass confirmation choice (option 0 or 1) to the managing host of a channel and
	 * returns the plate number it reports. The channel is looked up directly by number, and host
	 * resolution and error mapping follow the camera handlers, except for how a failed opType is
	 * reported.
	 */
	@Override
	@ThirdApiService
	public void passConfirmOption(Map<String, Object> paramMap, PrintWriter writer) {
		// option may arrive as a string or a number because the parameter map holds objects;
		// anything unparsable counts as missing.
		Integer option = getIntValue("option", paramMap);
		if (option == null) {
			printErr(writer, "PARAM_ERROR", "缺少参数option或值为空或无效值");
			return;
		}
		if (option != 0 && option != 1) {
			printErr(writer, "PARAM_ERROR", "无效option值");
			return;
		}
		String channel_no = (String) paramMap.get("channel_no");
		if (channel_no == null || channel_no.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: channel_no");
			return;
		}
		Map<String, CarparkChannel> tMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		CarparkChannel carparkChannel = null;
		if (tMap != null) {
			carparkChannel = tMap.get(channel_no);
		}
		if (carparkChannel == null) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: 无效通道编号");
			return;
		}
		if (carparkChannel.getManaged_host_no() == null || carparkChannel.getManaged_host_no().length() == 0) {
			printErr(writer, "CONFIG_ERROR", "该通道未分配管理主机");
			return;
		}
		CommonRemoteService commonRemoteService;
		if (carparkChannel.getManaged_host_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
			commonRemoteService = ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
		} else {
			CarparkHost host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap()
					.get(carparkChannel.getManaged_host_no());
			if (host == null) {
				printErr(writer, "CONFIG_ERROR", "该通道配置的管理主机无效");
				return;
			}
			RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext()
					.createRpcReomtecServiceFactory(host.getHost_no(), true);
			if (rpc != null) {
				commonRemoteService = rpc.crateRemoteService(CommonRemoteService.class);
			} else {
				printErr(writer, "REQUEST_ERROR", "无法连接该通道的管理主机");
				return;
			}
		}
		Map<String, String> requestMap = new HashMap<>();
		requestMap.put("channel_no", channel_no);
		// The remote service receives option as a string, for example "1".
		requestMap.put("option", option.toString());
		Map<String, Object> rpcResultMap;
		try {
			rpcResultMap = commonRemoteService.passConfirmOption(requestMap, null);
		} catch (Exception ex) {
			printErr(writer, "INVOKE_ERROR", "调用失败");
			return;
		}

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
		if ("SUCCESS".equals(opType)) {// 处理成功
			Map<String, String> dataMap = new LinkedHashMap<>();
			dataMap.put("code", "SUCCESS");
			dataMap.put("msg", "操作成功");
			dataMap.put("plate_number", (String) rpcResultMap.get("plate_number"));
			writer.print(GsonBuilder.create().toJson(dataMap));
			return;
		}

		String opMsg = (String) rpcResultMap.get("opMsg");
		if (opMsg == null || opMsg.length() == 0) {
			opMsg = "操作失败";
		}
		// Unlike the camera handlers, a non-success opType becomes the error code itself, so an
		// opType of "X" yields code "X"; a blank one has already been replaced with OP_ERROR.
		printErr(writer, opType, opMsg);
	}

	@Override
	@ThirdApiService
	public void rmPresenceRecord(Map<String, Object> paramMap, PrintWriter writer) {
		String plate_number = (String) paramMap.get("plate_number");
		if (plate_number == null || plate_number.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: plate_number");
			return;
		}

		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		List<CarparkPresenceRecord> list = commonDaoService.selectList(
				new SearchParam().setQueryFields(new String[] { "id", "enter_record_no" }).addEQ("enter_plate", plate_number)
						.setOrerbySql("id"),
				CarparkPresenceRecord.class, null);
				if (list != null && !list.isEmpty()) {
					RecordSaveService recordSaveService = ServiceUtil.getServiceContext().getService(RecordSaveService.class);
					Date opTime = ServiceUtil.getNow();
					for (CarparkPresenceRecord record : list) {
						recordSaveService.removeCarparkPresenceRecord(record.getId(), "thirdPart", "第三方程序", opTime, true);
					}
				}

				Map<String, String> dataMap = new LinkedHashMap<>();
				dataMap.put("code", "SUCCESS");
				dataMap.put("msg", "操作成功");
				writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@Override
	@ThirdApiService
	public void queryAllPassChannel(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, ChannelArea> channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();
		List<Map<String, Object>> dataList = new ArrayList<>(channelMap.size());
		Map<String, Object> cMap;
		CarparkHost host;
		List<Map<String, String>> areaList;
		Map<String, String> areaMap;
		ChannelArea caL;
		for (CarparkChannel channel : channelMap.values()) {
			cMap = new LinkedHashMap<>();
			cMap.put("channel_no", channel.getChannel_no());
			cMap.put("channel_name", channel.getChannel_name());
			// Host fields are left out entirely when the channel has no managing host number or
			// the number is not in the host map.
			if (channel.getManaged_host_no() != null && channel.getManaged_host_no().length() > 0) {
				host = hostMap.get(channel.getManaged_host_no());
				if (host != null) {
					cMap.put("managed_host_no", host.getHost_no());
					cMap.put("managed_host_name", host.getHost_name());
					cMap.put("managed_host_ip", host.getHost_ip());
				}
			}
			areaList = new LinkedList<>();
			caL = channelAreaMap.get(channel.getChannel_no());
			if (caL != null) {
				if (caL.getEnterAreas() != null && !caL.getEnterAreas().isEmpty()) {
					for (CarparkArea area : caL.getEnterAreas()) {
						areaMap = new LinkedHashMap<>();
						areaMap.put("area_no", area.getArea_no());
						areaMap.put("area_name", area.getArea_name());
						// area_level is sent as a string, matching the string values used
						// elsewhere in the response.
						areaMap.put("area_level", area.getArea_level().toString());
						// 0: entering the area
						areaMap.put("channel_direction", String.valueOf(0));
						areaList.add(areaMap);
					}
				}
				if (caL.getExitAreas() != null && !caL.getExitAreas().isEmpty()) {
					for (CarparkArea area : caL.getExitAreas()) {
						areaMap = new LinkedHashMap<>();
						areaMap.put("area_no", area.getArea_no());
						areaMap.put("area_name", area.getArea_name());
						areaMap.put("area_level", area.getArea_level().toString());
						// 1: leaving the area
						areaMap.put("channel_direction", String.valueOf(1));
						areaList.add(areaMap);
					}
				}
			}
			cMap.put("areaList", areaList);
			dataList.add(cMap);
		}

		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		dataMap.put("data", dataList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@Override
	@ThirdApiService
	public void queryAllCarType(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		List<Map<String, Object>> dataList = new ArrayList<>(carparkTypeMap.size());
		Map<String, Object> cMap;
		for (CarparkCarType t : carparkTypeMap.values()) {
			cMap = new LinkedHashMap<>();
			cMap.put("car_type_no", t.getCar_type_no());
			cMap.put("car_type_name", t.getCar_type_name());
			dataList.add(cMap);
		}
		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		dataMap.put("data", dataList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@Override
	@ThirdApiService
	public void queryAllPassportType(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
				.getPassportTypeMap();
		List<Map<String, Object>> dataList = new ArrayList<>(passportTypeTypeMap.size());
		Map<String, Object> cMap;
		for (CarparkPassportType t : passportTypeTypeMap.values()) {
			cMap = new LinkedHashMap<>();
			cMap.put("passport_type_no", t.getPassport_type_no());
			cMap.put("passport_type_name", t.getPassport_type_name());
			cMap.put("pass_type", t.getPass_type().toString());
			cMap.put("use_muti_car", t.getUse_muti_car().toString());
			dataList.add(cMap);
		}
		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		dataMap.put("data", dataList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@Override
	@ThirdApiService
	public void queryRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passportTableName = daoService.getTableName(CarparkPassport.class);
		String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
		// The selected fields are every passport column plus the owner's contact columns from the
		// join alias b.
		String[] queryStr = { "a.*", "b.car_owner_name", "b.id_number", "b.driver_number", "b.address", "b.phone_number",
		"b.email" };
		StringBuilder sbr = new StringBuilder(128);
		sbr.append(passportTableName).append(" a LEFT JOIN ").append(carOwnerTableName).append(" b ON a.car_owner_no=b.car_owner_no");
		SearchParam sp = new SearchParam(sbr.toString());
		// register_plate is matched exactly as sent (not upper-cased); the keys ending in _nos
		// accept comma-separated lists and become IN conditions.
		setStringQuery(sp, paramMap, "register_plate", "a.register_plate", false);
		setStringQuery(sp, paramMap, "passport_type_nos", "a.passport_type_no", true);
		setStringQuery(sp, paramMap, "car_type_nos", "a.car_type_no", true);
		setIntQuery(sp, paramMap, "passport_state", "a.passport_state");
		// Deadline bounds take date-only values. The end bound is made exclusive on the following
		// midnight, so a deadline_end of day D keeps every deadline up to D 23:59:59.
		Date deadline_begin = getDate(paramMap, "deadline_begin", false);
		if (deadline_begin != null) {
			sp.addGTE("a.deadline", deadline_begin);
		}
		Date deadline_end = getDate(paramMap, "deadline_end", false);
		if (deadline_end != null) {
			Calendar cl = Calendar.getInstance();
			cl.setTime(deadline_end);
			cl.add(Calendar.DAY_OF_YEAR, 1);
			sp.addLT("a.deadline", cl.getTime());
		}

		setStringQuery(sp, paramMap, "car_owner_no", "a.car_owner_no", false);
		setStringQuery(sp, paramMap, "car_owner_name", "b.car_owner_name", false);
		setStringQuery(sp, paramMap, "id_number", "b.id_number", false);
		setStringQuery(sp, paramMap, "phone_number", "b.phone_number", false);
		sp.setOrder_by("a.id");
		sp.setQueryFields(queryStr);
		// getPagination clamps the page size and page; gotoPage is saved before the query so it
		// can be compared with the page count the query reports.
		Pagination pagination = getPagination(paramMap);
		int gotoPage = pagination.getGotoPage();
		List<Map<String, Object>> recordList = daoService.selectList(sp, pagination);
		if (recordList != null && !recordList.isEmpty()) {
			// When the requested page lies past the last page, the returned rows are discarded and
			// the requested page number is put back, so asking for page 9 of 3 yields empty data
			// with currentPage 9.
			if (gotoPage > pagination.getTotalPages()) {
				recordList = new LinkedList<>();
				pagination.setGotoPage(gotoPage);
				pagination.setCurrentPage(gotoPage);
			}
		}
		List<Map<String, Object>> dataList = new LinkedList<>();
		if (recordList != null && !recordList.isEmpty()) {
			// Dates in this response are formatted date-only, unlike the date-time handlers.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Map<String, Object> dMap;
			Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache()
					.getPassportTypeMap();
			Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			for (Map<String, Object> dataMap : recordList) {
				dMap = new LinkedHashMap<>();
				dMap.put("register_plate", dataMap.get("register_plate"));
				String car_type_no = (String) dataMap.get("car_type_no");
				if (car_type_no != null && car_type_no.length() > 0) {
					// Car type and passport type codes missing from the cache are left out of the
					// row rather than causing an error.
					CarparkCarType carType = carparkTypeMap.get(car_type_no);
					if (carType != null) {
						dMap.put("car_type_no", carType.getCar_type_no());
						dMap.put("car_type_name", carType.getCar_type_name());
					}
				}
				String passport_type_no = (String) dataMap.get("passport_type_no");
				if (passport_type_no != null && passport_type_no.length() > 0) {
					CarparkPassportType t = passportTypeTypeMap.get(passport_type_no);
					if (t != null) {
						dMap.put("passport_type_no", t.getPassport_type_no());
						dMap.put("passport_type_name", t.getPassport_type_name());
						dMap.put("pass_type", t.getPass_type().toString());
						dMap.put("use_muti_car", t.getUse_muti_car().toString());
					}
				}

				if (dataMap.get("passport_state") != null) {
					dMap.put("passport_state", dataMap.get("passport_state").toString());
				}
				Date deadline = (Date) dataMap.get("deadline");
				if (deadline != null) {
					dMap.put("deadline", df.format(deadline));
				}
				Date start_date = (Date) dataMap.get("start_date");
				if (start_date != null) {
					dMap.put("start_date", df.format(start_date));
				}
				Date stop_date = (Date) dataMap.get("stop_date");
				if (stop_date != null) {
					dMap.put("stop_date", df.format(stop_date));
				}
				if (dataMap.get("balance") != null) {
					dMap.put("balance", dataMap.get("balance").toString());
				}
				dMap.put("car_owner_no", dataMap.get("car_owner_no"));
				dMap.put("car_owner_name", dataMap.get("car_owner_name"));
				dMap.put("id_number", dataMap.get("id_number"));
				dMap.put("address", dataMap.get("address"));
				dMap.put("phone_number", dataMap.get("phone_number"));
				dataList.add(dMap);
			}
		}

		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		dataMap.put("recordsCount", String.valueOf(pagination.getRecordsCount()));
		dataMap.put("totalPages", String.valueOf(pagination.getTotalPages()));
		dataMap.put("pageSize", String.valueOf(pagination.getPageSize()));
		dataMap.put("currentPage", String.valueOf(pagination.getCurrentPage()));
		dataMap.put("data", dataList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@Override
	@ThirdApiService
	public void addRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {
		
	
		String register_plate = paramMap.get("register_plate");
		
		if(register_plate == null || register_plate.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: register_plate");
			return;
		}
		
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passportTableName  = daoService.getTableName(CarparkPassport.class);
		
		// The duplicate check uses the trimmed, upper-cased plate, so " ab123" or "ab123" is
		// matched against a stored "AB123".
		CarparkPassport passport = daoService.selectOne(new SearchParam(passportTableName).addEQ("register_plate", register_plate.trim().toUpperCase()),CarparkPassport.class);
		if(passport != null) {
			printErr(writer, "PLATE_EXIST_ERROR", "车牌号：" + register_plate + "已经存在");
			return;
		}
		
		// The normalized plate must be 5 to 9 characters long, at most 20 UTF-8 bytes, and free of
		// single and double quotes; "AB1234" (6 characters) passes and "AB123456789" (11) fails.
		register_plate = register_plate.trim().toUpperCase();
		try{
			if(register_plate.length() < 5 || register_plate.length() >=10 || register_plate.getBytes("UTF-8").length > 20 ||  register_plate.indexOf("'") != -1 || register_plate.indexOf('"') != -1){
				printErr(writer, "INVALID_PARAM_ERROR", "车牌号:" + register_plate + "错误");
				return;
			}
		}catch (Exception ex) {
			// getBytes for UTF-8 is the only call here that can throw, so this rethrow only
			// satisfies the compiler.
			throw new RuntimeException(ex.getMessage() , ex);	
		}
		
		
		
		
		String car_type_no = paramMap.get("car_type_no");
		if(car_type_no == null || car_type_no.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: car_type_no");
			return;
		}
		
		String passport_type_no =  paramMap.get("passport_type_no");
		if(passport_type_no == null || passport_type_no.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: passport_type_no");
			return;
		}
		
		// Both codes must exist in the configuration cache; the car type is checked before the
		// passport type.
		Map<String, CarparkPassportType>  passportTypeTypeMap  = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		
		Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		CarparkCarType carType = carparkTypeMap.get(car_type_no);
		if(carType == null) {
			printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: car_type_no:"+car_type_no);
			return;
		}
		CarparkPassportType passportType = passportTypeTypeMap.get(passport_type_no);
		if(passportType == null) {
			printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_type_no:"+passport_type_no);
			return;
		}
		
		String _passport_state = paramMap.get("passport_state");
		if(_passport_state == null || _passport_state.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数值: passport_state");
			return;
		}
		
		// The state must parse as an integer before the 0-or-1 rule below is applied.
		int passport_state = 0;
		try{
			passport_state = Integer.parseInt(_passport_state);
		}catch (Exception ex) {
			printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_state:"+_passport_state);
			return;
		}
		
		//新注册的车牌状态只能是0或1
		if(passport_state != 1 && passport_state != 0) {
			printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_state:"+_passport_state + ", 新注册的车牌只能取0,1");
			return;
		}
		
		// A deadline longer than 10 characters is parsed as a full date-time; exactly 10
		// characters is taken as a date with 23:59:59 appended; any other length, or a failure of
		// the date form, is an error. A long value that fails the full parse falls through to the
		// length check and is rejected.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date deadline = null;
		String _deadline = paramMap.get("deadline");
		if(_deadline != null && _deadline.length() > 0) {
			
			try{
				if(_deadline.length() > 10) {
					deadline = df.parse(_deadline);
				}
			}catch (Exception e) {}
			if(deadline == null) {
				if(_deadline.length() == 10) {
					try{
						deadline = df.parse(_deadline + " 23:59:59");
					}catch (Exception ex) {
						printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: deadline:"+_deadline + ", 日期格式错误，应该为yyyy-MM-dd, 或者 yyyy-MM-dd HH:mm:ss");
						return;
					}
				}else {
					printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: deadline:"+_deadline + ", 日期格式错误，应该为yyyy-MM-dd, 或者 yyyy-MM-dd HH:mm:ss ");
					return;
				}
			}
		}
		
		
		// Without a supplied deadline, only pass type 2 gets a default; every other pass type
		// keeps a null deadline.
		if(deadline == null) {
			
			if(passportType.getPass_type().intValue() == 2) {
				//默认截止到昨天最后一秒
				Calendar cl =  Calendar.getInstance();
				cl.set(Calendar.MILLISECOND, 0);
				cl.set(Calendar.SECOND, 0);
				cl.set(Calendar.MINUTE, 0);
				cl.set(Calendar.HOUR_OF_DAY, 0);
				cl.add(Calendar.SECOND, -1);
				deadline = cl.getTime();
			}
		}
			
		
		// Same parsing rules as the deadline, except that the date-only form is taken as 00:00:00,
		// the start of that day.
		Date start_date = null;
		String _start_date = paramMap.get("start_date");
		if(_start_date != null && _start_date.length() > 0) {
			
			
			if(_start_date.length() > 10) {
				try{
					start_date = df.parse(_start_date);
				}catch (Exception e) {}
				
			}
			if(start_date == null) {
				if(_start_date.length() == 10) {
					try{
						start_date = df.parse(_start_date + " 00:00:00");
					}catch (Exception ex) {
						printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: start_date:"+_start_date + ", 日期格式错误，应该为yyyy-MM-dd, 或 yyyy-MM-dd HH:mm:ss");
						return;
					}
				}else {
					printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: start_date:"+_start_date + ", 日期格式错误，应该为yyyy-MM-dd, 或 yyyy-MM-dd HH:mm:ss");
					return;
				}
			}
		}
		// An absent start date defaults to midnight at the start of today.
		if(start_date == null) {
			Calendar cl =  Calendar.getInstance();
			cl.set(Calendar.MILLISECOND, 0);
			cl.set(Calendar.SECOND, 0);
			cl.set(Calendar.MINUTE, 0);
			cl.set(Calendar.HOUR_OF_DAY, 0);
			start_date = cl.getTime();
		}
		
		
		// Any value BigDecimal accepts is taken, negative amounts included; an absent balance
		// becomes Constants.MONEY_ZERO.
		BigDecimal balance = null;
		String _balance = paramMap.get("balance");
		if(_balance != null && _balance.length() > 0) {
			try{
				balance = new BigDecimal(_balance);
			}catch (Exception ex) {
				printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: balance:"+_balance  + ", 必须是数字");
				return;
			}
		}
		
		if(balance == null) {
			balance = Constants.MONEY_ZERO;
		}
		
		
		
		
		String car_owner_no		= paramMap.get("car_owner_no");
		String car_owner_name	= paramMap.get("car_owner_name");
		
		
		
		String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
		
		//优先根据车主代码查找
		CarparkCarOwner carOwner = null;
		// An existing owner is looked up only by car_owner_no; when none is found, a new owner may
		// be built from the request.
		if(car_owner_no != null && car_owner_no.length() > 0) {
		
			carOwner = daoService.selectOne(new SearchParam(carOwnerTableName).addEQ("car_owner_no", car_owner_no), CarparkCarOwner.class);
			
		}
		
		
		if(carOwner == null) {
			
			String address = paramMap.get("address");
			String phone_number = paramMap.get("phone_number");
			String id_number = paramMap.get("id_number");
			
			// A new owner is built when a number, name, address or ID number is given; a phone
			// number alone does not trigger it, though it is stored when an owner is built.
			boolean needCreateNew = false;
			if(car_owner_no != null && car_owner_no.length() > 0) {
				needCreateNew = true;
			}else if(car_owner_name != null && car_owner_name.length() > 0) {
				needCreateNew = true;
			}else if(address != null && address.length() > 0) {
				needCreateNew = true;
			}else if(id_number != null && id_number.length() > 0) {
				needCreateNew = true;
			}
			if(!needCreateNew) {
				//车证类型不为0, 或者是允许多辆车使用同一车证的类型, 也要保存车主数据
				if(passportType.getPass_type().intValue() != 0 || passportType.getUse_muti_car() != 0) {
					needCreateNew = true;
				}
			}
			if(needCreateNew) {
				
				
				carOwner = new CarparkCarOwner();
				if(car_owner_no != null && car_owner_no.length() > 0) {
					carOwner.setCar_owner_no(car_owner_no);
				}
				// A missing owner name gets the placeholder name, and the name and address pass
				// through ServiceUtil.getString with limits of 45 and 200.
				if(car_owner_name == null || car_owner_name.length() == 0)   {
					car_owner_name = "未知";
				}
				carOwner.setCar_owner_name(ServiceUtil.getString(car_owner_name, 45));
				
				if(id_number != null && id_number.length() > 0) {
					// An invalid ID number or phone number stops the request before anything has
					// been written.
					if(!ValidateUtil.isIDCard(id_number)) {
						printErr(writer, "INVALID_PARAM_ERROR", "身份证号错误:"+id_number);
						return;
					}
					carOwner.setId_number(id_number);
				}
				if(address != null && address.length() > 0) {
					carOwner.setAddress(ServiceUtil.getString(address, 200));
				}
				if(phone_number != null && phone_number.length() > 0) {
					if(!ValidateUtil.isCellPhone(phone_number)) {
						printErr(writer, "INVALID_PARAM_ERROR", "手机号错误:"+phone_number);
						return;
					}
					carOwner.setPhone_number(phone_number);
				}
				
				carOwner.setSex(0);
				carOwner.setCreated_time(ServiceUtil.getNow());
				carOwner.setLast_updated_time(ServiceUtil.getNow());
				carOwner.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				carOwner.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				
			}
		}
		
		
		// The normalized plate serves as both the passport number and the registered plate; the
		// fixed medium type 6 and registration source 3 are stored as given.
		passport = new CarparkPassport();
		passport.setBalance(balance);
		passport.setCar_color("");
		passport.setCar_logo("");
		passport.setCar_type_no(car_type_no);
		passport.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		passport.setCash_pledge(Constants.MONEY_ZERO);
		passport.setCreated_time(ServiceUtil.getNow());
		passport.setDeadline(deadline);
		passport.setForbid_online_pay(0);
		passport.setIc_as_id(1);
		passport.setIc_key("");
		passport.setIc_sector("");
		passport.setLast_updated_time(ServiceUtil.getNow());
		passport.setMedium_type(6);
		passport.setNumber_times(0);
		passport.setParking_space_no("");
		passport.setPassport_number(register_plate);
		passport.setPassport_state(passport_state);
		passport.setPassport_type_no(passport_type_no);
		passport.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		passport.setReg_source(3);
		passport.setReg_time(ServiceUtil.getNow());
		passport.setRegister_plate(register_plate);
		passport.setRemain_hours(0);
		passport.setRemark("");
		passport.setStart_date(start_date);
		passport.setStop_date(null);
		passport.setSurface_number("");
		passport.setValid_date(null);
		passport.setVehicle_number("");
		
		// Only an owner built in this call has a null id, so an owner found by number is linked
		// but never inserted again.
		boolean needCreadCarOwner = false;
		
		
		if(carOwner != null) {
			
			needCreadCarOwner = carOwner.getId() == null;
			if(needCreadCarOwner) {
				carOwner.setId(daoService.getSequece("ck_common_seq"));
				// A generated owner number is "C" plus the new id, so id 5001 gives "C5001"; the
				// owner draws its id from ck_common_seq before the passport does.
				if(carOwner.getCar_owner_no() == null || carOwner.getCar_owner_no().length() == 0) {
					carOwner.setCar_owner_no("C"+carOwner.getId().toString());
				}
				
			}
			
			passport.setCar_owner_no(carOwner.getCar_owner_no());
		}
		
		passport.setId(daoService.getSequece("ck_common_seq"));
		// The passport number follows the same "C" plus id pattern as the owner and item codes.
		passport.setPassport_no("C"+passport.getId());
		

		
		// The log text names the plate, the pass type label from Constants.getPassTypeMap, the
		// type and car type names, and the owner name unless it is the placeholder.
		StringBuilder op_des = new StringBuilder(128);
		op_des.append("第三方系统调用注册车牌:").append(passport.getRegister_plate()).append(",类型:");
		op_des.append(Constants.getPassTypeMap().get(passportType.getPass_type()));
		op_des.append(",类型名:").append(passportType.getPassport_type_name());
		
		op_des.append(",车辆类型:").append(carType.getCar_type_name());
		
		if(carOwner != null && carOwner.getCar_owner_name() != null && carOwner.getCar_owner_name().length() > 0 && !"未知".equals(carOwner.getCar_owner_name())) {
			op_des.append(",所属车主:").append(carOwner.getCar_owner_name());
		}
		
		
		CarparkOperationLog opLog = new CarparkOperationLog();
		opLog.setOp_cat(Constants.LOG_OP_CAT_1);
		opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_1);
		opLog.setOp_time(ServiceUtil.getNow());
		opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
		opLog.setOp_user_code("OHTER_SYS");
		opLog.setOp_user_name("其他系统");
		opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		
		ApplicationService applicationService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The log id comes from a separate local record sequence provided by ApplicationService.
		opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
		
		
		// The inserts share one SqlSession: any exception rolls back all of them and is rethrown,
		// so no JSON is written in that case, and the session is closed on every path.
		SqlSession session = daoService.openSqlSession();
		try{
			
			daoService.insert(session, passport);

			if(carOwner != null && needCreadCarOwner) {
				daoService.insert(session, carOwner);
			}
			
			daoService.insert(session, opLog);
			
			session.commit();
		}catch (Exception ex) {
			session.rollback();
			throw ex;
		}finally{
			session.close();
		}
		
		Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

    /**
     * 修改登记的车辆信息
     * @param paramMap
     * @param writer
     */
    @ThirdApiService
    @Override
    public void modifyRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {
        String register_plate = paramMap.get("register_plate");
        // The log type starts as the plain modification type and is replaced by the
        // state-transition branches below.
        int logType = Constants.LOG_OP_TYPE_CAT_1_2;

        if(register_plate == null || register_plate.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: register_plate");
            return;
        }
        register_plate = register_plate.toUpperCase();
        CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        String passportTableName = daoService.getTableName(CarparkPassport.class);
        CarparkPassport passport = (CarparkPassport)daoService.selectOne(new SearchParam(passportTableName).addEQ("register_plate", register_plate ), CarparkPassport.class);
        if(passport == null) {
            printErr(writer, "PLATE_NOT_FOUND", "车牌号：" + register_plate + "不存在");
            return;
        }

        StringBuilder op_des = new StringBuilder(128);
        op_des.append("第三方系统调用修改,");
        // The log prefix labels passport_number one way for medium type 6 and another way for any
        // other medium type.
        if(passport.getMedium_type().intValue() == 6) {
            op_des.append("车牌:").append(passport.getPassport_number());
        } else {
            op_des.append("卡号:").append(passport.getPassport_number());
        }

        CommonParam updatePassport = new CommonParam(passportTableName);

        Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();


        //参数检查车型
        String car_type_no = paramMap.get("car_type_no");
        // A car type change is allowed in any state but must name a cached car type.
        if(car_type_no != null && car_type_no.length() > 0) {
            CarparkCarType carType = carparkTypeMap.get(car_type_no);
            if(carType == null) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: car_type_no:" + car_type_no);
                return;
            }
            if(!car_type_no.equals(passport.getCar_type_no())) {
                updatePassport.addUpdate("car_type_no", car_type_no);
                op_des.append(",修改车型为:").append(carType.getCar_type_name());
            }
        }

        //参数检查车牌/卡类型
        String passport_type_no = paramMap.get("passport_type_no");
        if(passport_type_no != null && passport_type_no.length() > 0) {
            CarparkPassportType passportType = passportTypeTypeMap.get(passport_type_no);
            if(passportType == null) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_type_no:" + passport_type_no);
                return;
            }
            // A passport type change needs the current state to be 0; sending the current type
            // again is accepted in any state because nothing changes.
            if(!passport_type_no.equals(passport.getPassport_type_no())) {
                if(passport.getPassport_state().intValue() != 0) {
                    printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可修改车牌/卡类型");
                    return;
                }

                updatePassport.addUpdate("passport_type_no", passport_type_no);
                op_des.append(",修改类型为:").append(passportType.getPassport_type_name());
            }
        }

        //参数检查车开始日期
        String _start_date = paramMap.get("start_date");
        // Start date parsing matches addRegisterPlate, and a change is detected by comparing
        // milliseconds, so resending the stored value skips both the update and the state check.
        if(_start_date != null && _start_date.length() > 0) {
            Date start_date = null;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if(_start_date.length() > 10) {
                try {
                    start_date = df.parse(_start_date);
                } catch (Exception ex) {}
            }
            if(start_date == null)
            {
                if(_start_date.length() != 10) {
                    printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: start_date:" + _start_date + ", 日期格式错误，应该为yyyy-MM-dd, 或 yyyy-MM-dd HH:mm:ss");
                    return;
                }
                try {
                    start_date = df.parse(_start_date + " 00:00:00");
                } catch (Exception ex) {
                    printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: start_date:" + _start_date + ", 日期格式错误，应该为yyyy-MM-dd, 或 yyyy-MM-dd HH:mm:ss");
                    return;
                }
            }

            if(passport.getStart_date() == null || passport.getStart_date().getTime() != start_date.getTime()) {
                if(passport.getPassport_state().intValue() != 0) {
                    printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可修改启用或开始日期");
                    return;
                }

                updatePassport.addUpdate("start_date", start_date);
                op_des.append(",修改启用日期为:").append(_start_date);
            }
        }

        //参数检查车截止日期
        String _deadline = paramMap.get("deadline");
        if(_deadline != null && _deadline.length() > 0) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date deadline = null;
            try {
                if(_deadline.length() > 10) {
                    deadline = df.parse(_deadline);
                }
            } catch (Exception ex) {}

            if(deadline == null) {
                if(_deadline.length() != 10) {
                    printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: deadline:" + _deadline + ", 日期格式错误，应该为yyyy-MM-dd, 或者 yyyy-MM-dd HH:mm:ss");
                    return;
                }
                try {
                    deadline = df.parse(_deadline + " 23:59:59");
                } catch (Exception ex) {
                    printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: deadline:" + _deadline + ", 日期格式错误，应该为yyyy-MM-dd, 或者 yyyy-MM-dd HH:mm:ss");
                    return;
                }
            }

            // The deadline follows the same pattern: 10-character dates become 23:59:59, and only
            // a real change needs state 0.
            if(passport.getDeadline() == null || passport.getDeadline().getTime() != deadline.getTime()) {
                if(passport.getPassport_state().intValue() != 0) {
                    printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可修改有效期限");
                    return;
                }

                updatePassport.addUpdate("deadline", deadline);
                op_des.append(",修改有效期为:").append(_deadline);
            }
        }

        //参数检查车余额
        String _balance = paramMap.get("balance");
        if(_balance != null && _balance.length() > 0) {
            BigDecimal balance = null;
            try {
                balance = new BigDecimal(_balance);
            } catch (Exception ex) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: balance:" + _balance + ", 必须是数字");
                return;
            }

            // Balances are compared through doubleValue, so "10" and "10.00" count as equal and
            // cause no update.
            if(passport.getBalance() == null || passport.getBalance().doubleValue() != balance.doubleValue()) {
                if(passport.getPassport_state().intValue() != 0) {
                    printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可修改余额");
                    return;
                }

                updatePassport.addUpdate("balance", balance);
                op_des.append(",修改有余额为:").append(_balance);
            }
        }

        //参数检查车通行状态
        String _passport_state = paramMap.get("passport_state");
        if(_passport_state != null && _passport_state.length() > 0) {
            int passport_state;
            try {
                passport_state = Integer.parseInt(_passport_state);
            } catch (Exception ex) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_state:" + _passport_state);
                return;
            }

            // Only states 0, 1 and 2 are accepted here, and nothing is done when the requested
            // state equals the current one.
            if(passport_state != 1 && passport_state != 0 && passport_state != 2) {
                printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: passport_state:" + _passport_state + ", 新注册的车牌只能取0,1,2");
                return;
            }


            if(passport_state != passport.getPassport_state().intValue()) {
                if(passport_state == 0) {
                    // Re-enabling from state 2 sets a new start date, which is today by default.
                    // When the stop date lies before today and the car has an entry record at area
                    // level 1 whose entry day is not after today, the start becomes the later of
                    // the entry day and the stop day: stopped on day 10, today day 20, entered day
                    // 15 gives day 15; entered day 5 gives day 10.
                    if(passport.getPassport_state().intValue() == 2) {
                        Calendar cl = Calendar.getInstance();
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        Date today = cl.getTime();
                        Date startDate = today;
                        Date stop_date = null;

                        if(passport.getStop_date() != null) {
                            cl.setTime(passport.getStop_date());
                            cl.set(Calendar.MILLISECOND, 0);
                            cl.set(Calendar.SECOND, 0);
                            cl.set(Calendar.MINUTE, 0);
                            cl.set(Calendar.HOUR_OF_DAY, 0);

                            stop_date = cl.getTime();
                            long stop_date_mills = stop_date.getTime();
                            long today_mills = today.getTime();
                            if(today_mills > stop_date_mills) {
                                // The presence lookup matches the passport number and medium type
                                // at area level 1, scoped to the current car park and project.
                                CarparkPresenceRecord record = (CarparkPresenceRecord)daoService.selectOne(new SearchParam().setQueryFields(new String[]{"enter_time"})
                                        .addEQ("passport_number", passport.getPassport_number())
                                        .addEQ("medium_type", passport.getMedium_type())
                                        .addEQ("area_level", Integer.valueOf(1))
                                        .addEQ("carpark_id", Integer.valueOf(ServiceUtil.getServiceContext().getCarparkId()))
                                        .addEQ("project_id", Integer.valueOf(ServiceUtil.getServiceContext().getProjectId())), CarparkPresenceRecord.class);
                                Date enter_time = null;
                                if(record != null) {
                                    if(record.getEnter_time() != null) {
                                        enter_time = record.getEnter_time();
                                    }
                                }

                                if(enter_time != null) {
                                    cl.setTime(enter_time);
                                    cl.set(Calendar.MILLISECOND, 0);
                                    cl.set(Calendar.SECOND, 0);
                                    cl.set(Calendar.MINUTE, 0);
                                    cl.set(Calendar.HOUR_OF_DAY, 0);

                                    long enter_time_mills = cl.getTimeInMillis();
                                    if(enter_time_mills <= today_mills) //进场时间合法
                                    {
                                        if(enter_time_mills > stop_date_mills) {
                                            startDate = cl.getTime();
                                        } else {
                                            startDate = stop_date;
                                        }
                                    }
                                }
                            }
                        }

                        // The deadline before stopping is read from deadline, or from valid_date,
                        // where stopping copies it.
                        Date deadLine = null;
                        if(passport.getDeadline() != null) {
                            deadLine = passport.getDeadline();
                        } else if(passport.getValid_date() != null) {
                            deadLine = passport.getValid_date();
                        }

                        Date afterDeadline = null;

                        if(deadLine != null )
                        {
                            // When the new start falls after the stop date and the deadline does
                            // not lie before it, the whole days left between the stop day and the
                            // deadline's day are added to the start. Stop day 10, deadline day 25,
                            // start day 15 gives 15 days and a new deadline of day 30; otherwise
                            // the deadline is kept.
                            if(stop_date != null // 停用时间不为空
                               && startDate.getTime() > stop_date.getTime() //启用时间大于停用时间
                                ) {
                                //当有效时间小于停用时间的时候是原值
                                if(deadLine.getTime() < stop_date.getTime()) {
                                    afterDeadline = deadLine;
                                } else {
                                    cl.setTime(deadLine);
                                    cl.set(Calendar.MILLISECOND, 0);
                                    cl.set(Calendar.SECOND, 0);
                                    cl.set(Calendar.MINUTE, 0);
                                    cl.set(Calendar.HOUR_OF_DAY, 0);
                                    // TimeUnit.toDays truncates, so a partial day is dropped; zero
                                    // or fewer days keep the original deadline.
                                    int rdays = (int)TimeUnit.MILLISECONDS.toDays(cl.getTimeInMillis() - stop_date.getTime());
                                    if(rdays > 0)
                                    {
                                        cl.setTime(startDate);
                                        cl.add(Calendar.DATE, rdays);
                                        afterDeadline = cl.getTime();
                                    } else {
                                        afterDeadline = deadLine;
                                    }
                                }
                            } else {
                                afterDeadline = deadLine;
                            }
                        }

                        op_des.append("启用车牌/卡");
                        updatePassport.addUpdate("passport_state", Integer.valueOf(0));
                        updatePassport.addUpdate("stop_date = NULL");// 只有停用的登记才会停用日期

                        Date newDeadLine = null;
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                        // The new deadline is moved to 23:59:59 of its day and the start date to
                        // midnight before both are stored.
                        if(afterDeadline != null) {
                            cl.setTime(afterDeadline);
                            cl.set(Calendar.MILLISECOND, 0);
                            cl.set(Calendar.SECOND, 59);
                            cl.set(Calendar.MINUTE, 59);
                            cl.set(Calendar.HOUR_OF_DAY, 23);
                            newDeadLine = cl.getTime();
                        }

                        if(newDeadLine != null) {
                            updatePassport.addUpdate("deadLine", newDeadLine);
                        }

                        if(startDate != null) {
                            cl.setTime(startDate);
                            cl.set(Calendar.MILLISECOND, 0);
                            cl.set(Calendar.SECOND, 0);
                            cl.set(Calendar.MINUTE, 0);
                            cl.set(Calendar.HOUR_OF_DAY, 0);
                            startDate = cl.getTime();
                            updatePassport.addUpdate("start_date", startDate);
                        }

                        // The log records the new start and deadline next to the original ones,
                        // formatted date-only.
                        op_des.append(",启用日期:").append(df.format(startDate));
                        if(newDeadLine != null)
                        {
                            op_des.append(",启用后有效期:").append(df.format(newDeadLine));
                        }

                        if(passport.getStart_date() != null) {
                            op_des.append(",原启用日期:").append(df.format(passport.getStart_date()));
                        }

                        if(deadLine != null) {
                            op_des.append(",原有效期:").append(df.format(deadLine));
                        }

                        logType = Constants.LOG_OP_TYPE_CAT_1_5;
                    } else {
                        // Moving from any state other than 2 to 0 only sets the state; the log
                        // type changes only when the passport leaves state 1.
                        updatePassport.addUpdate("passport_state", Integer.valueOf(0));
                        if(passport.getPassport_state().intValue() == 1) {
                            op_des.append(",被解除黑名单");
                            logType = Constants.LOG_OP_TYPE_CAT_1_3;
                        } else {
                            op_des.append(",被启用");
                        }
                    }
                } else if(passport_state == 2) {
                    // Stopping is allowed only from state 0.
                    if(passport.getPassport_state().intValue() != 0)
                    {
                        printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可停用");
                        return;
                    }

                    String _stop_date = paramMap.get("stop_date");
                    Date stop_date = null;
                    // A supplied stop date must be yyyy-MM-dd and is used as given; only an absent
                    // one falls back to today at midnight.
                    if(_stop_date != null && _stop_date.length() > 0) {
                        try {
                            stop_date = new SimpleDateFormat("yyyy-MM-dd").parse(_stop_date);
                        } catch (Exception ex) {
                            printErr(writer, "INVALID_PARAM_ERROR", "无效参数值: stop_date:" + _stop_date + ", 日期格式错误，应该为yyyy-MM-dd");
                            return;
                        }
                    }

                    if(stop_date == null) {
                        Calendar cl = Calendar.getInstance();
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        Date today = cl.getTime();
                        if(stop_date == null || stop_date.before(today)) {  //默认为当天
                            stop_date = today;
                        }
                    }

                    updatePassport.addUpdate("passport_state", Integer.valueOf(2));
                    updatePassport.addUpdate("stop_date", stop_date);

                    // The current deadline is copied to valid_date so that re-enabling can later
                    // compute the carried-over days from it.
                    if(passport.getDeadline() != null) {
                        updatePassport.addUpdate("valid_date", passport.getDeadline()); //停用前的有效期保存到valid_date
                    }

                    op_des.append(",已办理停用业务,停用受理日期:").append(new SimpleDateFormat("yyyy-MM-dd").format(stop_date));
                    logType = Constants.LOG_OP_TYPE_CAT_1_5;
                } else if(passport_state == 1) {
                    // Blacklisting is allowed only from state 0.
                    if(passport.getPassport_state().intValue() != 0)
                    {
                        printErr(writer, "PLATE_STATE_ERROR", "状态错误！当前状态不可加入黑名单");
                        return;
                    }

                    updatePassport.addUpdate("passport_state", Integer.valueOf(1));
                    op_des.append(",被加入黑名单");
                    logType = Constants.LOG_OP_TYPE_CAT_1_3;
                }
            }
        }



        //参数检查车主信息
        String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
        CarparkCarOwner carOwner = null;
        // Owner fields are applied only when the passport has an owner number and that owner row
        // exists; otherwise they are ignored without error.
        if(passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
            carOwner = (CarparkCarOwner)daoService.selectOne(new SearchParam(carOwnerTableName).addEQ("car_owner_no", passport.getCar_owner_no()), CarparkCarOwner.class);
        }
        CommonParam updateCarOwnerP = null;
        if(carOwner != null) {
            updateCarOwnerP = new CommonParam(carOwnerTableName);

            String car_owner_name = paramMap.get("car_owner_name");
            if(car_owner_name != null && car_owner_name.length() > 0) {
                // The name is compared after ServiceUtil.getString, so an input that maps to the
                // stored name causes no update.
                car_owner_name = ServiceUtil.getString(car_owner_name, 45);
                if(!car_owner_name.equals(carOwner.getCar_owner_name()))
                    updateCarOwnerP.addUpdate("car_owner_name", car_owner_name);
            }

            String id_number = paramMap.get("id_number");
            if(id_number != null && id_number.length() > 0) {
                // An invalid ID number or phone number aborts the whole request, including
                // passport changes collected above, before anything is written.
                if(!ValidateUtil.isIDCard(id_number)) {
                    printErr(writer, "INVALID_PARAM_ERROR", "身份证号错误:" + id_number);
                    return;
                }
                if(!id_number.equals(carOwner.getId_number()))
                    updateCarOwnerP.addUpdate("id_number", id_number);
            }

            String address = paramMap.get("address");
            if(address != null && address.length() > 0) {
                address = ServiceUtil.getString(address, 200);
                if(!address.equals(carOwner.getAddress())) {
                    updateCarOwnerP.addUpdate("address", address);
                }
            }

            String phone_number = paramMap.get("phone_number");
            if(phone_number != null && phone_number.length() > 0) {
                if(!ValidateUtil.isCellPhone(phone_number)) {
                    printErr(writer, "INVALID_PARAM_ERROR", "手机号错误:" + phone_number);
                    return;
                }
                if(!phone_number.equals(carOwner.getPhone_number())) {
                    updateCarOwnerP.addUpdate("phone_number", phone_number);
                }
            }
        }


        // These flags count only the changes collected above; the id filter and last_updated_time
        // are added later so they do not make an unchanged record look modified.
        boolean uPassport = updatePassport != null
                && updatePassport.getUpdateKeyValues() != null
                && !updatePassport.getUpdateKeyValues().isEmpty();
        boolean uCarOwner = carOwner != null
                && updateCarOwnerP != null
                && updateCarOwnerP.getUpdateKeyValues() != null
                && !updateCarOwnerP.getUpdateKeyValues().isEmpty();


        // When nothing changed, no database work is done and the response is still SUCCESS.
        if(uPassport || uCarOwner) {
            CarparkOperationLog opLog = null;

            // Only passport changes produce a log entry; a change to owner fields alone is saved
            // without one.
            if(uPassport) {
                opLog = new CarparkOperationLog();
                opLog.setOp_cat(Constants.LOG_OP_CAT_1);
                opLog.setOp_type(logType);
                opLog.setOp_time(ServiceUtil.getNow());
                opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
                opLog.setOp_user_code("OHTER_SYS");
                opLog.setOp_user_name("其他系统");
                opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
                opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
                ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
                opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
            }

            SqlSession session = daoService.openSqlSession();
            try {
                if(uPassport && updatePassport != null) {
                    updatePassport.addEQ("id", passport.getId());
                    updatePassport.addUpdate("last_updated_time", ServiceUtil.getNow());
                    daoService.update(session, updatePassport);
                }
                if(uCarOwner) {
                    updateCarOwnerP.addEQ("id", carOwner.getId());
                    updateCarOwnerP.addUpdate("last_updated_time", ServiceUtil.getNow());
                    daoService.update(session, updateCarOwnerP);
                }
                if(opLog != null) {
                    daoService.insert(session, opLog);
                }
                // Both updates and the log insert commit together, and any exception rolls all of
                // them back and is rethrown.
                session.commit();
            } catch(Exception ex) {
                session.rollback();
                throw ex;
            } finally {
                session.close();
            }

        }

        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", "SUCCESS");
        dataMap.put("msg", "操作成功");

        writer.print(GsonBuilder.create().toJson(dataMap));
    }

    @Override
    @ThirdApiService
    public void delRegisterPlate(Map<String, String> paramMap,
                                 PrintWriter writer) {
        String register_plate = paramMap.get("register_plate");
        if (register_plate == null || register_plate.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: register_plate");
            return;
        }
        register_plate = register_plate.toUpperCase();
        CommonDaoService daoService
                = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        String passportTableName
                = daoService.getTableName(CarparkPassport.class);
        CarparkPassport passport = (CarparkPassport) daoService.selectOne(new SearchParam(passportTableName).addEQ("register_plate", register_plate), CarparkPassport.class);
        if (passport != null) {
            daoService.delete(new SearchParam(passportTableName).addEQ("id", passport.getId()));
            if (passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
                // The count runs after the passport row is deleted, so a result of zero means no
                // other passport uses this owner.
                long count = daoService.selectCount(new SearchParam(passportTableName).addEQ("car_owner_no", passport.getCar_owner_no()));
                if (count == 0) {
                    String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
                    daoService.delete(new SearchParam(carOwnerTableName).addEQ("car_owner_no", passport.getCar_owner_no()));
                }
            }
            // 记录操作日志
            StringBuilder op_des = new StringBuilder(128);
            op_des.append("第三方系统调用删除注册车牌！");
            // The log labels passport_number by medium type and, for other media, adds the bound
            // plate when one is present.
            if (passport.getMedium_type() == 6) {
                op_des.append("车牌:").append(passport.getPassport_number());
            } else {
                op_des.append("卡号:").append(passport.getPassport_number());
                if (passport.getRegister_plate() != null && passport.getRegister_plate().length() > 0) {
                    op_des.append(",绑定车牌:").append(passport.getRegister_plate());
                }
            }
            Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
            CarparkPassportType passportType1 = passportTypeMap.get(passport.getPassport_type_no());

            Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
            CarparkCarType carType = carTypeMap.get(passport.getCar_type_no());
            
            if(passportType1!=null){
               op_des.append("类型:").append(passportType1.getPassport_type_name());
            }
            if(carType!=null){
                op_des.append("车型:").append(carType.getCar_type_name());
            }
            CarparkOperationLog opLog = new CarparkOperationLog();
            opLog.setOp_cat(Constants.LOG_OP_CAT_1);
            opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_7);
            opLog.setOp_time(ServiceUtil.getNow());
            opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
            opLog.setOp_user_code("OHTER_SYS");
            opLog.setOp_user_name("其他系统");
            opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
            opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
            ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
            opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
            daoService.insert(opLog);
        }

        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", "SUCCESS");
        dataMap.put("msg", "操作成功");
        writer.print(GsonBuilder.create().toJson(dataMap));
    }

    @Override
    @ThirdApiService
    public void queryTempFee(Map<String, String> paramMap,
                             PrintWriter writer) {
        String plateNumber = paramMap.get("plateNumber");
        if (plateNumber == null || plateNumber.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: plateNumber");
            return;
        }
        paramMap.put("plateNumber", plateNumber.toUpperCase());
        String queryEndTime = paramMap.get("queryEndTime");
        if (queryEndTime!=null && queryEndTime.length() > 0) {
            try {
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(queryEndTime);
            } catch (Exception ex) {
                printErr(writer, "PARAM_ERROR", "日期格式错误: " + queryEndTime + "，应该为 yyyy-MM-dd HH:mm:ss");
                return;
            }
        }

        // The service is looked up by bean name rather than by class.
        CloudMsgService cloudMsgService = (CloudMsgService) ServiceUtil.getServiceContext().getService("cloudMsgService");
        Map<String, Object> resultMap = cloudMsgService.queryTempFee(paramMap, new HashMap<>());
        // responseMsg and responseCode are removed from the result so that only the remaining
        // entries are merged into a successful response.
        String errMsg = (String) resultMap.remove("responseMsg");
        String respCode = (String) resultMap.remove("responseCode");
        // Only responseCode "0" counts as success and is replaced with SUCCESS and the standard
        // message; any other code and its message are passed through as they are.
        boolean success = "0".equals(respCode);
        if (success) {
            respCode = "SUCCESS";
            errMsg = "操作成功";
        }
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", respCode);
        dataMap.put("msg", errMsg);
        if (success) {
            dataMap.putAll(resultMap);
        }
        writer.print(GsonBuilder.create().toJson(dataMap));
    }

    @Override
    @ThirdApiService
    public void tempFeePaySuccess(Map<String,
                                               String> paramMap,
                                  PrintWriter writer) {
        String cloudOrderNo = paramMap.get("cloudOrderNo");
        if (cloudOrderNo == null || cloudOrderNo.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: cloudOrderNo");
            return;
        }
        String payAmount = paramMap.get("payAmount");
        if (payAmount == null || payAmount.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: payAmount");
            return;
        }
        String payTime = paramMap.get("payTime");
        if (payTime == null || payTime.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: payTime");
            return;
        }
        String _payMethod = paramMap.get("payMethod");
        if (_payMethod == null || _payMethod.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: payMethod");
            return;
        }
        String _payScene = paramMap.get("payScene");
        if (_payScene == null || _payScene.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: payScene");
            return;
        }
        String outOrderNo = paramMap.get("outOrderNo");
        if (outOrderNo == null || outOrderNo.length() == 0) {
            printErr(writer, "PARAM_ERROR", "缺少参数值: outOrderNo");
            return;
        }
        try {
            BigDecimal bg = new BigDecimal(payAmount);
            // Amounts of zero or less are rejected, so "0.00" fails just as "-1" does.
            if (bg.doubleValue() <= 0) {
                printErr(writer, "PARAM_ERROR", "无效参数payAmount：" + payAmount + ", 支付金额必须大于0");
                return;
            }
        } catch (Exception ex) {
            printErr(writer, "PARAM_ERROR", "无效参数payAmount：" + payAmount);
            return;
        }
        try {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(payTime);
        } catch (Exception ex) {
            printErr(writer, "PARAM_ERROR", "无效参数：payTime:" + payTime + ", 格式错误！应该为： yyyy-MM-dd HH:mm:ss");
            return;
        }

        int payMethod;
        try {
            payMethod = Integer.parseInt(_payMethod);
        } catch (Exception ex) {
            printErr(writer, "PARAM_ERROR", "无效参数值：payMethod:" + _payMethod);
            return;
        }
        // The pay method must map to a non-empty name in Constants.createPayMethodMap; the pay
        // scene is checked the same way against Constants.createAllPaySceneMap.
        String payMethodName = (String) Constants.createPayMethodMap().get(payMethod);
        if (payMethodName == null || payMethodName.length() == 0) {
            printErr(writer, "PARAM_ERROR", "无效参数值：payMethod:" + _payMethod);
            return;
        }

        int payScene;
        try {
            payScene = Integer.parseInt(_payScene);
        } catch (Exception ex) {
            printErr(writer, "PARAM_ERROR", "无效参数值：payScene:" + _payScene);
            return;
        }
        String paySceneName = (String) Constants.createAllPaySceneMap().get(payScene);
        if (paySceneName == null || paySceneName.length() == 0) {
            printErr(writer, "PARAM_ERROR", "无效参数值：payScene:" + _payScene);
            return;
        }
        // 如果payMethod或者payScene本地不存在，同步入库本地
        try {
            // When the cached map lacks the method or scene, a CarparkTranConfig row of type 0
            // (method) or type 1 (scene) is looked up for this car park and inserted when it is
            // missing; the cache itself is not refreshed here.
            if (!ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().containsKey(payMethod)) {
                CommonDaoService daoService
                        = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                CarparkTranConfig config = (CarparkTranConfig) daoService.selectOne(
                        new SearchParam()
                                .addEQ("tran_config_type", 0)
                                .addEQ("tran_config_key", payMethod)
                                .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
                        CarparkTranConfig.class);
                if (config == null) {
                    config = new CarparkTranConfig();
                    config.setTran_config_key(payMethod);
                    config.setTran_config_type(0);
                    config.setTran_config_value(payMethodName);
                    config.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
                    config.setCreated_time(ServiceUtil.getNow());
                    config.setId(daoService.getSequece("ck_common_seq"));
                    config.setLast_updated_time(config.getCreated_time());
                    config.setProject_id(ServiceUtil.getServiceContext().getProjectId());
                    daoService.insert(config);
                }
            }

            if (!ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().containsKey(payScene)) {
                CommonDaoService daoService
                        = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                CarparkTranConfig config = (CarparkTranConfig) daoService.selectOne(
                        new SearchParam()
                                .addEQ("tran_config_type", 1)
                                .addEQ("tran_config_key", payScene)
                                .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
                        CarparkTranConfig.class);
                if (config == null) {
                    config = new CarparkTranConfig();
                    config.setTran_config_key(payScene);
                    config.setTran_config_type(1);
                    config.setTran_config_value(paySceneName);
                    config.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
                    config.setCreated_time(ServiceUtil.getNow());
                    config.setId(daoService.getSequece("ck_common_seq"));
                    config.setLast_updated_time(config.getCreated_time());
                    config.setProject_id(ServiceUtil.getServiceContext().getProjectId());
                    daoService.insert(config);
                }
            }
        } catch (Exception ex) {
            ServiceLog.getLog().warn(ex.getMessage(), ex);
        }

        // A copy is made so the caller's map is not changed; it adds the car park id, chargeOrg
        // "0" and payEntry "2", and the context flag LOCAL_HANDLE is set to true.
        Map<String, String> paramMapx = new HashMap<>();
        paramMapx.putAll(paramMap);
        paramMapx.put("parkId", String.valueOf(ServiceUtil.getServiceContext().getCarparkId()));
        paramMapx.put("chargeOrg", String.valueOf(0));
        paramMapx.put("payEntry", String.valueOf(2));
        CloudMsgService cloudMsgService = (CloudMsgService) ServiceUtil.getServiceContext().getService("cloudMsgService");
        Map<String, Object> context = new HashMap<>();
        context.put("LOCAL_HANDLE", Boolean.TRUE);
        Map<String, Object> resultMap = cloudMsgService.tempFeePaySuccess(paramMapx, context);
        String errMsg = (String) resultMap.remove("responseMsg");
        String respCode = (String) resultMap.remove("responseCode");
        boolean success = "0".equals(respCode);
        if (success) {
            respCode = "SUCCESS";
            errMsg = "操作成功";
        }
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", respCode);
        dataMap.put("msg", errMsg);
        // Unlike queryTempFee, only the code and message are returned; other result entries are
        // dropped.
        writer.print(GsonBuilder.create().toJson(dataMap));
    }

    @Override
    @ThirdApiService
    public void queryPresenceRecord(Map<String,
                                                 String> paramMap,
                                    PrintWriter writer) {
        CommonDaoService daoService
                = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        SearchParam sp = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
        String _enter_plate = paramMap.get("enter_plate");
        if (_enter_plate != null && _enter_plate.length() > 0) {
            sp.addEQ("enter_plate", _enter_plate.toUpperCase());
        }
        setStringQuery(sp, paramMap, "channel_nos", "enter_channel_no", true);
        setStringQuery(sp, paramMap, "passport_type_nos", "passport_type_no", true);
        setStringQuery(sp, paramMap, "car_type_nos", "enter_car_type_no", true);
        setIntQuery(sp, paramMap, "pass_type", "pass_type");
        Date d_begin;
        // The begin bound is read from the key entertTimeBegin exactly as spelled and the end
        // bound from enterTimeEnd; both are inclusive date-time values, and a malformed one is
        // silently ignored.
        d_begin = getDate(paramMap, "entertTimeBegin", true);
        if (d_begin != null) {
            sp.addGTE("enter_time", d_begin);
        }
        Date d_end = getDate(paramMap, "enterTimeEnd", true);
        if (d_end != null) {
            sp.addLTE("enter_time", d_end);
        }
        sp.setOrder_by("enter_time");
        Pagination pagination = getPagination(paramMap);

        int gotoPage = pagination.getGotoPage();
        List<Map<String, Object>> recordList = daoService.selectList(sp, pagination);
        // As in queryRegisterPlate, a page past the last one yields empty data while the requested
        // page number is reported.
        if (recordList != null && !recordList.isEmpty() && gotoPage > pagination.getTotalPages()) {
            recordList = new LinkedList<>();
            pagination.setGotoPage(gotoPage);
            pagination.setCurrentPage(gotoPage);
        }
        List<Map<String, Object>> dataList = new LinkedList<>();
        if (recordList != null && !recordList.isEmpty()) {
            for (Map<String, Object> dataMap : recordList) {
                setPassRecordPicPath(dataMap);
                dataList.add(ServiceUtil.toStringMap(dataMap, null));
            }
        }
        Map<String, Object> dataMap = new LinkedHashMap<>();
        dataMap.put("code", "SUCCESS");
        dataMap.put("msg", "操作成功");
        dataMap.put("recordsCount", String.valueOf(pagination.getRecordsCount()));
        dataMap.put("totalPages", String.valueOf(pagination.getTotalPages()));
        dataMap.put("pageSize", String.valueOf(pagination.getPageSize()));
        dataMap.put("currentPage", String.valueOf(pagination.getCurrentPage()));
        dataMap.put("data", dataList);
        writer.print(GsonBuilder.create().toJson(dataMap));
    }

	@ThirdApiService
	@Override
	public void queryPassRecord(Map<String, String> paramMap, PrintWriter writer) {
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkPassRecord.class));
		
		String _pass_plate = paramMap.get("pass_plate");
		if(_pass_plate != null && _pass_plate.length() > 0) {
			sp.addEQ("pass_plate", _pass_plate.toUpperCase());
		}
		setStringQuery(sp, paramMap, "pass_channel_nos", "pass_channel_no", true);
		setStringQuery(sp, paramMap, "passport_type_nos", "passport_type_no", true);
		setStringQuery(sp, paramMap, "car_type_nos", "pass_car_type_no", true);
		setIntQuery(sp, paramMap, "pass_type", "pass_type");
		
		Date d_begin = getDate(paramMap, "passTimeBegin", true);
		if(d_begin != null) {
			sp.addGTE("pass_time", d_begin);
		}else {
			printErr(writer, "PARAM_ERROR", "通行起始时间为空或格式错误");
			return;
		}
		Date d_end = getDate(paramMap, "passTimeEnd", true);
		if(d_end != null) {
			sp.addLTE("pass_time", d_end);
		}else {
			printErr(writer, "PARAM_ERROR", "通行结束时间为空或格式错误");
			return;
		}
		sp.setOrder_by("pass_time");
		
		
		// queryType "1" keeps records with an entry time but no exit time, "2" keeps records with
		// an exit time, and any other value keeps both kinds.
		String queryType = paramMap.get("queryType");
		if(queryType != null) {
			if("1".equals(queryType)) {//只查车辆进场通行记录
				sp.addNotEQ("enter_time", null);
				sp.addEQ("exit_time", null);
			}else if("2".equals(queryType)) {//查车辆出场通行记录
				sp.addNotEQ("exit_time", null);
			}//其他值查询所有进场或出场通行记录
		}
		
		
		
		Pagination pagination = getPagination(paramMap);
		int gotoPage = pagination.getGotoPage();
		
		List<Map<String, Object>> recordList = daoService.selectList(sp, pagination);
		if(recordList != null && !recordList.isEmpty()) {
			if(gotoPage > pagination.getTotalPages()) {
				recordList = new LinkedList<Map<String, Object>>();
				pagination.setGotoPage(gotoPage);
				pagination.setCurrentPage(gotoPage);
			}
		}
		
		List<Map<String,Object>> dataList = new LinkedList<>();
		if(recordList != null && !recordList.isEmpty()) {
			for(Map<String, Object> dataMap : recordList) {
				setPassRecordPicPath(dataMap);
				dataList.add(ServiceUtil.toStringMap(dataMap, null));
			}
		}
		Map<String, Object> dataMap;
		dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		
		dataMap.put("recordsCount", String.valueOf(pagination.getRecordsCount()));
		dataMap.put("totalPages", String.valueOf(pagination.getTotalPages()));
		dataMap.put("pageSize", String.valueOf(pagination.getPageSize()));
		dataMap.put("currentPage", String.valueOf(pagination.getCurrentPage()));
		dataMap.put("data", dataList);
		
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	/**
	 * Compresses the seven picture columns of a record in place, in the same form
	 * queryRegPlateRecords uses for its picture paths.
	 */
	private void setPassRecordPicPath(Map<String, Object> objMap) {
		String[] picPaths = {"enter_car_pic","enter_plate_pic","enter_face_pic","exit_car_pic","exit_plate_pic","exit_face_pic","certificate_pic"};
		for(String name : picPaths) {
			setPicPath(name, objMap);
		}
	}

	/**
	 * Replaces a non-empty path with its compressed string; null or empty values and absent keys
	 * are left untouched.
	 */
	private void setPicPath(String name, Map<String, Object> objMap) {
		String path = (String)objMap.get(name);
		if(path != null && path.length() > 0) {
			try {
				path = BytesTool.compressBytes(path.getBytes("UTF-8"));
				objMap.put(name, path);
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * Adds an EQ condition only when the parameter yields an integer; a missing or unparsable
	 * value adds nothing.
	 */
	private static void setIntQuery(SearchParam sp, Map<String, ?> paramMap, String key, String name) {
		Integer value = getIntValue(paramMap, key, null);
		if(value != null) {
			sp.addEQ(name, value);
		}
	}

	/**
	 * Non-String values are ignored. With muti set, the value is split on commas and each
	 * non-empty token is passed to addIN, so "A,,B" adds A and B; tokens are not trimmed, so "A,
	 * B" adds " B".
	 */
	private static void setStringQuery(SearchParam sp,Map<String, ?> paramMap, String key, String name, boolean muti) {
		Object x = paramMap.get(key);
		if(x == null) {
			return;
		}
		if(x instanceof String) {
			String v = (String)x;
			if(v.length() == 0) {
				return;
			}
			if(muti) {
				String[] parts = v.split(",");
				for(String token : parts) {
					if(token.length() > 0) {
						sp.addIN(name, token);
					}
				}
				return;
			}
			sp.addEQ(name, v);
		}
	}

	/**
	 * Returns null for a missing or empty value, a non-String value (the cast failure is caught)
	 * or an unparsable one, so callers cannot tell a missing bound from a malformed one.
	 */
	private static Date getDate(Map<String, ?> paramMap , String key, boolean dateTime) {
		try {
			String v = (String)paramMap.get(key);
			if(v == null || v.length() == 0) {
				return null;
			}
			return new SimpleDateFormat(dateTime?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd").parse(v);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * The page size defaults to 10, is capped at 50, and falls back to 10 below 1 (0 gives 10, 80
	 * gives 50); gotoPage is at least 1. A client-supplied recordsCount above 0 is trusted and
	 * turns off the count query.
	 */
	private static Pagination getPagination(Map<String, ?> paramMap) {
		Pagination p = new Pagination();
		int pageSize = getIntValue(paramMap, "pageSize", 10);
		if(pageSize > 50) {
			pageSize = 50;
		}else if(pageSize < 1) {
			pageSize = 10;
		}
		p.setPageSize(pageSize);
		
		int gotoPage = getIntValue(paramMap, "gotoPage", 1);
		if(gotoPage < 1) {
			gotoPage = 1;
		}
		p.setGotoPage(gotoPage);

		int recordsCount = getIntValue(paramMap, "recordsCount", 0);
		if(recordsCount > 0) {
			p.setRecordsCount(recordsCount);
			p.setNeedQueryCount(false);
		}
		return p;
	}

	/**
	 * Static helper with a default: Numbers are truncated by intValue, other values are parsed
	 * from toString, and anything empty or unparsable returns defaultV. getPagination unboxes the
	 * result, which is why it always passes a non-null default.
	 */
	private static Integer getIntValue(Map<String, ?> paramMap, String key, Integer defaultV) {
		Object obj = paramMap.get(key);
		if(obj == null) {
			return defaultV;
		}
		if(obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		String vx = obj.toString();
		try {
			if(vx.length() > 0) {
				return Integer.valueOf(vx);
			}
		} catch (Exception e) {
		}
		return defaultV;
	}

	@ThirdApiService
	@Override
	public void queryDiscountPojs(Map<String, String> paramMap, PrintWriter writer) {
		String discountProjName = paramMap.get("discountProjName");
		
		
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkDiscountProject.class));
		if(discountProjName != null && discountProjName.length() > 0) {
			sp.addEQ("discount_project_name", discountProjName);
		}
		List<CarparkDiscountProject> list = daoService.selectList(sp, CarparkDiscountProject.class, null);
		List<Map<String, String>> recordList = new ArrayList<>(list == null ? 0 : list.size());
		ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		if(list != null && !list.isEmpty()) {
			for(CarparkDiscountProject p : list) {
				Map<String, String> reMap = new LinkedHashMap<>();
				reMap.put("discountProjNo", p.getDiscount_project_no());
				reMap.put("discountProjName", p.getDiscount_project_name());
				
				if(p.getDiscount_method().intValue() == 3) {
					//按免费停车到指定时间
					reMap.put("discountProjDesc", "免费停车到指定时间");
				}else {
					String des = applicationService.getDiscountValueDes(p.getDiscount_method(), p.getDiscount_value());
					reMap.put("discountProjDesc", des);
				}
				
				// The method number is sent as a string so clients can tell the description texts
				// apart by method.
				reMap.put("discountProjMethod", p.getDiscount_method().toString());
				
				
				recordList.add(reMap);
			}
		}
		Map<String, Object> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "操作成功");
		dataMap.put("data", recordList);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	@ThirdApiService
	@Override
	public void plateDiscount(Map<String, String> paramMap, PrintWriter writer) {
		String plateNumber = paramMap.get("plateNumber");
		if(plateNumber == null || plateNumber.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数：plateNumber 或值为空");
			return;
		}
		String discountProjNo = paramMap.get("discountProjNo");
		if(discountProjNo == null || discountProjNo.length() == 0) {
			printErr(writer, "PARAM_ERROR", "缺少参数：discountProjNo 或值为空");
			return;
		}
		
		// Operator code and name fall back to fixed values for third-party apps; supplied values
		// pass through ServiceUtil.getString with 45.
		String opUserCode = paramMap.get("opUserCode");
		if(opUserCode != null && opUserCode.length() > 0) {
			opUserCode = ServiceUtil.getString(opUserCode, 45);
		}else {
			opUserCode = "ORTHER_APP_USER_CODE";
		}
		String opUserName = paramMap.get("opUserName");
		if(opUserName != null && opUserName.length() > 0) {
			opUserName = ServiceUtil.getString(opUserName, 45);
		}else {
			opUserName = "第三方应用";
		}
		
		CommonDaoService daoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
		sp.addEQ("enter_plate", plateNumber);
		sp.addEQ("area_level", 1);
		sp.setOrder_by("enter_time ASC");
		// Ascending enter_time makes list.get(0) the earliest entry; the plate is matched as sent,
		// without upper-casing.
		List<CarparkPresenceRecord> list = daoService.selectList(sp, CarparkPresenceRecord.class, null);
		if(list != null && !list.isEmpty()) {
			CarparkPresenceRecord record = list.get(0);
			sp = new SearchParam(daoService.getTableName(CarparkDiscountProject.class));
			sp.addEQ("discount_project_no", discountProjNo);
			CarparkDiscountProject dicountProject = daoService.selectOne(sp, CarparkDiscountProject.class);
			if(dicountProject == null) {
				printErr(writer, "INVALID_DISCOUNT_PROJECT_NO", new StringBuilder("无效折扣项目编号: ").append(discountProjNo).toString());
				return;
			}
			
			
			// The project's value and method are unboxed here; for method 3 the value is replaced
			// by the computed minute count.
			int discountValue = dicountProject.getDiscount_value();
			int discoutMethod = dicountProject.getDiscount_method();
			
			Date expireTime = null;
			if(dicountProject.getDiscount_method().intValue() == 3) {
				String freeEndTime = paramMap.get("freeEndTime");
				
				
				/**
				 * 按免费到指定时间
				 */
				if(freeEndTime == null || freeEndTime.length() == 0) {
					printErr(writer, "PARAM_ERROR", "按免费到截止时间打折,截止时间不能为空");
					return;
				}
				try {
					expireTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(freeEndTime);
				}catch(Exception ex) {
					printErr(writer, "PARAM_ERROR", "按免费到截止时间打折,截止时间格式错误, 应该为yyyy-MM-dd HH:mm:ss");
					return;
				}
				// The free end time must be after the entry time and no later than 23:59:59 on the
				// 27th day after the entry day: an entry at 08:00 on day D allows up to 23:59:59
				// on day D+27.
				if(expireTime.getTime() <= record.getEnter_time().getTime()) {
					printErr(writer, "PARAM_ERROR", "按免费到截止时间必须大于车辆入场时间 " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(record.getEnter_time()));
					return;
				}
				Calendar cl = Calendar.getInstance();
				cl.setTime(record.getEnter_time());
				cl.set(Calendar.MILLISECOND, 0);
				cl.set(Calendar.SECOND, 59);
				cl.set(Calendar.MINUTE, 59);
				cl.set(Calendar.HOUR_OF_DAY, 23);
				cl.add(Calendar.DAY_OF_YEAR, 27);
				if(expireTime.after(cl.getTime())) {
					printErr(writer, "PARAM_ERROR", "免费截止时间不能超过: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cl.getTime()));
					return;
				}
				//截止时间以距2018-01-01 00:00:00的分钟数作为折扣值
				cl.set(2018, Calendar.JANUARY, 1, 0, 0, 0);
				cl.set(Calendar.MILLISECOND, 0);
				
				// The minute count is truncated to whole minutes and cast to int, so an end time
				// exactly one day after the reference instant stores 1440.
				int mins = (int)TimeUnit.MILLISECONDS.toMinutes(expireTime.getTime() - cl.getTimeInMillis());
				discountValue = mins;
			}
				
			
			
			
			ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
			
			Date now = ServiceUtil.getNow();
			
			// The record id comes from the local discount record sequence, and the discount number
			// is "C" plus that id.
			long rdId = applicationService.createLocalRecordSeq("ck_carpark_discount_record_seq");
			
			CarparkDiscountRecord discountRecord = new CarparkDiscountRecord();
			discountRecord.setDiscount_time(now);
			discountRecord.setEnter_record_no(record.getEnter_record_no());
			discountRecord.setPalte_number(record.getEnter_plate());
			discountRecord.setEnter_time(record.getEnter_time());
			discountRecord.setPassport_number(record.getPassport_number());
			discountRecord.setMedium_type(record.getMedium_type());
			discountRecord.setCoupon_no("0");
			discountRecord.setCoupon_order_no("0");
			discountRecord.setDiscount_project_no(dicountProject.getDiscount_project_no());
			discountRecord.setDiscount_project_name(dicountProject.getDiscount_project_name());
			discountRecord.setDiscount_merchant_type(0);
			discountRecord.setDiscount_merchant_no("0");
			discountRecord.setDiscount_merchant_name("车场管理");
			discountRecord.setDiscount_method(discoutMethod);
			discountRecord.setDiscount_value(discountValue);
			discountRecord.setDiscount_source(4);
			discountRecord.setOperation_user_code(opUserCode);
			discountRecord.setOperation_user_name(opUserName);
			discountRecord.setCreated_time(now);
			discountRecord.setDiscount_value_des(applicationService.getDiscountValueDes(discoutMethod, discountValue));
			discountRecord.setPassport_type_no(record.getPassport_type_no());
			discountRecord.setPassport_type_name(record.getPassport_type_name());
			discountRecord.setCertificate_pic(null);
			discountRecord.setExit_time(null);
			discountRecord.setExit_record_no(null);
			discountRecord.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			discountRecord.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			
			
			discountRecord.setId(rdId);
			discountRecord.setDiscount_no("C" + discountRecord.getId());
			
			
			CarparkPassDiscount d1 = new CarparkPassDiscount();
			// JavaBeanTool.copyTo copies the record's properties into the pass discount;
			// d1.getId() is used below, so its id comes from this copy.
			JavaBeanTool.copyTo(discountRecord, d1);
			
			// Dispatch tasks for both tables target "ALL_HOSTS" and are inserted in the same
			// transaction as the records, so they exist only if the records commit.
			LinkedList<CarparkDispatchTask> dispatchTaskList = new LinkedList<>();
			dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkDiscountRecord.class), discountRecord.getId().toString(), "ALL_HOSTS"));
			dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkPassDiscount.class), d1.getId().toString(), "ALL_HOSTS"));
			
			SqlSession sqlsession = daoService.openSqlSession();
			try {
				daoService.insert(sqlsession, discountRecord, daoService.getTableName(CarparkDiscountRecord.class));
				daoService.insert(sqlsession, d1, daoService.getTableName(CarparkPassDiscount.class));
				for(CarparkDispatchTask t : dispatchTaskList) {
					daoService.insert(sqlsession, t);
				}
				sqlsession.commit();
			}catch(Exception ex) {
				sqlsession.rollback();
				throw ex;
			}finally {
				sqlsession.close();
			}
			
			// The asynchronous dispatch starts only after a successful commit; a failed commit has
			// already rethrown above, and then no JSON is written.
			applicationService.asynTryRunDispatchTask(dispatchTaskList);
			
			
			
			
			Map<String, Object> dataMap = new LinkedHashMap<>();
			dataMap.put("code", "SUCCESS");
			dataMap.put("msg", "操作成功");
			dataMap.put("dicountRecordNo", discountRecord.getDiscount_no());
			
			
			writer.print(GsonBuilder.create().toJson(dataMap));
			
		}else {
			printErr(writer, "CAR_NOT_ENTER", new StringBuilder("车牌:").append(plateNumber).append(", 不在场内").toString());
			return;
		}
	}

  @Override
  @ThirdApiService
  public void queryPlateDiscounts(Map<String, String> paramMap, PrintWriter writer) {
    String plateNumber = paramMap.get("plateNumber");
    if (plateNumber == null || plateNumber.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：plateNumber 或值为空");
      return;
    }
    final CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
    SearchParam sp = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
    sp.addEQ("enter_plate", plateNumber);

    sp.addEQ("area_level", 1);//车辆必须在场区内
    sp.setOrder_by("enter_time ASC");
    List<CarparkPresenceRecord> list = daoService.selectList(sp, CarparkPresenceRecord.class, null);

    if (list == null || list.isEmpty()) {//车辆不在场内
      printErr(writer, "CAR_NOT_ENTER", "车牌:" + plateNumber + ", 不在场内");
      return;
    }
    // With several matching records, the earliest entry is used, as in plateDiscount, so both
    // handlers act on the same stay.
    CarparkPresenceRecord r1 = list.get(0);//如果有多张记录，取入场时间最早的那一条，并一定是当前请求的车牌

    //车辆当前存在的优惠记录
    ApplicationService applicationService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
    List<CarparkPassDiscount> discountList = applicationService.getPassDiscountList(
            r1.getPassport_number(), r1.getMedium_type(), r1.getEnter_time(), null);

    List<Map<String, String>> recordList = new ArrayList<Map<String, String>>(discountList == null ? 0 : discountList.size());
    // One Calendar is reused for every row; each method-3 row resets it to the reference instant
    // before adding minutes.
    Calendar cl = Calendar.getInstance();


    if (discountList != null && !discountList.isEmpty()) {//车辆存在优惠记录
      final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      final String enterTimeStr = df.format(r1.getEnter_time());

      for (CarparkPassDiscount discount : discountList) {
        Map<String, String> rMap = new LinkedHashMap<String, String>();
        rMap.put("discountRecordNo", discount.getDiscount_no());//优惠记录编号
        rMap.put("discountTime", df.format(discount.getDiscount_time()));//优惠时间
        rMap.put("plateNumber", plateNumber);
        rMap.put("enterTime", enterTimeStr);//入场时间

        rMap.put("discountProjNo", discount.getDiscount_project_no() == null ? "" : discount.getDiscount_project_no());//优惠项目编号
        rMap.put("discountProjName", discount.getDiscount_project_name() == null ? "" : discount.getDiscount_project_name());//优惠项目名称

        //优惠描述
        rMap.put("discountProjDesc", discount.getDiscount_value_des() == null || discount.getDiscount_value_des().length() == 0 ?
                applicationService.getDiscountValueDes(discount.getDiscount_method(), discount.getDiscount_value())
                : discount.getDiscount_value_des());
        //优惠方式
        rMap.put("discountMethod", discount.getDiscount_method().toString());
        // Inverse of the encoding in plateDiscount: 1440 minutes after the reference instant is
        // shown as exactly one day later, formatted as a date-time.
        if (discount.getDiscount_method().intValue() == 3) {
          cl.set(2018, 0, 1, 0, 0, 0);
          cl.set(Calendar.MILLISECOND, 0);
          cl.add(Calendar.MINUTE, discount.getDiscount_value());
          rMap.put("discountValue", df.format(cl.getTime()));//优惠值
        } else {
          rMap.put("discountValue", discount.getDiscount_value().toString());//优惠值
        }

        rMap.put("discountMerchNo", discount.getDiscount_merchant_no());//优惠商户编号
        rMap.put("discountMerchName", discount.getDiscount_merchant_name());//优惠商户名称
        //优惠来源及描述
        if (discount.getDiscount_source() != null) {
          rMap.put("discountSourceType", discount.getDiscount_source().toString());//优惠来源
          rMap.put("discountSourceDesc", (String) Constants.getDisocuntSourceMap().get(discount.getDiscount_source()));//来源描述
        }
        rMap.put("operationCode", discount.getOperation_user_code());//操作员编号
        rMap.put("discountMerchName", discount.getDiscount_merchant_name());

        recordList.add(rMap);
      }
    }


    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", "SUCCESS");
    dataMap.put("msg", "操作成功");
    dataMap.put("data", recordList);
    writer.print(GsonBuilder.create().toJson(dataMap));
  }

  @Override
  @ThirdApiService
  public void queryLaneLatestSession(Map<String, String> paramMap, PrintWriter writer) throws Exception {
    String channelNo = paramMap.get("channelNo");
    if (channelNo == null || channelNo.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：channelNo 或值为空");
      return;
    }
    Map<String, String> paramMapx = new HashMap<String, String>();
    paramMapx.put("channelNo", channelNo);
    if (paramMap.get("plateNumber") != null) {
      paramMapx.put("plateNumber0", paramMap.get("plateNumber"));
    }

    CloudMsgService cloudMsgService = (CloudMsgService) ServiceUtil.getServiceContext().getService("cloudMsgService");
    Map<String, Object> zmap = cloudMsgService.queryPassSession(paramMapx, new HashMap<>());

    String errMsg = (String) zmap.remove("responseMsg");
    String respCode = (String) zmap.remove("responseCode");
    boolean success = "0".equals(respCode);
    if (success) {
      respCode = "SUCCESS";
      errMsg = "操作成功";
    }


    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", respCode);
    dataMap.put("msg", errMsg);

    if (success) {
      dataMap.putAll(zmap);
    }

    writer.print(GsonBuilder.create().toJson(dataMap));
  }

  @Override
  @ThirdApiService
  public void modifyPresenceCarType(Map<String, String> paramMap, PrintWriter writer) throws Exception {
    String enterRecordNo = paramMap.get("enterRecordNo");
    if (enterRecordNo == null || enterRecordNo.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：enterRecordNo 或值为空");
      return;
    }
    String oldCarTypeNo = paramMap.get("oldCarTypeNo");
    String newCarTypeNo = paramMap.get("newCarTypeNo");
    if (newCarTypeNo == null || newCarTypeNo.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：newCarTypeNo 或值为空");
      return;
    }
    String opUserCode = paramMap.get("opUserCode");
    if (opUserCode != null && opUserCode.length() > 0) {
      opUserCode = ServiceUtil.getString(opUserCode, 45);
    } else {
      opUserCode = "ORTHER_APP_USER_CODE";
    }
    String opUserName = paramMap.get("opUserName");
    if (opUserName != null && opUserName.length() > 0) {
      opUserName = ServiceUtil.getString(opUserName, 45);
    } else {
      opUserName = "第三方应用";
    }


    Map<String, Object> paramMapx = new HashMap<String, Object>();
    paramMapx.put("enterRecordNo", enterRecordNo);
    paramMapx.put("opUserCode", opUserCode);
    paramMapx.put("opUserName", opUserName);
    paramMapx.put("opTime", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
    if (oldCarTypeNo != null) {
      paramMapx.put("oldCarTypeNo", oldCarTypeNo);
    }
    paramMapx.put("newCarTypeNo", newCarTypeNo);


    CloudMsgService cloudMsgService = (CloudMsgService) ServiceUtil.getServiceContext().getService("cloudMsgService");
    Map<String, Object> zmap = cloudMsgService.modifyPresenceCartype(paramMapx, new HashMap<>());

    String errMsg = (String) zmap.remove("responseMsg");
    String respCode = (String) zmap.remove("responseCode");
    boolean success = "0".equals(respCode);
    if (success) {
      respCode = "SUCCESS";
      errMsg = "操作成功";
    }


    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", respCode);
    dataMap.put("msg", errMsg);

    writer.print(GsonBuilder.create().toJson(dataMap));
  }

  @Override
  public void queryParkingExceedCars(Map<String, String> paramMap, PrintWriter writer) {
    String timeBegin = paramMap.get("timeBegin");
    if (timeBegin == null || timeBegin.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数值: timeBegin");
      return;
    }

    String timeEnd = paramMap.get("timeEnd");
    if (timeEnd == null || timeEnd.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数值: timeEnd");
      return;
    }


    //解析时间
    final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date qTimeBegin;
    try {
      qTimeBegin = df.parse(timeBegin);
    } catch (Exception ex) {
      printErr(writer, "PARAM_ERROR", "timeBegin日期格式错误,应该为: yyyy-MM-dd HH:mm:ss");
      return;
    }
    Date qTimeEnd;
    try {
      qTimeEnd = df.parse(timeEnd);
    } catch (Exception ex) {
      printErr(writer, "PARAM_ERROR", "timeEnd日期格式错误,应该为: yyyy-MM-dd HH:mm:ss");
      return;
    }

    // The window must be strictly increasing, and its length must stay below 32 whole days, so 31
    // days 23:59:59 passes while exactly 32 days fails.
    if (qTimeBegin.getTime() >= qTimeEnd.getTime()) {
      printErr(writer, "PARAM_ERROR", "查询的开始时间必须小于结束时间");
      return;
    }

    if (qTimeEnd.getTime() - qTimeBegin.getTime() >= TimeUnit.DAYS.toMillis(32)) {
      printErr(writer, "PARAM_ERROR", "查询的时间范围不能超过31天");
      return;
    }


    String _exceedMins = paramMap.get("exceedMins");
    if (_exceedMins == null || _exceedMins.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数值: exceedMins");
      return;
    }

    long exceedMins;
    try {
      exceedMins = Long.parseLong(_exceedMins);
    } catch (Exception ex) {
      printErr(writer, "PARAM_ERROR", "错误参数值: exceedMins，必须是大于或等于0的整数");
      return;
    }
    // Zero and negative minute values are rejected; only positive values reach the service.
    if (exceedMins <= 0) {
      printErr(writer, "PARAM_ERROR", "错误参数值: exceedMins，必须是大于或等于0的整数");
      return;
    }

    String plateNumber = paramMap.get("plateNumber");
    if (plateNumber != null && plateNumber.length() > 0) {
      plateNumber = plateNumber.toUpperCase();
    }

    String passportTypeName = paramMap.get("passportTypeName");
    String passportTypeNo = null;
    // The type name is trimmed, so a name of only spaces counts as absent; otherwise it must
    // exactly match a cached type name, whose number is then used as the filter.
    if (passportTypeName != null) {
      passportTypeName = passportTypeName.trim();
      if (passportTypeName.length() > 0) {
        Map<String, CarparkPassportType> map = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        if (map != null) {
          for (CarparkPassportType t : map.values()) {
            if (passportTypeName.equals(t.getPassport_type_name())) {
              passportTypeNo = t.getPassport_type_no();
              break;
            }
          }
        }

        if (passportTypeNo == null || passportTypeNo.length() == 0) {
          printErr(writer, "PARAM_ERROR", "无效参数值: passportTypeName，类型不存在");
          return;
        }
      }
    }

    final String begin = "{\"code\":\"SUCCESS\",\"msg\":\"操作成功\",\"data\":[";
    final String end = "]}";
    final CarparkCommonService carparkCommonService = (CarparkCommonService) ServiceUtil.getServiceContext().getService(CarparkCommonService.class);

    // The opening text goes out before the service call and the closing text after it returns, so
    // every object is written from inside the callback between them.
    writer.print(begin);

    carparkCommonService.queryParkingExceedCars(
            qTimeBegin, qTimeEnd, exceedMins, null, plateNumber, false, null
            , passportTypeNo, null
            , null, null, null,
            new ObjectCreateCallback<Map<String, String>>() {

              // The callback keeps its own first-element flag across calls, which places commas
              // before every object except the first.
              boolean isprintFirst = true;

              @Override
              public void createSuccess(final Map<String, String> returnMap) {
                if (isprintFirst) {
                  isprintFirst = false;
                } else {
                  writer.print(',');
                }
                writer.print(GsonBuilder.create().toJson(returnMap));
                writer.flush();
              }

              public void onException(Throwable ex) {
              }
            });

    writer.print(end);
  }

  @Override
  public void queryParkingSpaces(Map<String, String> paramMap, PrintWriter writer) {
    Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
    List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(areaMap.size());

    for (CarparkArea t : areaMap.values()) {
      Map<String, Object> cMap = new LinkedHashMap<String, Object>();
      cMap.put("area_no", t.getArea_no());
      cMap.put("area_name", t.getArea_name());
      ParingSpaceVo av = ParkingSpace.getInstance().getRemainSpaceInfo("r-as_" + t.getArea_no());
      cMap.put("total_space", String.valueOf(av.getTotal()));
      cMap.put("remain_space", String.valueOf(av.getRemain()));
      dataList.add(cMap);
    }

    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", "SUCCESS");
    dataMap.put("msg", "操作成功");
    dataMap.put("data", dataList);
    writer.print(GsonBuilder.create().toJson(dataMap));
  }

  @Override
  public void setRemianSpaces(Map<String, String> paramMap, PrintWriter writer) {
    String area_no = paramMap.get("area_no");
    if (area_no == null || area_no.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：area_no 或值为空");
      return;
    }
    if (!ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().containsKey(area_no)) {
      printErr(writer, "PARAM_ERROR", "参数：area_no 无效, 请使用queryParkingSpaces获取的场区编号");
      return;
    }
    String remain_space = paramMap.get("remain_space");
    if (remain_space == null || remain_space.length() == 0) {//参数问题
      printErr(writer, "PARAM_ERROR", "缺少参数：remain_space 或值为空");
      return;
    }
    int remain_space0;
    try {
      remain_space0 = Integer.parseInt(remain_space);
    } catch (Exception ex) {
      printErr(writer, "PARAM_ERROR", "参数：remain_space 必须是整数");
      return;
    }

    String opUserCode = paramMap.get("opUserCode");
    if (opUserCode != null && opUserCode.length() > 0) {
      opUserCode = ServiceUtil.getString(opUserCode, 45);
    } else {
      opUserCode = "ORTHER_APP_USER_CODE";
    }
    String opUserName = paramMap.get("opUserName");
    if (opUserName != null && opUserName.length() > 0) {
      opUserName = ServiceUtil.getString(opUserName, 45);
    } else {
      opUserName = "第三方应用";
    }

    RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
    recordSaveService.adjustParkingSpace(area_no, "", remain_space0, opUserCode, opUserName, ServiceUtil.getNow(), true);

    Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    dataMap.put("code", "SUCCESS");
    dataMap.put("msg", "操作成功");
    writer.print(GsonBuilder.create().toJson(dataMap));
  }
}
