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

@Service
public class ThirdInvokeServiceImpl implements ThirdInvokeService{

	@Override
	@ThirdApiService
	public void queryRegPlateRecords(Map<String, String> paramMap,
			PrintWriter writer) {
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
		// One formatter both parses the request times and formats each reg_time, so input and
		// output share the pattern yyyy-MM-dd HH:mm:ss.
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
		String begin = "{\"code\":\"SUCCESS\",\"msg\":\"操作成功\",\"data\":[";
		String end = "]}";
		String q_plate_number = paramMap.get("plate_number");
		// The plate filter is upper-cased before it is used as an exact-match condition. Rows
		// whose stored plate differs in case or spacing will not match.
		if(q_plate_number != null && q_plate_number.length() > 0)
			q_plate_number = q_plate_number.toUpperCase();
		int fethSize = 500;
		CommonDaoService commonServie = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		long id = 0 ;
		// The success header is written before any row is read. Every parameter error must be
		// reported above this point, because after it the response is already a partial SUCCESS
		// array.
		writer.print(begin);
		Gson gosn = GsonBuilder.create();
		boolean isprintFirst = true;
		Map<String,CarparkChannel> channelmap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> ceMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		Map<String,String> cameraMap = new HashMap<String,String>();
		// Keyset paging: every pass asks for page 1 of the rows whose id is above the last id
		// seen, ordered by id ascending. This keeps each query the same cost however deep the scan
		// goes. The loop ends on an empty page or on a short page of fewer than fethSize rows.
		while(true){
			Pagination pagination = new Pagination();
			pagination.setNeedQueryCount(false);
			pagination.setGotoPage(1);
			pagination.setRecordsCount(fethSize);
			pagination.setPageSize(fethSize);
			SearchParam sp = new SearchParam(commonServie.getTableName(CarparkRegplateRecord.class));
			sp.addGT("id", id);
			// The time window is half-open: reg_time >= timeBegin and reg_time < timeEnd. For
			// example, 2020-01-01 00:00:00 to 2020-01-02 00:00:00 covers exactly one day. Nothing
			// checks that begin comes before end; a reversed range simply returns an empty array.
			sp.addGTE("reg_time", qTimeBegin);
			sp.addLT("reg_time", qTimeEnd);
			sp.setOrerbySql("id ASC");
			if(q_plate_number != null && q_plate_number.length() > 0){
				sp.addEQ("plate_number",q_plate_number);
			}
			List<Map<String,Object>> list = (List<Map<String,Object>>)commonServie.selectList(sp, pagination);
			if(list == null || list.isEmpty())
				break;
			for(Map<String,Object> objMap : list){
				// The cursor moves forward before the plate check below. Rows that are skipped
				// still advance id, so the next query never fetches them again.
				id = (((Long)objMap.get("id")).longValue());
				String plate_number = (String)objMap.get("plate_number");
				// Rows with no plate, or a plate shorter than 6 characters, are left out of the
				// output. They still count toward list.size() for the short-page test.
				if(plate_number == null || plate_number.length() < 6)
					continue;
				Map<String,String> returnMap = new LinkedHashMap<String, String>();
				returnMap.put("reg_no", (String)objMap.get("reg_no"));
				returnMap.put("plate_number", (String)objMap.get("plate_number"));
				returnMap.put("reg_time",df.format((Date)objMap.get("reg_time")));
				String channel_name = "";
				String camera_ip = "";
				String channel_no = (String)objMap.get("channel_no");
				if(channel_no != null && channel_no.length() > 0 && channelmap != null){
					CarparkChannel ch = channelmap.get(channel_no);
					if(ch != null){
						channel_name = ch.getChannel_name();
					}
				}
				returnMap.put("channel_name", channel_name);
				String camera_no = (String)objMap.get("camera_no");
				if(camera_no != null && camera_no.length() > 0){
					// The camera IP cache is keyed by camera_no alone. The channel seen with the
					// first occurrence of a camera number decides its IP for the rest of the
					// request.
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
				String big_pic_path1 = (String)objMap.get("big_pic_path");
				String small_pic_path1 = (String)objMap.get("small_pic_path");
				String big_pic_path = "";
				String small_pic_path = "";
				// An empty or missing path is returned as "". Otherwise the UTF-8 bytes of the
				// path are passed through BytesTool.compressBytes and the resulting string is
				// returned instead of the raw path.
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
				// A comma goes before every object except the first emitted one, so skipped rows
				// never leave a stray separator.
				if(isprintFirst){
					isprintFirst = false;
				}else{
					writer.print(',');
				}
				writer.print(gosn.toJson(returnMap));
				// Each record is flushed as soon as it is written, so the client receives data
				// while later pages are still being queried.
				writer.flush();
			}
			if(list.size() < fethSize)
				break;
		}
		writer.print(end);
	}

	/**
	 * Returns objMap[name].toString(), or defaultValue when the key is absent or maps to null.
	 */
	private String getStringValue(String name, Map<String, Object> objMap, String defaultValue) {
		Object obj = objMap.get(name);
		if(obj == null)
			return defaultValue;
		return obj.toString();
	}

	/**
	 * Finds the equipment entry with number eqNo in the list for channel channelNo. Returns the
	 * first match, or null when any input is null or empty or the channel has no list.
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
	 * Writes an error body as {"code":...,"msg":...}. LinkedHashMap keeps code before msg.
	 */
	private void printErr(PrintWriter writer,String errcode,String msg){
		Map<String,String> dataMap = new LinkedHashMap<String, String>();
		dataMap.put("code",errcode);
		dataMap.put("msg", msg);
		writer.print(GsonBuilder.create().toJson(dataMap));
	}

	/**
	 * Lists every type-33 equipment entry of every cached channel, with its channel number and
	 * name. When either cache map is null or empty, the result is SUCCESS with an empty data list.
	 * Channels with no equipment list are skipped.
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
		if(tMap != null && !tMap.isEmpty() && eqMap != null && !eqMap.isEmpty()){
			for(CarparkChannel channel : tMap.values()){
				List<ChannelEquipmentVo> eqList = eqMap.get(channel.getChannel_no());
				if(eqList == null)
					continue;
				for(ChannelEquipmentVo vo : eqList){
					// Only entries whose equipment type is 33 are treated as cameras here and in
					// openPole/downPole. Entries with a null type are skipped.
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
	 * Finds the channel holding type-33 equipment numbered camera_no, then asks that channel's
	 * managing host to open the pole. Output is SUCCESS, or one of PARAM_ERROR, CONFIG_ERROR,
	 * REQUEST_ERROR, INVOKE_ERROR or OP_ERROR.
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
						// Stops at the first channel that holds the camera. If the number occurs
						// under several channels, the order of tMap.values() decides which channel
						// is used.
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
		// When this process is the managing host, the in-process service is called directly.
		// Otherwise the host is looked up in the host cache and reached over RPC.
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
			// Any exception from the call is reported only as INVOKE_ERROR, and the exception
			// detail is not passed on.
			rpcResultMap = commonRemoteService.triggerCameraOpenPole(requestMap, null);
		} catch (Exception e) {
			printErr(writer,"INVOKE_ERROR","调用失败");
			return;
		}
		// Success needs two conditions: responseCode must equal the string "0", and opType must be
		// "SUCCESS". A missing opType counts as failure. Each failure level falls back to "操作失败"
		// when its message is empty.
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
	 * Same lookup, routing and result handling as openPole, but it calls triggerCameraDownPole.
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

}
