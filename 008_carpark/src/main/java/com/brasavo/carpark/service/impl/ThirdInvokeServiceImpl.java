/*
 * Serves JSON endpoints for outside systems over a car park. Each public handler takes a request
 * parameter map and a PrintWriter and checks the parameters. It then reads the context's
 * configuration cache or the database through CommonDaoService, or forwards a device command to a
 * CommonRemoteService on the channel's managing host. Every answer is a JSON object with a "code"
 * ("SUCCESS" or an error code) and a "msg"; on bad input printErr writes that object and the
 * handler returns at once. Private helpers build SearchParam filters, parse dates, clamp
 * pagination and compress picture paths. Writes to several tables share one SqlSession, committed
 * together or rolled back and rethrown.
 */
package com.brasavo.carpark.service.impl;

import com.google.gson.Gson;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.ParkingSpace;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.ThirdApiService;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkAttribute;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkDiscountProject;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkOperationLog;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkRegplateRecord;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.ThirdInvokeService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.carpark.vo.ChannelEquipmentVo;
import com.brasavo.carpark.vo.ParingSpaceVo;
import com.brasavo.framework.BytesTool;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.CommonParam;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.dao.SearchParam;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.session.SqlSession;

/**
 * The class keeps no fields, so handlers share nothing through the instance. All shared data comes
 * from ServiceUtil.getServiceContext(), whose config cache maps (channels, equipment, hosts,
 * areas, car and passport types) are only read here. Handlers print to the writer and leave
 * flushing and closing to the caller, except the streaming plate record query, which flushes after
 * each record.
 */
@Service
public class ThirdInvokeServiceImpl implements ThirdInvokeService{

	/**
	 * Streams CarparkRegplateRecord rows with reg_time from timeBegin inclusive to timeEnd
	 * exclusive as one JSON array, optionally limited to a single upper-cased plate_number. Rows
	 * are read in ascending id order in batches of 500, and each batch asks only for ids above the
	 * last one seen, so memory stays bounded however many rows match. Both times are required in
	 * yyyy-MM-dd HH:mm:ss form. Once the opening text has been printed, no error object is written
	 * any more.
	 */
	@Override
	@ThirdApiService
	public void queryRegPlateRecords(Map<String, String> paramMap, PrintWriter writer) {		
		//检查输入参数
		String timeBegin=paramMap.get("timeBegin");
		String timeEnd=paramMap.get("timeEnd");		
		// Both bounds are required, and an empty string is rejected the same way as a missing key.
		// timeBegin is checked first, so a request missing both bounds gets only the timeBegin
		// message.
		if(null==timeBegin||0==timeBegin.length()){
			printErr(writer,"PARAM_ERROR","timeBegin is null or empty");
			return;
		}
		if(null==timeEnd||0==timeEnd.length()){
			printErr(writer,"PARAM_ERROR","timeEnd is null or empty");
			return;
		}
		// One formatter parses both bounds and later formats each record's reg_time, so the output
		// uses the same pattern the client sent. It is created per call because SimpleDateFormat
		// is not thread-safe.
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date qTimeBegin;
		try {
			qTimeBegin = df.parse(timeBegin);
		} catch (Exception ex) {
			printErr(writer,"PARAM_ERROR","The date format of timeBegin is incorrect, it should be: yyyy-MM-dd HH:mm:ss");
			return;
		}
		Date qTimeEnd;
		try {
			qTimeEnd = df.parse(timeEnd);
		} catch (Exception ex) {
			printErr(writer,"PARAM_ERROR","The date format of timeEnd is incorrect, it should be: yyyy-MM-dd HH:mm:ss");
			return;
		}		
		// These two literals frame the array by hand, because records are written one at a time
		// instead of being collected into a map for Gson. begin carries the success code and
		// message and opens data; end closes the array and the object.
		final String begin="{\"code\":\"SUCCESS\",\"msg\":\"Operation successful\",\"data\":[";
		final String end="]}";	
		// The plate filter is compared in upper case, so "abc123" filters as "ABC123"; an empty
		// plate_number adds no plate filter at all.
		String q_plate_number=paramMap.get("plate_number");
		if(null!=q_plate_number&&q_plate_number.length()>0){
			q_plate_number=q_plate_number.toUpperCase();
		}		
		// Page size for each database round trip. It is also the stop threshold: a batch shorter
		// than this means the last matching row has been read.
		int fethSize=500;
		CommonDaoService commonServie=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Cursor over the primary key. It starts at 0 and takes the id of every row read, skipped
		// rows included, so the next query (id > cursor) resumes right after the last row. With
		// ids 1 to 500 in the first batch, the second batch asks for id > 500.
		long id=0l;
		List<Map<String,Object>> list;				
		writer.print(begin);
		// Stays true until the first record is printed, so a comma goes between records and never
		// before the first one.
		boolean isprintFirst=true;
		Gson gosn=ServiceUtil.getHtmlEscapingGson();
		Map<String,CarparkChannel> channelmap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> ceMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		// Per-call cache from camera_no to camera IP, filled the first time each camera number is
		// seen. An unknown camera is stored as "", so its failed search through the channel
		// equipment lists is not repeated. The key is the camera number alone, so the IP found
		// through the first record's channel is reused for later records that carry the same
		// camera number on another channel.
		Map<String,String> cameraMap=new HashMap<>();
		while(true){
			// A fresh Pagination on every pass always asks for page 1 with no count query. The id
			// > cursor condition moves the window, so offsets are never needed and the count would
			// be wasted work.
			Pagination pagination=new Pagination();
			pagination.setNeedQueryCount(false);
			pagination.setGotoPage(1);					
			pagination.setRecordsCount(fethSize);
			pagination.setPageSize(fethSize);			
			SearchParam sp=new SearchParam(commonServie.getTableName(CarparkRegplateRecord.class));
			// reg_time is inclusive at the start and exclusive at the end. The ascending id order
			// is what lets the cursor skip exactly the rows already sent.
			sp.addGT("id", id).addGTE("reg_time", qTimeBegin).addLT("reg_time", qTimeEnd).setOrerbySql("id ASC");		
			if(null!=q_plate_number&&q_plate_number.length()>0){sp.addEQ("plate_number", q_plate_number);} 
			list=commonServie.selectList(sp, pagination);
			if(null!=list&&(list.isEmpty())==false){				
				for(Map<String,Object> objMap:list){
					// The cursor is taken before any skip below. A batch made entirely of skipped
					// rows therefore still moves the next query forward instead of fetching the
					// same rows again.
					id=(Long)objMap.get("id");
					String plate_number=(String)objMap.get("plate_number");
					// Rows whose plate is null or shorter than 6 characters are left out of the
					// output. They still count toward the batch size used by the stop test.
					if(null==plate_number||plate_number.length()<6){
						continue;
					}
					Map<String,String> returnMap=new LinkedHashMap<>();
					returnMap.put("reg_no", (String)objMap.get("reg_no"));
					returnMap.put("plate_number",(String)objMap.get("plate_number"));
					// The time is formatted with the same pattern that parsed the request bounds,
					// so clients can feed a returned reg_time straight back as a bound.
					returnMap.put("reg_time",df.format((Date)objMap.get("reg_time")));
					String channel_name="";
					String camera_ip="";
					String channel_no=(String)objMap.get("channel_no");
					// An unknown or empty channel number gives an empty channel_name instead of
					// dropping the record. The lookup uses the cached channel map, not the
					// database.
					if(null!=channel_no&&channel_no.length()>0&&null!=channelmap){
						CarparkChannel ch=channelmap.get(channel_no);	
						if(null!=ch){channel_name=ch.getChannel_name();}						
					}
					returnMap.put("channel_name",channel_name);										
					String camera_no=(String)objMap.get("camera_no");				
					// Records without a camera number keep camera_ip as "". Otherwise the per-call
					// cache is checked first, and only on a miss is the camera searched among the
					// equipment of the record's own channel.
					if(null!=camera_no&&camera_no.length()>0){
						String caip=cameraMap.get(camera_no);
						if(null==caip){
							ChannelEquipmentVo vo=findChannelEquipmentVo(ceMap,channel_no,camera_no);
							if(null!=vo){caip=vo.getEquipment_ip();}
							if(null==caip){caip="";}
							cameraMap.put(camera_no, caip);							
						}
						camera_ip=caip;
					}
					returnMap.put("camera_ip", camera_ip);
					// getStringValue turns non-string columns into text with toString, so a
					// numeric plate_color of 2 is sent as "2", and a null column as "".
					returnMap.put("plate_color",getStringValue("plate_color",objMap,""));
					returnMap.put("plate_type",getStringValue("plate_type",objMap,""));
					returnMap.put("car_color",getStringValue("car_color",objMap,""));
					returnMap.put("car_type",getStringValue("car_type",objMap,""));
					returnMap.put("car_logo",getStringValue("car_logo",objMap,""));
					String big_pic_path1=(String)objMap.get("big_pic_path");
					String small_pic_path1=(String)objMap.get("small_pic_path");
					String big_pic_path="",small_pic_path="";
					// Picture paths are not sent raw. Each non-empty path is encoded as UTF-8 and
					// passed to BytesTool.compressBytes, and the returned string is sent in its
					// place; a missing path is sent as "". The catch can't run, since every JVM
					// supports UTF-8.
					if(null!=big_pic_path1&&big_pic_path1.length()>0){
						try {
							big_pic_path=BytesTool.compressBytes(big_pic_path1.getBytes("UTF-8"));
						} catch (UnsupportedEncodingException e) {							
						}
					}
					if(null!=small_pic_path1&&small_pic_path1.length()>0){
						try {
							small_pic_path=BytesTool.compressBytes(small_pic_path1.getBytes("UTF-8"));
						} catch (UnsupportedEncodingException e) {								
						}
					}
					returnMap.put("big_pic_path",big_pic_path);
					returnMap.put("small_pic_path",small_pic_path);
					if(isprintFirst){isprintFirst=false;}else{writer.print(',');}
					writer.print(gosn.toJson(returnMap));
			        // Flushing after each record pushes output to the client as it is produced
			        // rather than holding it until the whole range is read.
			        writer.flush();					
				}				
			}
			// The loop ends on a null result or a short batch. With 1200 matching rows the batches
			// hold 500, 500 and 200, and the third one ends it. With exactly 1000, a third query
			// returns nothing and ends it.
			if(null==list||list.size()<fethSize){
				break;
			}
		}	
		// Reached only when the loop ends normally. An exception from selectList propagates to the
		// caller before this text is printed.
		writer.print(end);		
	}
	/**
	 * Returns toString of any non-null entry, so Integer, Long or String columns all come out as
	 * text. A missing key or a null value yields defaultValue.
	 */
	private String getStringValue(String name,Map<String,Object> objMap,String defaultValue){
		Object obj=objMap.get(name);
		if(null==obj){return defaultValue;}
		return obj.toString();
	}
	/**
	 * Searches only the equipment list of the given channel and returns the first entry whose
	 * equipment number equals eqNo. Null or empty arguments, an unknown channel or no match all
	 * return null, which the caller turns into an empty IP.
	 */
	private ChannelEquipmentVo findChannelEquipmentVo(Map<String,List<ChannelEquipmentVo>> ceMap,String channelNo,String eqNo){
		if(null==ceMap||null==channelNo||0==channelNo.length()||null==eqNo||0==eqNo.length()){return null;}
		List<ChannelEquipmentVo> list=ceMap.get(channelNo);
		if(null==list){return null;}
		for(ChannelEquipmentVo vo:list){
			if(null!=vo&&eqNo.equals(vo.getEquipment_no())){
				return vo;
			}
		}
		return null;
	}
	/**
	 * Writes a two-field object, code then msg in that order because of the LinkedHashMap, using
	 * the Gson from ServiceUtil.getHtmlEscapingGson. It neither flushes nor closes the writer, and
	 * each caller returns right after it so no second object follows.
	 */
	private void printErr(PrintWriter writer,String errcode,String msg){
		Map<String,String> dataMap=new LinkedHashMap<>();
		dataMap.put("code", errcode);
		dataMap.put("msg", msg);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
	}
	
		
	/**
	 * Lists every cached channel equipment entry whose equipment type is 33, with its number, name
	 * and IP plus the owning channel's number and name. Channels without an equipment list are
	 * skipped. If either cache map is null or empty, the data array is empty and the code is still
	 * SUCCESS. Output order follows the channel map's iteration order.
	 */
	@Override
	@ThirdApiService
	public void queryAllCameras(Map<String, String> paramMap, PrintWriter writer) {
		Map<String,CarparkChannel> tMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> eqMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		
		Map<String,Object> resultMap=new LinkedHashMap<>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "Operation successful");
		List<Map<String,Object>> list=new LinkedList<>();
		resultMap.put("data",list);
		// Both cache maps must hold entries. Checking the equipment map here lets the loop below
		// look channels up in it without further null tests on the map itself.
		if(null!=tMap&&(tMap.isEmpty())==false&&null!=eqMap&&(eqMap.isEmpty())==false){
			for(CarparkChannel channel:tMap.values()){
				List<ChannelEquipmentVo> eqList=eqMap.get(channel.getChannel_no());
				if(null==eqList){				
					continue;
				}
				for(ChannelEquipmentVo vo:eqList){
					// The null test comes first because the type is unboxed for the comparison
					// with 33; a null type would otherwise throw instead of being skipped. Each
					// item is a HashMap, so the key order inside one camera object is not fixed.
					if(null!=vo.getEquipment_type()&&33==vo.getEquipment_type()){
						Map<String,Object> vmap=new HashMap<>();
						vmap.put("camera_no", vo.getEquipment_no());
						vmap.put("camera_name", vo.getEquipment_name());
						vmap.put("camera_ip", vo.getEquipment_ip());						
						vmap.put("channel_name", channel.getChannel_name());
						vmap.put("channel_no", channel.getChannel_no());
						list.add(vmap);
					}
				}
			}
		}
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(resultMap));
	}

	/**
	 * Asks the managing host of a camera's channel to run triggerCameraOpenPole. The camera is
	 * found in the config cache as equipment type 33 with number camera_no. The channel's managed
	 * host decides whether the local CommonRemoteService or an RPC proxy to that host is used. The
	 * answer has two levels: responseCode "0" means the call was handled, and opType "SUCCESS"
	 * means the action itself succeeded. Any other outcome is reported as OP_ERROR with the
	 * returned message or "operation failed".
	 */
	@Override
	@ThirdApiService
	public void openPole(Map<String, String> paramMap, PrintWriter writer) {
		String camera_no=paramMap.get("camera_no");
		if(null==camera_no||0==camera_no.length()){
			printErr(writer,"PARAM_ERROR","camera_no is null or empty");
			return;
		}
		Map<String,CarparkChannel> tMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> eqMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		CarparkChannel passChannel=null;
		if(null!=tMap&&(tMap.isEmpty())==false&&null!=eqMap&&(eqMap.isEmpty())==false){			
			// The labelled break leaves both loops at the first match. If the same camera number
			// appears under two channels, the channel met first in the map's iteration order is
			// used.
			outer:for(CarparkChannel channel:tMap.values()){
				List<ChannelEquipmentVo> eqList=eqMap.get(channel.getChannel_no());
				if(null==eqList){
					continue;
				}
				for(ChannelEquipmentVo vo:eqList){
					if(null!=vo.getEquipment_type()&&33==vo.getEquipment_type()
							&&camera_no.equals(vo.getEquipment_no())){
						passChannel=channel;
						break outer;
					}
				}
			}	
		}		
		if(null==passChannel){
			printErr(writer,"PARAM_ERROR","Invalid camera_no");
			return;
		}				
		// A channel without a managed host number can't be routed, so the request fails before any
		// remote call is attempted.
		if(null==passChannel.getManaged_host_no()||0==passChannel.getManaged_host_no().length()){
			printErr(writer,"CONFIG_ERROR","This camera is not assigned a management host");
			return;
		}		
		CommonRemoteService commonRemoteService;
		// When the managing host is this process's own host, the local service bean is used
		// directly. Otherwise the host must exist in the cached hosts map and an RPC factory is
		// created for it.
		if(passChannel.getManaged_host_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			commonRemoteService=ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
		}else{
			CarparkHost host=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(passChannel.getManaged_host_no());
			if(null==host){
				printErr(writer,"CONFIG_ERROR","This camera is not assigned a management host");
				return;
			}
			// The factory is created with true as its second argument. A null factory is reported
			// as REQUEST_ERROR. A host number missing from the hosts map is reported above as
			// CONFIG_ERROR, with the same text as an unset host.
			RpcReomtecServiceFactory rpc=ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true);
			if(null==rpc){
				printErr(writer,"REQUEST_ERROR","Unable to connect to the management host of this camera");
				return;
			}
			commonRemoteService=rpc.crateRemoteService(CommonRemoteService.class);
		}
		// The request carries only the camera number and an op_soruce of "2"; the second argument
		// of the remote call is null.
		Map<String,String> requestMap=new HashMap<>();
		requestMap.put("camera_no", camera_no);
		requestMap.put("op_soruce", "2");
		Map<String,Object> rpcResultMap;
		// Any exception from the remote call, local or RPC, becomes INVOKE_ERROR with a fixed
		// message; the exception's own text is not sent to the client.
		try {
			rpcResultMap = commonRemoteService.triggerCameraOpenPole(requestMap,null);
		} catch (Exception ex) {
			printErr(writer,"INVOKE_ERROR","Call service failed");
			return;
		}
		// A responseCode other than "0", including a missing one, ends here. For example,
		// responseCode "1" with an empty responseMsg is answered as code OP_ERROR, msg "operation
		// failed".
		if(false==("0".equals(rpcResultMap.get("responseCode")))){
			String responseMsg =(String) rpcResultMap.get("responseMsg");
            if(null==responseMsg||0==responseMsg.length()){
            	responseMsg="operation failed";
            }
            printErr(writer,"OP_ERROR",responseMsg);
            return;
		}
		// A missing or empty opType is treated as failure, so only an explicit "SUCCESS" produces
		// the success answer. The failure message falls back to "operation failed" when opMsg is
		// blank.
		String opType=(String) rpcResultMap.get("opType");
		if(null==opType||0==opType.length()){opType="OP_ERROR";}
		if("SUCCESS".equals(opType)){
			Map<String, String> dataMap = new LinkedHashMap<>();
			dataMap.put("code", "SUCCESS");
			dataMap.put("msg", "Operation successful");
			writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
			return;
		}else{
			String opMsg=(String) rpcResultMap.get("opMsg");
			if(null==opMsg||0==opMsg.length()){			
				opMsg="operation failed";
			}
			printErr(writer,"OP_ERROR",opMsg);
	        return;
		}		
	}

	/**
	 * Same lookup, routing and result handling as openPole, but calls triggerCameraDownPole. The
	 * three camera handlers share no helper for this, so a change to the camera lookup, host
	 * routing or result mapping has to be repeated in each of them.
	 */
	@Override
	@ThirdApiService
	public void downPole(Map<String, String> paramMap, PrintWriter writer) {
		String camera_no=paramMap.get("camera_no");
		if(null==camera_no||0==camera_no.length()){
			printErr(writer,"PARAM_ERROR","camera_no is null or empty");
			return;
		}
		Map<String,CarparkChannel> tMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> eqMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		CarparkChannel passChannel=null;
		if(null!=tMap&&(tMap.isEmpty())==false&&null!=eqMap&&(eqMap.isEmpty())==false){			
			outer:for(CarparkChannel channel:tMap.values()){
				List<ChannelEquipmentVo> eqList=eqMap.get(channel.getChannel_no());
				if(null==eqList){
					continue;
				}
				for(ChannelEquipmentVo vo:eqList){
					if(null!=vo.getEquipment_type()&&33==vo.getEquipment_type()
							&&camera_no.equals(vo.getEquipment_no())){
						passChannel=channel;
						break outer;
					}
				}
			}	
		}		
		if(null==passChannel){
			printErr(writer,"PARAM_ERROR","Invalid camera_no");
			return;
		}				
		if(null==passChannel.getManaged_host_no()||0==passChannel.getManaged_host_no().length()){
			printErr(writer,"CONFIG_ERROR","This camera is not assigned a management host");
			return;
		}		
		CommonRemoteService commonRemoteService;
		if(passChannel.getManaged_host_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			commonRemoteService=ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
		}else{
			CarparkHost host=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(passChannel.getManaged_host_no());
			if(null==host){
				printErr(writer,"CONFIG_ERROR","This camera is not assigned a management host");
				return;
			}
			RpcReomtecServiceFactory rpc=ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true);
			if(null==rpc){
				printErr(writer,"REQUEST_ERROR","Unable to connect to the management host of this camera");
				return;
			}
			commonRemoteService=rpc.crateRemoteService(CommonRemoteService.class);
		}
		Map<String,String> requestMap=new HashMap<>();
		requestMap.put("camera_no", camera_no);
		requestMap.put("op_soruce", "2");
		Map<String,Object> rpcResultMap;
		try {
			rpcResultMap = commonRemoteService.triggerCameraDownPole(requestMap,null);
		} catch (Exception ex) {
			printErr(writer,"INVOKE_ERROR","Call service failed");
			return;
		}
		if(false==("0".equals(rpcResultMap.get("responseCode")))){
			String responseMsg =(String) rpcResultMap.get("responseMsg");
            if(null==responseMsg||0==responseMsg.length()){
            	responseMsg="operation failed";
            }
            printErr(writer,"OP_ERROR",responseMsg);
            return;
		}
		String opType=(String) rpcResultMap.get("opType");
		if(null==opType||0==opType.length()){opType="OP_ERROR";}
		if("SUCCESS".equals(opType)){
			Map<String, String> dataMap = new LinkedHashMap<>();
			dataMap.put("code", "SUCCESS");
			dataMap.put("msg", "Operation successful");
			writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
			return;
		}else{
			String opMsg=(String) rpcResultMap.get("opMsg");
			if(null==opMsg||0==opMsg.length()){			
				opMsg="operation failed";
			}
			printErr(writer,"OP_ERROR",opMsg);
	        return;
		}				
	}

	/**
	 * Same flow as openPole with triggerCameraSoftReg as the remote call; the same error codes and
	 * the same two-level reading of the result apply.
	 */
	@Override
	@ThirdApiService
	public void softTrigger(Map<String, String> paramMap, PrintWriter writer) {
		String camera_no=paramMap.get("camera_no");
		if(null==camera_no||0==camera_no.length()){
			printErr(writer,"PARAM_ERROR","camera_no is null or empty");
			return;
		}
		Map<String,CarparkChannel> tMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String,List<ChannelEquipmentVo>> eqMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelEquipmentVoListMap();
		CarparkChannel passChannel=null;
		if(null!=tMap&&(tMap.isEmpty())==false&&null!=eqMap&&(eqMap.isEmpty())==false){			
			outer:for(CarparkChannel channel:tMap.values()){
				List<ChannelEquipmentVo> eqList=eqMap.get(channel.getChannel_no());
				if(null==eqList){
					continue;
				}
				for(ChannelEquipmentVo vo:eqList){
					if(null!=vo.getEquipment_type()&&33==vo.getEquipment_type()
							&&camera_no.equals(vo.getEquipment_no())){
						passChannel=channel;
						break outer;
					}
				}
			}	
		}		
		if(null==passChannel){
			printErr(writer,"PARAM_ERROR","Invalid camera_no");
			return;
		}				
		if(null==passChannel.getManaged_host_no()||0==passChannel.getManaged_host_no().length()){
			printErr(writer,"CONFIG_ERROR","This camera is not assigned a management host");
			return;
		}		
		CommonRemoteService commonRemoteService;
		if(passChannel.getManaged_host_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			commonRemoteService=ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
		}else{
			CarparkHost host=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(passChannel.getManaged_host_no());
			if(null==host){
				printErr(writer,"CONFIG_ERROR","This camera is not assigned a management host");
				return;
			}
			RpcReomtecServiceFactory rpc=ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true);
			if(null==rpc){
				printErr(writer,"REQUEST_ERROR","Unable to connect to the management host of this camera");
				return;
			}
			commonRemoteService=rpc.crateRemoteService(CommonRemoteService.class);
		}
		Map<String,String> requestMap=new HashMap<>();
		requestMap.put("camera_no", camera_no);
		requestMap.put("op_soruce", "2");
		Map<String,Object> rpcResultMap;
		try {
			rpcResultMap = commonRemoteService.triggerCameraSoftReg(requestMap,null);
		} catch (Exception ex) {
			printErr(writer,"INVOKE_ERROR","Call service failed");
			return;
		}
		if(false==("0".equals(rpcResultMap.get("responseCode")))){
			String responseMsg =(String) rpcResultMap.get("responseMsg");
            if(null==responseMsg||0==responseMsg.length()){
            	responseMsg="operation failed";
            }
            printErr(writer,"OP_ERROR",responseMsg);
            return;
		}
		String opType=(String) rpcResultMap.get("opType");
		if(null==opType||0==opType.length()){opType="OP_ERROR";}
		if("SUCCESS".equals(opType)){
			Map<String, String> dataMap = new LinkedHashMap<>();
			dataMap.put("code", "SUCCESS");
			dataMap.put("msg", "Operation successful");
			writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
			return;
		}else{
			String opMsg=(String) rpcResultMap.get("opMsg");
			if(null==opMsg||0==opMsg.length()){			
				opMsg="operation failed";
			}
			printErr(writer,"OP_ERROR",opMsg);
	        return;
		}						
	}

	/**
	 * Reports a connection state for each number in the comma-separated camera_nos. The state is
	 * "1" only when the context reports EquipmentState.CONNECTED, and "0" otherwise, which
	 * includes numbers the system does not know. Items keep the order of the input, and a
	 * duplicate number is reported once per occurrence.
	 */
	@Override
	@ThirdApiService
	public void obtainCamerasSate(Map<String, String> paramMap, PrintWriter writer) {
		String _camera_nos=paramMap.get("camera_nos");
		if(null==_camera_nos||0==_camera_nos.length()){
			printErr(writer,"PARAM_ERROR","camera_nos is null or empty");
			return;
		}
		// Pieces are trimmed after the split and empty ones skipped, so "c1, ,c2" yields two
		// items, c1 and c2.
		String[] camera_nos=_camera_nos.split(",");
		Map<String,Object> resultMap=new LinkedHashMap<>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "Operation successful");
		List<Map<String,Object>> list=new LinkedList<>();
		resultMap.put("data",list);
		for(String camera_no:camera_nos){			
			camera_no=camera_no.trim();
			if(camera_no.length()==0){continue;}
			Map<String,Object> vMap=new HashMap<>();
			vMap.put("camera_no", camera_no);
			// State comes from the service context by equipment number alone; the config cache is
			// not consulted, so the number need not belong to any channel.
			EquipmentState state=ServiceUtil.getServiceContext().getEquipmentState(camera_no);
			if(state==EquipmentState.CONNECTED){
				vMap.put("camera_state", "1");
			}else{
				vMap.put("camera_state", "0");
			}
			list.add(vMap);			
		}
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(resultMap));
	}

	/**
	 * Only config types 33 and 34 are accepted, and null is rejected. The Integer is unboxed for
	 * each comparison, which is why the null test must come first. Every config-item handler calls
	 * this before touching the database.
	 */
	private boolean isValidConfigType(Integer config_type){
		if(config_type==null){return false;}
		if(config_type==33){return true;}
		if(config_type==34){return true;}
		return false;
	}
	/**
	 * Lists the CarparkAttribute rows of one accepted config type that belong to this context's
	 * project and car park, ordered by id. attribute_key is sent as item_no and attribute_value as
	 * item_value. An empty result is still SUCCESS with an empty data array.
	 */
	@Override
	@ThirdApiService
	public void queryConfigItems(Map<String, String> paramMap, PrintWriter writer) {
		String _config_type=paramMap.get("config_type");
		if(null==_config_type||_config_type.length()==0){
			printErr(writer,"PARAM_ERROR","config_type is null or empty");
			return;
		}
		Integer config_type;
		// Integer.valueOf rejects text such as "3a" or " 33" with a space, and this message echoes
		// the raw text. The range check after it echoes the parsed number.
		try{config_type=Integer.valueOf(_config_type);}catch(Exception ex){
			printErr(writer,"PARAM_ERROR","Invalid config_type:"+_config_type);
			return;
		}
		if(false==isValidConfigType(config_type)){
			printErr(writer,"PARAM_ERROR","Invalid config_type:"+config_type);
			return;
		}
		CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		// Only key, value and type are selected; the id is not needed because this handler only
		// reads.
		List<CarparkAttribute> dataList=commonDaoService.selectList(new SearchParam()
				.setQueryFields(new String[]{"attribute_key","attribute_value","attribute_type"})
				.addEQ("attribute_type",config_type)
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id)
				.setOrerbySql("id"),CarparkAttribute.class,null);
		Map<String,Object> resultMap=new LinkedHashMap<>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "Operation successful");
		List<Map<String,Object>> list=new LinkedList<>();
		resultMap.put("data",list);
		if(null!=dataList&&(dataList.isEmpty())==false){
			for(CarparkAttribute attr:dataList){
				Map<String,Object> vmap=new HashMap<>();
				vmap.put("item_no", attr.getAttribute_key());
				vmap.put("item_value",attr.getAttribute_value());
				list.add(vmap);
			}
		}
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(resultMap));
	}

	/**
	 * Adds a config item or returns the existing one. A row with the same type, value, project and
	 * car park is looked up first, and if found its key is returned as item_code without
	 * inserting. Otherwise a row is inserted with an id from the sequence ck_common_seq and the
	 * key "C" plus that id, so id 1234 gives item_code "C1234". The value must be non-empty and at
	 * most 100 bytes in UTF-8.
	 */
	@Override
	@ThirdApiService
	public void addConfigItem(Map<String, String> paramMap, PrintWriter writer) {
		String _config_type=paramMap.get("config_type");
		if(null==_config_type||_config_type.length()==0){
			printErr(writer,"PARAM_ERROR","config_type is null or empty");
			return;
		}
		Integer config_type;
		try{config_type=Integer.valueOf(_config_type);}catch(Exception ex){
			printErr(writer,"PARAM_ERROR","Invalid config_type:"+_config_type);
			return;
		}
		if(false==isValidConfigType(config_type)){
			printErr(writer,"PARAM_ERROR","Invalid config_type:"+config_type);
			return;
		}
		String item_value=paramMap.get("item_value");
		if(null==item_value||item_value.length()==0){
			printErr(writer,"PARAM_ERROR","item_value is null");
			return;
		}
		try {
			// The limit is counted in UTF-8 bytes, not characters. 100 ASCII characters pass, but
			// 34 characters that take 3 bytes each come to 102 bytes and are rejected.
			if(item_value.getBytes("UTF-8").length>100){
				printErr(writer,"PARAM_ERROR","The value of item_ralue is too long");
				return;
			}
		} catch (UnsupportedEncodingException e1) {
			// getBytes("UTF-8") can't throw here, since UTF-8 is a required charset on every JVM;
			// the wrap only satisfies the checked exception.
			RuntimeException ex=new RuntimeException(e1.getMessage(),e1);
			throw ex;
		}
		CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		// The match is on the value, so adding the same text twice gives the same item_code
		// instead of a second row.
		CarparkAttribute attr=commonDaoService.selectOne(new SearchParam()
				.setQueryFields(new String[]{"attribute_key","attribute_value","attribute_type"})
				.addEQ("attribute_type",config_type)
				.addEQ("attribute_value", item_value)
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id),CarparkAttribute.class,null);
		if(null==attr){
			Date now=ServiceUtil.getNow();
			CarparkAttribute t=new CarparkAttribute();
			// The id is drawn before the key is built because the key is derived from it. can_del
			// is set to 1, and both timestamps share one now value.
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
			attr=t;
		}
		Map<String,Object> resultMap=new LinkedHashMap<>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "Operation successful");
		// item_code is the attribute key in both cases, new or existing, so the client can't tell
		// from the answer whether a row was inserted.
		resultMap.put("item_code",attr.getAttribute_key());
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(resultMap));
	}

	/**
	 * Changes the value of one config item, found by type and item_code (its attribute_key) within
	 * this project and car park. An unknown code gives INVALID_ITEM_CODE. An unchanged value skips
	 * the update but still answers SUCCESS. The value rules match addConfigItem: non-empty and at
	 * most 100 UTF-8 bytes.
	 */
	@Override
	@ThirdApiService
	public void modifyConfigItem(Map<String, String> paramMap, PrintWriter writer) {
		String _config_type=paramMap.get("config_type");
		if(null==_config_type||_config_type.length()==0){
			printErr(writer,"PARAM_ERROR","config_type is null or empty");
			return;
		}
		Integer config_type;
		try{config_type=Integer.valueOf(_config_type);}catch(Exception ex){
			printErr(writer,"PARAM_ERROR","Invalid config_type:"+_config_type);
			return;
		}
		if(false==isValidConfigType(config_type)){
			printErr(writer,"PARAM_ERROR","Invalid config_type:"+config_type);
			return;
		}
		String item_value=paramMap.get("item_value");
		if(null==item_value||item_value.length()==0){
			printErr(writer,"PARAM_ERROR","item_value is null or empty");
			return;
		}
		try {
			if(item_value.getBytes("UTF-8").length>100){
				printErr(writer,"PARAM_ERROR","The value of item_ralue is too long");
				return;
			}
		} catch (UnsupportedEncodingException e1) {
			RuntimeException ex=new RuntimeException(e1.getMessage(),e1);
			throw ex;
		}
		String item_code=paramMap.get("item_code");
		if(null==item_code||item_code.length()==0){
			printErr(writer,"PARAM_ERROR","item_code is null or empty");
			return;
		}
		CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		// id is among the selected fields because the update below filters on attr.getId().
		CarparkAttribute attr=commonDaoService.selectOne(new SearchParam()
				.setQueryFields(new String[]{"id","attribute_key","attribute_value","attribute_type"})
				.addEQ("attribute_type",config_type)
				.addEQ("attribute_key", item_code)
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id),CarparkAttribute.class,null);
		if(null==attr){
			printErr(writer,"INVALID_ITEM_CODE","Invalid item_code");	
			return;
		}
		// Only attribute_value is rewritten; the key, and so the item_code clients hold, stays the
		// same.
		if(false==item_value.equals(attr.getAttribute_value())){
			CommonParam updateP=new CommonParam(commonDaoService.getTableName(CarparkAttribute.class));
			updateP.addUpdate("attribute_value", item_value);
			updateP.addEQ("id", attr.getId());	
			commonDaoService.update(updateP);
		}
		Map<String,Object> resultMap=new LinkedHashMap<>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "Operation successful");		
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(resultMap));
	}

	/**
	 * Deletes one config item by type and item_code within this project and car park. A code that
	 * matches nothing is not an error: the handler answers SUCCESS either way, so repeating a
	 * delete is harmless.
	 */
	@Override
	@ThirdApiService
	public void deleteConfigItem(Map<String, String> paramMap, PrintWriter writer) {
		String _config_type=paramMap.get("config_type");
		if(null==_config_type||_config_type.length()==0){
			printErr(writer,"PARAM_ERROR","config_type is null or empty");
			return;
		}
		Integer config_type;
		try{config_type=Integer.valueOf(_config_type);}catch(Exception ex){
			printErr(writer,"PARAM_ERROR","Invalid config_type:"+_config_type);
			return;
		}
		if(false==isValidConfigType(config_type)){
			printErr(writer,"PARAM_ERROR","Invalid config_type:"+config_type);
			return;
		}		
		String item_code=paramMap.get("item_code");
		if(null==item_code||item_code.length()==0){
			printErr(writer,"PARAM_ERROR","item_code is null or empty");
			return;
		}
		CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Integer project_id=ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id=ServiceUtil.getServiceContext().getCarparkId();
		CarparkAttribute attr=commonDaoService.selectOne(new SearchParam()
				.setQueryFields(new String[]{"id","attribute_key","attribute_value","attribute_type"})
				.addEQ("attribute_type",config_type)
				.addEQ("attribute_key", item_code)
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id),CarparkAttribute.class,null);
		// The delete filters on the row id found above, so the type and scope checks of the lookup
		// also guard the delete.
		if(null!=attr){			
			commonDaoService.delete(new SearchParam(commonDaoService.getTableName(CarparkAttribute.class))
					.addEQ("id", attr.getId()));
		}
		Map<String,Object> resultMap=new LinkedHashMap<>();
		resultMap.put("code", "SUCCESS");
		resultMap.put("msg", "Operation successful");		
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(resultMap));
	}
	
	/**
	 * Reads an Integer from a map of mixed values. Strings are parsed, numbers are truncated
	 * through intValue (2.9 becomes 2), and other objects are parsed from toString. A null key or
	 * map, a missing or empty value, or unparsable text returns null rather than a default, which
	 * lets the caller tell absent from zero.
	 */
	private Integer getIntValue(String key,Map<?,?> paramMap){
		if(null==key||null==paramMap){return null;}
		Object o=paramMap.get(key);
		if(null==o){return null;}
		if(o instanceof String){
			String v=(String)o;
			if(v.length()==0){return null;}
			try{return Integer.valueOf(v);}catch(Exception ex){return null;}
		}else if(o instanceof Number){
			return  ((Number)o).intValue();
		}else{
			try{return Integer.valueOf(o.toString());}catch(Exception ex){return null;}
		}
	}

	/**
	 * Forwards option 0 or 1 for a channel to passConfirmOption on that channel's managing host.
	 * Routing works as in openPole, but the channel is found directly by channel_no. On success,
	 * the plate_number from the remote result is returned. On failure, the remote opType itself
	 * becomes the error code, unlike the camera handlers, which always use OP_ERROR.
	 */
	@Override
	@ThirdApiService
	public void passConfirmOption(Map<String, Object> paramMap, PrintWriter writer) {
		Integer option=getIntValue("option",paramMap);
		// Because parsing goes through the instance getIntValue, a numeric 1.0 passes as 1, while
		// the text "1.0" fails to parse and gets "option is null or empty".
		if(null==option){
			printErr(writer,"PARAM_ERROR","option is null or empty");
			return;
		}
		if(option!=0&&option!=1){
			printErr(writer,"PARAM_ERROR","Invalid option");
			return;
		}
		String channel_no=(String)paramMap.get("channel_no");
		if(null==channel_no||channel_no.length()==0){
			printErr(writer,"PARAM_ERROR","channel_no is null or empty");
			return;
		}	
		Map<String,CarparkChannel> tMap=ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		CarparkChannel carparkChannel=null;
		// The channel comes from the cached channel map by number; a null map is handled the same
		// as an unknown channel.
		if(null!=tMap){carparkChannel=tMap.get(channel_no);}		
		if(null==carparkChannel){
			printErr(writer,"PARAM_ERROR","Invalid channel_no");
			return;
		}
		if(null==carparkChannel.getManaged_host_no()||carparkChannel.getManaged_host_no().length()==0){
			printErr(writer,"CONFIG_ERROR","This channel is not assigned a management host");
			return;
		}						
		CommonRemoteService commonRemoteService;
		if(carparkChannel.getManaged_host_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())){
			commonRemoteService=ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
		}else{
			// Unlike the camera handlers, a managed host number missing from the hosts map gets
			// its own message saying the configured host is invalid.
			CarparkHost host=ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(carparkChannel.getManaged_host_no());
			if(null==host){
				printErr(writer,"CONFIG_ERROR","The management host configured for this channel is invalid");
				return;
			}
			RpcReomtecServiceFactory rpc=ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true);
			if(null==rpc){
				printErr(writer,"REQUEST_ERROR","Unable to connect to the management host of this channel");
				return;
			}
			commonRemoteService=rpc.crateRemoteService(CommonRemoteService.class);
		}
		Map<String,String> requestMap=new HashMap<>();
		requestMap.put("channel_no", channel_no);
		// The option is sent as text, so the remote side receives "0" or "1".
		requestMap.put("option",option.toString());		
		Map<String,Object> rpcResultMap;
		try {
			rpcResultMap = commonRemoteService.passConfirmOption(requestMap,null);
		} catch (Exception ex) {
			printErr(writer,"INVOKE_ERROR","Call service failed");
			return;
		}
		if(false==("0".equals(rpcResultMap.get("responseCode")))){
			String responseMsg =(String) rpcResultMap.get("responseMsg");
            if(null==responseMsg||0==responseMsg.length()){
            	responseMsg="operation failed";
            }
            printErr(writer,"OP_ERROR",responseMsg);
            return;
		}
		// A missing opType becomes "OP_ERROR", and that is what the client then sees as the code.
		// Only "SUCCESS" takes the success branch.
		String opType=(String) rpcResultMap.get("opType");
		if(null==opType||0==opType.length()){opType="OP_ERROR";}
		if("SUCCESS".equals(opType)){
			Map<String, String> dataMap = new LinkedHashMap<>();
			dataMap.put("code", "SUCCESS");
			dataMap.put("msg", "Operation successful");
			dataMap.put("plate_number", (String)rpcResultMap.get("plate_number"));
			writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
			return;
		}else{
			String opMsg=(String) rpcResultMap.get("opMsg");
			if(null==opMsg||0==opMsg.length()){			
				opMsg="operation failed";
			}
			printErr(writer,opType,opMsg);
	        return;
		}						
	}

	/**
	 * Removes every presence record whose enter_plate equals plate_number exactly as given; the
	 * plate is not upper-cased here. Records are removed in id order through RecordSaveService,
	 * with operator code "thirdPart" and one shared operation time. No match is still SUCCESS.
	 */
	@Override
	@ThirdApiService
	public void rmPresenceRecord(Map<String, Object> paramMap, PrintWriter writer) {
		String plate_number=(String)paramMap.get("plate_number");
		if(null==plate_number||plate_number.length()==0){
			printErr(writer,"PARAM_ERROR","plate_number is null or empty");
			return;
		}
		CommonDaoService commonDaoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		// Only id and enter_record_no are selected, and removal below is driven by the id alone.
		List<CarparkPresenceRecord> list=commonDaoService.selectList(new SearchParam()
				.setQueryFields(new String[]{"id","enter_record_no"})
				.addEQ("enter_plate", plate_number).setOrerbySql("id"),CarparkPresenceRecord.class,null);
		if(null!=list&&(list.isEmpty())==false){
			RecordSaveService recordSaveService=ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			Date opTime=ServiceUtil.getNow();			
			for(CarparkPresenceRecord record:list){
				// Each record is removed by its own call with the last argument true. One failing
				// removal throws and leaves the records after it in place.
				recordSaveService.removeCarparkPresenceRecord(record.getId(), "thirdPart", "Third party program", opTime,true);
			}
		}
		Map<String, String> dataMap = new LinkedHashMap<>();
		dataMap.put("code", "SUCCESS");
		dataMap.put("msg", "Operation successful");
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
		return;
	}

	/**
	 * Describes every cached channel with its managing host and its areas. Enter areas come first
	 * with channel_direction "0", then exit areas with "1", so a channel linked to both kinds
	 * lists both. A channel with no ChannelArea entry gets an empty areaList.
	 */
	@Override
	@ThirdApiService
	public void queryAllPassChannel(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, ChannelArea> channelAreaMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas();
		Map<String, CarparkChannel> channelMap = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap();
		Map<String, CarparkHost> hostMap = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap();				
		List<Map<String,Object>> dataList = new ArrayList<>(channelMap.size());
		for (CarparkChannel channel : channelMap.values()) {
			Map<String,Object> cMap = new LinkedHashMap<>();
			cMap.put("channel_no", channel.getChannel_no());
			cMap.put("channel_name", channel.getChannel_name());
			// Host fields appear only when the channel names a host that exists in the hosts map;
			// otherwise the three managed_host keys are absent rather than empty.
			if (null != channel.getManaged_host_no() && channel.getManaged_host_no().length() > 0) {
				CarparkHost host = hostMap.get(channel.getManaged_host_no());
				if (null != host) {
					cMap.put("managed_host_no",host.getHost_no());
					cMap.put("managed_host_name",host.getHost_name());
					cMap.put("managed_host_ip",host.getHost_ip());
				}
			}
			List<Map<String,String>> areaList= new LinkedList<>();		
			ChannelArea caL= channelAreaMap.get(  channel.getChannel_no());	
			// Areas are read from the ChannelArea of this channel number. An area appearing in
			// both lists is listed twice, once per direction.
			if (null!=caL&&null!=caL.getEnterAreas() && (caL.getEnterAreas().isEmpty()==false)) {
				for(CarparkArea area:caL.getEnterAreas()){
					Map<String,String> areaMap = new LinkedHashMap<>();
					areaMap.put("area_no",area.getArea_no());
					areaMap.put("area_name",area.getArea_name());
					// area_level is sent as text through toString, so each listed area must carry
					// a level; a level of 1 goes out as "1".
					areaMap.put("area_level",area.getArea_level().toString());
					areaMap.put("channel_direction",String.valueOf(0));
					areaList.add(areaMap);
				}				
			}

			if (null!=caL&&null!=caL.getExitAreas() && (caL.getExitAreas().isEmpty()==false)) {
				for(CarparkArea area:caL.getExitAreas()){
					Map<String,String> areaMap = new LinkedHashMap<>();
					areaMap.put("area_no",area.getArea_no());
					areaMap.put("area_name",area.getArea_name());
					areaMap.put("area_level",area.getArea_level().toString());
					areaMap.put("channel_direction",String.valueOf(1));
					areaList.add(areaMap);
				}				
			}					
			cMap.put("areaList",areaList);
			dataList.add(cMap);
		}			
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");
		dataMap.put("data",dataList);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));		
	}

	/**
	 * Lists each cached car type as its number and name; the order follows the cache map's
	 * iteration order.
	 */
	@Override
	@ThirdApiService
	public void queryAllCarType(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		List<Map<String,Object>> dataList = new ArrayList<>(carparkTypeMap.size());
		for (CarparkCarType t : carparkTypeMap.values()) {
			Map<String,Object> cMap = new LinkedHashMap<>();
			cMap.put("car_type_no", t.getCar_type_no());
			cMap.put("car_type_name", t.getCar_type_name());
			dataList.add(cMap);
		}			
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");
		dataMap.put("data",dataList);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));	
	}

	/**
	 * Lists each cached passport type with number, name, pass_type and use_muti_car. The last two
	 * are sent as text through toString, so both must be set on every cached type.
	 */
	@Override
	@ThirdApiService
	public void queryAllPassportType(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		List<Map<String,Object>> dataList = new ArrayList<>(passportTypeTypeMap.size());
		for (CarparkPassportType t : passportTypeTypeMap.values()) {
			Map<String,Object> cMap = new LinkedHashMap<>();
			cMap.put("passport_type_no", t.getPassport_type_no());
			cMap.put("passport_type_name", t.getPassport_type_name());
			cMap.put("pass_type", t.getPass_type().toString());
			cMap.put("use_muti_car", t.getUse_muti_car().toString());
			dataList.add(cMap);
		}			
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");
		dataMap.put("data",dataList);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));	
	}

	/**
	 * Pages through registered passports joined with their owners. The passport table is aliased a
	 * and left-joined to the owner table b on car_owner_no, so a passport without an owner still
	 * appears with empty owner fields. Filters are all optional: exact plate, owner number, owner
	 * name, id number and phone; comma lists of passport and car type numbers; an integer state;
	 * and a deadline range in yyyy-MM-dd. Results are ordered by a.id and paged by getPagination.
	 */
	@Override
	@ThirdApiService
	public void queryRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		String passportTableName = daoService.getTableName(CarparkPassport.class);
		String carOwnerTableName = daoService.getTableName(CarparkCarOwner.class);
		String[] queryStr = new String[] { "a.*", "b.car_owner_name", "b.id_number", "b.driver_number", "b.address",
				"b.phone_number", "b.email" };
		StringBuilder sbr = new StringBuilder(128);
		sbr.append(passportTableName).append(" a LEFT JOIN ").append(carOwnerTableName)
				.append(" b ON a.car_owner_no=b.car_owner_no");
		SearchParam sp = new SearchParam(sbr.toString());
		// register_plate is matched exactly as sent, without upper-casing. The type filters come
		// from comma lists, so "T1,T2" matches either type.
		setStringQuery(sp, paramMap, "register_plate", "a.register_plate",false);
		setStringQuery(sp, paramMap, "passport_type_nos", "a.passport_type_no",true);
		setStringQuery(sp, paramMap, "car_type_nos", "a.car_type_no",true);
		setIntQuery(sp, paramMap, "passport_state", "a.passport_state");
		// Deadline bounds use the date-only pattern. An unparsable bound is dropped silently by
		// getDate rather than reported.
		Date deadline_begin = getDate(paramMap, "deadline_begin",false);
		if (null != deadline_begin) {
			sp.addGTE("a.deadline", deadline_begin);
		}
		Date deadline_end = getDate(paramMap, "deadline_end",false);
		if (null != deadline_end) {
			// The end bound moves to the start of the next day and is exclusive, so every time on
			// the given day is included. An end of day D becomes deadline < D+1 00:00:00, which
			// still keeps a deadline of D 23:59:59.
			Calendar cl=Calendar.getInstance();cl.setTime(deadline_end);
			cl.add(Calendar.DAY_OF_YEAR, 1);
			sp.addLT("a.deadline",cl.getTime());
		}
		setStringQuery(sp, paramMap, "car_owner_no", "a.car_owner_no",false);
		setStringQuery(sp, paramMap, "car_owner_name", "b.car_owner_name",false);		
		setStringQuery(sp, paramMap, "id_number", "b.id_number",false);
		setStringQuery(sp, paramMap, "phone_number", "b.phone_number",false);
		sp.setOrder_by("a.id");
		sp.setQueryFields(queryStr);		
		Pagination pagination=getPagination(paramMap);
		int gotoPage=pagination.getGotoPage();
		List<Map<String,Object>> recordList =  daoService.selectList(sp, pagination);	
		// When rows came back but the requested page lies past the last page, the rows are dropped
		// and the requested page number is echoed. With 25 rows and a page size of 10, a request
		// for page 5 gets an empty data array with currentPage 5 and totalPages 3.
		if((null!=recordList&&(recordList.isEmpty())==false)&&gotoPage>pagination.getTotalPages()){
			recordList=new LinkedList<>();
			pagination.setGotoPage(gotoPage);
			pagination.setCurrentPage(gotoPage);
		}
		List<Map<String,Object>> dataList=new LinkedList<>();
		if(null!=recordList&&(recordList.isEmpty())==false){
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
			Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			// Each row is rebuilt as a fixed set of output fields. Car and passport type names
			// come from the config cache, and a type number not found there leaves both its number
			// and name out of that row.
			for(Map<String,Object> dataMap:recordList){
				Map<String,Object> dMap=new LinkedHashMap<>();
				dMap.put("register_plate", dataMap.get("register_plate"));
				String car_type_no=(String)dataMap.get("car_type_no");
				if(null!=car_type_no&&car_type_no.length()>0){
					CarparkCarType carType = carparkTypeMap.get(car_type_no);
					if(null!=carType){
						dMap.put("car_type_no",carType.getCar_type_no());
						dMap.put("car_type_name",carType.getCar_type_name());
					}	
				}
				String passport_type_no=(String)dataMap.get("passport_type_no");
				if(null!=passport_type_no&&passport_type_no.length()>0){
					CarparkPassportType t = passportTypeTypeMap.get(passport_type_no);
					if(null!=t){	
						dMap.put("passport_type_no",t.getPassport_type_no());
						dMap.put("passport_type_name",t.getPassport_type_name());
						dMap.put("pass_type",t.getPass_type().toString());
						dMap.put("use_muti_car",t.getUse_muti_car().toString());
					}	
				}
				// Numbers are sent as text and dates as yyyy-MM-dd, which drops the time part, so
				// a deadline of D 23:59:59 is sent as D.
				if(null!=dataMap.get("passport_state")){
					dMap.put("passport_state",dataMap.get("passport_state").toString());
				}
				Date deadline=(Date)dataMap.get("deadline");
				if(null!=deadline){dMap.put("deadline", df.format(deadline));}
				Date start_date=(Date)dataMap.get("start_date");
				if(null!=start_date){dMap.put("start_date", df.format(start_date));}
				Date stop_date=(Date)dataMap.get("stop_date");
				if(null!=stop_date){dMap.put("stop_date", df.format(stop_date));}				
				if(null!=dataMap.get("balance")){
					dMap.put("balance",dataMap.get("balance").toString());
				}				
				dMap.put("car_owner_no",dataMap.get("car_owner_no"));
				dMap.put("car_owner_name",dataMap.get("car_owner_name"));
				dMap.put("id_number",dataMap.get("id_number"));
				dMap.put("address",dataMap.get("address"));
				dMap.put("phone_number",dataMap.get("phone_number"));				
				dataList.add(dMap);
			}
		}
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");
		// Paging figures come from the Pagination the DAO filled in, all sent as strings.
		// recordsCount is the client's own value when it sent one, because getPagination then
		// turns the count query off.
		dataMap.put("recordsCount",String.valueOf(pagination.getRecordsCount()));
		dataMap.put("totalPages",String.valueOf(pagination.getTotalPages()));
		dataMap.put("pageSize",String.valueOf(pagination.getPageSize()));
		dataMap.put("currentPage",String.valueOf(pagination.getCurrentPage()));
		dataMap.put("data",dataList);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));			
	}
	/**
	 * Registers a new plate as a CarparkPassport, optionally with a new CarparkCarOwner, and logs
	 * the operation. The steps run in order: normalise and check the plate, reject a duplicate,
	 * resolve the car and passport types, check the state, parse or default the dates and balance,
	 * resolve the owner, then build the rows and insert them in one transaction. Any validation
	 * failure prints an error and returns before anything is written.
	 */
	@Override
	@ThirdApiService
	public void addRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {
		
		//检查参数			
		String register_plate=paramMap.get("register_plate");		
		if(null==register_plate||0==register_plate.length()){
			printErr(writer,"PARAM_ERROR", "register_plate is null or empty");
			return;
		}	
		// The plate is trimmed and upper-cased before every check and the duplicate lookup, so "
		// abc123 " is stored and matched as "ABC123".
		register_plate=register_plate.trim().toUpperCase();		
		try{
			// After trimming, an all-space plate is empty and rejected here. The plate may take at
			// most 20 UTF-8 bytes and may not contain a single or double quote.
			if(register_plate.length()<1 
			||register_plate.getBytes("UTF-8").length>20
			||(register_plate.indexOf("'")!=-1)||(register_plate.indexOf((int)'"')!=-1)){
				printErr(writer,"INVALID_PARAM_ERROR", "License plate number "+register_plate+" is incorrect");
				return;
			}
		}catch (Exception ex) {
			RuntimeException rx=new RuntimeException(ex.getMessage(),ex);
			throw rx;
		}		
		CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);		
		String passportTableName=daoService.getTableName(CarparkPassport.class);
		// The duplicate check runs before the other parameters are read, so a request for an
		// existing plate gets PLATE_EXIST_ERROR even when its other fields are wrong.
		CarparkPassport passport=(CarparkPassport)daoService.selectOne(new SearchParam(passportTableName)
				.addEQ("register_plate",register_plate), CarparkPassport.class);
		if(null!=passport){
			printErr(writer,"PLATE_EXIST_ERROR", "License plate number "+register_plate+" already exists");
			return;
        }		
		String car_type_no=paramMap.get("car_type_no");
		if(null==car_type_no||0==car_type_no.length()){
			printErr(writer,"PARAM_ERROR", "car_type_no is null or empty");
			return;
		}
		String passport_type_no=paramMap.get("passport_type_no");
		if(null==passport_type_no||0==passport_type_no.length()){
			printErr(writer,"PARAM_ERROR", "passport_type_no is null or empty");
			return;
		}		
		Map<String, CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		Map<String, CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		// Both type numbers must be present before either is resolved. An unknown car type is
		// reported before the passport type is looked at.
		CarparkCarType carType=carparkTypeMap.get(car_type_no);//车辆类型
		if(null==carType){
			printErr(writer,"INVALID_PARAM_ERROR", "Invalid car_type_no:"+car_type_no);
			return;
		}
		CarparkPassportType passportType = passportTypeTypeMap.get(passport_type_no); //通行证类型
		if(null==passportType){
			printErr(writer,"INVALID_PARAM_ERROR", "Invalid passport_type_no:"+passport_type_no);
			return;
		}
		// passport_state is required here, while in modifyRegisterPlate every field is optional.
		String _passport_state=paramMap.get("passport_state");
		if(null==_passport_state||0==_passport_state.length()){
			printErr(writer,"PARAM_ERROR", "passport_state is null or empty");
			return;			
		}
		int passport_state;
		try{passport_state=Integer.parseInt(_passport_state);}catch(Exception ex){
			printErr(writer,"INVALID_PARAM_ERROR", "Invalid passport_state:"+_passport_state);
			return;
		}		
		// A new plate may only start in state 0 or 1; within this class, state 2 is set only by
		// modifyRegisterPlate.
		if(passport_state!=1
				&&passport_state!=0){
			printErr(writer,"INVALID_PARAM_ERROR", "Invalid passport_state:"+_passport_state+", Newly registered license plate can only be 0 or 1");
			return;		
		}		
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
		Date deadline=null;
		// A deadline longer than 10 characters is tried as a full date-time, and a failure there
		// is swallowed. A value of exactly 10 characters is read as that day at 23:59:59. Anything
		// else, including a longer value that failed to parse, is rejected. So "<day> 08:00:00" is
		// kept as given, a bare day becomes the end of that day, and a nine-character value is an
		// error.
		String _deadline=paramMap.get("deadline");					
		if(null!=_deadline&&_deadline.length()>0){
			try{if(_deadline.length()>10){deadline=df.parse(_deadline);}}catch(Exception ex){}
			if(null==deadline){
				if(_deadline.length()==10){
					try{deadline=df.parse(_deadline+" 23:59:59");}catch(Exception ex){
						printErr(writer,"INVALID_PARAM_ERROR", "Invalid deadline:"+_deadline+", the date format is incorrect, it should be yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
						return;	
					}
				}else{
					printErr(writer,"INVALID_PARAM_ERROR", "Invalid deadline:"+_deadline+", the date format is incorrect, it should be yyyy-MM-dd or yyyy-MM-dd HH:mm:ss ");
					return;					
				}
			}
		}
		// For pass types other than 2, a missing deadline stays null and the passport is stored
		// without one.
		if(null==deadline){
			//通行方式为2且未填写有效期时，有效期设为昨天
			if(passportType.getPass_type()==2){					
				Calendar cl=Calendar.getInstance();cl.set(Calendar.MILLISECOND,0);cl.set(Calendar.SECOND, 0);cl.set(Calendar.MINUTE,0);cl.set(Calendar.HOUR_OF_DAY, 0);
				cl.add(Calendar.SECOND, -1);//返回昨天23：59：59秒
				deadline=cl.getTime();			
			}
		}		
		//开始日期不填写时默认为今天
		Date start_date=null;
		// start_date follows the same length rules as the deadline, except that a bare date is
		// read as 00:00:00 of that day rather than 23:59:59.
		String _start_date=paramMap.get("start_date");
		if(null!=_start_date&&_start_date.length()>0){
			if(_start_date.length()>10){
				try{ start_date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(_start_date);}catch(Exception ex){}
			}
			if(null==start_date){
				if(_start_date.length()==10){
					try{start_date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(_start_date+" 00:00:00");}catch(Exception ex){
						printErr(writer,"INVALID_PARAM_ERROR", "Invalid start_date:"+_start_date+", the date format is incorrect, it should be yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
						return;	
					}
				}else{
					printErr(writer,"INVALID_PARAM_ERROR", "Invalid start_date:"+_start_date+", the date format is incorrect, it should be yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
					return;					
				}
			}
		}
		if(null==start_date){
			Calendar cl=Calendar.getInstance();cl.set(Calendar.MILLISECOND,0);cl.set(Calendar.SECOND, 0);cl.set(Calendar.MINUTE,0);cl.set(Calendar.HOUR_OF_DAY, 0);
			start_date=cl.getTime();
		}
				
		// balance must parse as a BigDecimal, so "12.50" is accepted and "12,50" is rejected; an
		// absent balance becomes Constants.MONEY_ZERO.
		BigDecimal balance=null; //月租账户余额
		String _balance=paramMap.get("balance");
		if(null!=_balance&&_balance.length()>0){
			try{balance=new BigDecimal(_balance);}catch(Exception ex){
				printErr(writer,"INVALID_PARAM_ERROR", "Invalid balance:"+_balance+", It must be a number");
				return;	
			}
		}
		if(null==balance){
			balance=Constants.MONEY_ZERO;
		}
		
		String car_owner_no=paramMap.get("car_owner_no"); //车主编号
		String car_owner_name=paramMap.get("car_owner_name");//车主名称						
		String carOwnerTableName=daoService.getTableName(CarparkCarOwner.class);
		CarparkCarOwner carOwner=null;
		// A given owner number is looked up first. If it names an existing owner, that owner is
		// linked as is, and the address, phone and id number in the request are ignored.
		if(null!=car_owner_no&&car_owner_no.length()>0){
			carOwner=daoService.selectOne(new SearchParam(carOwnerTableName)
				.addEQ("car_owner_no",car_owner_no),CarparkCarOwner.class);
		}				
		if(null==carOwner){
			String address=paramMap.get("address");//地址
			String phone_number=paramMap.get("phone_number"); //联系电话
			String id_number=paramMap.get("id_number");//证件号码		
			// A phone number alone does not trigger creation. When none of the four fields is
			// given, an owner is still built if the passport type's pass_type or use_muti_car is
			// non-zero, so only types with both at 0 may end up without an owner.
			boolean needCreateNew=false;//车主编号、车主名称、地址和证件号码都为空时，按通行证类型决定是否创建车主信息
			if(null!=car_owner_no&&car_owner_no.length()>0){needCreateNew=true;}
			else if(null!=car_owner_name&&car_owner_name.length()>0){needCreateNew=true;}
			else if(null!=address&&address.length()>0){needCreateNew=true;}
			else if(null!=id_number&&id_number.length()>0){needCreateNew=true;}
			if(false==needCreateNew){
				if(passportType.getPass_type()!=0
					||passportType.getUse_muti_car()!=0){
					needCreateNew=true;
				}
			}				
			if(true==needCreateNew){
				carOwner=new CarparkCarOwner();	
				if(null!=car_owner_no&&car_owner_no.length()>0){
					carOwner.setCar_owner_no(car_owner_no);
				}
				// A missing name becomes "unknown", which the log text below treats as no name at
				// all. Name and address go through ServiceUtil.getString with 45 and 200.
				if(null==car_owner_name||car_owner_name.length()==0){car_owner_name="unknown";}
				carOwner.setCar_owner_name(ServiceUtil.getString(car_owner_name, 45));						
				if(null!=id_number&&id_number.length()>0){carOwner.setId_number(id_number);	}
				if(null!=address&&address.length()>0){carOwner.setAddress(ServiceUtil.getString(address, 200));}
				if(null!=phone_number&&phone_number.length()>0){carOwner.setPhone_number(phone_number);}
				carOwner.setSex(0);		
				carOwner.setCreated_time(ServiceUtil.getNow());
				carOwner.setLast_updated_time(ServiceUtil.getNow());
				carOwner.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				carOwner.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			}
		}
		
		// Fixed values for a plate registered this way: passport_number is the plate itself,
		// medium type 6, reg_source 3, ic_as_id 1, no stop or valid date, zero cash pledge and
		// counters, and empty strings for the other text fields.
		passport=new CarparkPassport();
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
		// needCreadCarOwner is true only when carOwner has no id yet, as for the owner built
		// above; an owner read by number is linked without being inserted again.
		boolean needCreadCarOwner=false;
		if(null!=carOwner){
			needCreadCarOwner=(carOwner.getId()==null);
			if(needCreadCarOwner){
				carOwner.setId(daoService.getSequece("ck_common_seq"));
				//车主编号没有生成就用id生成
				if(null==carOwner.getCar_owner_no()||carOwner.getCar_owner_no().length()==0){
					carOwner.setCar_owner_no("C"+carOwner.getId().toString());
				}
			}			
			passport.setCar_owner_no(carOwner.getCar_owner_no());
		}		
		// Passport ids come from the same ck_common_seq sequence as owner ids, and passport_no is
		// "C" plus the id.
		passport.setId(daoService.getSequece("ck_common_seq"));
		passport.setPassport_no("C"+passport.getId());
		StringBuilder op_des=new StringBuilder(128);
		// The log text names the plate, the pass type's label from Constants.getPassTypeMap, the
		// passport type and car type names, and the owner name unless it is "unknown". The whole
		// text goes through ServiceUtil.getString with 500.
		op_des.append("Third party system calls to register license plate:").append(passport.getRegister_plate())
		.append(", Type:");	
		op_des.append((String)Constants.getPassTypeMap().get(passportType.getPass_type()));				
		op_des.append(", ").append(passportType.getPassport_type_name());
		op_des.append(", ").append(carType.getCar_type_name());														
		if(null!=carOwner&&carOwner.getCar_owner_name()!=null&&carOwner.getCar_owner_name().length()>0&&false==("unknown".equals(carOwner.getCar_owner_name()))){
			op_des.append(", Owner of the vehicle:").append(carOwner.getCar_owner_name());
		}				
		CarparkOperationLog opLog = new CarparkOperationLog();
		opLog.setOp_cat(Constants.LOG_OP_CAT_1);
		opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_1);
		opLog.setOp_time(ServiceUtil.getNow());
		opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
		opLog.setOp_user_code("OHTER_SYS");
		opLog.setOp_user_name("Other systems");
		opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The log id comes from ApplicationService.createLocalRecordSeq, not from ck_common_seq.
		opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));		
		// Passport, optional new owner and log are inserted in one SqlSession. Any failure rolls
		// all of them back and rethrows, so no success JSON is printed, and the session is closed
		// in every case.
		SqlSession session=daoService.openSqlSession();
		try{
			daoService.insert(session,passport);
			if(null!=carOwner&&needCreadCarOwner){daoService.insert(session,carOwner);}
			daoService.insert(session,opLog);
			session.commit();
		}catch(Exception ex){
			session.rollback();
			throw ex;
		}finally{
			session.close();	
		}
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");				
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));				
	}

	/**
	 * Changes an existing registered plate field by field. Only parameters that are present, valid
	 * and different from the stored row are added to one update, and the log text grows with each
	 * change. Type, start date, deadline and balance changes are allowed only while passport_state
	 * is 0, and state changes follow a small set of transitions. Owner fields are updated on the
	 * linked owner row. Both updates and the log go into one transaction, and nothing is written
	 * when nothing changed.
	 */
	@Override
	@ThirdApiService
	public void modifyRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {		
		//检查参数			
		String register_plate=paramMap.get("register_plate");		
		if(null==register_plate||0==register_plate.length()){
			printErr(writer,"PARAM_ERROR", "register_plate is null or empty");
			return;
		}	
		// The plate is upper-cased but, unlike in addRegisterPlate, not trimmed before the exact
		// lookup.
		register_plate=register_plate.toUpperCase();
		// Log type for an ordinary change. The state branches below replace it with
		// LOG_OP_TYPE_CAT_1_3 or LOG_OP_TYPE_CAT_1_5.
		int logType=Constants.LOG_OP_TYPE_CAT_1_2;
		CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);		
		String passportTableName=daoService.getTableName(CarparkPassport.class);
		CarparkPassport passport=(CarparkPassport)daoService.selectOne(new SearchParam(passportTableName)
				.addEQ("register_plate",register_plate), CarparkPassport.class);
		if(null==passport){
			printErr(writer,"PLATE_NOT_FOUND", "License plate number "+register_plate+" does not exist");
			return;
        }
		StringBuilder op_des=new StringBuilder(128);
		op_des.append("Third party system call modification, ");
		// Medium type 6 passports are described by license plate in the log, all others by card
		// number.
		if(passport.getMedium_type()==6){
			op_des.append("license plate: ").append(passport.getPassport_number());
		}else{
			op_des.append("Card number: ").append(passport.getPassport_number());
		}
		CommonParam updatePassport=new CommonParam(passportTableName);
		Map<String,CarparkPassportType> passportTypeTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		Map<String,CarparkCarType> carparkTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		CarparkCarType carType = null;
		CarparkPassportType passportType = null;
		String car_type_no = paramMap.get("car_type_no");
		// An unknown car type number fails the whole request, even when no other change would be
		// made. An unchanged type adds nothing to the update.
		if(null!=car_type_no&&car_type_no.length() > 0){
			carType = carparkTypeMap.get(car_type_no);
			if(null==carType){
				printErr(writer,"INVALID_PARAM_ERROR", "Invalid car_type_no:"+car_type_no);
				return;
			}				
			if(false==car_type_no.equals( passport.getCar_type_no())){					
				updatePassport.addUpdate("car_type_no", car_type_no);
				op_des.append(", Modify the vehicle model to:").append(carType.getCar_type_name());
			}					
		}
		String passport_type_no = paramMap.get("passport_type_no");
		if(null!=passport_type_no&&passport_type_no.length() > 0){
			passportType = passportTypeTypeMap.get(passport_type_no);
			if(null==passportType){
				printErr(writer,"INVALID_PARAM_ERROR", "Invalid passport_type_no:"+passport_type_no);
				return;
			}		
			// The state check applies only to an actual change, so resending the current type
			// number succeeds in any state.
			if(false==passport_type_no.equals(passport.getPassport_type_no())){	
				if(passport.getPassport_state()!=0){	
					printErr(writer,"PLATE_STATE_ERROR", "Status error! The current status cannot modify the license plate or card type");
			        return;
				}
				updatePassport.addUpdate("passport_type_no", passport_type_no);					
				op_des.append(", The modification type is: ").append(passportType.getPassport_type_name());
			}					
		}
		String _start_date=paramMap.get("start_date");//开始日期			
		if(null!=_start_date&&_start_date.length() > 0){
			Date start_date=null;
			// Parsing matches addRegisterPlate: a longer value is tried as a full date-time, a
			// ten-character one becomes 00:00:00 of that day, and anything else is rejected. The
			// stored start date is compared by milliseconds, so a value equal to the stored one is
			// not a change and needs no state check.
			if(_start_date.length()>10){
				try{start_date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(_start_date);}catch(Exception ex){}
			}
			if(null==start_date){
				if(_start_date.length()==10){
					SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try{start_date=df.parse(_start_date+" 00:00:00");}catch(Exception ex){
						printErr(writer,"INVALID_PARAM_ERROR", "Invalid start_date:"+_start_date+", the date format is incorrect, it should be yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
						return;	
					}
				}else{
					printErr(writer,"INVALID_PARAM_ERROR", "Invalid start_date:"+_start_date+", the date format is incorrect, it should be yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
					return;					
				}
			}
			if(null==passport.getStart_date()||passport.getStart_date().getTime()!=start_date.getTime()){
				if(passport.getPassport_state()!=0){
					printErr(writer,"PLATE_STATE_ERROR", "Status error! The current status cannot be modified to enable or start date");
			        return;
				}
				updatePassport.addUpdate("start_date", start_date);
				op_des.append(",Modify the start date to:").append(_start_date);									
			}
		}
		//有效期只填日期时默认为当天23:59:59
		String _deadline=paramMap.get("deadline");
		if(null!=_deadline&&_deadline.length() > 0){
			Date deadline=null;					
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
			try{if(_deadline.length()>10){deadline=df.parse(_deadline);}}catch(Exception ex){}
			if(null==deadline){
				if(_deadline.length()==10){					
					try{deadline=df.parse(_deadline+" 23:59:59");}catch(Exception ex){
						printErr(writer,"INVALID_PARAM_ERROR", "Invalid deadline:"+_deadline+", the date format is incorrect, it should be yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
						return;	
					}
				}else{
					printErr(writer,"INVALID_PARAM_ERROR", "Invalid deadline:"+_deadline+", the date format is incorrect, it should be yyyy-MM-dd or yyyy-MM-dd HH:mm:ss");
					return;					
				}
			}
			// Compared to the millisecond; a null stored deadline always counts as a change, which
			// then needs state 0.
			if(null==passport.getDeadline()||passport.getDeadline().getTime()!=deadline.getTime()){
				if(passport.getPassport_state()!=0){
					printErr(writer,"PLATE_STATE_ERROR", "Status error! The current status cannot modify the deadline");
			        return;
				}
				updatePassport.addUpdate("deadline", deadline);					
				op_des.append(", Change the deadline to:").append(_deadline);																
			}				
		}					
		String _balance =paramMap.get("balance");//余额
		if(null!=_balance&&_balance.length() > 0){
			BigDecimal balance=null;
			try{
				balance=new BigDecimal(_balance);
			}catch(Exception ex){
				printErr(writer,"INVALID_PARAM_ERROR", "Invalid balance:"+_balance+", It must be a number");
				return;					
			}					
			// The comparison uses doubleValue, so "10" and "10.00" count as the same amount even
			// though BigDecimal.equals would treat them as different. Only a real difference needs
			// state 0 and is written.
			if(null==passport.getBalance()||passport.getBalance().doubleValue()!=balance.doubleValue()){
				if(passport.getPassport_state()!=0){
					printErr(writer,"PLATE_STATE_ERROR", "Status error! The current status cannot modify the balance");
					return;
				}					
				updatePassport.addUpdate("balance", balance);
				op_des.append(",Modify the balance to:").append(_balance);																
			}				
		}								
		String _passport_state=paramMap.get("passport_state");//通行证状态			
		if(_passport_state!=null&&_passport_state.length()>0){
			int passport_state;
        	try{
        		passport_state=Integer.parseInt(_passport_state);
        	}catch(Exception ex){
        		printErr(writer,"INVALID_PARAM_ERROR", "Invalid passport_state:"+_passport_state);
				return;
        	}
        	// The requested state must be 0, 1 or 2. A request equal to the current state changes
        	// nothing and adds no log text.
        	if(passport_state!=1&&
        			passport_state!=0&&
        			passport_state!=2){
        		printErr(writer,"INVALID_PARAM_ERROR", "Invalid passport_state:"+_passport_state+", Newly registered license plates can only be 0,1,2");
				return;        		
        	}
        	// Transitions handled: to 0 from 2 re-enables with recalculated dates; to 0 from 1
        	// leaves the blacklist; to 0 from any other state just enables; states 2 and 1 may
        	// only be entered from 0.
        	if(passport_state!=passport.getPassport_state()){
        		if(passport_state==0){
        			if(passport.getPassport_state()==2){
        				// Re-enable from state 2: the new start date defaults to today's midnight.
        				// If the stop day lies before today, a presence record for this passport
        				// is looked up. An entry day after the stop day but not after today
        				// becomes the start date. An entry on or before the stop day makes the
        				// stop day the start date. No record keeps today.
        				Calendar cl=Calendar.getInstance();
        				cl.set(Calendar.MILLISECOND,0);cl.set(Calendar.SECOND, 0);cl.set(Calendar.MINUTE,0);cl.set(Calendar.HOUR_OF_DAY, 0);
        				Date today=cl.getTime();
        				Date startDate=today;
        				Date stop_date=null;
        				// The stop date is cut to its midnight so that all comparisons are between
        				// midnights; a stop at 18:00 on day S counts simply as day S.
        				if(null!=passport.getStop_date()){
        					cl.setTime(passport.getStop_date());
        					cl.set(Calendar.MILLISECOND,0);cl.set(Calendar.SECOND, 0);cl.set(Calendar.MINUTE,0);cl.set(Calendar.HOUR_OF_DAY, 0);
        					stop_date=cl.getTime();
        					long stop_date_mills=stop_date.getTime();
        					long today_mills=today.getTime();
        					if(today_mills>stop_date_mills){
        						//查询在场记录的入场时间
        						CarparkPresenceRecord record=daoService.selectOne(new SearchParam()
        								.setQueryFields(new String[]{"enter_time"})
        								.addEQ("passport_number",passport.getPassport_number())
        								.addEQ("medium_type",passport.getMedium_type())
        								.addEQ("area_level",Integer.valueOf(1))
        								.addEQ("carpark_id",ServiceUtil.getServiceContext().getCarparkId())
        								.addEQ("project_id",ServiceUtil.getServiceContext().getProjectId())
        								,CarparkPresenceRecord.class);
        						Date enter_time=null;
        						// Only enter_time is selected, for a record matching the passport
        						// number, medium type, area_level 1, car park and project.
        						if(null!=record&&null!=record.getEnter_time()){
        							enter_time=record.getEnter_time();
        						}
        						if(null!=enter_time){
        							cl.setTime(enter_time);cl.set(Calendar.MILLISECOND,0);cl.set(Calendar.SECOND, 0);cl.set(Calendar.MINUTE,0);cl.set(Calendar.HOUR_OF_DAY, 0);
        							long enter_time_mills=cl.getTimeInMillis();
        							// An entry day later than today is ignored, which keeps today
        							// as the start date.
        							if(enter_time_mills<=today_mills){
        								if(enter_time_mills>stop_date_mills){
        									startDate=cl.getTime();
        								}else{
        									startDate=stop_date;
        								}
        							}
        						}        						      						
        					}
        				}
        				// The deadline to carry forward is the stored deadline, or else
        				// valid_date, which the stop branch below fills from the deadline when a
        				// passport is stopped.
        				Date deadLine=null;
        				if(null!=passport.getDeadline()){deadLine=passport.getDeadline();}
        				else if(null!=passport.getValid_date()){deadLine=passport.getValid_date();}
        				Date afterDeadline=null;
        				if(null!=deadLine){
        					// When there was no stop date, or the start date is not after the stop
        					// day, the deadline is kept. Otherwise the days left at stop time move
        					// past the new start date. Stopped on day S with deadline S+10 and
        					// re-enabled on S+4 with no presence record gives rdays 10 and a new
        					// deadline of S+14. A deadline before the stop day, or zero days left,
        					// is kept as is.
        					if(null==stop_date||startDate.getTime()<=stop_date.getTime()){
        						afterDeadline=deadLine;
        					}else{
        						if(deadLine.getTime()<stop_date.getTime()){
        							afterDeadline=deadLine;
        						}else{
        		        			cl.setTime(deadLine);cl.set(Calendar.MILLISECOND,0);cl.set(Calendar.SECOND, 0);cl.set(Calendar.MINUTE,0);cl.set(Calendar.HOUR_OF_DAY, 0);
        		        			// Days left are the whole days between the deadline's midnight
        		        			// and the stop day's midnight, truncated by TimeUnit.toDays.
        		        			int rdays=(int)TimeUnit.MILLISECONDS.toDays(cl.getTimeInMillis()-stop_date.getTime());
        		        			if(rdays>0){        		        									
        		        				cl.setTime(startDate);
        		        				cl.add(Calendar.DATE, rdays);
        		        				afterDeadline=cl.getTime();
        		        			}else{
        		        				afterDeadline=deadLine;
        		        			}
        						}
        					}
        				}    				
        				op_des.append("Enable license plate or card");        				
        				updatePassport.addUpdate("passport_state", Integer.valueOf(0));
        				// stop_date is cleared with a raw update expression rather than a key and
        				// value pair.
        				updatePassport.addUpdate("stop_date = NULL");
        				Date newDeadLine=null;        				       				
        				SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
        				if(null!=afterDeadline){        					
    						// Whatever deadline results is moved to 23:59:59 of its own day before
    						// it is written.
    						cl.setTime(afterDeadline);cl.set(Calendar.MILLISECOND,0);cl.set(Calendar.SECOND, 59);cl.set(Calendar.MINUTE,59);cl.set(Calendar.HOUR_OF_DAY, 23);
    						newDeadLine=cl.getTime();       							
    					}
        				if(null!=newDeadLine){
        					updatePassport.addUpdate("deadLine", newDeadLine);
        				}
        				if(null!=startDate){
        					// The start date is written at midnight; startDate is never null here
        					// because it starts as today.
        					cl.setTime(startDate);cl.set(Calendar.MILLISECOND,0);cl.set(Calendar.SECOND, 0);cl.set(Calendar.MINUTE,0);cl.set(Calendar.HOUR_OF_DAY, 0);
        					startDate=cl.getTime();
        					updatePassport.addUpdate("start_date", startDate);
        				}       							        				       
        				op_des.append(",Activation date:").append(df.format(startDate));
						if(null!=newDeadLine){
							op_des.append(", Validity period after activation:").append(df.format(newDeadLine));
						}
						if(null!=passport.getStart_date()){
							op_des.append(",Original activation date:").append(df.format(passport.getStart_date()));
						}
						if(null!=deadLine){
							op_des.append(",Original validity period:").append(df.format(deadLine));
						}
        				// Re-enabling is logged with LOG_OP_TYPE_CAT_1_5, the same type used for
        				// stopping.
        				logType=Constants.LOG_OP_TYPE_CAT_1_5;   					        			        				        				  					
					}else{
						updatePassport.addUpdate("passport_state", Integer.valueOf(0));
						// Leaving state 1 is logged with LOG_OP_TYPE_CAT_1_3. Leaving any other
						// state except 2 keeps the ordinary log type and only adds ",Enabled".
						if(passport.getPassport_state()==1){
							op_des.append(",Removed from blacklist");
							logType=Constants.LOG_OP_TYPE_CAT_1_3;
						}else{
							op_des.append(",Enabled");
						}					  					        			        				        
					}        					
        		}else if(passport_state==2){
        			if(passport.getPassport_state()!=0){
        				printErr(writer,"PLATE_STATE_ERROR", "Status error! The current status cannot be deactivated");
				        return;
        			}       			
        			// stop_date is read as yyyy-MM-dd. When it is absent, today's midnight is
        			// used; a given value is stored as parsed.
        			String _stop_date=paramMap.get("stop_date");
					Date stop_date=null;
					if(null!=_stop_date&&_stop_date.length()>0){
						try{
							SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
							stop_date=df.parse(_stop_date);
						}catch(Exception ex){
							printErr(writer,"INVALID_PARAM_ERROR", "Invalid stop_date:"+_stop_date+", The date format is incorrect, it should be yyyy-MM-dd");
					        return;
						}					        											
					}
					if(null==stop_date){
    					Calendar cl=Calendar.getInstance();
    					cl.set(Calendar.MILLISECOND,0);cl.set(Calendar.SECOND, 0);cl.set(Calendar.MINUTE,0);cl.set(Calendar.HOUR_OF_DAY, 0);
    					Date today=cl.getTime();
    					if(null==stop_date||stop_date.before(today)){
    						stop_date=today;
    					}   					
    				}
					updatePassport.addUpdate("passport_state", Integer.valueOf(2));
					updatePassport.addUpdate("stop_date", stop_date);
					// The current deadline is copied into valid_date, giving a later re-enable a
					// fallback when deadline is null.
					if(null!=passport.getDeadline()){
						updatePassport.addUpdate("valid_date", passport.getDeadline());
					}
					op_des.append(",stop date:").append(new SimpleDateFormat("yyyy-MM-dd").format(stop_date));
					logType=Constants.LOG_OP_TYPE_CAT_1_5;
        		}else if(passport_state==1){
        			if(passport.getPassport_state()!=0){
        				printErr(writer,"PLATE_STATE_ERROR", "Status error! The current status cannot be added to the blacklist");
				        return;
        			}        			
        			// Blacklisting needs state 0 and changes only the state; dates and balance
        			// stay as they are.
        			updatePassport.addUpdate("passport_state", Integer.valueOf(1));
					op_des.append(", Added to blacklist");
					logType=Constants.LOG_OP_TYPE_CAT_1_3;
        		}        		        	      		        		        	
        	}        				
		}
		// Owner fields are applied only when the passport has an owner number that names an
		// existing owner; this handler never creates an owner.
		String carOwnerTableName=daoService.getTableName(CarparkCarOwner.class);
		CarparkCarOwner carOwner=null;
		if(null!=passport.getCar_owner_no()&&passport.getCar_owner_no().length()>0){
			carOwner=daoService.selectOne(new SearchParam(carOwnerTableName)
				.addEQ("car_owner_no", passport.getCar_owner_no()),CarparkCarOwner.class);			
		}
		CommonParam updateCarOwnerP=null;
		if(null!=carOwner){
			updateCarOwnerP=new CommonParam(carOwnerTableName);
			// Name and address go through ServiceUtil.getString before comparing, so the
			// comparison uses the same form that would be written. Empty values never clear a
			// stored field.
			String car_owner_name =paramMap.get("car_owner_name");//车主名称	
			if(null!=car_owner_name&&car_owner_name.length()>0){
				car_owner_name=ServiceUtil.getString(car_owner_name, 45);
				if(false==car_owner_name.equals(carOwner.getCar_owner_name())){
					updateCarOwnerP.addUpdate("car_owner_name",car_owner_name);
				}
			}			
			String id_number =paramMap.get("id_number");//证件号码
			if(null!=id_number&&id_number.length()>0&&false==id_number.equals(carOwner.getId_number())){
				updateCarOwnerP.addUpdate("id_number",id_number);
			}			
			String address =paramMap.get("address");//地址
			if(null!=address&&address.length()>0){
				address=ServiceUtil.getString(address, 200);
				if(false==address.equals(carOwner.getAddress())){
					updateCarOwnerP.addUpdate("address",address);
				}
			}			
			String phone_number =paramMap.get("phone_number");//联系电话
			if(null!=phone_number&&phone_number.length()>0&&false==phone_number.equals(carOwner.getPhone_number())){
				updateCarOwnerP.addUpdate("phone_number",phone_number);
			}				
		}				
		boolean uPassport=false;
		boolean uCarOwner=false;
		// A CommonParam with no update pairs means nothing changed for that table, and that table
		// is then left untouched.
		if(updatePassport!=null&&updatePassport.getUpdateKeyValues()!=null&&updatePassport.getUpdateKeyValues().isEmpty()==false){
			uPassport=true;
		}				
		if(carOwner!=null&&updateCarOwnerP!=null&&updateCarOwnerP.getUpdateKeyValues()!=null&&updateCarOwnerP.getUpdateKeyValues().isEmpty()==false){
			uCarOwner=true;
		}			
		if(uPassport||uCarOwner){
			CarparkOperationLog opLog=null;
			// Only a passport change writes a log entry; edits to owner fields alone are saved
			// without one.
			if(uPassport){
				opLog = new CarparkOperationLog();
				opLog.setOp_cat(Constants.LOG_OP_CAT_1);
				opLog.setOp_type(logType);
				opLog.setOp_time(ServiceUtil.getNow());
				opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
				opLog.setOp_user_code("OHTER_SYS");
				opLog.setOp_user_name("Other systems");
				opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
				opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
			}													
			// The id filter and last_updated_time are added only inside the transaction, after the
			// change test, so they never count as changes. Both updates and the log commit
			// together, or roll back and rethrow.
			SqlSession session=daoService.openSqlSession();
			try{
				if(uPassport&&updatePassport!=null){
					updatePassport.addEQ("id", passport.getId());
					updatePassport.addUpdate("last_updated_time",ServiceUtil.getNow());												
					daoService.update(session,updatePassport);
				}
				if(uCarOwner){
					updateCarOwnerP.addEQ("id", carOwner.getId());
					updateCarOwnerP.addUpdate("last_updated_time",ServiceUtil.getNow());
					daoService.update(session,updateCarOwnerP);
				}	
				if(null!=opLog){daoService.insert(session,opLog);}
				session.commit();
			}catch(Exception ex){
				session.rollback();
				throw ex;
			}finally{
				session.close();	
			}
		}		
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");				
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));			
	}

	/**
	 * Deletes the passport registered for a plate (upper-cased, not trimmed). Its owner is then
	 * deleted too if no other passport still uses that owner number, and a log entry with
	 * LOG_OP_TYPE_CAT_1_7 is written. An unknown plate is not an error: SUCCESS is returned and
	 * nothing is logged. These writes are separate DAO calls rather than one SqlSession.
	 */
	@Override
	@ThirdApiService
	public void delRegisterPlate(Map<String, String> paramMap, PrintWriter writer) {
		//检查参数			
		String register_plate=paramMap.get("register_plate");		
		if(null==register_plate||0==register_plate.length()){
			printErr(writer,"PARAM_ERROR", "register_plate is null or empty");
			return;
		}	
		register_plate=register_plate.toUpperCase();
		CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);		
		String passportTableName=daoService.getTableName(CarparkPassport.class);
		CarparkPassport passport=(CarparkPassport)daoService.selectOne(new SearchParam(passportTableName)
						.addEQ("register_plate",register_plate), CarparkPassport.class);
		if(null!=passport){
			daoService.delete(new SearchParam(passportTableName)
					.addEQ("id",passport.getId()));
			if(null!=passport.getCar_owner_no()&&passport.getCar_owner_no().length()>0){
				// The count runs after the passport delete, so zero means the deleted passport was
				// the owner's last one.
				long count=daoService.selectCount(new SearchParam(passportTableName)
						.addEQ("car_owner_no",passport.getCar_owner_no()));
				if(count==0){
					String carOwnerTableName=daoService.getTableName(CarparkCarOwner.class);
					daoService.delete(new SearchParam(carOwnerTableName)
						   .addEQ("car_owner_no",passport.getCar_owner_no()));
				}
			}
			StringBuilder op_des=new StringBuilder(128);
			op_des.append("Third party system calls to delete registered license plate.");
			// The log names the plate for medium type 6, otherwise the card number plus any bound
			// plate. Passport and car type names follow when they are still in the cache.
			if(passport.getMedium_type()==6){
				op_des.append("license plate:").append(passport.getPassport_number());
			}else{
				op_des.append("Card number:").append(passport.getPassport_number());
				if(passport.getRegister_plate()!=null&&passport.getRegister_plate().length()>0){
					op_des.append(",Bind license plate:").append(passport.getRegister_plate());
				}				
			}
			Map<String,CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
			CarparkPassportType passportType1=passportTypeMap.get(passport.getPassport_type_no());
			Map<String,CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
			CarparkCarType carType = carTypeMap.get(passport.getCar_type_no());
			if(null!=passportType1){
				op_des.append("type: ").append(passportType1.getPassport_type_name());
			}
			if(null!=carType){
				op_des.append(", ").append(carType.getCar_type_name());
			}
			CarparkOperationLog opLog = new CarparkOperationLog();
			opLog.setOp_cat(Constants.LOG_OP_CAT_1);
			opLog.setOp_type(Constants.LOG_OP_TYPE_CAT_1_7);
			opLog.setOp_time(ServiceUtil.getNow());
			opLog.setOp_des(ServiceUtil.getString(op_des.toString(), 500));
			opLog.setOp_user_code("OHTER_SYS");
			opLog.setOp_user_name("Other systems");
			opLog.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			opLog.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
			opLog.setId(applicationService.createLocalRecordSeq("ck_carpark_operation_log_seq"));
			daoService.insert(opLog);
		}
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");				
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));	
	}

	/**
	 * Pages through presence records. enter_plate is upper-cased and matched exactly. Channel,
	 * passport type and car type filters take comma lists, and pass_type is an integer. The entry
	 * time range uses yyyy-MM-dd HH:mm:ss with both ends inclusive, and its begin key is read as
	 * "entertTimeBegin" as written. Rows are ordered by enter_time, picture paths are compressed,
	 * and every value goes through ServiceUtil.toStringMap.
	 */
	@Override
	@ThirdApiService
	public void queryPresenceRecord(Map<String, String> paramMap, PrintWriter writer) {
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
		String _enter_plate=paramMap.get("enter_plate");
		if(null!=_enter_plate&&_enter_plate.length()>0){
			sp.addEQ("enter_plate", _enter_plate.toUpperCase());
		}
		setStringQuery(sp,paramMap,"channel_nos","enter_channel_no",true);
		setStringQuery(sp,paramMap,"passport_type_nos","passport_type_no",true);
		setStringQuery(sp,paramMap,"car_type_nos","enter_car_type_no",true);
		setIntQuery(sp,paramMap,"pass_type","pass_type");
		// A missing or unparsable time bound is dropped without an error, so a bad enterTimeEnd
		// simply widens the search.
		Date d_begin=getDate(paramMap,"entertTimeBegin",true);
		if(null!=d_begin){sp.addGTE("enter_time",d_begin);}
		Date d_end=getDate(paramMap,"enterTimeEnd",true);
		if(null!=d_end){sp.addLTE("enter_time",d_end);}
		sp.setOrder_by("enter_time");
		Pagination pagination=getPagination(paramMap);
		int gotoPage=pagination.getGotoPage();
		List<Map<String,Object>> recordList =  daoService.selectList(sp, pagination);	
		if((null!=recordList&&(recordList.isEmpty())==false)&&gotoPage>pagination.getTotalPages()){
			recordList=new LinkedList<>();
			pagination.setGotoPage(gotoPage);
			pagination.setCurrentPage(gotoPage);
		}
		List<Map<String,Object>> dataList=new LinkedList<>();
		if(null!=recordList&&(recordList.isEmpty())==false){
			for(Map<String,Object> dataMap:recordList){
				setPassRecordPicPath(dataMap);
				dataList.add(ServiceUtil.toStringMap(dataMap, null));				
			}
		}
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");
		dataMap.put("recordsCount",String.valueOf(pagination.getRecordsCount()));
		dataMap.put("totalPages",String.valueOf(pagination.getTotalPages()));
		dataMap.put("pageSize",String.valueOf(pagination.getPageSize()));
		dataMap.put("currentPage",String.valueOf(pagination.getCurrentPage()));
		dataMap.put("data",dataList);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));			
	}

	/**
	 * Pages through pass records in a required time range: passTimeBegin and passTimeEnd must both
	 * parse as yyyy-MM-dd HH:mm:ss, while in the presence query they are optional. The other
	 * filters mirror queryPresenceRecord, with pass_plate upper-cased.
	 */
	@Override
	@ThirdApiService
	public void queryPassRecord(Map<String, String> paramMap, PrintWriter writer) {
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam(daoService.getTableName(CarparkPassRecord.class));
		String _pass_plate=paramMap.get("pass_plate");
		if(null!=_pass_plate&&_pass_plate.length()>0){
			sp.addEQ("pass_plate", _pass_plate.toUpperCase());
		}
		setStringQuery(sp,paramMap,"pass_channel_nos","pass_channel_no",true);
		setStringQuery(sp,paramMap,"passport_type_nos","passport_type_no",true);
		setStringQuery(sp,paramMap,"car_type_nos","pass_car_type_no",true);
		setIntQuery(sp,paramMap,"pass_type","pass_type");
		Date d_begin=getDate(paramMap,"passTimeBegin",true);
		if(null==d_begin){
			printErr(writer,"PARAM_ERROR","passTimeBegin is empty or the format is incorrect");
			return;
		}
		sp.addGTE("pass_time",d_begin);
		Date d_end=getDate(paramMap,"passTimeEnd",true);
		if(null==d_end){
			printErr(writer,"PARAM_ERROR","passTimeEnd is empty or formatted incorrectly");
			return;
		}		
		sp.addLTE("pass_time",d_end);
		sp.setOrder_by("pass_time");
		// queryType "1" adds a not-equal-null condition on enter_time and an equal-null one on
		// exit_time. "2" adds a not-equal-null condition on exit_time. Any other value adds
		// nothing.
		String queryType=paramMap.get("queryType");
		if(null!=queryType){
			if("1".equals(queryType)){
				sp.addNotEQ("enter_time",null);
				sp.addEQ("exit_time",null);
			}else if("2".equals(queryType)){
				sp.addNotEQ("exit_time",null);				
			}
		}
		Pagination pagination=getPagination(paramMap);
		int gotoPage=pagination.getGotoPage();
		List<Map<String,Object>> recordList =  daoService.selectList(sp, pagination);	
		if((null!=recordList&&(recordList.isEmpty())==false)&&gotoPage>pagination.getTotalPages()){
			recordList=new LinkedList<>();
			pagination.setGotoPage(gotoPage);
			pagination.setCurrentPage(gotoPage);
		}
		List<Map<String,Object>> dataList=new LinkedList<>();
		if(null!=recordList&&(recordList.isEmpty())==false){
			for(Map<String,Object> dataMap:recordList){
				setPassRecordPicPath(dataMap);
				dataList.add(ServiceUtil.toStringMap(dataMap, null));
			}
		}
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");
		dataMap.put("recordsCount",String.valueOf(pagination.getRecordsCount()));
		dataMap.put("totalPages",String.valueOf(pagination.getTotalPages()));
		dataMap.put("pageSize",String.valueOf(pagination.getPageSize()));
		dataMap.put("currentPage",String.valueOf(pagination.getCurrentPage()));
		dataMap.put("data",dataList);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));					
	}
	/**
	 * Runs setPicPath on the seven picture columns. Both record queries use it, and a column
	 * missing from a row is skipped because its lookup returns null.
	 */
	private void setPassRecordPicPath(Map<String,Object> objMap){
		String[] picPaths={"enter_car_pic","enter_plate_pic","enter_face_pic","exit_car_pic","exit_plate_pic","exit_face_pic","certificate_pic"};
		for(String name:picPaths){setPicPath(name,objMap);}
	}
	/**
	 * Replaces a non-empty picture path in the row with BytesTool.compressBytes of its UTF-8
	 * bytes. A missing or empty path is left as is, and the catch can't run since UTF-8 is always
	 * supported.
	 */
	private void setPicPath(String name,Map<String,Object> objMap){
		String path=(String)objMap.get(name);
		if(path==null||path.length()<=0){return;}
		try {
			path=BytesTool.compressBytes(path.getBytes("UTF-8"));
			objMap.put(name,path);
		} catch (UnsupportedEncodingException e) {			
		}			
	}
	
	/**
	 * Adds an equality filter only when the value parses as an integer. Missing or bad input adds
	 * no filter instead of failing, so pass_type "x" just widens the search.
	 */
	private static void setIntQuery(SearchParam sp,Map<String,?> paramMap,String key,String name){
		Integer value=getIntValue(paramMap,key,null);
		if(null!=value){sp.addEQ(name,value);}
	}
	/**
	 * Only string values are used. With muti, the value is split on commas and addIN is called
	 * once per non-empty piece, so "A,,B" calls it for "A" and "B". Pieces are not trimmed, so "A,
	 * B" passes " B". Without muti, the whole string becomes one equality filter.
	 */
	private static void setStringQuery(SearchParam sp,Map<String,?> paramMap,String key,String name,boolean muti){
		Object x=paramMap.get(key);
		if(null==x){return;}
		if(x instanceof String){
			String v=(String)x;
			if(v.length()==0){return;}
			if(muti){
				String[] vs=v.split(",");
				for(String tv:vs){
					if(tv.length()>0){
						sp.addIN(name, tv);
					}
				}
			}else{
				sp.addEQ(name, v);
			}
			return;
		}			
	}
	/**
	 * Picks the full date-time pattern when dateTime is true and the date-only one otherwise. Any
	 * failure, including a non-string value or text that does not parse, returns null, so callers
	 * treat bad and missing dates alike.
	 */
	private static Date getDate(Map<String,?> paramMap,String key,boolean dateTime){
		try{
			String v=(String)paramMap.get(key);
			if(null==v||0==v.length()){return null;}
			SimpleDateFormat df=new SimpleDateFormat(dateTime?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd");
			return df.parse(v);
		}catch(Exception ex){
			return null;
		}				
	}
	/**
	 * Builds paging from the request. pageSize defaults to 10 and is kept within 1 to 50: 0 gives
	 * 10 and 80 gives 50. A gotoPage below 1 becomes 1. A positive recordsCount from the client is
	 * used as given and turns the count query off, letting a client reuse the total from an
	 * earlier page.
	 */
	private static Pagination getPagination(Map<String,?> paramMap){
		Pagination p=new Pagination();
		int pageSize=getIntValue(paramMap,"pageSize",Integer.valueOf(10));
		if(pageSize>50){pageSize=50;}else if(pageSize<1){pageSize=10;}
		p.setPageSize(pageSize);
		int gotoPage=getIntValue(paramMap,"gotoPage",Integer.valueOf(1));
		if(gotoPage<1){gotoPage=1;}
		p.setGotoPage(gotoPage);
		int recordsCount=getIntValue(paramMap,"recordsCount",Integer.valueOf(0));		
		if(recordsCount>0){
			p.setRecordsCount(recordsCount);
			p.setNeedQueryCount(false);
		}
		return p;
	}	
	/**
	 * Returns defaultV for a missing key, an empty string, or text that Integer.valueOf rejects,
	 * such as "12.5". A Number is truncated through intValue. With the non-null defaults
	 * getPagination passes, the result is never null, so unboxing it does not throw.
	 */
	private static Integer getIntValue(Map<String,?> paramMap,String key,Integer defaultV){
		Object obj=paramMap.get(key);
		if(obj==null){return defaultV;}
		if(obj instanceof Number){return ((Number)obj).intValue();}
		String vx=obj.toString();
		try{
			return vx.length()<=0?defaultV:Integer.valueOf(vx);
		}catch(Exception ex){
			return defaultV;
		}				
	}

	/**
	 * Lists discount projects, optionally only those whose name equals discountProjName exactly.
	 * Method 3 projects get a fixed description; the others get
	 * ApplicationService.getDiscountValueDes for their method and value. The method itself is also
	 * sent as text.
	 */
	@Override
	@ThirdApiService
	public void queryDiscountPojs(Map<String, String> paramMap, PrintWriter writer) {
		String discountProjName=paramMap.get("discountProjName");	
		CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp= new SearchParam(daoService.getTableName(CarparkDiscountProject.class));
		if(null!=discountProjName&&discountProjName.length()>0){
			sp.addEQ("discount_project_name",discountProjName);
		}
		List<CarparkDiscountProject> list=daoService.selectList(sp,CarparkDiscountProject.class,null);
		List<Map<String,String>> recordList=new ArrayList<>(list==null?0:list.size());
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		if(null!=list&&(list.isEmpty())==false){
			for(CarparkDiscountProject p:list){
				Map<String,String> reMap=new LinkedHashMap<>();			
				reMap.put("discountProjNo", p.getDiscount_project_no());
				reMap.put("discountProjName", p.getDiscount_project_name());
				// The method is unboxed here, so every project row must carry a discount method.
				if(p.getDiscount_method()==3){
					reMap.put("discountProjDesc", "Free parking until time");
				}else{					
					String des=applicationService.getDiscountValueDes(p.getDiscount_method(),p.getDiscount_value());
					reMap.put("discountProjDesc", des);
				}				
				reMap.put("discountProjMethod", p.getDiscount_method().toString());				
				recordList.add(reMap);
			}			
		}
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");
		dataMap.put("data",recordList);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
	}

	/**
	 * Applies a discount project to a car currently on site. The earliest presence record with
	 * area_level 1 for the plate, matched exactly as sent, is the one discounted. A
	 * CarparkDiscountRecord and a CarparkPassDiscount copy are inserted together with dispatch
	 * tasks for both, addressed to "ALL_HOSTS". The tasks are started asynchronously after commit,
	 * and the answer carries the new discount number.
	 */
	@Override
	@ThirdApiService
	public void plateDiscount(Map<String, String> paramMap, PrintWriter writer) {
		String plateNumber=paramMap.get("plateNumber");	
		if(null==plateNumber||plateNumber.length()==0){
			printErr(writer,"PARAM_ERROR", "plateNumber is null or empty");
			return;
		}
		String discountProjNo=paramMap.get("discountProjNo");
		if(null==discountProjNo||discountProjNo.length()==0){
			printErr(writer,"PARAM_ERROR", "discountProjNo is null or empty");
			return;
		}	
		// Operator code and name fall back to fixed values when absent; otherwise they go through
		// ServiceUtil.getString with 45.
		String opUserCode=paramMap.get("opUserCode");
		if(null!=opUserCode&&opUserCode.length()>0){
			opUserCode=ServiceUtil.getString(opUserCode, 45);
		}else{
			opUserCode="ORTHER_APP_USER_CODE";
		}
		String opUserName=paramMap.get("opUserName");
		if(null!=opUserName&&opUserName.length()>0){
			opUserName=ServiceUtil.getString(opUserName, 45);	
		}else{
			opUserName="third party app";
		}
		CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp=new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
		sp.addEQ("enter_plate", plateNumber);
		sp.addEQ("area_level",1);
		sp.setOrder_by("enter_time ASC");
		List<CarparkPresenceRecord> list=daoService.selectList(sp,CarparkPresenceRecord.class,null);
		if(null!=list&&(list.isEmpty())==false){
			// Records are ordered by enter_time ascending, so with several on-site records the
			// oldest entry receives the discount.
			CarparkPresenceRecord record=list.get(0);
			sp=new SearchParam(daoService.getTableName(CarparkDiscountProject.class));
			sp.addEQ("discount_project_no",discountProjNo);
			CarparkDiscountProject dicountProject=(CarparkDiscountProject)daoService.selectOne(sp,CarparkDiscountProject.class);
			if(null==dicountProject){
				printErr(writer,"INVALID_DISCOUNT_PROJECT_NO", "Invalid discount item number: "+discountProjNo);
	            return;
			}
			int discountValue=dicountProject.getDiscount_value();
			int discoutMethod=dicountProject.getDiscount_method();
			Date expireTime=null;
			// For method 3 the value comes from the request rather than the project. freeEndTime
			// must be strictly after the entry time and no later than 23:59:59 of the entry day
			// plus 27 days, so an entry at 10:00 on day D allows up to D+27 23:59:59.
			if(dicountProject.getDiscount_method()==3){
				String freeEndTime=paramMap.get("freeEndTime");
				if(null==freeEndTime||freeEndTime.length()==0){
					printErr(writer,"PARAM_ERROR", "The freeEndTime cannot be empty");
		            return;
				}
				try{
					expireTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(freeEndTime);
				}catch(Exception ex){
					printErr(writer,"PARAM_ERROR", "The date format of freeEndTime is incorrect, Should be yyyy-MM-dd HH:mm:ss");
		            return;				
				}
				if(expireTime.getTime()<=record.getEnter_time().getTime()){
					printErr(writer,"PARAM_ERROR", "freeEndTime must be later than enter time "+
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(record.getEnter_time()));
			        return;
				}
				Calendar cl=Calendar.getInstance();
				cl.setTime(record.getEnter_time());cl.set(Calendar.MILLISECOND, 0);cl.set(Calendar.MINUTE, 59);cl.set(Calendar.SECOND, 59);cl.set(Calendar.HOUR_OF_DAY, 23);
				cl.add(Calendar.DAY_OF_YEAR, 27);
				if(expireTime.after(cl.getTime())){
					printErr(writer,"PARAM_ERROR", "The freeEndTime cannot exceed: "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cl.getTime()));
		            return;					
				}
				// The stored value is the whole number of minutes from a fixed base instant, set
				// on this reused Calendar, to freeEndTime, truncated. A freeEndTime 26 hours and
				// 30 seconds after the base stores 1560. queryPlateDiscounts adds these minutes
				// back to the same base to show the time.
				cl.set(2018, 0, 1, 0, 0, 0);
				cl.set(Calendar.MILLISECOND, 0);				
				int mins=(int)TimeUnit.MILLISECONDS.toMinutes(expireTime.getTime()-cl.getTimeInMillis());
				discountValue=mins;				
			}					
			ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
			Date now=ServiceUtil.getNow();
			// The record id comes from the local record sequence, and discount_no is "C" plus that
			// id.
			long rdId=applicationService.createLocalRecordSeq("ck_carpark_discount_record_seq");			
			CarparkDiscountRecord discountRecord=new CarparkDiscountRecord();
			discountRecord.setDiscount_time(now);
			discountRecord.setEnter_record_no(record.getEnter_record_no());		
			discountRecord.setPalte_number(record.getEnter_plate());
			discountRecord.setEnter_time(record.getEnter_time());
			discountRecord.setPassport_number(record.getPassport_number());
			discountRecord.setMedium_type(record.getMedium_type());
			// Coupon and merchant fields are set to "0" or 0, the merchant name comes from
			// Constants, and discount_source is 4 for records made by this handler.
			discountRecord.setCoupon_no("0");
			discountRecord.setCoupon_order_no("0");
			discountRecord.setDiscount_project_no(dicountProject.getDiscount_project_no());
			discountRecord.setDiscount_project_name(dicountProject.getDiscount_project_name());
			discountRecord.setDiscount_merchant_type(0);
			discountRecord.setDiscount_merchant_no("0");
			discountRecord.setDiscount_merchant_name(Constants.getCarparkDisocuntMerchantName());			
			discountRecord.setDiscount_method(discoutMethod);
			discountRecord.setDiscount_value(discountValue);															
			discountRecord.setDiscount_source(4);
			discountRecord.setOperation_user_code(opUserCode);
			discountRecord.setOperation_user_name(opUserName);
			discountRecord.setCreated_time(now);
			// The description is built from the final value, so for method 3 it describes the
			// minute count rather than the project's own value.
			discountRecord.setDiscount_value_des(applicationService.getDiscountValueDes(discoutMethod,discountValue));
			discountRecord.setPassport_type_no(record.getPassport_type_no());
			discountRecord.setPassport_type_name(record.getPassport_type_name());
			discountRecord.setCertificate_pic(null);
			discountRecord.setExit_time(null);
			discountRecord.setExit_record_no(null);			
			discountRecord.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			discountRecord.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			discountRecord.setId(rdId);
			discountRecord.setDiscount_no("C"+discountRecord.getId());
			CarparkPassDiscount d1=new CarparkPassDiscount();
			// d1 is filled from the record through JavaBeanTool.copyTo. Its id is not set
			// separately, and the dispatch task below reads it from d1.
			JavaBeanTool.copyTo(discountRecord, d1);			
			LinkedList<CarparkDispatchTask> dispatchTaskList=new LinkedList<>();
			// The dispatch tasks are built before the session opens so they can be inserted in the
			// same transaction as the two discount rows.
			dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkDiscountRecord.class),
			discountRecord.getId().toString(),"ALL_HOSTS"));				
			dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkPassDiscount.class),
					d1.getId().toString(),"ALL_HOSTS"));
			SqlSession sqlsession=daoService.openSqlSession();
			try{
				daoService.insert(sqlsession,discountRecord,daoService.getTableName(CarparkDiscountRecord.class));
				daoService.insert(sqlsession,d1,daoService.getTableName(CarparkPassDiscount.class));
				for(CarparkDispatchTask t:dispatchTaskList){
					daoService.insert(sqlsession,t);
				}
				sqlsession.commit();
			}catch(Exception ex){
				sqlsession.rollback();
				throw ex;
			}finally{
				sqlsession.close();
			}			
			// Dispatch starts only after commit. A failed insert rethrows before this point, so no
			// tasks run for rolled-back rows.
			applicationService.asynTryRunDispatchTask(dispatchTaskList);
			Map<String,Object> dataMap=new LinkedHashMap<>();
			dataMap.put("code","SUCCESS");
			dataMap.put("msg","Operation successful");
			dataMap.put("dicountRecordNo", discountRecord.getDiscount_no());
			writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
		}else{
			// No on-site record with area_level 1 means the car is reported as not present; the
			// project number is not checked in that case.
			printErr(writer,"CAR_NOT_ENTER", plateNumber+" is not on site or has already left");
            return;					
		}
	}

	/**
	 * Lists the discounts of a car on site. They come from ApplicationService.getPassDiscountList,
	 * called with the passport number, medium type and entry time of the earliest area_level 1
	 * presence record. Each item carries discount number and time, plate, entry time, project,
	 * description, method, value, merchant, source type and operator code. A car not on site gets
	 * CAR_NOT_ENTER.
	 */
	@Override
	@ThirdApiService
	public void queryPlateDiscounts(Map<String, String> paramMap, PrintWriter writer) {
		String plateNumber=paramMap.get("plateNumber");	
		if(null==plateNumber||plateNumber.length()==0){
			printErr(writer,"PARAM_ERROR", "plateNumber is null or empty");
			return;
		}
		CommonDaoService daoService=ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp=new SearchParam(daoService.getTableName(CarparkPresenceRecord.class));
		sp.addEQ("enter_plate", plateNumber);
		sp.addEQ("area_level",1);
		sp.setOrder_by("enter_time ASC");
		List<CarparkPresenceRecord> list=daoService.selectList(sp,CarparkPresenceRecord.class,null);
		if(null==list||(list.isEmpty())){
			printErr(writer,"CAR_NOT_ENTER", plateNumber+" is not on site or has already left");
            return;		
		}
		CarparkPresenceRecord r1=(CarparkPresenceRecord)list.get(0);
		ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
		List<CarparkPassDiscount> discountList=applicationService.getPassDiscountList(r1.getPassport_number(),
				r1.getMedium_type(), r1.getEnter_time(), null);
		List<Map<String,String>> recordList=new ArrayList<>(discountList==null?0:discountList.size());
		// One Calendar is reused for every item. The set calls below put it back on the base
		// instant each time, so minutes added for one discount don't carry into the next.
		Calendar cl=Calendar.getInstance();
		if(null!=discountList&&(discountList.isEmpty())==false){
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String enterTimeStr=df.format(r1.getEnter_time());
			for(CarparkPassDiscount discount:discountList){
				Map<String,String> rMap=new LinkedHashMap<>();	
				rMap.put("discountRecordNo", discount.getDiscount_no());
				rMap.put("discountTime", df.format(discount.getDiscount_time()));
				rMap.put("plateNumber", plateNumber);
				rMap.put("enterTime", enterTimeStr);
				rMap.put("discountProjNo", discount.getDiscount_project_no()==null?"":discount.getDiscount_project_no());
				rMap.put("discountProjName", discount.getDiscount_project_name()==null?"":discount.getDiscount_project_name());
				// A stored description is preferred; when it is null or empty, one is rebuilt from
				// the method and value.
				rMap.put("discountProjDesc", discount.getDiscount_value_des()==null||discount.getDiscount_value_des().length()==0?
				applicationService.getDiscountValueDes(discount.getDiscount_method().intValue(),discount.getDiscount_value().intValue())
						:discount.getDiscount_value_des());
				rMap.put("discountMethod", discount.getDiscount_method().toString());
				// Method 3 values are minutes from a fixed base instant, so they are turned back
				// into a date-time: 1560 becomes the base plus 26 hours. Other methods send the
				// raw value as text.
				if(discount.getDiscount_method()==3){
					cl.set(2018, 0, 1, 0, 0, 0);
					cl.set(Calendar.MILLISECOND,0);
					cl.add(Calendar.MINUTE, discount.getDiscount_value());
					rMap.put("discountValue",df.format(cl.getTime()));
				}else{
					rMap.put("discountValue",discount.getDiscount_value().toString());
				}				
				rMap.put("discountMerchNo", discount.getDiscount_merchant_no());
				rMap.put("discountMerchName", discount.getDiscount_merchant_name());
				// Source fields appear only when discount_source is set, and discountSourceDesc is
				// always empty.
				if(null!=discount.getDiscount_source()){
					rMap.put("discountSourceType", discount.getDiscount_source().toString());
					rMap.put("discountSourceDesc", "");					
				}
				rMap.put("operationCode", discount.getOperation_user_code());
				rMap.put("discountMerchName", discount.getDiscount_merchant_name());				
				recordList.add(rMap);
			}			
		}
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");
		dataMap.put("data",recordList);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
	}

	/**
	 * Passes a query for a channel's latest pass session to the bean named "cloudMsgService".
	 * plateNumber, when present, is sent under the key "plateNumber0". A responseCode of "0"
	 * becomes SUCCESS, with every other returned key merged into the answer. Any other code and
	 * message are sent back as returned, with no data. Exceptions from the call propagate to the
	 * caller.
	 */
	@Override
	@ThirdApiService
	public void queryLaneLatestSession(Map<String, String> paramMap, PrintWriter writer) throws Exception {
		String channelNo=paramMap.get("channelNo");	
		if(null==channelNo||channelNo.length()==0){
			printErr(writer,"PARAM_ERROR", "channelNo is null or empty");
			return;
		}
		Map<String,String> paramMapx=new HashMap<>();
		paramMapx.put("channelNo", channelNo);
		if(paramMap.get("plateNumber")!=null){
			paramMapx.put("plateNumber0", paramMap.get("plateNumber"));
		}	
		CloudMsgService cloudMsgService=(CloudMsgService)ServiceUtil.getServiceContext().getService("cloudMsgService");
		Map<String,Object> zmap=cloudMsgService.queryPassSession(paramMapx,new HashMap<>());
		// The two response keys are removed from the result before merging, so they do not appear
		// twice in the answer.
		String  errMsg=(String)zmap.remove("responseMsg");
		String respCode=(String)zmap.remove("responseCode");
		boolean success=("0".equals(respCode));
		if(success){
			respCode="SUCCESS";
			errMsg="Operation successful";
		}
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code",respCode);
		dataMap.put("msg",errMsg);
		if(success){
			dataMap.putAll(zmap);
		}				
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));			
	}

	/**
	 * Forwards a car type change for an entry record to the same bean's modifyPresenceCartype. It
	 * uses the operator defaults of plateDiscount and the current time as opTime. oldCarTypeNo is
	 * sent whenever present, even if empty. Only code and msg are returned, and a responseCode
	 * other than "0" is passed through with its message.
	 */
	@Override
	@ThirdApiService
	public void modifyPresenceCarType(Map<String, String> paramMap, PrintWriter writer) throws Exception {
		String enterRecordNo=paramMap.get("enterRecordNo");	
		if(null==enterRecordNo||enterRecordNo.length()==0){
			printErr(writer,"PARAM_ERROR", "enterRecordNo is null or empty");
			return;
		}
		String oldCarTypeNo=paramMap.get("oldCarTypeNo");		
		String newCarTypeNo=paramMap.get("newCarTypeNo");	
		if(null==newCarTypeNo||newCarTypeNo.length()==0){
			printErr(writer,"PARAM_ERROR", "newCarTypeNo is null or empty");
			return;
		}		
		String opUserCode=paramMap.get("opUserCode");
		if(null!=opUserCode&&opUserCode.length()>0){
			opUserCode=ServiceUtil.getString(opUserCode, 45);
		}else{
			opUserCode="ORTHER_APP_USER_CODE";
		}
		String opUserName=paramMap.get("opUserName");
		if(null!=opUserName&&opUserName.length()>0){
			opUserName=ServiceUtil.getString(opUserName, 45);	
		}else{
			opUserName="third party app";
		}
		
		Map<String,Object> paramMapx=new HashMap<>();
		paramMapx.put("enterRecordNo", enterRecordNo);
		paramMapx.put("opUserCode", opUserCode);
		paramMapx.put("opUserName", opUserName);
		// opTime is read from the JVM clock through new Date(), formatted as yyyy-MM-dd HH:mm:ss,
		// rather than from ServiceUtil.getNow().
		paramMapx.put("opTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if(null!=oldCarTypeNo){paramMapx.put("oldCarTypeNo", oldCarTypeNo);}
		paramMapx.put("newCarTypeNo", newCarTypeNo);
		CloudMsgService cloudMsgService=(CloudMsgService)ServiceUtil.getServiceContext().getService("cloudMsgService");
		Map<String,Object> zmap=cloudMsgService.modifyPresenceCartype(paramMapx,new HashMap<>());
		String  errMsg=(String)zmap.remove("responseMsg");
		String respCode=(String)zmap.remove("responseCode");
		boolean success=("0".equals(respCode));
		if(success){
			respCode="SUCCESS";
			errMsg="Operation successful";
		}		
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code",respCode);
		dataMap.put("msg",errMsg);	
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));
	}

	@Override
	public void queryParkingSpaces(Map<String, String> paramMap, PrintWriter writer) {
		Map<String, CarparkArea> areaMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap();
		List<Map<String,Object>> dataList = new ArrayList<>(areaMap.size());
		for (CarparkArea t : areaMap.values()) {
			Map<String,Object> cMap = new LinkedHashMap<>();
			cMap.put("area_no", t.getArea_no());
			cMap.put("area_name", t.getArea_name());
			ParingSpaceVo av = ParkingSpace.getInstance().getRemainSpaceInfo("r-as_"+t.getArea_no());
			cMap.put("total_space", String.valueOf(av.getTotal()));
			cMap.put("remain_space", String.valueOf(av.getRemain()));
			dataList.add(cMap);
		}			
		Map<String,Object> dataMap=new LinkedHashMap<>();
		dataMap.put("code","SUCCESS");
		dataMap.put("msg","Operation successful");
		dataMap.put("data",dataList);
		writer.print(ServiceUtil.getHtmlEscapingGson().toJson(dataMap));	
	}	
	
}
