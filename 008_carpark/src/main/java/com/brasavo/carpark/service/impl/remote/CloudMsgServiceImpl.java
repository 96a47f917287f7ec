/*
 * Handles the commands and notices that the cloud platform sends to this local carpark server.
 * These cover fee queries, payment-success notices for temporary, monthly and recharge passes,
 * edits to discounts and presence records, invoices, pole control, batched SQL, and syncing of
 * configuration and visitor data. Channel commands look the channel up in the DB config cache.
 * They then either call the local CommonRemoteService or forward the call over RPC to the managing
 * host, or to a proxy host when that one is offline. Payment and insert handlers lock a key in the
 * shared static keyLockManager and skip work that an existing row shows is done. They write their
 * rows in one SqlSession and start dispatch tasks after commit. queryTempFee saves a fee record
 * whose id and query date form the outOrderNo that tempFeePaySuccess later parses back to find
 * that record.
 */
package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.HostEquipmentSateManager;
import com.brasavo.carpark.KeyLockManager;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.dto.CarparkQueryFee;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.JsonListType;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkCarOwner;
import com.brasavo.carpark.dto.CarparkCarType;
import com.brasavo.carpark.dto.CarparkPassDiscount;
import com.brasavo.carpark.dto.CarparkPassRecord;
import com.brasavo.carpark.dto.CarparkPassport;
import com.brasavo.carpark.dto.CarparkPassportType;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.language.L;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import com.brasavo.carpark.DispatchDataTaskUtil;
import com.brasavo.carpark.dto.CarparkDiscountRecord;
import com.brasavo.carpark.dto.CarparkDispatchTask;
import com.brasavo.carpark.dto.CarparkTranConfig;
import com.brasavo.carpark.vo.CarparkConfig;
import com.brasavo.framework.JavaBeanTool;
import com.brasavo.framework.dao.CommonParam;
import org.apache.ibatis.session.SqlSession;
import com.brasavo.carpark.cloud.SenselessOrderNo;
import com.brasavo.carpark.dto.CarparkCloudOrderMessage;
import com.brasavo.carpark.dto.CarparkPassSelfPay;
import com.brasavo.carpark.dto.CarparkTransaction;
import java.text.ParseException;
import java.util.Calendar;
import com.google.gson.Gson;
import com.brasavo.carpark.ScanCarPassDipathUrlHandler;
import com.brasavo.carpark.dto.CarparkInvoiceOrder;
import com.brasavo.carpark.dto.CarparkRechargeRule;
import java.util.ArrayList;
import com.brasavo.carpark.CommonParamSerializeTool;
import com.brasavo.carpark.dto.CarparkLocalConfig;
import com.brasavo.carpark.web.action.InstallInitAction;
import com.brasavo.framework.JavaBeanUtil;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.dao.CommonDao;
import com.brasavo.framework.dao.KeyValue;
import com.brasavo.framework.dao.Pagination;
import com.brasavo.framework.http.HttpUtil;
import com.brasavo.carpark.StrategyDefine;
import com.brasavo.framework.JavaBeanMap;
import java.net.ServerSocket;
import java.util.Collection;
import com.brasavo.carpark.PathFinder;
import java.io.File;
import com.brasavo.carpark.dto.CarparkSenselessPay;
import com.brasavo.carpark.dto.CarparkVisitAuth;

/**
 * 云服务主动发送的消息服务实现类
 *
 * Handles messages sent from the cloud side.
 * rechargePaySuccess processes a successful recharge payment notice:
 * it finds the passport, records the order and transaction, and updates the balance.
 *
 * Handles requests relayed from the cloud; each public method takes string parameters from
 * paramMap and answers with a CloudResultResponse, using code "403" for bad input instead of
 * throwing.
 *
 * Cloud message service implementation. Pole open/down commands are routed
 * either to the local common remote service or to a remote host found through
 * the service context.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService {
	

	// Shared by every instance and by several methods. Each caller gets a lock object for a string
	// key, synchronizes on it and releases it in a finally block. Keys carry an operation prefix
	// ("cloudOrderNO+", "cloudInvoiceNO+", "insertDatax9_", "presenceCarDiscount_"), so only calls
	// that build the same key wait on each other.
	private static KeyLockManager keyLockManager = new KeyLockManager();
	
	// Builds a reply in the plain map form used by queryPassSession and modifyPresenceCartype; the
	// other handlers use CloudResultResponse. The LinkedHashMap keeps responseCode ahead of
	// responseMsg when the map is iterated or serialized.
	public static Map<String,Object> createResponseMap(String responseCode,String responseMsg)
	{
		Map<String,Object> map = new LinkedHashMap<String, Object>();
		map.put("responseCode", responseCode);
		map.put("responseMsg", responseMsg);
		return map;
	}

	// Picks the host that can answer for the channel. If this host's pass-channel manager has the
	// channel loaded, the local CommonRemoteService answers. Otherwise the call goes over RPC to
	// the managing host, or to a proxy host when the managing host is not connected. On returnCode
	// "0" both paths replace the carparkQeuryFee JSON with a fee record saved locally and an
	// outOrderNo that points to it.
	@Override
	public Map<String, Object> queryPassSession(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
		String channelNo = paramMap.get("channelNo");
		if(channelNo==null||channelNo.length()==0)
		   return createResponseMap("403","Missing channelNo");


		// The channel must be in the cached configuration. An unknown channel number is rejected
		// before any routing or RPC is attempted.
		CarparkChannel channel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
		if(channel==null)
			return createResponseMap("403","Invalid channelNo");
		
		// Null means this host does not drive the channel right now, so the code below must find
		// the host that does.
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel==null)
		{
			CarparkHost host = null;
			if(channel.getManaged_host_no()!=null&&channel.getManaged_host_no().length()>0)
			{
				 host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(channel.getManaged_host_no());
			}
			// A channel with no managing host, or with one missing from the hosts cache, is a
			// configuration error. No proxy lookup is tried in that case.
			if(host==null)
				return createResponseMap("403","Channel management host not found, configuration error");
			
			// When the managing host is offline, HostEquipmentSateManager names another host that
			// can reach the channel. That proxy must also be in the hosts cache, or the call fails
			// with 403.
			if(!ServiceUtil.getServiceContext().isConected(host.getHost_no()))
			{
				HostEquipmentSateManager sm = ServiceUtil.getServiceContext().getHostEquipmentSateManager();
				String hostNo = sm.findProxyChannelHost(channelNo);
				CarparkHost proxyHost = null;
				if(hostNo!=null)
				   proxyHost = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo);
				if(proxyHost==null)
					return createResponseMap("403","Failed to connect to the channel management host");
				host = proxyHost;
			}
			//转发请求
			if(!ServiceUtil.getServiceContext().getLocalHostNo().equals(host.getHost_no()))
			{
	            // Reached only when the chosen host is not this one. A null factory means no RPC
	            // connection could be set up.
	            RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true);
	            if(rpc==null)
	            	return createResponseMap("403","Failed to connect to the channel management host");
	            try
	            {
	               CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class);
	               Map<String,Object> returnMap  = rpcService.queryPassSession(paramMap, context);
	               // Only a successful answer carries the fee snapshot. Any other return code goes
	               // back to the cloud unchanged, with no record saved.
	               if("0".equals(returnMap.get("returnCode")))
	               {
	            	   // The raw fee JSON is removed from the reply map. The cloud gets the
	            	   // outOrderNo below in its place.
	            	   String carparkQeuryFeeJson = (String)returnMap.remove("carparkQeuryFee");
	            	   CarparkQueryFee queryFee = GsonBuilder.create().fromJson(carparkQeuryFeeJson, CarparkQueryFee.class);
	            	   ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
	            	   // The id comes from this host's local sequence. So the saved row, and the
	            	   // outOrderNo built from it, belong to the host that took the cloud call,
	            	   // even when a remote host computed the fee.
	            	   queryFee.setId(applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq"));
	            	   
	            	   // outOrderNo is "<id>_<yyyyMMdd of the query time>". For id 1234 it is
	            	   // "1234_" followed by eight date digits. tempFeePaySuccess takes the text
	            	   // before the last underscore as the fee record id.
	            	   returnMap.put("outOrderNo", queryFee.getId().toString()+"_"+new SimpleDateFormat("yyyyMMdd").format(queryFee.getQuery_time()));
	            	   CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	            	   commonDaoService.insert(queryFee);
	               }
	               return returnMap;
	            }
	            catch (Exception ex)
	            {
	            	// Any RPC failure, including a reply that does not have the expected shape,
	            	// becomes a 403 instead of an exception.
	            	return createResponseMap("403","Communication failure with the management host");
	            }
			}
			else
			{
				// The chosen host is this one but the first lookup found no channel. A second
				// lookup picks up a channel that was loaded in the meantime; if it is still
				// missing, the call fails.
				passChannel  = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
				if(passChannel==null)
				{
					return createResponseMap("403","Failed to connect to the channel management host");
				}
			}
		}
	    // Reached when the channel is loaded on this host, either at once or on the second lookup.
	    // Saving the fee record and adding outOrderNo work as in the RPC branch.
	    CommonRemoteService localService = (CommonRemoteService)ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
	    Map<String,Object> returnMap = localService.queryPassSession(paramMap, context);
	    if("0".equals(returnMap.get("returnCode")))
	    {
	       String carparkQeuryFeeJson = (String)returnMap.remove("carparkQeuryFee");
	       CarparkQueryFee queryFee = GsonBuilder.create().fromJson(carparkQeuryFeeJson, CarparkQueryFee.class);
	       ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
	       queryFee.setId(applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq"));
        	   
	       returnMap.put("outOrderNo", queryFee.getId().toString()+"_"+new SimpleDateFormat("yyyyMMdd").format(queryFee.getQuery_time()));
	       CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	       commonDaoService.insert(queryFee);
	    }
	    return returnMap;
	}

	// Checks the operator fields and opTime and finds the presence record id by enter_record_no.
	// It then calls RecordSaveService.modifyPresenceCarType and maps the string it returns:
	// "SUCCESS" becomes code "0", and any other text becomes a 403 with that text, an empty result
	// being reported as "Update failed".
	@Override
	public Map<String, Object> modifyPresenceCartype(Map<String, Object> paramMap, Map<String, Object> context) throws Exception
	{
		String enterRecordNo = (String)paramMap.get("enterRecordNo");
	    String opUserCode    = (String)paramMap.get("opUserCode");
	    String opUserName    = (String)paramMap.get("opUserName");
	    String opTimeText    = (String)paramMap.get("opTime");
	    if(enterRecordNo==null||enterRecordNo.length()==0)
			   return createResponseMap("403","Missing enterRecordNo");
	    if(opUserCode==null||opUserCode.length()==0)
		       return createResponseMap("403","Missing opUserCode");
	    if(opUserName==null||opUserName.length()==0)
		       return createResponseMap("403","Missing opUserName");
	    
	    if(opTimeText==null||opTimeText.length()==0)
		       return createResponseMap("403","Missing opTime");
	    Date opTime;
	    try
	    {
		    // SimpleDateFormat is lenient by default, so out-of-range fields such as minute 75
		    // roll over instead of failing. Only text that cannot be parsed reaches the catch.
		    opTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTimeText);
	    }
	    catch(Exception ex)
	    {
	    	return createResponseMap("403","opTime format error, should be: yyyy-MM-dd HH:mm:ss");
	    }
	    
	    // oldCarTypeNo is optional and is passed on as it is, even when null. Only newCarTypeNo is
	    // required.
	    String oldCarTypeNo = (String)paramMap.get("oldCarTypeNo");
	    String newCarTypeNo = (String)paramMap.get("newCarTypeNo");
	    if(newCarTypeNo==null||newCarTypeNo.length()==0)
		       return createResponseMap("403","Missing newCarTypeNo");
	    
	    CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	    // Only the id column is read, because only the id is passed to the save service.
	    SearchParam sp = new SearchParam().setQueryFields("id").addEQ("enter_record_no", enterRecordNo);
	    CarparkPresenceRecord record = commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
	    if(record==null||record.getId()==null)
	    {
	    	return createResponseMap("403","There is no record of vehicles present");
	    }
	    RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
	    String result = recordSaveService.modifyPresenceCarType(record.getId(), oldCarTypeNo, newCarTypeNo, opUserCode, opUserName, opTime, true);
	    if(result==null||result.length()==0)
	    	result = "Update failed";
	    if(!"SUCCESS".equals(result))
	    	return createResponseMap("403",result);
	    else 
	    	return createResponseMap("0","SUCCESS");
	}

	// Tags the call so tempFeePaySuccess files it under "<parkId>.scanCodePaySuccess". That dedup
	// name is separate from plain tempFeePaySuccess calls, and duplicates of it are not logged as
	// warnings. A null context is replaced because the tag has to be stored somewhere.
	@Override
	public Map<String, Object> scanCodePaySuccess(Map<String, String> paramMap, Map<String, Object> context) throws Exception
	{
		if(context==null)
			context = new HashMap<String, Object>();
		context.put("zinvokeMethodName", "scanCodePaySuccess");
		return tempFeePaySuccess(paramMap, context);
	}

	

	/**
	 * 根据车牌或通行证查询出口自助缴费时计算的临时车费用
	 */
	@Override
	public  Map<String, Object> queryTempFee(Map<String, String> paramMap, Map<String, Object> context) {
		//传入的参数
		String plateNumber = paramMap.get("plateNumber");
		// Records are looked up in this order: scanPassportNumber first, then passportNumber
		// together with mediumType, then plateNumber. Each later lookup runs only when the earlier
		// ones returned no rows, so a scanned pass takes precedence over a typed plate.
		String passportNumber =  paramMap.get("passportNumber");
		String mediumType = paramMap.get("mediumType");
		String scanPassportNumber = paramMap.get("scanPassportNumber");

		String queryEndTime = paramMap.get("queryEndTime");
		String querySelectDiscountJson = paramMap.get("selectDiscounts");
		String createQueryFeeOrder = paramMap.get("createQueryFeeOrder");//是否保存计费订单
		String _ignoreSelfPayPlanLeaveTime = 
				paramMap.get("ignoreSelfPayPlanLeaveTime");//自缴时忽略预期离场
		// Only the exact Constants.YES_STR turns this on. Null or any other value leaves the plan
		// leave time in force.
		boolean ignoreSelfPayPlanLeaveTime = false;
		if(_ignoreSelfPayPlanLeaveTime != null
				&& Constants.YES_STR.equals(_ignoreSelfPayPlanLeaveTime)){
			ignoreSelfPayPlanLeaveTime = true;
		}
		// Saving the fee record is on by default, and only Constants.NO_STR turns it off. Without
		// a saved record the reply has no outOrderNo, so no payment can later point back to it.
		boolean careteQueryFeeRecord = true;
		if(createQueryFeeOrder != null && Constants.NO_STR.equals(createQueryFeeOrder)){
			careteQueryFeeRecord = false;
		}

		//设置帐号和停车所信息
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

		CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		List<CarparkPresenceRecord> presenceRecordList = null;
		//先根据通行卡查找入场记录
		if(scanPassportNumber != null && scanPassportNumber.length() > 0){
			// A scanned pass is always searched with medium type 1, whatever mediumType the
			// request carries.
			Integer medium_type = 1;
			SearchParam preseceRecordParam = new SearchParam().addEQ("passport_number",scanPassportNumber)
					.addEQ("medium_type", medium_type); 
			preseceRecordParam
			.addEQ("project_id", project_id)
			.addEQ("carpark_id", carpark_id);
			// Rows come back ordered by enter_time, then area_level. So among open rows for the
			// same area, the latest one overwrites earlier ones in the area map below.
			preseceRecordParam.setOrerbySql("enter_time,area_level");
			presenceRecordList = commonDaoService.selectList(preseceRecordParam,
					CarparkPresenceRecord.class, null);
		}
		if(presenceRecordList == null || presenceRecordList.isEmpty()){
			if(passportNumber != null && passportNumber.length() > 0 &&
					mediumType != null && mediumType.length() > 0 ){//有输入证件号码
				Integer medium_type = null;
				try {
					// A mediumType that is not numeric returns 403 before any query. The plate
					// fallback is not tried in that case.
					medium_type = Integer.valueOf(mediumType);
				} catch (Exception e) {
					return CloudResultResponse.createResponse("403", "mediumType error");
				}
				SearchParam preseceRecordParam = new SearchParam().addEQ("passport_number",passportNumber)
						.addEQ("medium_type", medium_type); 
				preseceRecordParam
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id);
				preseceRecordParam.setOrerbySql("enter_time,area_level");
				presenceRecordList = commonDaoService.selectList(preseceRecordParam,
						CarparkPresenceRecord.class, null);
			}
		}

		if(presenceRecordList == null || presenceRecordList.isEmpty()){//没有找到证件的停车记录,尝试根据车牌号查
			if(plateNumber != null && plateNumber.length() > 0){//有输入车牌号
				// The plate search has no medium_type condition, so it matches presence rows of
				// any medium.
				SearchParam preseceRecordParam = new SearchParam()
				.addEQ("enter_plate",plateNumber); 
				preseceRecordParam
				.addEQ("project_id", project_id)
				.addEQ("carpark_id", carpark_id);
				preseceRecordParam.setOrerbySql("enter_time,area_level");
				presenceRecordList = commonDaoService.selectList(preseceRecordParam,
						CarparkPresenceRecord.class, null);
			}
		}

		if(presenceRecordList != null && !presenceRecordList.isEmpty()){
			//在园区有入场记录
			Map<String, CarparkPresenceRecord> areaPresenceRecordMap = new 
					LinkedHashMap<String, CarparkPresenceRecord>();
			String exitAreaNo = null;
			//最大区域的入场记录
			CarparkPresenceRecord outRecord = null;
			//level不同的分区会有多条记录，取level为1的为outRecord，其余的在该变量中
			List<CarparkPresenceRecord> subRecordsList = null;

			// Only rows with an enter time and no exit time count as present. The open row with
			// area_level 1 becomes outRecord and gives the exit area. Other open rows go to
			// subRecordsList, which is passed to charge for inner areas. If several open level-1
			// rows exist, the last one in enter_time order wins.
			for(CarparkPresenceRecord r : presenceRecordList){
				if(r.getEnter_time() != null && r.getExit_time() == null){
					//检查当前区域是否存在未出场记录，如果存在，则记录下来。
					areaPresenceRecordMap.put(r.getArea_no(), r);

					if(r.getArea_level() != null && r.getArea_level().intValue() == 1){
						exitAreaNo = r.getArea_no();
						outRecord = r;
					}else{
						if(subRecordsList == null){
							subRecordsList = new LinkedList<CarparkPresenceRecord>();
						}
						subRecordsList.add(r);
					}
				}
			}

			// Without an open level-1 row there is no base to charge from, even when inner-area
			// rows are open, so the caller gets 801.
			if(exitAreaNo == null || exitAreaNo.length() == 0
					|| outRecord == null || areaPresenceRecordMap.isEmpty()){
				return CloudResultResponse.createResponse("801", L.get("displayParkingRecordNotFound"));
			}else{
				// The exit area must also still be in the config cache. A record for an area that
				// has been deleted is reported as not found.
				CarparkArea outArea = ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().get(exitAreaNo) ;
				if(outArea == null){
					return CloudResultResponse.createResponse("801", L.get("displayParkingRecordNotFound"));
				}

				List<CarparkPassDiscount> otherDiscountList = null;
				// Discounts chosen by the caller arrive as a JSON list of CarparkPassDiscount.
				// They are parsed here, before the lane-order check, because their presence turns
				// that check off.
				if(querySelectDiscountJson != null && querySelectDiscountJson.length() > 0){
					JsonListType<CarparkPassDiscount> jsonListType 
					= new JsonListType<CarparkPassDiscount>(CarparkPassDiscount.class);
					otherDiscountList = GsonBuilder.create().fromJson(querySelectDiscountJson, jsonListType);
				}

				// quereyChannelOrder controls whether exit-lane hosts are asked for an order they
				// already computed. It is turned off by a queryEndTime that parses, by any caller
				// discounts, by ignoreSelfPayPlanLeaveTime, or when the CARPARK_QUERY_FEE_TIME
				// strategy is not "1".
				boolean quereyChannelOrder = true;
				Date passTime = null;
				if(queryEndTime == null || queryEndTime.length() <= 0){
					passTime = ServiceUtil.getNow();
				}else{
					try{
						// A queryEndTime that fails to parse falls back to the current time and
						// leaves the lane-order check on, the same as when none is given.
						passTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(queryEndTime);
						quereyChannelOrder = false;
					}catch(Exception e){
						passTime = ServiceUtil.getNow();
					}	
				}
				if(quereyChannelOrder && otherDiscountList != null && !otherDiscountList.isEmpty()){
					quereyChannelOrder = false;
				}
				if(quereyChannelOrder && ignoreSelfPayPlanLeaveTime){
					//自缴时忽略预期离场时间，则不查询是否有出口处的
					quereyChannelOrder = false;
				}
				if(quereyChannelOrder){
					//设置了不检测出口计费轨迹
					String x = ServiceUtil.getServiceContext().
							getDBConfigCache().getCarparkStrategyValue("CARPARK_QUERY_FEE_TIME");
					if("1".equals(x) == false){
						//未开启出口轨迹计费
						quereyChannelOrder = false;
					}
				}

				if(quereyChannelOrder){//需要查询是否存在出口处订单
					try{
						//检查是否后台配置了通道可出的区域
						Set<String> allHostSet = new HashSet<String>();
						Map<String, List<String>> areaChannelMap = 
								ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();
						List<String> channelNos = areaChannelMap.get(outArea.getArea_no());
						if(channelNos != null && !channelNos.isEmpty()){
							for(String channelNo : channelNos){
								ChannelArea channelArea = 
										ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);
								if(channelArea == null || channelArea.getExitAreas() == null
										|| channelArea.getExitAreas().isEmpty()){
									continue;
								}
								CarparkChannel channel = 
										ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
								if(channel == null){
									continue;
								}
								String hostNo = channel.getManaged_host_no();
								if(hostNo == null || hostNo.length() <= 0 || Constants.NO_STR.equals(hostNo)){
									continue;
								}
								allHostSet.add(hostNo);
							}
						}

						if(!allHostSet.isEmpty()){
							// The latch is sized to the number of hosts, and each host counts down
							// once. The local host counts down at once, a submitted task counts
							// down in its finally block, and a failed submit counts down in its
							// catch. A host that is not connected is skipped without a countdown;
							// the await below then ends only when its timeout runs out.
							final CountDownLatch latch = new CountDownLatch(allHostSet.size());
							// Orders answers by sessionCreatedMills, newest first, so poll returns
							// the most recent lane session. For 1700 against 1650 the comparator
							// returns -1, so 1700 comes out first. Missing or non-numeric values
							// count as 0 and sort last. Access is synchronized because pool
							// threads offer to the queue at the same time.
							final PriorityQueue<Map<String, Object>> orderQueue = 
									new PriorityQueue<Map<String, Object>>(10, new Comparator<Map<String, Object>>() {
										@Override
										public int compare(Map<String, Object> o1, Map<String, Object> o2) {
											long long1 = 0;
											try{
												String x1 = o1 == null ? null : (String)o1.get("sessionCreatedMills");
												long1 = x1 == null || x1.length() == 0 ? 0 : Long.parseLong(x1);
											}catch(Exception ex){
												long1 = 0;
											}
											long long2 = 0;
											try{
												String x2 = o2 == null ? null : (String)o2.get("sessionCreatedMills");
												long2 = x2 == null || x2.length() == 0 ? 0 : Long.parseLong(x2);
											}catch(Exception ex){
												long2 = 0;
											}
											return 0 - Long.compare(long1, long2);//取离目前更近的
										}
									});

							final String localHostNo = ServiceUtil.getServiceContext().getLocalHostNo();
							boolean localQuery = false;
							// One parameter map is built and shared by every remote task and by
							// the local query. None of those paths changes it.
							final Map<String, Object> queryRemoteOrderParam = new HashMap<String, Object>();
							queryRemoteOrderParam.put("passportNumber", outRecord.getPassport_number());
							if(outRecord.getMedium_type() != null){
								queryRemoteOrderParam.put("mediumType", outRecord.getMedium_type().toString());
							}
							queryRemoteOrderParam.put("areaNo",outArea.getArea_no());
							if(plateNumber != null && plateNumber.length() > 0){
								queryRemoteOrderParam.put("plateNumber",plateNumber);
							}
							for(final String hostNo : allHostSet){
								// The local host is not sent to the pool. It is queried on this
								// thread after the loop, while the remote tasks run in parallel.
								if(hostNo.equals(localHostNo)){
									//是本地，本地没有需要另行处理
									localQuery = true;
									latch.countDown();
									continue;
								}
								if(ServiceUtil.getServiceContext().isConected(hostNo)){
									try{
										final String remoteHost = hostNo;
										ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
											@Override
											public void run() {
												try{
													RpcReomtecServiceFactory rpc = 
															ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(remoteHost, true);
													if(rpc != null){
														CommonRemoteService rpcService = 
																rpc.crateRemoteService(CommonRemoteService.class);
														Map<String, Object> resultMap = 
																rpcService.queryExitSessionOrder(queryRemoteOrderParam, null);
														if(resultMap != null){
															// An answer is kept only when the RPC call succeeded
															// (responseCode "0"), returnCode is "0" or "1", and
															// both shouldCharge and actualCharge are present.
															if("0".equals(resultMap.get("responseCode"))){
																String returnCode = (String)resultMap.get("returnCode");
																if(returnCode != null && ("0".equals(returnCode)
																		|| "1".equals(returnCode))
																		&& resultMap.get("shouldCharge") != null
																		&& resultMap.get("actualCharge") != null){
																	synchronized (orderQueue) {
																		orderQueue.offer(resultMap);
																	}
																}
															}
														}
													}
												}catch(Throwable ex){
													// Catching Throwable and counting down in finally
													// means a failing host cannot hold the latch. It
													// only costs that host's answer.
													ServiceLog.getLog().error("Abnormal query of remote host lane order, host: " + remoteHost + ex);
												}finally{
													latch.countDown();
												}
											}
										});
									}catch(Throwable ex){
										// If submit itself throws, for example because the pool
										// refuses the task, no task exists to count down, so the
										// count is taken here.
										latch.countDown();
									}
								}
							}// for(String hostNo : allHostSet){

							// The local host's answer passes the same filter as a remote answer
							// before it goes into the queue.
							if(localQuery){//本地查询
								CommonRemoteService commonRemoteService = 
										(CommonRemoteService) ServiceUtil.getServiceContext().
										getService(CommonRemoteService.class);
								Map<String, Object> resultMap = 
										commonRemoteService.queryExitSessionOrder(queryRemoteOrderParam, null);
								if(resultMap != null){
									if("0".equals(resultMap.get("responseCode"))){
										String returnCode = (String)resultMap.get("returnCode");
										if(returnCode != null && ("0".equals(returnCode)
												|| "1".equals(returnCode))
												&& resultMap.get("shouldCharge") != null
												&& resultMap.get("actualCharge") != null){
											synchronized (orderQueue) {
												orderQueue.offer(resultMap);
											}
										}
									}
								}
							}

							// Waits at most 4000 ms, and the result of the await is ignored.
							// Whatever is queued at that moment is used, and answers that arrive
							// later are dropped.
							latch.await(4000, TimeUnit.MILLISECONDS);

							Map<String, Object> resultMap = null;
							synchronized (orderQueue) {
								if(!orderQueue.isEmpty()){
									resultMap = orderQueue.poll();
								}
							}
							// With no lane answer, the code falls through to the local fee
							// computation below.
							if(resultMap != null){
								//本地拼接好了通道扫车牌的查询结果
								resultMap.remove("returnCode");
								resultMap.remove("returnMsg");
								String carparkQeuryFeeJson = (String)resultMap.remove("carparkQeuryFee");
								// A lane answer becomes a saved fee record only when it includes
								// the record JSON and the caller did not opt out. Otherwise the
								// reply has no outOrderNo.
								if(carparkQeuryFeeJson != null && carparkQeuryFeeJson.length() > 0
										&& careteQueryFeeRecord){
									//保存下来查询记录表
									CarparkQueryFee queryFee =
											GsonBuilder.create().fromJson(carparkQeuryFeeJson, CarparkQueryFee.class);
									ApplicationService applicationService = (ApplicationService) 
											ServiceUtil.getServiceContext().getService(ApplicationService.class);
									queryFee.setId(applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq"));
									resultMap.put("outOrderNo", new StringBuilder(queryFee.getId().toString())
									.append("_").append(new SimpleDateFormat("yyyyMMdd")
											.format(queryFee.getQuery_time())).toString());
									commonDaoService.insert(queryFee);//保存计费记录
								}

								return resultMap;
							}
						} // if(!allHostSet.isEmpty()){
					}catch(Throwable ex){
						// Any failure in the lane lookup is only logged. The local computation
						// below then produces the answer.
						ServiceLog.getLog().error("Check if there are any abnormal lane orders", ex);
					}
				}

				// The newest passport matching the record's passport number and medium in this
				// project. The query has no carpark condition.
				CarparkPassport passport = commonDaoService.selectOne(
						new SearchParam().addEQ("project_id", project_id)
						.addEQ("passport_number", outRecord.getPassport_number())
						.addEQ("medium_type", outRecord.getMedium_type())
						.setOrerbySql("created_time DESC"),
						CarparkPassport.class);
				
				CarparkPassport databasePassport = null;//数据库的通行证
				CarparkPassportType databasePassportType = null;
				CarparkPassportType passportType = null;
				// A passport whose type is missing from the cache is treated as unregistered. A
				// clone keeps the stored values for the reply, because the type of the working
				// copy may be replaced below.
				if(passport != null){
					passportType = ServiceUtil.getServiceContext().getDBConfigCache().
							getPassportTypeMap().get(passport.getPassport_type_no());
					if(passportType == null){
						passport = null;
					}else{
						databasePassport = passport.clone();
						databasePassportType = passportType;
					}
				}

				boolean isNotStart= false;
				boolean isStop = false;
				// For pass type 2, a pass that has not started by passTime, or that is stopped
				// (state 2) with a stop date before passTime, is charged as the temporary type
				// that PassChannel returns for the entry channel. Only the in-memory passport's
				// type number changes.
				if(passport != null && passportType != null
						&& passportType.getPass_type().intValue() == 2){

					isNotStart= passport.getStart_date() != null && passport.getStart_date().after(passTime);
					isStop = passport.getPassport_state().intValue() == 2
							&& passport.getStop_date() != null && passport.getStop_date().before(passTime);
					if(isNotStart || isStop){
						passportType = PassChannel.getTempPassportType(outRecord.getEnter_channel_no(),
								passport.getPassport_number(), passport.getMedium_type());
						if(passportType == null){
							return CloudResultResponse.createResponse("802",
									"\u65e0\u6cd5\u627e\u5230\u4e34\u505c\u8f66\u7c7b\u578b\u9519\u8bef");
						}
						passport.setPassport_type_no(passportType.getPassport_type_no());
					}

				}

				// An unregistered vehicle gets a passport built in memory from its presence
				// record. It is used only for charging here and is not saved.
				if(passport == null || passportType == null){
					//根据在场记录生成通行证
					passport = createByCarparkPresenceRecord(outRecord);

					passportType = ServiceUtil.getServiceContext().getDBConfigCache().
							getPassportTypeMap().get(passport.getPassport_type_no());
				}

				if(passportType == null){
					return CloudResultResponse.createResponse("802",
							"Wrong license plate/card type");
				}

				CarparkCarOwner carOwner = null;
				if(passport.getCar_owner_no() !=null && passport.getCar_owner_no().length() > 0){
					carOwner =  commonDaoService.selectOne(
							new SearchParam().addEQ("project_id", project_id)
							.addEQ("car_owner_no", passport.getCar_owner_no()),CarparkCarOwner.class);
				}

				ApplicationService applicationService = (ApplicationService) 
						ServiceUtil.getServiceContext().getService(ApplicationService.class);


				// The car type is chosen in this order: the record's entry car type, then the
				// passport's car type, then the default from PassChannel.getTimepDynCarType. Only
				// when all three are missing does the call return 802.
				CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().
						getCarTypeMap().get(outRecord.getEnter_car_type_no());
				if(carType == null){
					carType = ServiceUtil.getServiceContext().getDBConfigCache().
							getCarTypeMap().get(passport.getCar_type_no());
					if(carType == null){//返回默认的车辆类型
						carType = PassChannel.getTimepDynCarType();
						if(carType == null){
							return CloudResultResponse.createResponse("802",
									"Wrong vehicle type");
						}
					}
				}

				// The presence record itself is passed to charge as the pass record.
				CarparkPassRecord passRreaRecord = null;
				CarparkPresenceRecord enterRecord = outRecord;
				passRreaRecord = enterRecord;

				Date expirDate = null;
				Date startDate = null;
				// Only pass type 2 hands its start date and deadline to charge. Other types are
				// charged with both dates null.
				if(passportType.getPass_type().intValue() == 2){
					expirDate = passport.getDeadline();
					startDate = passport.getStart_date();
				}

				String carTypeNo = carType.getCar_type_no();
				String plateNo = outRecord.getEnter_plate();

				// passDiscount stays null in this method. Every extra discount reaches charge
				// through otherDiscountList.
				CarparkPassDiscount passDiscount = null;
				//增加其他折扣
				if(querySelectDiscountJson != null && querySelectDiscountJson.length() > 0){
					//提取其他折扣，构建停车折扣记录
					if(otherDiscountList != null && !otherDiscountList.isEmpty()){
						// Entries without a discount value or method are removed. The rest are
						// filled in for this stay: id cleared, carpark and project set to the
						// local ones, amount and duration zeroed for charge to work out, operator
						// defaulted to USER_SELF, discount time defaulted to creation time, source
						// 3 and merchant type 0 by default, and a local number "C"+sequence. None
						// of them is saved here.
						Iterator<CarparkPassDiscount> it = otherDiscountList.iterator();
						while(it.hasNext()){
							CarparkPassDiscount d = it.next();
							if(d.getDiscount_value() == null || d.getDiscount_method() == null){
								it.remove();
								continue;
							}
							d.setId(null);
							d.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
							d.setProject_id(ServiceUtil.getServiceContext().getProjectId());
							d.setDiscount_amount(Constants.MONEY_ZERO);
							d.setDiscount_duration(0);
							d.setCreated_time(ServiceUtil.getNow());
							if(d.getOperation_user_code() == null || d.getOperation_user_code().length() == 0){
								d.setOperation_user_code("USER_SELF");
							}
							if(d.getOperation_user_name() == null || d.getOperation_user_name().length() == 0){
								d.setOperation_user_name(Constants.getUserSelfName());
							}
							if(d.getDiscount_time() == null){
								d.setDiscount_time(d.getCreated_time());
							}
							d.setEnter_record_no(outRecord.getEnter_record_no());
							d.setPalte_number(outRecord.getEnter_plate());
							d.setEnter_time(outRecord.getEnter_time());
							d.setPassport_number(outRecord.getPassport_number());
							d.setMedium_type(outRecord.getMedium_type());
							if(d.getDiscount_merchant_type() == null){
								d.setDiscount_merchant_type(0);
							}
							if(d.getDiscount_source() == null){
								d.setDiscount_source(3);
							}
							if(d.getDiscount_value_des() == null || d.getDiscount_value_des().length() == 0){
								d.setDiscount_value_des(applicationService.getDiscountValueDes(
										d.getDiscount_method(), d.getDiscount_value()));
							}

							long rdId = applicationService.createLocalRecordSeq("ck_carpark_discount_record_seq");
							d.setDiscount_no(new StringBuilder("C").append(rdId).toString());
						}
					}
				}
				// As soon as any caller discount survives, the temporary-car charge ignores the
				// planned leave time.
				if(otherDiscountList != null && !otherDiscountList.isEmpty()){//设置新增的折扣记录
					ignoreSelfPayPlanLeaveTime = true;//让临时车计费不考虑预期离场时间
				}
				Cost cost = applicationService.charge(passRreaRecord, passTime, passportType.getPassport_type_no(),
					carTypeNo, startDate, expirDate, plateNo, passport.getPassport_number(),
					passport.getMedium_type() ,enterRecord.getEnter_time(), passDiscount,
					null, subRecordsList, otherDiscountList, ignoreSelfPayPlanLeaveTime, null);
				
				//计算卡内余额
				BigDecimal ac = cost.getActualCharge();//实际扣费
				if(passportType.getPass_type().intValue() == 1){
					BigDecimal accountDeposit = null;
					if(carOwner != null){
						accountDeposit = passport.getBalance() == null? Constants.MONEY_ZERO : passport.getBalance();
					}else{
						accountDeposit = passport.getBalance() == null? Constants.MONEY_ZERO : passport.getBalance();
					}
					double accountDepositDou = accountDeposit.doubleValue();
					double actualChargeDou = ac.doubleValue();
				}

				// The whole actual charge is reported as cash and nothing is deducted. A query
				// never draws on a pass balance.
				cost.setCash(ac);
				cost.setDeduct_money(Cost.ZERO);

				CarparkQueryFee queryFee = null;
				if(careteQueryFeeRecord){//保存计费记录
					double actualCharge = ac.doubleValue();
					// A record is saved for any actual charge that is not negative, including
					// zero.
					if(actualCharge >= 0){
						queryFee = new CarparkQueryFee();


						queryFee.setId(applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq"));
						queryFee.setQuery_time(passTime);
						queryFee.setPassport_number(outRecord.getPassport_number());
						queryFee.setMedium_type(outRecord.getMedium_type());
						queryFee.setEnter_time(outRecord.getEnter_time());
						queryFee.setPlate_number(outRecord.getEnter_plate());
						queryFee.setEnter_record_no(outRecord.getEnter_record_no());
						queryFee.setCharge_start_time(cost.getCharge_start_time() == null ? 
								passRreaRecord.getEnter_time() : cost.getCharge_start_time());
						queryFee.setShould_charge(cost.getShouldCharged());
						queryFee.setActual_charge_amount(ac);
						//折扣以及减免补充内容
						queryFee.setDiscount_money(cost.getDiscountMoney());
						queryFee.setAlready_paid(cost.getAlready_paid());//已付费
						queryFee.setPeriod_multi_start(cost.getPeriod_multi_start());
						queryFee.setPeriod_multi_received(cost.getPeriod_multi_received());
						queryFee.setPeriod_multi_free(cost.getPeriod_multi_free());
						queryFee.setNext_period_multi_start(cost.getNext_period_multi_start());
						queryFee.setNext_period_multi_cur(cost.getNext_period_multi_cur());

						// When charge gives no charge length, the minutes from charge start to
						// passTime are stored instead, using ServiceUtil.getMins. If passTime is
						// not later than the start, 0 is stored.
						if(cost.getChargeTimeMinutes() <= 0){
							if(passTime.getTime() > queryFee.getCharge_start_time().getTime()){
								queryFee.setCharge_time_length(ServiceUtil.getMins(queryFee.getCharge_start_time(), 
										passTime));
							}else{
								queryFee.setCharge_time_length(0);
							}
						}else{
							queryFee.setCharge_time_length(cost.getChargeTimeMinutes());
						}

						//通用设置
						queryFee.setCarpark_id(carpark_id);
						queryFee.setProject_id(project_id);
						queryFee.setOperate_user_code("USER_SELF");
						queryFee.setOperate_user_name(Constants.getUserSelfName());
						queryFee.setDuty_no("0");
						// The record is stamped with this host's number and name. Later payment
						// rows copy these fields from it.
						queryFee.setHost_no(ServiceUtil.getServiceContext().getLocalHostNo());
						queryFee.setHost_name(ServiceUtil.getServiceContext().getLocalHost().getHost_name());
						queryFee.setPassport_no(passport.getPassport_no());
						queryFee.setPass_type(passportType.getPass_type());
						queryFee.setPassport_type_no(passportType.getPassport_type_no());
						queryFee.setPassport_type_name(passportType.getPassport_type_name());
						queryFee.setCar_type_no(carType.getCar_type_no());
						queryFee.setCar_type_name(carType.getCar_type_name());
						queryFee.setTran_area_no(outRecord.getArea_no());
						queryFee.setTran_area_name(outRecord.getArea_name());
						queryFee.setEnter_pay(0);//不在入口支付

						if(carOwner != null){
							queryFee.setTran_user_no(carOwner.getCar_owner_no());
							queryFee.setTran_user_name(carOwner.getCar_owner_name());
						}

						//保存折扣记录
						CommonRemoteServiceImpl.setQueryFeeDicount(cost, queryFee);

						commonDaoService.insert(queryFee);//保存计费记录
					}
				}

				//提供计费数据
				CloudResultResponse returnMap = CloudResultResponse.createSuccessResponse();
				if(queryFee != null){
					// Built in the same "<id>_<yyyyMMdd>" form as in queryPassSession, so
					// tempFeePaySuccess can parse the id back out.
					returnMap.put("outOrderNo", new StringBuilder(queryFee.getId().toString())
					.append("_").append(new SimpleDateFormat("yyyyMMdd")
							.format(queryFee.getQuery_time())).toString());
				}

				returnMap.put("plateNumber", outRecord.getEnter_plate());
				returnMap.put("passportNumber", outRecord.getPassport_number());
				returnMap.put("mediumType", outRecord.getMedium_type().toString());

				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				returnMap.put("enterTime", df.format(outRecord.getEnter_time()));
				returnMap.put("enterRecordNo", outRecord.getEnter_record_no());


				returnMap.put("passType", passportType.getPass_type().toString());
				returnMap.put("passTypeNo", passportType.getPassport_type_no());
				returnMap.put("passTypeName", passportType.getPassport_type_name());
				returnMap.put("carTypeNo", carType.getCar_type_no());
				returnMap.put("carTypeName", carType.getCar_type_name());
				returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
				returnMap.put("areaNo", outRecord.getArea_no());
				returnMap.put("areaName", outRecord.getArea_name());
				returnMap.put("areaLevel", outRecord.getArea_level().toString());
				returnMap.put("shouldCharge", cost.getShouldCharged().toString());  //应收
				returnMap.put("disountFee", cost.getDiscountMoney().toString());  //折扣
				returnMap.put("periodMultiFree", cost.getPeriod_multi_free().toString());
				returnMap.put("alreadyPaid", cost.getAlready_paid().toString());
				returnMap.put("actualCharge", cost.getActualCharge().toString());//支付

				//增加车牌颜色
				if(outRecord.getPlate_color() != null && outRecord.getPlate_color().length() > 0){
					returnMap.put("plateColor", outRecord.getPlate_color());
				}

				// passState is 7 when the pass has not started and 8 when it is stopped. In both
				// cases the reply shows the stored pass type and its start or stop date, not the
				// temporary type used for charging. Otherwise it is 4 when a type-2 deadline falls
				// before passTime, and 0 in all other cases. validDate appears only in that last
				// branch.
				int passState = 0;
				if(isNotStart){
					passState = 7;
					if(databasePassport != null && databasePassport.getStart_date() != null){
						returnMap.put("startDate", new SimpleDateFormat("yyyy-MM-dd").format(databasePassport.getStart_date()));
					}
					if(databasePassportType != null){
						returnMap.put("passType", databasePassportType.getPass_type().toString());
						returnMap.put("passTypeNo", databasePassportType.getPassport_type_no());
						returnMap.put("passTypeName", databasePassportType.getPassport_type_name());
					}
				}else if(isStop){
					passState = 8;
					if(databasePassport != null && databasePassport.getStop_date() != null){
						returnMap.put("stopDate", new SimpleDateFormat("yyyy-MM-dd").format(databasePassport.getStop_date()));
					}
					if(databasePassportType != null){
						returnMap.put("passType", databasePassportType.getPass_type().toString());
						returnMap.put("passTypeNo", databasePassportType.getPassport_type_no());
						returnMap.put("passTypeName", databasePassportType.getPassport_type_name());
					}
				}else{
					if(expirDate != null){
						//过期时状态为4
						if(expirDate.before(passTime)){
							passState = 4;
						}
						returnMap.put("validDate", new SimpleDateFormat("yyyy-MM-dd").format(expirDate));
					}
				}
				returnMap.put("passState", String.valueOf(passState));

				// Uses the same fallback as the saved record: the entry time when charge gave no
				// start time.
				Date chargeStartTime = cost.getCharge_start_time() == null ?
						passRreaRecord.getEnter_time() : cost.getCharge_start_time();
						returnMap.put("chargeStartTime", df.format(chargeStartTime));//计费起止开始时间
						int chargeLenMinus = cost.getChargeTimeMinutes();//计费的时间（分钟）
						returnMap.put("chargeLenMinus", String.valueOf(chargeLenMinus));//计费的时间（分钟）
						returnMap.put("chargeLenDes", applicationService.getTimeLenDes(chargeLenMinus));//计费的时间的描述字符串 （年月日小时分钟）

						returnMap.put("chargeEndTime", df.format(passTime));//计费起止结束时间

						//周期包多字段
						if(cost.getPeriod_multi_start() != null){
							returnMap.put("periodMulti", "Y");
							returnMap.put("periodMultiStart", df.format(cost.getPeriod_multi_start()));
							returnMap.put("periodMultiReceived", cost.getPeriod_multi_received().toString());
							//新增周期多子
							if(cost.getNext_period_multi_start() != null
									&& cost.getNext_period_multi_start().getTime() != cost.getPeriod_multi_start().getTime()
									&& cost.getNext_period_multi_cur() != null
									&& cost.getNext_period_multi_cur().doubleValue() >  0){
								returnMap.put("newPeriodMultiStart", df.format(cost.getNext_period_multi_start()));
								returnMap.put("newPeriodMultiAmount", cost.getNext_period_multi_cur().toString());
							}
						}else{
							returnMap.put("periodMulti", "N");
						}

						//占道信息
						if(enterRecord.getEnter_time() != null && enterRecord.getOccupy_end_time() != null){
							if(enterRecord.getOccupy_passport_type_no() != null
									&& enterRecord.getOccupy_passport_type_no().length() > 0
									&& enterRecord.getOccupy_plate() != null
									&& enterRecord.getOccupy_passport_type_no().equals(enterRecord.getPassport_type_no()) == false){
								CarparkPassportType pt = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(
										enterRecord.getOccupy_passport_type_no());
								if(pt != null){
									returnMap.put("occupyPassType", pt.getPass_type().toString());
									returnMap.put("occupyPassTypeNo", pt.getPassport_type_no());
									returnMap.put("occupyPassTypeName", pt.getPassport_type_name());
									returnMap.put("occupyPlate", enterRecord.getOccupy_plate());
									returnMap.put("occupyStartTime", df.format(enterRecord.getEnter_time()));
									returnMap.put("occupyEndTime", df.format(enterRecord.getOccupy_end_time()));
								}
							}
						}

						//最后缴费时间
						if(cost.getAlready_paid().doubleValue() > 0 && cost.getAlready_paid_time() != null){
							returnMap.put("lastPaidTime", df.format(cost.getAlready_paid_time()));
						}

						//标准折扣输出
						CommonRemoteServiceImpl.setDicountListToQueryMap(cost, returnMap);

						//最大滞留时间参数
						String sv = ServiceUtil.getServiceContext().
								getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");//允许的最长停留时间
						// MAXSTAY_TIME_LENGTH gives the allowed stay in minutes. The value is 15
						// when the setting is missing, not numeric, zero or negative. For example
						// "0" gives 15 and "30" gives 30.
						int maxAllowMinus = 15;
						try{
							if(sv != null && sv.length() > 0){
								maxAllowMinus = Integer.parseInt(sv);
							}
						}catch(Exception ex){

						}
						if(maxAllowMinus <= 0){
							maxAllowMinus = 15;
						}
						returnMap.put("maxAllowMinus", String.valueOf(maxAllowMinus));

						//停放时间信息
						int parkingTimeMins = ServiceUtil.getMins(enterRecord.getEnter_time(), passTime);
						returnMap.put("parkingTimeMins", String.valueOf(parkingTimeMins));
						returnMap.put("parkingTimeDes", applicationService.getTimeLenDes(parkingTimeMins));

						// The per-area breakdown is sent only when more than one area is
						// configured. Each entry gets a readable parkLenDes from parkLen; entries
						// whose parkLen does not parse are left without it. The list goes out as
						// JSON under "aclj".
						if(ServiceUtil.getServiceContext().getDBConfigCache().getAreasMap().size() > 1
								&& cost.getAreaChargeLenList() != null && !cost.getAreaChargeLenList().isEmpty()){//有多区域
							for(Map<String, String> sx : cost.getAreaChargeLenList()){
								try{
									sx.put("parkLenDes", applicationService.getTimeLenDes(Integer.parseInt(sx.get("parkLen"))));
								}catch(Exception e){

								}
							}
							returnMap.put("aclj", GsonBuilder.create().toJson(cost.getAreaChargeLenList()));
						}

						return returnMap;
			}
		}

		// Reached when none of the lookups found any presence row.
		return CloudResultResponse.createResponse("801", L.get("displayParkingRecordNotFound"));//没有停车记录
	}

	/**
	 * 根据在场对象创建出未激活的通行证
	 */
	private static CarparkPassport createByCarparkPresenceRecord(CarparkPresenceRecord r) {
		// Builds a passport in memory from a presence record: zero balances and counters, no
		// dates, no owner, and created, updated and registration times all set to the entry time.
		// Its id 0 and passport number "0" mark it as not registered.
		CarparkPassport passport = new CarparkPassport();
		passport.setId(0l);
		passport.setPassport_no("0");
		passport.setCar_owner_no(null);
		passport.setPassport_number(r.getPassport_number());
		passport.setMedium_type(r.getMedium_type());
		passport.setRegister_plate(r.getEnter_plate());
		passport.setSurface_number(null);
		passport.setParking_space_no(null);
		passport.setIc_key(null);
		passport.setIc_sector(null);
		passport.setIc_as_id(Integer.valueOf(0));
		passport.setPassport_state(Integer.valueOf(0));
		passport.setDeadline(null);
		passport.setRemain_hours(Integer.valueOf(0));
		passport.setNumber_times(Integer.valueOf(0));
		passport.setBalance(new BigDecimal(0));
		passport.setCash_pledge(new BigDecimal(0));
		passport.setRemark(null);
		passport.setStart_date(null);
		passport.setStop_date(null);
		passport.setValid_date(null);
		passport.setCar_color(r.getCar_color());
		passport.setCar_logo(r.getCar_logo());
		// 0 为可用
		passport.setForbid_online_pay(Integer.valueOf(0));
		passport.setReg_source(Integer.valueOf(0));
		passport.setVehicle_number(null);
		passport.setCreated_time(r.getEnter_time());
		passport.setLast_updated_time(r.getEnter_time());
		passport.setReg_time(passport.getCreated_time());
		passport.setProject_id(r.getProject_id());
		passport.setCarpark_id(r.getCarpark_id());
		Map<String, CarparkPassportType> vmap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		// The record's own pass type is kept only when it is cached and its pass_type is not 4, 1
		// or 2. Otherwise the first cached type, in map order, with passport_type_number 0 is
		// used. If none matches, the type number is left unset.
		CarparkPassportType t = vmap.get(r.getPassport_type_no());
		if (t == null || t.getPass_type().intValue() == 4 || t.getPass_type().intValue() == 1
				|| t.getPass_type().intValue() == 2) {
			// 遍历找通行证类型编号为 0 的类型
			for (Map.Entry<String, CarparkPassportType> e : vmap.entrySet()) {
				if (e.getValue().getPassport_type_number().intValue() == 0) {
					passport.setPassport_type_no(e.getKey());
					break;
				}
			}
		} else {
			passport.setPassport_type_no(t.getPassport_type_no());
		}
		passport.setCar_type_no(r.getEnter_car_type_no());
		Map<String, CarparkCarType> cartypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		// A car type missing from the cache is replaced in the same way, by the first cached car
		// type with car_type_number 0.
		if (cartypeMap.get(passport.getCar_type_no()) == null) {
			for (Map.Entry<String, CarparkCarType> e : cartypeMap.entrySet()) {
				if (e.getValue().getCar_type_number().intValue() == 0) {
					passport.setCar_type_no(e.getKey());
					break;
				}
			}
		}
		return passport;
	}

	// Inserts the tran config only when no row with the same key and type exists. An existing row
	// is left as it is, even if its value differs, unlike insertOrUdpateCarparkTranConfig. The
	// lookup has no carpark condition.
	private void setTranConfig(CarparkTranConfig tranconfig) {
		CommonDaoService daoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		CarparkTranConfig local = daoService.selectOne(new SearchParam().addEQ("tran_config_key", tranconfig.getTran_config_key())
				.addEQ("tran_config_type", tranconfig.getTran_config_type()), CarparkTranConfig.class);
		if (local == null) {
			tranconfig.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			tranconfig.setCreated_time(ServiceUtil.getNow());
			tranconfig.setId(daoService.getSequece("ck_common_seq"));
			tranconfig.setLast_updated_time(tranconfig.getCreated_time());
			tranconfig.setProject_id(ServiceUtil.getServiceContext().getProjectId());
			daoService.insert(tranconfig);
		}
	}

	// Stores each tran config entry that has a key, a type and a non-empty value through
	// setTranConfig. Entries missing any of these are skipped, and the reply is success either
	// way.
	@Override
	public Map<String, Object> carparkConfig(CarparkConfig config, Map<String, Object> context) {
		boolean noSensePay = false;
		if (config.getTranConfigList() != null && !config.getTranConfigList().isEmpty()) {
			for (CarparkTranConfig tranconfig : config.getTranConfigList()) {
				if (tranconfig.getTran_config_key() != null && tranconfig.getTran_config_type() != null && tranconfig.getTran_config_value() != null && tranconfig.getTran_config_value().length() > 0) {
					if (tranconfig.getTran_config_key() != null && tranconfig.getTran_config_type() != null && tranconfig.getTran_config_type() == 1 && tranconfig.getTran_config_key() == 5) {
						if (!noSensePay) { // 设置具备无感支付能力了
							noSensePay = true;
						}
					}
					this.setTranConfig(tranconfig);
				}
			}
		}
		return (Map<String, Object>)CloudResultResponse.createSuccessResponse();
	}

	/**
	 * 将新增的优惠合并到查询费用中，更新车费并保存优惠记录和下发任务.
	 * 
	 * @return true 表示更新了车费，false表示费用没有改
	 */
	public static boolean checkCarparkQueryFeeChanged(CarparkQueryFee queryFee,String preferentialList,CommonDaoService commonDaoService) {
		// Nothing to merge: an empty or missing list means the fee record is unchanged.
		if(preferentialList==null||preferentialList.length()<=0)return false;
		JsonListType<CarparkPassDiscount> jsonListType=new JsonListType<CarparkPassDiscount>(CarparkPassDiscount.class);
		@SuppressWarnings("unchecked")
		List<CarparkPassDiscount> discountL=GsonBuilder.create().fromJson(preferentialList, jsonListType);
		// Discounts already stored in discounts_json form the list used to spot coupon orders that
		// were handled before.
		if(discountL!=null&&!discountL.isEmpty()){
			List<CarparkPassDiscount> totalDiscountList=null;
			if(queryFee.getDiscounts_json()!=null&&queryFee.getDiscounts_json().length()>0){
				totalDiscountList=GsonBuilder.create().fromJson(queryFee.getDiscounts_json(), jsonListType);
			}
			if(totalDiscountList==null)totalDiscountList=new LinkedList<CarparkPassDiscount>();
			List<CarparkDispatchTask> dispatchTaskList=null;
			List<Object> insertList=null;
			ApplicationService applicationService=ServiceUtil.getServiceContext().getService(ApplicationService.class);
			BigDecimal addDiscountMoney=Constants.MONEY_ZERO;
			// An incoming entry is skipped when it already has an id or a discount number (it was
			// recorded before), has no positive amount, or lacks a method or value. An entry whose
			// coupon order number is already in the stored list is also skipped, so a resent
			// payment notice does not apply the same coupon twice.
			for(CarparkPassDiscount d:discountL){
				if(d.getId()!=null)continue;
				if(d.getDiscount_no()!=null&&d.getDiscount_no().length()>0)continue;
				if(d.getDiscount_amount()==null||d.getDiscount_amount().doubleValue()<=0)continue;
				if(d.getDiscount_method()==null||d.getDiscount_value()==null)continue;
				if(d.getCoupon_order_no()!=null&&d.getCoupon_order_no().length()!=0){
					if(totalDiscountList!=null&&!totalDiscountList.isEmpty()){
						boolean hasHandle=false;
						for(CarparkPassDiscount d1:totalDiscountList){
							if(d.getCoupon_order_no().equals(d1.getCoupon_order_no())){
								hasHandle=true;break;
							}
						}
						if(hasHandle)continue;
					}
				}else{
					d.setCoupon_order_no("QOD_"+d.getId());
				}
				d.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
				d.setProject_id(ServiceUtil.getServiceContext().getProjectId());
				d.setCreated_time(ServiceUtil.getNow());
				// Operator fields default to USER_SELF. The discount time defaults to the query
				// time, then to the creation time.
				if(d.getOperation_user_code()==null||d.getOperation_user_code().length()==0){
					d.setOperation_user_code("USER_SELF");
				}
				if(d.getOperation_user_name()==null||d.getOperation_user_name().length()==0){
					d.setOperation_user_name(Constants.getUserSelfName());
				}
				if(d.getDiscount_time()==null)d.setDiscount_time(queryFee.getQuery_time());
				if(d.getDiscount_time()==null)d.setDiscount_time(d.getCreated_time());
				d.setEnter_record_no(queryFee.getEnter_record_no());
				d.setPalte_number(queryFee.getPlate_number());
				d.setEnter_time(queryFee.getEnter_time());
				d.setPassport_number(queryFee.getPassport_number());
				d.setMedium_type(queryFee.getMedium_type());
				if(d.getDiscount_merchant_type()==null)d.setDiscount_merchant_type(0);
				if(d.getDiscount_source()==null)d.setDiscount_source(5);
				if(d.getDiscount_value_des()==null||d.getDiscount_value_des().length()==0){
					d.setDiscount_value_des(applicationService.getDiscountValueDes(d.getDiscount_method(), d.getDiscount_value()));
				}else {
					// Text fields are cut to fixed lengths by ServiceUtil.getString (100, 64 or 45
					// characters) before insert.
					d.setDiscount_value_des(ServiceUtil.getString(d.getDiscount_value_des(),100));
				}
				d.setCoupon_no(ServiceUtil.getString(d.getCoupon_no(),45));
				d.setCoupon_order_no(ServiceUtil.getString(d.getCoupon_order_no(),64));
				d.setDiscount_project_no(ServiceUtil.getString(d.getDiscount_project_no(),45));
				d.setDiscount_project_name(ServiceUtil.getString(d.getDiscount_project_name(),45));
				d.setDiscount_merchant_no(ServiceUtil.getString(d.getDiscount_merchant_no(),45));
				d.setDiscount_merchant_name(ServiceUtil.getString(d.getDiscount_merchant_name(),45));
				d.setOperation_user_code(ServiceUtil.getString(d.getOperation_user_code(),45));
				d.setOperation_user_name(ServiceUtil.getString(d.getOperation_user_name(),45));
				
				

				// One sequence value serves as the discount id and, prefixed with "C", as its
				// discount number. The same id is then used for both the pass-discount row and its
				// CarparkDiscountRecord copy.
				long rdId = applicationService.createLocalRecordSeq("ck_carpark_discount_record_seq");
				d.setDiscount_no(new StringBuilder("C").append(rdId).toString());
				d.setId(rdId);
				CarparkPassDiscount c1=new CarparkPassDiscount();
				c1.setId(d.getId());
				c1.setDiscount_no(d.getDiscount_no());
				c1.setDiscount_amount(d.getDiscount_amount());
				c1.setDiscount_duration(d.getDiscount_duration());
				c1.setDiscount_time(d.getDiscount_time());
				c1.setDiscount_method(d.getDiscount_method());
				c1.setDiscount_value(d.getDiscount_value());
				c1.setCoupon_order_no(d.getCoupon_order_no());
				
				// Only this reduced copy is appended to discounts_json, which keeps the JSON
				// stored on the fee row to the fields needed to recompute the charge and to
				// spot a resent coupon order.
				totalDiscountList.add(c1);
				addDiscountMoney=addDiscountMoney.add(d.getDiscount_amount());
				if(dispatchTaskList==null)dispatchTaskList=new LinkedList<CarparkDispatchTask>();
				if(insertList==null)insertList=new LinkedList<Object>();
				insertList.add(d);
				CarparkDiscountRecord po=new CarparkDiscountRecord();
				// The record copy and the discount are both inserted, and dispatch tasks to
				// ALL_HOSTS are queued for both tables under the shared id.
				JavaBeanTool.copyTo(d, po);
				insertList.add(po);
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkDiscountRecord.class), po.getId().toString(),"ALL_HOSTS"));
				dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkPassDiscount.class), po.getId().toString(),"ALL_HOSTS"));
			}
			
			// The new amounts are summed, rounded half up to 2 places and capped at the remaining
			// charge. For example 3.00 + 2.50 = 5.50 against an actual charge of 4.00 is cut to
			// 4.00: discount_money rises by 4.00 and the actual charge drops to 0.00.
			if(addDiscountMoney.doubleValue()>0){
				addDiscountMoney=addDiscountMoney.setScale(2, BigDecimal.ROUND_HALF_UP);
				
				if(addDiscountMoney.doubleValue()>queryFee.getActual_charge_amount().doubleValue()){
					addDiscountMoney=queryFee.getActual_charge_amount();
				}
				queryFee.setDiscount_money(queryFee.getDiscount_money()==null?addDiscountMoney:addDiscountMoney.add(queryFee.getDiscount_money()));
				queryFee.setActual_charge_amount(queryFee.getActual_charge_amount().subtract(addDiscountMoney));
				queryFee.setDiscounts_json(GsonBuilder.create().toJson(totalDiscountList));
				//直接更新
				CommonParam updateP=new CommonParam(commonDaoService.getTableName(CarparkQueryFee.class));
				updateP.addEQ("id", queryFee.getId());
				updateP.addUpdate("discount_money", queryFee.getDiscount_money());
				updateP.addUpdate("actual_charge_amount", queryFee.getActual_charge_amount());
				updateP.addUpdate("discounts_json", queryFee.getDiscounts_json());
				SqlSession session=commonDaoService.openSqlSession();
				try{
					commonDaoService.update(session,updateP);
					if(insertList!=null){
						for(Object obj:insertList){
							commonDaoService.insert(session,obj);
						}
					}
					if(dispatchTaskList!=null){
						for(CarparkDispatchTask task:dispatchTaskList){
							commonDaoService.insert(session, task);
						}
					}
					session.commit();
					
				}catch(Exception ex1){
					session.rollback();
    				if(ex1 instanceof RuntimeException){
    					throw (RuntimeException)ex1;
    				}else{
    					throw new RuntimeException(ex1.getMessage(),ex1);
    				}
				}finally{session.close();}
				// Dispatch tasks start only after the commit, so other hosts are never sent ids
				// that are not yet stored.
				if(dispatchTaskList!=null&&!dispatchTaskList.isEmpty()) {
					applicationService.asynTryRunDispatchTask(dispatchTaskList);
				}
				// Every branch here returns true. Any positive added discount counts as a change;
				// no new positive discount returns false below.
				if(insertList!=null){
					boolean hasDiscontRecord=false;
					for(Object o:insertList){
						if(o instanceof CarparkDiscountRecord){
							hasDiscontRecord=true;break;
						}
					}
					if(hasDiscontRecord){
						return true;
					}else{
						return true;
					}
				}else
				    return true;
			}else{
				return false;
			}
		}
		return false;
	}

	// Steps: validate, parse the fee record id from outOrderNo, lock on the cloud order number,
	// and skip the order if a CarparkCloudOrderMessage named "<parkId>.<method>" exists. Then
	// merge newly sent discounts into the fee record and build a CarparkPassSelfPay and a
	// CarparkTransaction from it. The message row and both records are inserted in one session.
	// Dispatch tasks and asynHandleSelfPay run after the lock is released.
	@SuppressWarnings("unchecked")
	@Override
	public  Map<String, Object> tempFeePaySuccess(Map<String, String> paramMap, Map<String, Object> context) {
		
		String cloudOrderNo = paramMap.get("cloudOrderNo");
		if (cloudOrderNo == null || cloudOrderNo.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing order number");
		}
		//支付金额
		BigDecimal payAmount = new BigDecimal(paramMap.get("payAmount"));
		//支付时间
		Date payTime;
		try {
			payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(paramMap.get("payTime"));
		} catch (ParseException e) {
			return CloudResultResponse.createResponse(
					"403",
					"payTime Date format error");
		}
		
		Integer payMethod = Integer.valueOf(paramMap.get("payMethod"));
		Integer payScene = Integer.valueOf(paramMap.get("payScene"));
		Integer chargeOrg = Integer.valueOf(paramMap.get("chargeOrg"));
		Integer payEntry = Integer.valueOf(paramMap.get("payEntry"));
		
		// parkId becomes part of the dedup name, so equal cloud order numbers from different parks
		// are kept apart. A missing parkId counts as "0".
		String parkId = paramMap.get("parkId");
		if(parkId == null || parkId.length() == 0){
			parkId = "0";
		}
		
		String _tranDes = paramMap.get("tranDes");
		
		//查费订单号
		String outOrderNo = paramMap.get("outOrderNo");
		if (outOrderNo == null || outOrderNo.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing outOrderNo");
		}
		
		String sv = ServiceUtil.getServiceContext().getDBConfigCache().getCarparkStrategyValue("MAXSTAY_TIME_LENGTH");
		int maxAllowMinus = 15;
		try{
			if(sv!=null && sv.length()>0){
				maxAllowMinus = Integer.parseInt(sv);
			}
		}catch(Exception e){}
		if(maxAllowMinus<=0){
			maxAllowMinus = 15;
		}
		// The suffix selects the dedup name. A scanCodePaySuccess call for parkId 12 is stored as
		// "12.scanCodePaySuccess", while a direct call uses "12.tempFeePaySuccess".
		String snamex1 = ".tempFeePaySuccess";
		if(context!=null){
			String v = (String)context.get("zinvokeMethodName");
			if(v!=null && v.length()>0){
				snamex1 = new StringBuilder(".").append(v).toString();
			}
		}

		List<CarparkDispatchTask> dispatchTaskList = new LinkedList();
		
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		
		CarparkPassSelfPay sefPay = null;
		CarparkTransaction t = null;
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		Long queryId = null;
		try{ 
			// A senseless-pay order number carries a host number and a fee record id. If that host
			// is unknown here, the message is logged and answered with success, and nothing is
			// recorded.
			if(outOrderNo.startsWith(SenselessOrderNo.PREFIX)){ 
				SenselessOrderNo senselessOrderNo = SenselessOrderNo.parse(outOrderNo);
				if(senselessOrderNo!=null){
					if(!ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().containsKey(senselessOrderNo.getHostNo())){
						ServiceLog.getLog().warn(new StringBuilder("Unresolvable outOrderNo, host：").append(senselessOrderNo.getHostNo()).append(" not exist, discard payment success message: ").append(paramMap).toString());
						return CloudResultResponse.createSuccessResponse();
					}
					queryId = senselessOrderNo.getQueryFeeId();		
				}
			} 
			// In other cases the text before the last underscore is the fee record id, so "1234_"
			// plus a date gives 1234. A number that cannot be parsed is logged and answered with
			// success.
			if(queryId==null){
				queryId =  Long.valueOf(outOrderNo.substring(0, outOrderNo.lastIndexOf('_')));
			}
		}catch(Exception ex){
			ServiceLog.getLog().warn(new StringBuilder("Unresolvable outOrderNo, Discard payment success message：").append(paramMap).toString());
			return CloudResultResponse.createSuccessResponse();
		}
		
		// The check for an existing message and the insert both happen inside this lock. So two
		// threads handling the same cloud order in this process cannot both record it.
		Object lock = keyLockManager.getLock(new StringBuilder("cloudOrderNO+").append(cloudOrderNo).toString());
		try{
			synchronized(lock){ 
				
				String sname = new StringBuilder(String.valueOf(parkId)).append(snamex1).toString();
				
				CarparkCloudOrderMessage message = (CarparkCloudOrderMessage) daoService.selectOne(new SearchParam().addEQ("order_no", cloudOrderNo).addEQ("name", sname), CarparkCloudOrderMessage.class);
				if(message==null){
					
					// Runs only for a new message, so a duplicate notice causes no name updates.
					checkPayBasicInfoName(paramMap);
					
					// Milliseconds are cleared. The same instant is then used as the creation time
					// of the message, the self-pay record and the transaction.
					Calendar cl = Calendar.getInstance();
					cl.set(Calendar.MILLISECOND, 0);
					Date now = cl.getTime();
					
					SqlSession session = daoService.openSqlSession();
					try{
						message = new CarparkCloudOrderMessage();
						message.setCarpark_id(carpark_id);
						message.setCreated_time(now);
						message.setId(daoService.getSequece("ck_common_seq"));
						message.setName(sname);
						message.setOrder_no(cloudOrderNo);
						message.setProject_id(project_id);
						
						CarparkQueryFee queryFee = (CarparkQueryFee) daoService.selectOne(session, new SearchParam().addEQ("id", queryId), CarparkQueryFee.class); 
						if (queryFee == null) {
							// With LOCAL_HANDLE in the context, a missing fee record is reported
							// as 403. Otherwise it is acknowledged with success and discarded. No
							// message row is written in either case, so a later resend is examined
							// again.
							if(context!=null && context.get("LOCAL_HANDLE")!=null){
								return CloudResultResponse.createResponse("403", "outOrderNo Error, unable to find the fee inquiry order");
							}
							ServiceLog.getLog().warn(new StringBuilder("无法找到查费订单，丢弃支付成功消息：").append(paramMap).toString());
							return CloudResultResponse.createSuccessResponse();
						} 
						
						String preferentialList= paramMap.get("preferentialList");
						// New discounts are merged and saved in their own session, which commits
						// separately from this one. A true result adds a 100 ms wait below.
						boolean queryFeeChanged = checkCarparkQueryFeeChanged(queryFee,preferentialList,daoService);
						int waitDispathMills = 0;
						if (queryFeeChanged == true) {
							waitDispathMills = 100;
						}
						
						
						// A stored discount that has a number (other than "0") but no id has not
						// been written as a discount record yet. It is written through
						// presenceCarDiscount_0, which reuses an existing row with the same number
						// and time or inserts one. The returned id goes back into discounts_json,
						// which the self-pay record copies below.
						if(queryFee.getDiscounts_json()!=null && queryFee.getDiscounts_json().length()>0){
							try{
								
								@SuppressWarnings("rawtypes")
								JsonListType<CarparkPassDiscount> jsonListType = new JsonListType(CarparkPassDiscount.class);
								List<CarparkPassDiscount> discountListOrder = (List) GsonBuilder.create().fromJson(queryFee.getDiscounts_json(), jsonListType);
												
								if(discountListOrder!=null && !discountListOrder.isEmpty()){
									//没有 id 说明没有下发, 发现后需要尝试下发
									for(CarparkPassDiscount d : discountListOrder){
										if(d.getId()==null && d.getDiscount_no()!=null && d.getDiscount_no().length()>0 && !"0".equals(d.getDiscount_no())){
											try{
												d.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
												d.setProject_id(ServiceUtil.getServiceContext().getProjectId());
												
												CarparkDiscountRecord po = new CarparkDiscountRecord(); 
												JavaBeanTool.copyTo(d, po);
												presenceCarDiscount_0(po);
												waitDispathMills = 100;
												
												d.setId(po.getId());
											}catch(Exception ex){
												// A failure on one discount is only logged. The
												// payment is still recorded, and that discount keeps
												// no id.
												ServiceLog.getLog().error(new StringBuilder("Dealing with abnormal discount records! ").append(GsonBuilder.create().toJson(d)).toString(), ex);
											}
											if(waitDispathMills>0){
												queryFee.setDiscounts_json(GsonBuilder.create().toJson(discountListOrder));
											}
										}
									}
								}
							}catch(Exception ex){
								ServiceLog.getLog().error(new StringBuilder("Unprocessable data! ").append(queryFee.getDiscounts_json()).toString(), ex);
							}
						}
						
						// Pauses 100 ms whenever discounts were written above. An interrupt during
						// the sleep is ignored.
						if(waitDispathMills>0){
							try{
								Thread.sleep(waitDispathMills);
							}catch(Exception ex1){}
						}
						
						sefPay = new CarparkPassSelfPay();
						// The self-pay record reuses the fee record's id, so each fee record can
						// back one self-pay row. Duplicates are looked up by this id together with
						// the cloud order number.
						sefPay.setId(queryFee.getId());
						
						sefPay.setPaid_amount(payAmount);
						sefPay.setPaid_method(payMethod);
						sefPay.setPay_scene(payScene);
						sefPay.setCharge_org(chargeOrg);
						sefPay.setPay_entry(payEntry);
						
						if(queryFee.getEnter_time()!=null){
							// A pay time before the entry time only logs a clock warning. For an
							// entry-side payment (enter_pay 1) less than 1000 ms after entry, or
							// before it, the pay time is moved to one second after entry. For
							// example entry 08:00:00 and pay 07:59:58 gives 08:00:01.
							long ax = payTime.getTime() - queryFee.getEnter_time().getTime();
							if(ax<0){
								ServiceLog.getLog().warn(new StringBuilder("The payment time of the successful payment message is less than 1 second compared to the entry time. Is there a problem with time synchronization! Please check!")
								.append(" Payment time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(payTime))
								.append(", 入场时间: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(queryFee.getEnter_time()))
								.append(", Payment for license plate: ").append(queryFee.getPlate_number())
								.append(", Order Number: ").append(cloudOrderNo).append("! ").toString());
							}
							if(queryFee.getEnter_pay()!=null && queryFee.getEnter_pay().intValue()==1 && ax<1000){
								cl.setTime(queryFee.getEnter_time());
								cl.add(Calendar.SECOND, 1);
								payTime = cl.getTime();
							}
						}
						sefPay.setPaid_time(payTime);
						
						// Planned leave time: for an entry-side payment with a positive charge
						// length it is entry time plus that many minutes, so entry 09:00 with 120
						// minutes gives 11:00. In all other cases it is pay time plus the allowed
						// stay, so 10:00 with the default 15 gives 10:15.
						if(queryFee.getEnter_pay()!=null && queryFee.getEnter_pay().intValue()==1){
							if(queryFee.getCharge_time_length()!=null && queryFee.getCharge_time_length().intValue()>0){
								maxAllowMinus = queryFee.getCharge_time_length();
								if(queryFee.getEnter_time()!=null){
									cl.setTime(queryFee.getEnter_time());
								}else{
									cl.setTime(payTime);
								}
								cl.add(Calendar.MINUTE, maxAllowMinus);
							}else{
								cl.setTime(payTime);
								cl.add(Calendar.MINUTE, maxAllowMinus);
							}
						}else{
							cl.setTime(payTime);
							cl.add(Calendar.MINUTE, maxAllowMinus);
						}
						sefPay.setPlan_leave_time(cl.getTime());
						
						sefPay.setPassport_number(queryFee.getPassport_number());
						sefPay.setMedium_type(queryFee.getMedium_type());
						sefPay.setEnter_time(queryFee.getEnter_time());
						sefPay.setCharge_start_time(queryFee.getCharge_start_time());
						sefPay.setPlate_number(queryFee.getPlate_number());
						sefPay.setEnter_record_no(queryFee.getEnter_record_no());
						
						sefPay.setShould_charge(queryFee.getShould_charge());
						sefPay.setDiscount_money(queryFee.getDiscount_money());
						sefPay.setAlready_paid(queryFee.getAlready_paid());
						sefPay.setPeriod_multi_free(queryFee.getPeriod_multi_free());
						sefPay.setPeriod_multi_received(queryFee.getPeriod_multi_received());
						sefPay.setPeriod_multi_start(queryFee.getPeriod_multi_start());
						sefPay.setNext_period_multi_cur(queryFee.getNext_period_multi_cur());
						sefPay.setNext_period_multi_start(queryFee.getNext_period_multi_start());
						sefPay.setCharge_time_length(queryFee.getCharge_time_length());
						
						sefPay.setCloud_order_no(cloudOrderNo);
						sefPay.setCreated_time(now);
						
						sefPay.setCarpark_id(carpark_id);
						sefPay.setProject_id(project_id);
						sefPay.setDuty_no(queryFee.getDuty_no());
						sefPay.setDiscounts_json(queryFee.getDiscounts_json());
						
						sefPay.setExit_time(queryFee.getExit_time());
						sefPay.setExit_record_no(queryFee.getExit_record_no());
						sefPay.setEnter_pay(queryFee.getEnter_pay());
						
						// The transaction takes its id from the local transaction sequence and its
						// number from "C"+id. It copies pass, car type, area, channel and host
						// from the fee record, and payment details from the self-pay record.
						t = new CarparkTransaction();
				        long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
				        t.setId(tranId);
				        t.setTansaction_no(new StringBuilder("C").append(t.getId().toString()).toString());
				        t.setTran_type(0);
				        t.setService_type(0);
				        t.setPlate_number(sefPay.getPlate_number());
				        t.setPassport_number(sefPay.getPassport_number());
				        t.setMedium_type(sefPay.getMedium_type());
				        
				        t.setPassport_no(queryFee.getPassport_no());
				        t.setPass_type(queryFee.getPass_type());
				        t.setPassport_type_no(queryFee.getPassport_type_no());
				        t.setPassport_type_name(queryFee.getPassport_type_name());
				        
				        t.setCar_type_no(queryFee.getCar_type_no());
				        t.setCar_type_name(queryFee.getCar_type_name());
				        t.setOrder_no(sefPay.getCloud_order_no());
				        t.setTran_money(sefPay.getPaid_amount());
				        t.setTran_time(sefPay.getPaid_time());
				        t.setPay_method(sefPay.getPaid_method());
				        t.setPay_scene(sefPay.getPay_scene());
				        t.setCharge_org(sefPay.getCharge_org());
				        t.setPay_entry(sefPay.getPay_entry());
				        
				        t.setTran_area_no(queryFee.getTran_area_no());
				        t.setTran_area_name(queryFee.getTran_area_name());
				        t.setTran_channel_no(queryFee.getTran_channel_no());
				        t.setTran_channel_name(queryFee.getTran_channel_name());
				        
				        t.setTran_user_no(queryFee.getTran_user_no());
				        t.setTran_user_name(queryFee.getTran_user_name());
				        t.setDuty_no(sefPay.getDuty_no());
				        t.setEnter_record_no(sefPay.getEnter_record_no());
				        t.setEnter_time(sefPay.getEnter_time());
				        t.setOperate_user_code(queryFee.getOperate_user_code());
				        t.setOperate_user_name(queryFee.getOperate_user_name());
				        // A tranDes from the cloud is cut to 200 characters. Without one, a fixed
				        // self-service text is used.
				        if(_tranDes!=null && _tranDes.length()>0){
				        	t.setTran_des(ServiceUtil.getString(_tranDes, 200));
				        }else{
				        	t.setTran_des("Self service payment");
				        }
				        t.setShould_charge(sefPay.getShould_charge());
				        t.setDiscount_money(sefPay.getDiscount_money());
				        t.setAlready_paid(sefPay.getAlready_paid());
				        t.setPeriod_multi_free(sefPay.getPeriod_multi_free());
				        t.setHost_no(queryFee.getHost_no());
				        t.setHost_name(queryFee.getHost_name());
				        
				        t.setCreated_time(now);
				        t.setCarpark_id(sefPay.getCarpark_id());
				        t.setProject_id(sefPay.getProject_id());
				        t.setExit_time(sefPay.getExit_time());
				        
				        // Links the self-pay record to the transaction created for it.
				        sefPay.setCharge_record_no(t.getTansaction_no());
				        
				        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkPassSelfPay.class), sefPay.getId().toString(), "ALL_HOSTS"));
				        dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(daoService.getTableName(CarparkTransaction.class), t.getId().toString(), "ALL_HOSTS"));
				        
						// The message row commits together with the payment rows. So a failure
						// leaves no dedup marker, and a resend is processed again.
						daoService.insert(session,message);
						daoService.insert(session,sefPay);
						daoService.insert(session,t);
						
						if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
							for(CarparkDispatchTask task : dispatchTaskList){
								daoService.insert(session, task);
							}
						}
						
						session.commit();
					}catch(Exception ex){
						session.rollback();
						throw ex;
					}finally{
						session.close();
					}
				}else{
					
					// A duplicate is only logged, except for scanCodePaySuccess. The existing
					// self-pay row is reloaded so that asynHandleSelfPay still runs for it, but no
					// dispatch tasks are queued.
					if(!".scanCodePaySuccess".equals(snamex1)){
						ServiceLog.getLog().warn(new StringBuilder("Received duplicate payment message：").append(paramMap).append(", discard!").toString());
					}
					
					sefPay = (CarparkPassSelfPay) daoService.selectOne( new SearchParam().addEQ("cloud_order_no", cloudOrderNo).addEQ("id", queryId), CarparkPassSelfPay.class);
				}
				
			}
		}finally{
			// The lock is released in finally, whether the message was new, a duplicate, or
			// failed.
			keyLockManager.releaseLock(lock);
		}
		
		// Both follow-ups run after the lock is released, so slow asynchronous work does not hold
		// up the next notice for the same order.
		if(dispatchTaskList!=null && !dispatchTaskList.isEmpty()){
			appService.asynTryRunDispatchTask(dispatchTaskList);
		}
		if(sefPay!=null){
			appService.asynHandleSelfPay(sefPay);
		}
		return CloudResultResponse.createSuccessResponse();
	}

	// When the notice asks for it, keeps the cached names of pay method (type 0), pay scene (type
	// 1) and charge org (type 2) in line with the names the cloud sends. A name that is missing or
	// different is written through insertOrUdpateCarparkTranConfig. Codes that are not numeric,
	// and any other error, are swallowed so the payment itself goes ahead.
	private void checkPayBasicInfoName(Map<?,?> paramMap){
		
		try{
			if(paramMap==null){
				return;
			}
			Object needCheckPayBaiscValue = paramMap.get("needCheckPayBaiscValue");
			// The flag must be exactly the string "true". A Boolean or any other value skips the
			// check.
			if(needCheckPayBaiscValue==null || !"true".equals(needCheckPayBaiscValue)){
				return;
			}
			String _payMethod = (String)paramMap.get("payMethod");
			String payMethodName = (String)paramMap.get("payMethodName");
			String _payScene = (String)paramMap.get("payScene");
			String  paySceneName = (String)paramMap.get("paySceneName");
			String _chargeOrg = (String)paramMap.get("chargeOrg");
			String chargeOrgName = (String)paramMap.get("chargeOrgName");
			if(_payMethod!=null && _payMethod.length()>0 && payMethodName!=null && payMethodName.length()>0){
				try{
					Integer payMethod = Integer.valueOf(_payMethod);
					String oldName = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(payMethod);
					if(oldName==null || oldName.length()==0 || !payMethodName.equals(oldName)){
						insertOrUdpateCarparkTranConfig(payMethod, payMethodName, 0);
					}
				}catch(Exception ex){}
			}
			if(_payScene!=null && _payScene.length()>0 && paySceneName!=null && paySceneName.length()>0){
				try{
					Integer payScene = Integer.valueOf(_payScene);
					String oldName = (String) ServiceUtil.getServiceContext().getDBConfigCache().getPaySceneMap().get(payScene);
					if(oldName==null || oldName.length()==0 || !paySceneName.equals(oldName)){
						insertOrUdpateCarparkTranConfig(payScene, paySceneName, 1);
					}
				}catch(Exception ex){}
			}
			
			if(_chargeOrg!=null && _chargeOrg.length()>0 && chargeOrgName!=null && chargeOrgName.length()>0){
				try{
					Integer chargeOrg = Integer.valueOf(_chargeOrg);
					String oldName = (String) ServiceUtil.getServiceContext().getDBConfigCache().getChargeOrgMap().get(chargeOrg);
					if(oldName==null || oldName.length()==0 || !chargeOrgName.equals(oldName)){
						insertOrUdpateCarparkTranConfig(chargeOrg, chargeOrgName, 2);
					}
				}catch(Exception ex){}
			}
		}catch(Exception ex){
			ServiceLog.getLog().error(ex.getMessage(), ex);
		}
	}

    /*
     * 无感支付成功回调，标记调用方法名后按临时车缴费成功处理
     */
    @Override
    public Map<String, Object> senceLessPaySuccess(Map<String, String> paramMap, Map<String, Object> context) {
        // Tags the call so tempFeePaySuccess stores its dedup marker as
        // "<parkId>.senceLessPaySuccess", apart from other payment paths for the same order
        // number.
        if (context == null) {
            context = new HashMap<>();
        }
        context.put("zinvokeMethodName", "senceLessPaySuccess");
        return this.tempFeePaySuccess(paramMap, context);
    }

    /**
     * 相关配置信息操作
     *
     * @param config_key  主键
     * @param newName     值
     * @param configType  参考dto
     */
    private void insertOrUdpateCarparkTranConfig(Integer config_key, String newName, int configType) {
        // Finds the config row by type, key and this carpark. A missing row is inserted with an id
        // from ck_common_seq. An existing row is updated, on the same three conditions, only when
        // its value differs from newName.
        CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        CarparkTranConfig config = (CarparkTranConfig) daoService.selectOne(new SearchParam()
                        .addEQ("tran_config_type", configType)
                        .addEQ("tran_config_key", config_key)
                        .addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
                CarparkTranConfig.class);
        if (config == null) { //add
            config = new CarparkTranConfig();
            config.setTran_config_key(config_key);
            config.setTran_config_type(configType);
            config.setTran_config_value(newName);
            config.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
            config.setCreated_time(ServiceUtil.getNow());
            config.setId(daoService.getSequece("ck_common_seq"));
            config.setLast_updated_time(config.getCreated_time());
            config.setProject_id(ServiceUtil.getServiceContext().getProjectId());
            daoService.insert(config);
        } else if (config.getTran_config_value() == null || !config.getTran_config_value().equals(newName)) {
            CommonParam updateP = new CommonParam(daoService.getTableName(CarparkTranConfig.class));
            updateP.addEQ("tran_config_key", config_key);
            updateP.addEQ("tran_config_type", configType);
            updateP.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
            updateP.addUpdate("tran_config_value", newName);
            daoService.update(updateP);
        }

    }

    /**
     * 扫码通行，本实现不支持
     */
    @Override
    public Map<String, Object> scanCarPass(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
        return CloudResultResponse.createResponse("404", "Operation not supported");

    }

    /**
     * 设置传递二维码内容信息
     * @param returnMap Map
     * @param passportNumber String
     * @param channelNo 通道号
     */
    private void setScanCarPassDipathUrl(Map<String, Object> returnMap, String passportNumber, String channelNo) {
        // A handler is optional. When none is registered, the reply map is left as it is.
        ScanCarPassDipathUrlHandler handler = ServiceUtil.getServiceContext().getScanCarPassDipathUrlHandler();
        if (handler != null) {
            handler.setScanCarPassDipathUrl(returnMap, passportNumber, channelNo);
        }
    }

    @Override
    public Map<String, Object> invoiceSuccess(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
        // The cloud sends the invoice as JSON. Project and carpark are set to the local ones, and
        // a missing success time falls back to the creation time.
        String json = paramMap.get("json");
        Gson gson = GsonBuilder.create();
        CarparkInvoiceOrder invoiceOrder = gson.fromJson(json, CarparkInvoiceOrder.class);
        invoiceOrder.setProject_id(ServiceUtil.getServiceContext().getProjectId());
        invoiceOrder.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
        if (invoiceOrder.getInvoice_success_time() == null) {
            invoiceOrder.setInvoice_success_time(invoiceOrder.getCreated_time());
        }
        List<CarparkDispatchTask> dispatchTaskList = null;
        // Locked per invoice order number. Inside the lock a count of existing rows decides
        // whether the invoice is new, so a resent invoice is answered with success and changes
        // nothing.
        Object lock = keyLockManager.getLock("cloudInvoiceNO+" + invoiceOrder.getInvoice_order_no());
        try {
            synchronized (lock) {
                CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
                long count=daoService.selectCount(new SearchParam(daoService.getTableName(CarparkInvoiceOrder.class)).addEQ("invoice_order_no", invoiceOrder.getInvoice_order_no()));
                if(count==0L){
                    invoiceOrder.setId(daoService.getSequece("ck_common_seq"));
                    SqlSession session = daoService.openSqlSession();
                    try {
                        daoService.insert(session, invoiceOrder);
                        // Transactions are updated only when the invoice lists cloud order
                        // numbers. They get invoice_status 2 and the cloud invoice number, by EQ
                        // for a single number or by IN for several.
                        if (invoiceOrder.getCloudOrderNos() != null && !invoiceOrder.getCloudOrderNos().isEmpty()) {
                            CommonParam updateP = new CommonParam(daoService.getTableName(CarparkTransaction.class));
                            if (invoiceOrder.getCloudOrderNos().size() == 1) {
                                updateP.addEQ("order_no", invoiceOrder.getCloudOrderNos().get(0));
                            } else {
                                updateP.addINList("order_no", invoiceOrder.getCloudOrderNos());
                            }
                            updateP.addUpdate("invoice_status", 2);
                            updateP.addUpdate("invoice_cloud_no", invoiceOrder.getInvoice_cloud_no());
                            daoService.update(session, updateP);
                            String json_data = gson.toJson(invoiceOrder);
                            // The whole invoice JSON goes to every host as a
                            // transferDataService.invoiceSuccess task. The task is inserted in the
                            // same session and started after the lock is released.
                            List<CarparkDispatchTask> dlist = DispatchDataTaskUtil.createDispatchTaskList(
                                    "transferDataService.invoiceSuccess", json_data, "ALL_HOSTS");
                            if (dlist != null && !dlist.isEmpty()) {
                                if(dispatchTaskList==null) dispatchTaskList=new LinkedList<>();
                                for (CarparkDispatchTask dispa : dlist) {
                                    daoService.insert(session, dispa);
                                    dispatchTaskList.add(dispa);
                                }
                            }
                        }
                        session.commit();
                    } catch (Exception e) {
                        session.rollback();
                        throw e;
                    } finally {
                        session.close();
                    }
                }
            }
        } finally {
            keyLockManager.releaseLock(lock);
        }
        if(dispatchTaskList!=null&&!dispatchTaskList.isEmpty()){
            ApplicationService appService=(ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
            appService.asynTryRunDispatchTask(dispatchTaskList);
        }
        return CloudResultResponse.createSuccessResponse();
    }

    // Refuses online renewal with 501 when online pay is forbidden, the pass is blacklisted (state
    // 1) or stopped (state 2), has not started yet, or has no deadline. Otherwise it works out the
    // start of the next period and lists each recharge rule with the end date it would give.
    private Map<String, Object> doQueryMonthRule(CarparkPassport passport, CarparkPassportType passportType) throws Exception {
        if (passport.getForbid_online_pay() != null && passport.getForbid_online_pay() == 1) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已被管理员禁止在线延期,请到管理处处理");
        } //不能在线续期
        Date now = ServiceUtil.getNow();
        if (passport.getPassport_state() == 1) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已被列入黑名单,请到管理处处理");
        } //不能在线续期
        if (passport.getPassport_state() == 2) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已办理停用,请到管理处处理");
        } //不能在线续期

        if (passport.getStart_date() != null && passport.getStart_date().after(now)) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + "[" + passportType.getPassport_type_name() + "] 未启用,请到管理处处理");
        }

        if (passport.getDeadline() == null) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 的有效期未定义,请到管理处处理");
        }
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        // Rules match the pass type and car type and are ordered by unit, then quantity. Only the
        // four columns used below are read.
        List<CarparkRechargeRule> rechargeList = commonDaoService.selectList(
                new SearchParam().setQueryFields(new String[]{"recharge_rule_no", "recharge_quantity", "recharge_unit", "charge_amount"})
                        .addEQ("passport_type_no", passport.getPassport_type_no())
                        .addEQ("car_type_no", passport.getCar_type_no())
                        .addEQ("project_id", project_id)
                        .addEQ("carpark_id", carpark_id)
                        .setOrerbySql("recharge_unit,recharge_quantity"), CarparkRechargeRule.class, null);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("plateNumber", passport.getRegister_plate());
        returnMap.put("passportNumber", passport.getPassport_number());
        returnMap.put("mediumType", passport.getMedium_type().toString());
        returnMap.put("passType", passportType.getPass_type().toString());
        returnMap.put("passTypeNo", passportType.getPassport_type_no());
        returnMap.put("passTypeName", passportType.getPassport_type_name());
        returnMap.put("carTypeNo", passport.getCar_type_no());
        CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(passport.getCar_type_no());
        if (carType != null) {
            returnMap.put("carTypeName", carType.getCar_type_name());
        }
        returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
        returnMap.put("beforeDeadline", df.format(passport.getDeadline()));
        // Midnight today. It is the start date when the pass has expired and no other rule
        // applies.
        Calendar cl = Calendar.getInstance();
        cl.set(Calendar.MILLISECOND, 0);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.HOUR_OF_DAY, 0);
        Date today = cl.getTime();
        Date startDate = today;
        // Expired pass: with DELAYED_START_TIME "1" the new period starts the day after the old
        // deadline. Otherwise, for a vehicle inside the level-1 area since before today, it starts
        // the day after the deadline if the vehicle entered before the deadline, or on its entry
        // day if it entered later; with no such record it starts today. Valid pass: the day after
        // the deadline, so a deadline on the 10th gives the 11th.
        if (passport.getDeadline().before(today)) {//过期车

            if ("1".equals(ServiceUtil.getServiceContext().getDBConfigCache()
                    .getPassportTypeStrategyValue(passport.getPassport_type_no(), "DELAYED_START_TIME"))) {
                cl.setTime(passport.getDeadline());
                cl.set(Calendar.MILLISECOND, 0);
                cl.set(Calendar.SECOND, 0);
                cl.set(Calendar.MINUTE, 0);
                cl.set(Calendar.HOUR_OF_DAY, 0);
                cl.add(Calendar.DAY_OF_MONTH, +1);
                startDate = cl.getTime();
            } else {
                CarparkPresenceRecord record = (CarparkPresenceRecord) commonDaoService.selectOne(
                        new SearchParam().setQueryFields(new String[]{"enter_time"})
                                .addEQ("passport_number", passport.getPassport_number())
                                .addEQ("medium_type", passport.getMedium_type())
                                .addEQ("area_level", 1)
                                .addEQ("carpark_id", carpark_id)
                                .addEQ("project_id", project_id), CarparkPresenceRecord.class);
                if (record != null && record.getEnter_time() != null && record.getEnter_time().before(today)) {
                    if (record.getEnter_time().before(passport.getDeadline())) {
                        cl.setTime(passport.getDeadline());
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        cl.add(Calendar.DAY_OF_MONTH, +1);
                        startDate = cl.getTime();
                    } else {
                        cl.setTime(record.getEnter_time());
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        startDate = cl.getTime();
                    }
                    // The entry time is reported only when a presence record helped set the start
                    // date.
                    returnMap.put("enterTime", df1.format(record.getEnter_time()));
                }
            }
            returnMap.put("expire", "1");
        } else {
            cl.setTime(passport.getDeadline());
            cl.set(Calendar.MILLISECOND, 0);
            cl.set(Calendar.SECOND, 0);
            cl.set(Calendar.MINUTE, 0);
            cl.set(Calendar.HOUR_OF_DAY, 0);
            cl.add(Calendar.DAY_OF_MONTH, +1);
            startDate = cl.getTime();
        }
        // The pass type's PASSTYPE_DATEMAX_ONLNE_DATE setting is passed on as maxEndDate only
        // when, after trimming, it is 10 characters long and parses as yyyy-MM-dd.
        String sv = ServiceUtil.getServiceContext().getDBConfigCache()
                .getPassportTypeStrategyValue(passport.getPassport_type_no(), "PASSTYPE_DATEMAX_ONLNE_DATE");
        if (sv != null && (sv = sv.trim()).length() == 10) {
            try {
                if (df.parse(sv) != null) returnMap.put("maxEndDate", sv);
            } catch (Exception e) {}
        }
        returnMap.put("startDate", df.format(startDate));
        // With no rules the reply still carries the pass details and startDate, but no ruleList.
        if (rechargeList == null || rechargeList.isEmpty()) {
            return returnMap;
        }
        List<Map<String, String>> ruleList = new ArrayList<>(rechargeList.size());
        // Rules with no positive amount or quantity, or with a unit other than 1 (days), 2
        // (months) or 3 (years), are skipped. The end date is the start plus the quantity minus
        // one day, shown as a date. For example, a start on the 11th plus 1 month ends on the 10th
        // of the next month.
        for (CarparkRechargeRule r : rechargeList) {
            if (r.getCharge_amount() == null || r.getCharge_amount().doubleValue() <= 0 ||
                    (r.getRecharge_quantity() == null || r.getRecharge_quantity() <= 0)) {
                continue;
            }
            Map<String, String> rmap = new HashMap<>();
            rmap.put("no", r.getRecharge_rule_no());
            rmap.put("qy", r.getRecharge_quantity().toString());
            rmap.put("ut", r.getRecharge_unit().toString());
            rmap.put("am", r.getCharge_amount().toString());
            cl.setTime(startDate);
            if (r.getRecharge_unit() == 1) { //按天
                rmap.put("us", "天");
                cl.add(Calendar.DAY_OF_MONTH, +r.getRecharge_quantity());
            } else if (r.getRecharge_unit() == 2) { //按月
                rmap.put("us", "个月");
                cl.add(Calendar.MONTH, +r.getRecharge_quantity());
            } else if (r.getRecharge_unit() == 3) { //按年
                rmap.put("us", "年");
                cl.add(Calendar.YEAR, +r.getRecharge_quantity());
            } else {
                continue;
            }
            cl.add(Calendar.DAY_OF_MONTH, -1);
            cl.set(Calendar.MILLISECOND, 999);
            cl.set(Calendar.HOUR_OF_DAY, 23);
            cl.set(Calendar.MINUTE, 59);
            cl.set(Calendar.SECOND, 59);
            rmap.put("ed", df.format(cl.getTime()));
            ruleList.add(rmap);
        }
        returnMap.put("ruleList", ruleList);
        return returnMap;
    }

    // Applies the same refusals as doQueryMonthRule for forbidden online pay and for states 1 and
    // 2, but has no start or deadline checks. A missing balance is treated as 0.00 on the
    // in-memory passport only.
    private Map<String, Object> doQueryRechargeRule(CarparkPassport passport, CarparkPassportType passportType) throws Exception {
        if (passport.getForbid_online_pay() != null && passport.getForbid_online_pay() == 1) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已被管理员禁止在线延期,请到管理处处理");
        } //不能在线续期
        if (passport.getPassport_state() == 1) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已被列入黑名单,请到管理处处理");
        } //不能在线续期
        if (passport.getPassport_state() == 2) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate() + " 已办理停用,请到管理处处理");
        } //不能在线续期
        CarparkCarOwner deductCarowner = null;
        if (passport.getBalance() == null) {
            passport.setBalance(new BigDecimal("0.00"));
        }
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        List<CarparkRechargeRule> rechargeList = commonDaoService.selectList(
                new SearchParam().setQueryFields(new String[]{"recharge_rule_no", "recharge_quantity", "recharge_unit", "charge_amount"})
                        .addEQ("passport_type_no", passport.getPassport_type_no())
                        .addEQ("car_type_no", passport.getCar_type_no())
                        .addEQ("project_id", project_id)
                        .addEQ("carpark_id", carpark_id)
                        .setOrerbySql("recharge_unit,recharge_quantity"), CarparkRechargeRule.class, null);
        Map<String, Object> returnMap = new HashMap<>();
        returnMap.put("plateNumber", passport.getRegister_plate());
        returnMap.put("passportNumber", passport.getPassport_number());
        returnMap.put("mediumType", passport.getMedium_type().toString());
        returnMap.put("passType", passportType.getPass_type().toString());
        returnMap.put("passTypeNo", passportType.getPassport_type_no());
        returnMap.put("passTypeName", passportType.getPassport_type_name());
        returnMap.put("carTypeNo", passport.getCar_type_no());
        CarparkCarType carType = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap().get(passport.getCar_type_no());
        if (carType != null) {
            returnMap.put("carTypeName", carType.getCar_type_name());
        }
        returnMap.put("parkName", ServiceUtil.getServiceContext().getCarpark().getCarpark_name());
        if (deductCarowner == null) {
            returnMap.put("beforeBlance", passport.getBalance().toString());
            returnMap.put("deductAccountName", "本车牌");
        }
        if (rechargeList == null || rechargeList.isEmpty()) {
            return returnMap;
        }
        List<Map<String, String>> ruleList = new ArrayList<>(rechargeList.size());
        for (CarparkRechargeRule r : rechargeList) {
            if (r.getCharge_amount() == null || r.getCharge_amount().doubleValue() <= 0 ||
                    (r.getRecharge_quantity() == null || r.getRecharge_quantity() <= 0)) {
                continue;
            }
            Map<String, String> rmap = new HashMap<>();
            rmap.put("no", r.getRecharge_rule_no());
            // A recharge quantity is in hundredths of the money unit. 5000 gives qy 50.00, and
            // with a balance of 12.30 the balance after recharge (fm) is 62.30. am is the price
            // charged for the rule.
            BigDecimal qy = (new BigDecimal(((double) r.getRecharge_quantity()) / 100)).setScale(2,
                    BigDecimal.ROUND_HALF_UP);
            rmap.put("qy", qy.toString());
            rmap.put("am", r.getCharge_amount().toString());
            rmap.put("fm", passport.getBalance().add(qy).toString());
            ruleList.add(rmap);
        }
        returnMap.put("ruleList", ruleList);
        return returnMap;
    }

    //查询包月/充值规则
    @Override
    public Map<String, Object> queryPreFeeRule(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
        // A plate is looked up first as a passport number with medium type 6, then as a registered
        // plate; both take the newest row in the project. Without a plate, passportNumber and
        // mediumType are used. Pass type 2 then goes to the month rules, type 1 to the recharge
        // rules, and any other type gets 403.
        String plateNumber = paramMap.get("plateNumber");
        String passportNumber = paramMap.get("passportNumber");
        String mediumType = paramMap.get("mediumType");
        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        CarparkPassport passport = null;
        if(plateNumber != null && plateNumber.length() > 0) {
            //虚拟卡必须使用车牌号进行查询。
            passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                    .addEQ("project_id", project_id).addEQ("passport_number", plateNumber).addEQ("medium_type", 6).setOrerbySql("created_time DESC"),CarparkPassport.class);
            //如果虚拟卡找不到，则按车牌查找一下。
            if(passport == null) {
                passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                        .addEQ("project_id", project_id).addEQ("register_plate", plateNumber).setOrerbySql("created_time DESC"),CarparkPassport.class);
            }
            if(passport == null) {
                return CloudResultResponse.createResponse("501", "车牌号："+plateNumber+" 未注册");
            }
        }else if(passportNumber != null && passportNumber.length() > 0 && mediumType != null && mediumType.length() > 0) {
            Integer medium_type = null;
            try {
                medium_type = Integer.valueOf(mediumType);
            } catch (Exception ex) {
                return CloudResultResponse.createResponse("403", "mediumType 错误");
            }

            passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                    .addEQ("project_id", project_id).addEQ("passport_number", passportNumber).addEQ("medium_type", medium_type).setOrerbySql("created_time DESC"),CarparkPassport.class);
            if(passport == null) {
                return CloudResultResponse.createResponse("501", "卡号："+passportNumber+" 未注册");
            }
        }else {
            return CloudResultResponse.createResponse("403", "服务器参数错误，缺少车牌号");
        }
        CarparkPassportType passportType = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap().get(passport.getPassport_type_no());
        if(passportType == null) {
            return CloudResultResponse.createResponse("501", passport.getRegister_plate()+" 的车牌类型丢失~!");
        }
        if(passportType.getPass_type().intValue() == 2) {//包月
            return doQueryMonthRule(passport,passportType);
        }
        if(passportType.getPass_type().intValue() == 1) {//充值
            return doQueryRechargeRule(passport,passportType);
        }
        return CloudResultResponse.createResponse("403", passport.getRegister_plate()+"["+passportType.getPassport_type_name()+"] 不是充值延期类型，无法进行充值延期操作");
    }

    //包月费用已经支付成功，延长卡片有效期并记录交易。
    @Override
    public Map<String, Object> mothFeePaySuccess(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
        //参数校验
        String cloudOrderNo = paramMap.get("cloudOrderNo");//车场平台的订单号
        if(cloudOrderNo == null || cloudOrderNo.length() == 0) {
            return CloudResultResponse.createResponse("403", "缺少订单号");
        }

        // Inputs are parsed as in tempFeePaySuccess, and bad numbers or dates throw. A quantity of
        // 0 passes the check. The unit is mapped to a Calendar field below, and any unit other
        // than 1, 2 or 3 is rejected.
        BigDecimal payAmount = new BigDecimal(paramMap.get("payAmount"));
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date payTime = df.parse(paramMap.get("payTime"));
        Integer payMethod =Integer.valueOf(paramMap.get("payMethod"));
        Integer payScene =Integer.valueOf(paramMap.get("payScene"));
        Integer chargeOrg =Integer.valueOf(paramMap.get("chargeOrg"));
        Integer payEntry =Integer.valueOf(paramMap.get("payEntry"));
        String parkId = paramMap.get("parkId");
        int quantity = Integer.valueOf(paramMap.get("quantity"));
        int unit = Integer.parseInt(paramMap.get("unit"));//天，月，年

        if(payAmount.doubleValue() < 0) {
            return CloudResultResponse.createResponse("403", "支付金额小于0");
        }
        if(quantity < 0) {
            return CloudResultResponse.createResponse("403", "延期周期小于0");
        }

        int addUnit = -1;
        if(unit == 1) {//1：天
            addUnit = Calendar.DAY_OF_YEAR;
        }else if(unit == 2) {//2：月
            addUnit = Calendar.MONTH;
        }else if(unit == 3) {//3：年
            addUnit = Calendar.YEAR;
        }else {
            return CloudResultResponse.createResponse("403", "未知的延期单位: "+unit);
        }


        String plateNumber = paramMap.get("plateNumber");
        String passportNumber = paramMap.get("passportNumber");
        String mediumType = paramMap.get("mediumType");

        Integer project_id = ServiceUtil.getServiceContext().getProjectId();
        CommonDaoService commonDaoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
        CarparkPassport passport = null;
        // The passport is looked up as in queryPreFeeRule. A vehicle that cannot be found is
        // logged and acknowledged with success, and nothing is recorded.
        if(plateNumber != null && plateNumber.length() > 0) {
            //虚拟卡必须使用车牌号进行查询。
            passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                    .addEQ("project_id", project_id).addEQ("passport_number", plateNumber).addEQ("medium_type", 6).setOrerbySql("created_time DESC"),CarparkPassport.class);
            //如果虚拟卡找不到，则按车牌查找一下。
            if(passport == null) {
                passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                        .addEQ("project_id", project_id).addEQ("register_plate", plateNumber).setOrerbySql("created_time DESC"),CarparkPassport.class);
            }
        }else if(passportNumber != null && passportNumber.length() > 0 && mediumType != null && mediumType.length() > 0) {
            Integer medium_type = null;
            try {
                medium_type = Integer.valueOf(mediumType);
            } catch (Exception ex) {
                return CloudResultResponse.createResponse("403", "mediumType 错误");
            }

            passport = (CarparkPassport) commonDaoService.selectOne(new SearchParam()
                    .addEQ("project_id", project_id).addEQ("passport_number", passportNumber).addEQ("medium_type", medium_type).setOrerbySql("created_time DESC"),CarparkPassport.class);
        }else {
            return CloudResultResponse.createResponse("403", "缺少车牌/卡号");
        }
        if(passport == null) {
            ServiceLog.getLog().warn("注册车牌/卡无法找到，这将丢弃支付成功消息: "+paramMap);
            return CloudResultResponse.createSuccessResponse();//既然找不到当前注册信息，就不必通知云平台超时。
        }

        Map<String, CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
        CarparkPassportType passportType = passportTypeMap.get(passport.getPassport_type_no());

        Map<String, CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
        CarparkCarType carType = carTypeMap.get(passport.getCar_type_no());

        ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
        Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId();

        CarparkTransaction trans = null;
        CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
/******************************************
 * 这里注意了，这个函数是多线程的，其中有这么一段“先插入数据库”，“再做其他逻辑”，
 * 最后“返回结果”给服务器。
 * 插入数据库只能包管一致性，但是如果两条相同的消息，同时到达服务器。
 * 他会检查到库里没有这条数据，于是两个处理都进行了一次包月。
 * 为了保证这个方法的单次，拿这台服务器的卡片ID进行加锁~
 */
        Object lock = keyLockManager.getLock("cloudOrderNO+"+passport.getId().toString());
        try {
            synchronized(lock) {
                String sname = parkId+".mothFeePaySuccess";//要添加车场编号，防止几个车场对接后，订单号重复。
                // Dedup key is the cloud order number together with "<parkId>.mothFeePaySuccess".
                // A duplicate is only logged.
                CarparkCloudOrderMessage message = (CarparkCloudOrderMessage) daoService.selectOne(new SearchParam()
                        .addEQ("order_no", cloudOrderNo).addEQ("name", sname), CarparkCloudOrderMessage.class);
                if(message == null) {
                    // The deadline is re-read inside the lock. So two different orders for the
                    // same pass, handled back to back, each extend from the deadline the other one
                    // left.
                    CarparkPassport latest = (CarparkPassport) daoService.selectOne(new SearchParam().addEQ("id", passport.getId()), CarparkPassport.class);
                    if(latest != null) {
                        passport.setDeadline(latest.getDeadline());
                    }
                    Calendar cl = Calendar.getInstance();
                    cl.set(Calendar.MILLISECOND, 0);
                    Date now = cl.getTime();

                    SqlSession session = daoService.openSqlSession();
                    try {
                        //添加Msg
                        message = new CarparkCloudOrderMessage();
                        message.setCarpark_id(carpark_id);
                        message.setCreated_time(now);
                        message.setId(daoService.getSequece("ck_common_seq"));
                        message.setName(sname);
                        message.setOrder_no(cloudOrderNo);
                        message.setProject_id(project_id);

                        //判断卡片当前过期时间
                        Date startDate = null;

                        //先初始化到当天的零点，后面再加
                        cl = Calendar.getInstance();
                        cl.set(Calendar.MILLISECOND, 0);
                        cl.set(Calendar.SECOND, 0);
                        cl.set(Calendar.MINUTE, 0);
                        cl.set(Calendar.HOUR_OF_DAY, 0);
                        Date today = cl.getTime();
                        startDate = today;
                        if(passport.getDeadline() != null) {

                            if(passport.getDeadline().before(today)) {//有效期已经过期了
                                String startTimeStrategy = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeStrategyValue(passport.getPassport_type_no(), "DELAYED_START_TIME");
                                if("1".equals(startTimeStrategy)) {//有效期第二天开始
                                    //过期第二天开始算。
                                    cl.setTime(passport.getDeadline());
                                    cl.set(Calendar.MILLISECOND, 0);
                                    cl.set(Calendar.SECOND, 0);
                                    cl.set(Calendar.MINUTE, 0);
                                    cl.set(Calendar.HOUR_OF_DAY, 0);
                                    cl.add(Calendar.DATE, 1);
                                    startDate = cl.getTime();
                                }else {//按内场在场记录的进场时间决定开始日期。
                                    CarparkPresenceRecord record = (CarparkPresenceRecord) commonDaoService.selectOne(new SearchParam().setQueryFields("enter_time")//
                                            .addEQ("passport_number", passport.getPassport_number()).addEQ("medium_type", passport.getMedium_type())
                                            .addEQ("area_level", 1)
                                            .addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),CarparkPresenceRecord.class);
                                    if(record != null && record.getEnter_time() != null && record.getEnter_time().before(today)) {
                                        if(record.getEnter_time().before(passport.getDeadline())) {//小于过期时间，还是以过期时间为基础
                                            //过期第二天开始算。
                                            cl.setTime(passport.getDeadline());
                                            cl.set(Calendar.MILLISECOND, 0);
                                            cl.set(Calendar.SECOND, 0);
                                            cl.set(Calendar.MINUTE, 0);
                                            cl.set(Calendar.HOUR_OF_DAY, 0);
                                            cl.add(Calendar.DATE, 1);
                                            startDate = cl.getTime();
                                        }else {
                                            //从进场当天开始算。
                                            cl.setTime(record.getEnter_time());
                                            cl.set(Calendar.MILLISECOND, 0);
                                            cl.set(Calendar.SECOND, 0);
                                            cl.set(Calendar.MINUTE, 0);
                                            cl.set(Calendar.HOUR_OF_DAY, 0);
                                            startDate = cl.getTime();
                                        }
                                    }
                                }
                            }else {//有效期未过期，就是下一天开始。
                                cl.setTime(passport.getDeadline());
                                cl.set(Calendar.MILLISECOND, 0);
                                cl.set(Calendar.SECOND, 0);
                                cl.set(Calendar.MINUTE, 0);
                                cl.set(Calendar.HOUR_OF_DAY, 0);
                                cl.add(Calendar.DATE, 1);
                                startDate = cl.getTime();
                            }
                        }



                        // The end is the start plus quantity units, minus one day, at
                        // 23:59:59.999. A start on the 1st with 1 month ends on the last day of
                        // that month. A quantity of 0 ends on the day before the start.
                        cl.setTime(startDate);
                        cl.add(addUnit, quantity);
                        cl.add(Calendar.DAY_OF_YEAR, -1);
                        cl.set(Calendar.MILLISECOND, 999);
                        cl.set(Calendar.HOUR_OF_DAY, 23);
                        cl.set(Calendar.MINUTE, 59);
                        cl.set(Calendar.SECOND, 59);
                        Date endDate = cl.getTime();

                        //更新卡片有效时间，并插入延期记录。
                        trans = new CarparkTransaction();
                        trans.setService_type(3);

                        trans.setStart_date(startDate);
                        trans.setEnd_date(endDate);
                        trans.setValid_date_before(passport.getDeadline());
                        trans.setTran_quantity(quantity);
                        trans.setTran_unit(unit);
                        trans.setTran_des("self-service charging");
                        trans.setTran_type(0);

                        //车牌内容
                        trans.setPlate_number(passport.getRegister_plate());
                        //卡片内容
                        trans.setPassport_no(passport.getPassport_no());
                        trans.setPassport_number(passport.getPassport_number());
                        trans.setMedium_type(passport.getMedium_type());

                        //车牌类型
                        trans.setPass_type(passportType.getPass_type());
                        trans.setPassport_type_no(passportType.getPassport_type_no());
                        trans.setPassport_type_name(passportType.getPassport_type_name());

                        //车辆类型
                        trans.setCar_type_no(passport.getCar_type_no());
                        if(carType != null) {
                            trans.setCar_type_name(carType.getCar_type_name());
                        }

                        //支付信息
                        trans.setTran_money(payAmount);
                        trans.setTran_time(payTime);
                        trans.setPay_method(payMethod);
                        trans.setPay_scene(payScene);
                        trans.setCharge_org(chargeOrg);
                        trans.setPay_entry(payEntry);
                        trans.setTran_channel_no(null);//渠道号
                        trans.setTran_channel_name(null);//渠道名称

                        //无对应的进场记录
                        trans.setEnter_record_no(null);
                        trans.setEnter_time(null);
                        //操作人员
                        trans.setOperate_user_code("USER_SELF");
                        trans.setOperate_user_name(Constants.getUserSelfName());
                        //出场收费其他项暂无
                        trans.setShould_charge(null);
                        trans.setDiscount_money(null);
                        //设置交班单号和主机
                        CarparkHost host = ServiceUtil.getServiceContext().getLocalHost();
                        // Without a local host the host number is stored as an empty string and
                        // the name as null.
                        trans.setHost_no(host == null ? "" : host.getHost_no());
                        trans.setHost_name(host == null ? null : host.getHost_name());
                        trans.setDuty_no("0");

                        //时间 ID
                        trans.setCreated_time(now);
                        trans.setCarpark_id(carpark_id);
                        trans.setProject_id(project_id);

                        //设置车主信息
                        trans.setTran_user_no(passport.getCar_owner_no());
                        if(passport.getCar_owner_no() != null && passport.getCar_owner_no().length() > 0) {
                            CarparkCarOwner owner = (CarparkCarOwner) commonDaoService.selectOne(new SearchParam()//
                                    .setQueryFields("car_owner_no","car_owner_name").addEQ("car_owner_no", passport.getCar_owner_no())//
                                    .addEQ("carpark_id", carpark_id).addEQ("project_id", project_id),CarparkCarOwner.class);
                            if(owner != null) {
                                trans.setTran_user_name(owner.getCar_owner_name());
                            }
                        }
                        //设置交易ID
                        long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
                        trans.setId(tranId);
                        trans.setTansaction_no("C"+trans.getId().toString());
                        //-------------------------------保存数据--------------------------------
                        daoService.insert(session, message);
                        daoService.insert(session, trans);
                        CommonParam updateP = new CommonParam(commonDaoService.getTableName(CarparkPassport.class));
                        updateP.addEQ("id",passport.getId());
                        updateP.addUpdate("last_updated_time", now);
                        updateP.addUpdate("deadline", endDate);
                        daoService.update(session, updateP);
                        session.commit();
                    }catch(Exception ex) {
                        session.rollback();
                        throw ex;
                    }finally {
                        session.close();
                    }
                }else {
                    //收到重复支付消息，可以直接返回成功表示收到了。
                    ServiceLog.getLog().warn("收到重复支付消息："+paramMap+",丢弃!");
                }
            }
        }finally {
            keyLockManager.releaseLock(lock);
        }

        return CloudResultResponse.createSuccessResponse();
    }

	@Override
	public Map<String, Object> rechargePaySuccess(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
		String cloudOrderNo = paramMap.get("cloudOrderNo");
		if(cloudOrderNo==null || cloudOrderNo.length()==0){
			return CloudResultResponse.createResponse("403", "缺少订单号");
		}
		// Inputs are parsed as in mothFeePaySuccess. Here the unit must be 0, and the quantity is
		// the amount to add in hundredths of the money unit.
		BigDecimal payAmount = new BigDecimal(paramMap.get("payAmount"));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date payTime = df.parse(paramMap.get("payTime"));
		Integer payMethod = Integer.valueOf(paramMap.get("payMethod"));
		Integer payScene = Integer.valueOf(paramMap.get("payScene"));
		Integer chargeOrg = Integer.valueOf(paramMap.get("chargeOrg"));
		Integer payEntry = Integer.valueOf(paramMap.get("payEntry"));
		String parkId = paramMap.get("parkId");
		int quantity = Integer.valueOf(paramMap.get("quantity"));
		int unit = Integer.parseInt(paramMap.get("unit"));
		if(payAmount.doubleValue()<0.0){
			return CloudResultResponse.createResponse("403", "支付金额小于0");
		}
		if(quantity<0){
			return CloudResultResponse.createResponse("403", "充值金额小于0");
		}
		if(unit!=0){
			return CloudResultResponse.createResponse("403", "充值金额单位错误");
		}
		String plateNumber = paramMap.get("plateNumber");
		String passportNumber = paramMap.get("passportNumber");
		String mediumType = paramMap.get("mediumType");
		CarparkPassport passport = null;
		Integer project_id = ServiceUtil.getServiceContext().getProjectId();
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		if(plateNumber!=null && plateNumber.length()>0){
			passport = commonDaoService.selectOne(new SearchParam()
				.addEQ("project_id", project_id)
				.addEQ("passport_number", plateNumber)
				.addEQ("medium_type", 6)
				.setOrerbySql("created_time DESC")
				, CarparkPassport.class);
			if(passport==null){
				passport = commonDaoService.selectOne(
						new SearchParam()
						.addEQ("project_id", project_id)
						.addEQ("register_plate", plateNumber)
						.setOrerbySql("created_time DESC"), CarparkPassport.class);
			}
		}else if(passportNumber!=null && passportNumber.length()>0 && mediumType!=null && mediumType.length()>0){
			Integer medium_type = null;
			try{
				medium_type = Integer.valueOf(mediumType);
			}catch(Exception e){
				return CloudResultResponse.createResponse("403", "mediumType 错误");
			}
			passport = commonDaoService.selectOne(new SearchParam()
			.addEQ("project_id", project_id)
			.addEQ("passport_number", passportNumber)
			.addEQ("medium_type", medium_type)
			.setOrerbySql("created_time DESC"), CarparkPassport.class);
		}else{
			return CloudResultResponse.createResponse("403", "缺少车牌/卡号");
		}
		if(passport==null){
			ServiceLog.getLog().warn("注册车牌/卡无法找到，这将丢弃支付成功消息: " + paramMap);
			return CloudResultResponse.createSuccessResponse();
		}
		
		Map<String,CarparkPassportType> passportTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getPassportTypeMap();
		
		CarparkPassportType passportType = passportTypeMap.get(passport.getPassport_type_no());
		
		Map<String,CarparkCarType> carTypeMap = ServiceUtil.getServiceContext().getDBConfigCache().getCarTypeMap();
		CarparkCarType carType = carTypeMap.get(passport.getCar_type_no());		
		
		ApplicationService appService =  (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		
		Integer carpark_id = ServiceUtil.getServiceContext().getCarparkId(); 
		
		CarparkTransaction trans = null;
		
		CommonDaoService daoService = (CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		// Uses the same per-passport lock key as mothFeePaySuccess, so a recharge and a renewal of
		// the same pass never run at the same time.
		Object lock = keyLockManager.getLock("cloudOrderNO+"+passport.getId().toString());
		try{
			synchronized (lock) {
				String sname = parkId+".rechargePaySuccess";
				CarparkCloudOrderMessage  message = daoService.selectOne(new SearchParam()
				.addEQ("order_no", cloudOrderNo)
				.addEQ("name",sname), CarparkCloudOrderMessage.class);
				if(message==null){
					
					// The balance is re-read inside the lock. So two recharge orders for the same
					// pass, handled back to back, both count.
					CarparkPassport latest = daoService.selectOne(new SearchParam().addEQ("id", passport.getId()), CarparkPassport.class);
					if(latest!=null){
						passport.setBalance(latest.getBalance());
					}
					CarparkCarOwner owner = null;
					if(passport.getCar_owner_no()!=null && passport.getCar_owner_no().length()>0){
						owner = commonDaoService.selectOne(new SearchParam()
						.setQueryFields(new String[]{"id","car_owner_no","car_owner_name","account_balance"})
						.addEQ("car_owner_no", passport.getCar_owner_no())
						.addEQ("carpark_id", carpark_id)
						.addEQ("project_id", project_id)
						, CarparkCarOwner.class);
					}
					// useCarOwnerBlance is false, so each branch below that tests it takes the
					// passport side: the balance before, the new balance and the update all use
					// the passport row.
					boolean useCarOwnerBlance = false;
					
					Calendar cl = Calendar.getInstance();
					cl.set(Calendar.MILLISECOND, 0);
					Date now = cl.getTime();
					SqlSession session= daoService.openSqlSession();
					try{
						
						message = new CarparkCloudOrderMessage();
						message.setCarpark_id(carpark_id);
						message.setCreated_time(now);
						message.setId(daoService.getSequece("ck_common_seq"));
						message.setName(sname);
						message.setOrder_no(cloudOrderNo);
						message.setProject_id(project_id);
						
						trans = new CarparkTransaction();
						trans.setService_type(6);
						//通行证余额为空时按0处理
						if(passport.getBalance() == null) {
							passport.setBalance(new BigDecimal("0.00"));
						}

						if(!useCarOwnerBlance || owner == null){
							trans.setBalance_before(passport.getBalance());	
						}
						
						
						
						// For example quantity 5000 gives 50.00, and a balance of 12.30 becomes
						// 62.30 in the transaction and on the pass.
						BigDecimal rechage_money = new BigDecimal(quantity/100d).setScale(2,BigDecimal.ROUND_HALF_UP);
						trans.setRecharge_money(rechage_money);
						
						if(!useCarOwnerBlance || owner == null){
							trans.setBalance(passport.getBalance().add(rechage_money).setScale(2,BigDecimal.ROUND_HALF_UP));
						}
						
						trans.setValid_date_before(passport.getDeadline());
						
						trans.setTran_quantity(quantity);//充值流量
						trans.setTran_unit(unit);
						
						trans.setTran_des("self-service charging");
						trans.setTran_type(0);
						trans.setPlate_number(passport.getRegister_plate());
						trans.setPassport_no(passport.getPassport_no());
						trans.setPassport_number(passport.getPassport_number());
						trans.setMedium_type(passport.getMedium_type());
						trans.setPass_type(passportType.getPass_type());
						trans.setPassport_type_no( passportType.getPassport_type_no());
						trans.setPassport_type_name(passportType.getPassport_type_name());
						trans.setCar_type_no(passport.getCar_type_no());
						if(carType!=null){
							trans.setCar_type_name(carType.getCar_type_name());
						}
						
						trans.setTran_money(payAmount);
						trans.setTran_time(payTime);
						trans.setPay_method(payMethod);
						trans.setPay_scene(payScene);
						trans.setCharge_org(chargeOrg);
						trans.setPay_entry(payEntry);
						trans.setTran_channel_no(null);
						trans.setTran_channel_name(null);
						trans.setEnter_record_no(null);
						trans.setEnter_time(null);
						trans.setOperate_user_code("USER_SELF");
						trans.setOperate_user_name(Constants.getUserSelfName());
						trans.setShould_charge(null);
						
						trans.setDiscount_money(null);
						
						
						CarparkHost host = (CarparkHost)ServiceUtil.getServiceContext().getLocalHost();
						trans.setHost_no(host ==null?"":host.getHost_no());
						trans.setHost_name(host ==null?null:host.getHost_name());
						trans.setDuty_no("0");
						trans.setCreated_time(now);
						trans.setCarpark_id(carpark_id);
						trans.setProject_id(project_id);
						
						trans.setTran_user_no(passport.getCar_owner_no());
						if(owner!=null){
							trans.setTran_user_name(owner.getCar_owner_name());
						}
						long tranId = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
						trans.setId(tranId);
						trans.setTansaction_no("C"+trans.getId().toString());
						
						daoService.insert(session,message);
						daoService.insert(session,trans);
						
						//更新余额
						CommonParam updateP = null;
						if(useCarOwnerBlance && owner!=null){
							updateP = new CommonParam(commonDaoService.getTableName(CarparkCarOwner.class));
							updateP.addEQ("id", owner.getId());
							updateP.addUpdate("last_updated_time", now);
							updateP.addUpdate("account_balance", trans.getBalance());
						}else{
							updateP = new CommonParam(commonDaoService.getTableName(CarparkPassport.class));
							updateP.addEQ("id", passport.getId());
							updateP.addUpdate("last_updated_time", now);
							updateP.addUpdate("balance", trans.getBalance());
						}
						
						daoService.update(session,updateP);						
						session.commit();
					}catch(Exception e){
						session.rollback();
						throw e;
					}finally {
						session.close();
					}
				}else{
					ServiceLog.getLog().warn("收到重复支付消息：" + paramMap + ",丢弃!");
				}
			}		
		}finally{	
			keyLockManager.releaseLock(lock);	
		}
		return CloudResultResponse.createSuccessResponse();
	}

	@Override
	public Map<String, Object> exeSql(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {

		// Runs a batch of CommonDao calls that the cloud sends as serialized CommonParam XML. A
		// first pass checks each entry, sets carpark and project conditions to the local ids, and
		// notes side effects for host-sync updates and transaction inserts. A second pass runs
		// everything in one session, committing only when a write took place. The results come
		// back as strings in the order of the batch.
		final List<?> sqlParams = (List<?>) paramMap.get("sqlParams");

		if (sqlParams == null || sqlParams.isEmpty()) {
			return CloudResultResponse.createResponse("403", "sqlParams is null or empty");
		}

		final String selectDatas = "selectDatas";
		final String selectDatasCount = "selectDatasCount";
		final String deleteData = "deleteData";
		final String insertData = "insertData";
		final String updateData = "updateData";
		// Only these five CommonDao methods can be called. Any other name rejects the whole batch.
		final String[] supportDMLMethods = { insertData, updateData, deleteData, selectDatas, selectDatasCount };
		List<Map<String, Object>> sqlParamsMapList = new ArrayList<>(sqlParams.size());
		// Getters of CommonParam whose names start with "propertys" return its condition lists.
		// They are read by reflection below.
		Map<String, JavaBeanUtil.GetSetMethod> methodsMap = JavaBeanUtil.getGetSetMethods(CommonParam.class);
		Object[] emptyParm = new Object[] {};
		final String vpropertys = "propertys";
		final String carpark_id = "carpark_id";
		final String project_id = "project_id";
		CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);

		String ck_carpark_host_sync = "ck_carpark_host_sync";
		String ck_carpark_transaction = "ck_carpark_transaction";
		String primeray_id = "id";
		boolean needAdviceOtherHost = false;
		CarparkHost updateHost = null;
		CarparkLocalConfig localConfig = null;

		// Every entry is checked before any of them runs. One bad entry returns 403 and nothing in
		// the batch is executed.
		for (Object obj : sqlParams) {
			Map<?, ?> objMap = (Map<?, ?>) obj;
			String commonDaoMethod = (String) objMap.get("commonDaoMethod");
			if (commonDaoMethod == null || commonDaoMethod.length() == 0) {
				return CloudResultResponse.createResponse("403", "commonDaoMethod is null or empty");
			}
			boolean supported = false;
			for (String s : supportDMLMethods) {
				if (s.equals(commonDaoMethod)) {
					supported = true;
					break;
				}
			}
			if (!supported) {
				return CloudResultResponse.createResponse("403", "not supportMethod: " + commonDaoMethod);
			}
			String commonParamXml = (String) objMap.get("commonParam");
			if (commonParamXml == null || commonParamXml.length() == 0) {
				return CloudResultResponse.createResponse("403", "commonParam is null or empty");
			}

			String paginationJson = (String) objMap.get("pagination");
			Pagination pagination = null;
			if (paginationJson != null && paginationJson.length() > 0) {
				try {
					pagination = GsonBuilder.create().fromJson(paginationJson, Pagination.class);
				} catch (Exception ex) {
					return CloudResultResponse.createResponse("403", "pagination not a json string!");
				}
			}
			List<CommonParam> paramList;
			try {
				paramList = CommonParamSerializeTool.deserialize(commonParamXml);

			} catch (Exception ex) {
				ServiceLog.getLog().warn("云端错误的请求: " + commonParamXml);
				return CloudResultResponse.createResponse("403",
						"commonParam not a valid xml data! cause:" + ex.getMessage());
			}

			if (paramList == null || paramList.isEmpty()) {
				return CloudResultResponse.createResponse("403", "commonParam(xmlcontent) is null or empty");
			}
			// Each entry must hold exactly one CommonParam.
			if (paramList.size() != 1) {
				return CloudResultResponse.createResponse("403", "commonParam(xmlcontent) contains too many <commonParam>");
			}

			CommonParam commonParam = paramList.get(0);

			// 检查carpark_id
			for (Map.Entry<String, JavaBeanUtil.GetSetMethod> entry : methodsMap.entrySet()) {
				if (entry.getValue() != null && entry.getValue().getGetMethod() != null && entry.getKey().startsWith(vpropertys)) {
					Object vaule = entry.getValue().getGetMethod().invoke(commonParam, emptyParm);
					if (vaule == null || !(vaule instanceof List)) {
						continue;
					}
					List<Object> list = (List<Object>) vaule;
					if (list.isEmpty()) {
						continue;
					}
					for (Object xv : list) {
						if (!(xv instanceof KeyValue)) {
							continue;
						}
						KeyValue<String, Object> kv = (KeyValue<String, Object>) xv;
						if (carpark_id.equals(kv.getKey())) {
							if (kv.getValue() == null) {
								continue;
							}
							if (kv.getValue() instanceof List) {
								List<Object> objxe = new ArrayList<Object>(1);
								objxe.add(ServiceUtil.getServiceContext().getCarparkId());
								kv.setValue(objxe);
							} else {
								kv.setValue(ServiceUtil.getServiceContext().getCarparkId());
							}
						} else if (project_id.equals(kv.getKey())) {
							if (kv.getValue() == null) {
								continue;
							}
							if (kv.getValue() instanceof List) {
								List<Object> objxe = new ArrayList<Object>(1);
								objxe.add(ServiceUtil.getServiceContext().getProjectId());
								kv.setValue(objxe);
							} else {
								kv.setValue(ServiceUtil.getServiceContext().getProjectId());
							}
						}
					}
				}
			}
			Map<String, Object> paramMap2 = new HashMap<String, Object>();
			paramMap2.put("commonDaoMethod", commonDaoMethod);
			paramMap2.put("commonParam", commonParam);
			if (pagination != null) {
				paramMap2.put("pagination", pagination);
			}
			sqlParamsMapList.add(paramMap2);

			// An update of ck_carpark_host_sync for this host is compared with the stored host
			// row. A changed IP or port marks the other hosts for notice. A changed use, net mode
			// or address is also added to the batch as an update of the local config row, and the
			// cached config is updated after commit.
			if (ck_carpark_host_sync.equals(commonParam.getPhysical_table_name()) && updateData.equals(commonDaoMethod)) {
				// 如果是自己服务器的主机同步信息更改了，则需要做以下事情：
				// 1.检查主机信息 以及 端口信息是否发生了改变，如果是ip或port发生改变，需要通知其它在线主机
				// 2.检查网络信息

				String hostNo = null;
				if (commonParam.getPropertysEqual() != null) {
					for (KeyValue<String, Object> ek : commonParam.getPropertysEqual()) {
						if ("host_no".equals(ek.getKey())) {
							hostNo = (String) ek.getValue();
							break;
						}
					}
				}
				// The updated host is identified by its host_no equality condition. Without one
				// the batch is rejected.
				if (hostNo == null || hostNo.length() == 0) {
					return CloudResultResponse.createResponse("403", "update ck_carpark_host_sync but host_no not found!");
				}

				boolean isLocalServer = hostNo.equals(ServiceUtil.getServiceContext().getLocalHostNo()); // 是否为本地服务器

				if (isLocalServer) {
					CarparkHost oldHost = commonDaoService.selectOne(
							new SearchParam().addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()).addEQ("host_no", hostNo),
							CarparkHost.class);
					int host_use = oldHost.getHost_use();
					int host_port = oldHost.getHost_port();
					String host_ip = oldHost.getHost_ip();
					int net_mode = oldHost.getNet_mode();
					for (KeyValue<String, Object> en : commonParam.getUpdateKeyValues()) {
						if (en.getKey().equals("host_use")) {
							host_use = (Integer) en.getValue();
						} else if (en.getKey().equals("host_port")) {
							host_port = (Integer) en.getValue();
						} else if (en.getKey().equals("host_ip")) {
							host_ip = (String) en.getValue();
						} else if (en.getKey().equals("net_mode")) {
							net_mode = (Integer) en.getValue();
						}
					}
					if (oldHost.getHost_port() != host_port) {
						needAdviceOtherHost = true;
					}
					if (!oldHost.getHost_ip().equals(host_ip)) {
						needAdviceOtherHost = true;
					}
					CommonParam updateLocalConfig = new CommonParam(commonDaoService.getTableName(CarparkLocalConfig.class));
					if (host_use != oldHost.getHost_use()) {
						updateLocalConfig.addUpdate("host_use", host_use);
						if (localConfig == null) {
							localConfig = new CarparkLocalConfig();
						}
						localConfig.setHost_use(host_use);
					}
					if (net_mode != oldHost.getNet_mode()) {
						updateLocalConfig.addUpdate("net_mode", net_mode);
						if (localConfig == null) {
							localConfig = new CarparkLocalConfig();
						}
						localConfig.setNet_mode(net_mode);
					}
					// The new server address is stored as "host_ip:host_port" in the local config.
					if (needAdviceOtherHost) {
						String newHostPort = host_ip + ":" + host_port;
						updateLocalConfig.addUpdate("server_host_port", newHostPort);
						if (localConfig == null) {
							localConfig = new CarparkLocalConfig();
						}
						localConfig.setServer_host_port(newHostPort);
					}
					if (updateLocalConfig.getUpdateKeyValues() != null && !updateLocalConfig.getUpdateKeyValues().isEmpty()) {
						updateLocalConfig.addEQ("id", ServiceUtil.getServiceContext().getCarparkLocalConfig().getId());
						Map<String, Object> paramMap5 = new HashMap<String, Object>();
						paramMap5.put("commonDaoMethod", "updateData");
						paramMap5.put("commonParam", updateLocalConfig);
						sqlParamsMapList.add(paramMap5);
					}
					updateHost = oldHost;
					updateHost.setHost_ip(host_ip);
					updateHost.setHost_port(host_port);
					updateHost.setHost_use(host_use);
					updateHost.setNet_mode(net_mode);
				}

			} else if (insertData.equals(commonDaoMethod) && commonParam.getPhysical_table_name().startsWith(ck_carpark_transaction)) {
				commonParam.setPhysical_table_name(ck_carpark_transaction); // fix to real TABLE NAME
				ArrayList<String> names = commonParam.getInsertNames();
				int knx = -1;
				for (int indx = 0; indx < names.size(); indx++) {
					if (primeray_id.equals(names.get(indx))) {
						knx = indx;
						break;
					}
				}
				if (knx != -1) {

					ApplicationService appService = ServiceUtil.getServiceContext().getService(ApplicationService.class);
					Long tranid = appService.createLocalRecordSeq("ck_carpark_transaction_seq");
					commonParam.getInsertValues().set(knx, tranid);
				}
			}
		}

		CloudResultResponse response;
		if (sqlParamsMapList != null && !sqlParamsMapList.isEmpty()) {
			List<String> resultList = new ArrayList<String>(sqlParamsMapList.size());

			if (context == null) {
				context = new HashMap<>();
			}

			// One session serves the whole batch, with the mapper taken from it. A select-only
			// batch never commits.
			SqlSession sqlSession = commonDaoService.openSqlSession();
			boolean needCommit = false;
			try {
				CommonDao commonDao = sqlSession.getMapper(CommonDao.class);
				for (Map<String, Object> smap : sqlParamsMapList) {

					CommonParam commonParam = (CommonParam) smap.get("commonParam");
					String commonDaoMethod = (String) smap.get("commonDaoMethod");

					if (commonParam == null) {
						throw new NullPointerException("commonParam is null!");
					}

					// Insert columns that the table does not have are dropped. carpark_id and
					// project_id values are set to the local ids. Column sets are cached in
					// context for the rest of the batch.
					if (insertData.equals(commonDaoMethod)) {
						Set<String> columns = getTableColumns(commonDaoService, commonParam.getPhysical_table_name(), context);
						ArrayList<String> insertNames = new ArrayList<String>(commonParam.getInsertNames().size());
						ArrayList<Object> insertValues = new ArrayList<Object>(commonParam.getInsertValues().size());
						for (int i = 0; i < commonParam.getInsertNames().size(); i++) {
							String namek = commonParam.getInsertNames().get(i);
							if (!columns.contains(namek)) {
								continue;
							}
							Object valuek = commonParam.getInsertValues().get(i);
							if (carpark_id.equals(namek)) {
								valuek = ServiceUtil.getServiceContext().getCarparkId();
							} else if (project_id.equals(namek)) {
								valuek = ServiceUtil.getServiceContext().getProjectId();
							}
							insertNames.add(namek);
							insertValues.add(valuek);
						}
						commonParam.setInsertNames(insertNames);
						commonParam.setInsertValues(insertValues);
						if (!needCommit) {
							needCommit = true;
						}
						int result = commonDao.insertData(commonParam);
						resultList.add(String.valueOf(result));
					} else if (updateData.equals(commonDaoMethod)) {

						// Update columns are filtered the same way. When none are left, the update
						// list is set to null rather than sent empty.
						if (commonParam.getUpdateKeyValues() != null && !commonParam.getUpdateKeyValues().isEmpty()) {
							Set<String> columns = getTableColumns(commonDaoService, commonParam.getPhysical_table_name(), context);
							ArrayList<KeyValue<String, Object>> updateKeyValues = new ArrayList<>(commonParam.getUpdateKeyValues().size());
							for (KeyValue<String, Object> en : commonParam.getUpdateKeyValues()) {
								if (!columns.contains(en.getKey())) {
									continue;
								}
								if (carpark_id.equals(en.getKey())) {
									en.setValue((Object) ServiceUtil.getServiceContext().getCarparkId());
								} else if (project_id.equals(en.getKey())) {
									en.setValue((Object) ServiceUtil.getServiceContext().getProjectId());
								}
								updateKeyValues.add(en);
							}
							if (updateKeyValues.isEmpty()) {
								commonParam.setUpdateKeyValues(null);
							} else {
								commonParam.setUpdateKeyValues(updateKeyValues);
							}
						}
						if (!needCommit) {
							needCommit = true;
						}
						int result = commonDao.updateData(commonParam);
						resultList.add(String.valueOf(result));
					} else if (deleteData.equals(commonDaoMethod)) {
						if (!needCommit) {
							needCommit = true;
						}
						int result = commonDao.deleteData(commonParam);
						resultList.add(String.valueOf(result));
					} else if (selectDatasCount.equals(commonDaoMethod)) {
						long result = commonDao.selectDatasCount(commonParam);
						resultList.add(String.valueOf(result));
					} else if (selectDatas.equals(commonDaoMethod)) {
						// The pagination object is passed to the query, and its record count is
						// read afterwards and serialized with the rows.
						Pagination pagination = (Pagination) smap.get("pagination");
						// selectDatas
						List<Map<String, Object>> mapList = commonDao.selectDatas(commonParam, pagination);

						Long recordsCount = null;
						if (pagination != null) {
							recordsCount = pagination.getRecordsCount();
						}
						resultList.add(CommonParamSerializeTool.serializeQueryResultList(mapList, recordsCount));

					} else {
						throw new IllegalArgumentException("not supportMethod :" + commonDaoMethod);
					}
				}
				if (needCommit) {
					sqlSession.commit();
				}
			} catch (Exception ex) {
				// A failure rolls back any writes already made in the batch and is rethrown to the
				// caller.
				if (needCommit) {
					sqlSession.rollback();
				}
				throw ex;
			} finally {
				sqlSession.close();
			}

			response = CloudResultResponse.createSuccessResponse();
			response.put("resultList", resultList);
			// The cached local config is changed only after a successful commit, and only for
			// fields that really changed.
			if (localConfig != null) {
				if (localConfig.getHost_use() != null && localConfig.getHost_use().intValue() != ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use().intValue()) {
					ServiceUtil.getServiceContext().getCarparkLocalConfig().setHost_use(localConfig.getHost_use());
				}
				if (localConfig.getNet_mode() != null && localConfig.getNet_mode().intValue() != ServiceUtil.getServiceContext().getCarparkLocalConfig().getNet_mode().intValue()) {
					ServiceUtil.getServiceContext().getCarparkLocalConfig().setNet_mode(localConfig.getNet_mode());
				}
				if (localConfig.getServer_host_port() != null && localConfig.getServer_host_port().length() > 0
						&& !localConfig.getServer_host_port().equals(ServiceUtil.getServiceContext().getCarparkLocalConfig().getServer_host_port())) {
					ServiceUtil.getServiceContext().getCarparkLocalConfig().setServer_host_port(localConfig.getServer_host_port());
				}
			}
			// After an IP or port change, the cached local host gets the new address. A pool task
			// then calls each other host with host_use 1 and net_mode 1 at
			// updateClientSeverHost.action, using a token from InstallInitAction.createOPTocken. A
			// call counts as done only when the reply equals "<key>=SUCCESS"; failures are logged
			// and the next host is tried.
			if (needAdviceOtherHost) {
				CarparkHost localHost = ServiceUtil.getServiceContext().getLocalHost();
				if (localHost != null) {
					localHost.setHost_ip(updateHost.getHost_ip());
					localHost.setHost_port(updateHost.getHost_port());
				}

				final String hostNo = updateHost.getHost_no();
				ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
					@Override
					public void run() {
						CommonDaoService commonDaoService = ServiceUtil.getServiceContext().getService(CommonDaoService.class);
						List<CarparkHost> hostList = commonDaoService.selectList(new SearchParam().addEQ("carpark_id",
								ServiceUtil.getServiceContext().getCarparkId()), CarparkHost.class, null);
						CarparkHost updateHost0 = null;
						for (CarparkHost h : hostList) {
							if (h.getHost_no().equals(hostNo)) {
								updateHost0 = h;
								break;
							}
						}
						if (updateHost0 == null) {
							return;
						}
						for (CarparkHost h : hostList) {
							if (h.getHost_no().equals(ServiceUtil.getServiceContext().getLocalHostNo())) {
								continue; // skip localHost
							}
							if (h.getHost_use() != 1 || h.getNet_mode() != 1) {
								continue; // skip not use host
							}
							// notify other host
							try {
								StringBuilder url = new StringBuilder(128);
								url.append("http://").append(h.getHost_ip());
								// Port 80 is left out of the URL; any other port is appended.
								if (h.getHost_port() != 80) {
									url.append(":").append(h.getHost_port());
								}
								url.append("/updateClientSeverHost.action?optocken=");

								KeyValueEntry<String, String> keyV = InstallInitAction.createOPTocken(updateHost0); // 生成操作口令
								url.append(keyV.getValue());
								String result = HttpUtil.doRequest(url.toString(), null, null, null, null, HttpUtil.createSimpleStringCallback(), 3000, 6000);
								boolean success = (keyV.getKey() + "=SUCCESS").equals(result);
								if (!success) {
									ServiceLog.getLog().warn("无法通知岗亭主机：" + h.getHost_name() + "[" + h.getHost_ip() + "] 服务器主机IP与端口号已发生更改");
								}
							} catch (Throwable tx) {
								ServiceLog.getLog().warn("无法通知岗亭主机：" + h.getHost_name() + "[" + h.getHost_ip() + "] 服务器主机IP与端口号已发生更改");
								continue;// skip exception host
							}
						}
					}
				});
			}

		} else {
			response = CloudResultResponse.createResponse("403", "sqlParams is null or empty");
		}

		return response;
	}

	// Caches each table's column set in the caller's context under "<table>.ColumnNames", so a
	// batch reads each table's columns once. The context must not be null; exeSql replaces a null
	// one before calling.
	private Set<String> getTableColumns(CommonDaoService commonDaoService, String tableName, Map<String, Object> context) {
		String key = new StringBuilder(String.valueOf(tableName)).append(".ColumnNames").toString();
		Set<String> set = (Set)context.get(key);
		if (set == null) {
			String[] names = commonDaoService.getColumnNames(tableName);
			set = new HashSet<String>();
			for (String s : names) {
				set.add(s);
			}
			context.put(key, set);
		}
		return set;
	}

	@Override
	public Map<String, Object> obtainServerIpv4(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		// The address list is left out of the reply when no local IPv4 address is found.
		Set<String> serverIpv4set = ServiceUtil.getServiceContext().getLocalIpv4(false);
		CloudResultResponse response = CloudResultResponse.createSuccessResponse();
		if (serverIpv4set != null && !serverIpv4set.isEmpty()) {
			response.put("serverIpv4List", new ArrayList<String>(serverIpv4set));
		}
		return response;
	}

	@Override
	public Map<String, Object> checkLocalPort(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		// Checks a port by binding a ServerSocket to it. Ports of 1 or less, and 65535 or more,
		// are reported unusable without a try. The socket is held for 200 ms, closed, and followed
		// by a further 300 ms wait before "true" is sent. Any failure, such as the port being in
		// use, gives "false"; both answers use the success code.
		String checkPort = (String)paramMap.get("checkPort");
		if (checkPort == null || checkPort.length() == 0) {
			return CloudResultResponse.createResponse("403", "checkPort is null or empty");
		}
		int port;
		try {
			port = Integer.parseInt(checkPort);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "checkPort must be a int value! but is: " + checkPort);
		}
		// 如果端口非法
		if (port <= 1 || port >= 65535) {
			CloudResultResponse re = CloudResultResponse.createSuccessResponse();
			re.put("canUse", "false");
			return re;
		}
		try {
			@SuppressWarnings("resource")
			ServerSocket sockt = new ServerSocket(port);
			try {
				Thread.sleep(200);
			} finally {
				sockt.close();
			}
			Thread.sleep(300);
		} catch (Throwable ex) {
			CloudResultResponse re = CloudResultResponse.createSuccessResponse();
			re.put("canUse", "false");
			return re;
		}
		CloudResultResponse re = CloudResultResponse.createSuccessResponse();
		re.put("canUse", "true");
		return re;
	}

	@Override
	public Map<String, Object> getStrategyDefineNames(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		// Joins the simple class names of the registered strategy definitions with commas. The
		// string is empty when none are registered.
		StringBuilder sbr = new StringBuilder(128);
		Collection<StrategyDefine> cls = ServiceUtil.getServiceContext().getStrategyDefineRegister().getStrategyDefines();
		if (cls != null && !cls.isEmpty()) {
			for (StrategyDefine d : cls) {
				if (sbr.length() > 0) {
					sbr.append(',');
				}
				sbr.append(d.getClass().getSimpleName());
			}
		}
		CloudResultResponse response = CloudResultResponse.createSuccessResponse();
		response.put("strategyDefineNames", sbr.toString());
		return response;
	}

	@Override
	public Map<String, Object> submitChargeTestV(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		//WEB模块在类路径下
		@SuppressWarnings("unchecked")
		Class<Object> classx = (Class<Object>)Class.forName("com.brasavo.carpark.web.action.manage.CarparkChargeRuleSetingAction");
		// The action class is loaded by name at run time and its submitChargeTestV(Map) is called
		// with the Class object as the target, which works for a static method. Its JSON string is
		// returned under resultJson.
		String resultJson = (String)classx.getMethod("submitChargeTestV", Map.class).invoke(classx, paramMap);
		CloudResultResponse re = CloudResultResponse.createSuccessResponse();
		re.put("resultJson", resultJson);
		return re;
	}

	/**
	 * 强制通知边缘服务执行数据插入
	 */
	@Override
	public Map<String, Object> insertDatax9(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		// Inserts an object sent as JSON into the named table, unless a row with the same uid
		// value, and the same optional index fields, already exists. The table must map to a known
		// bean class and the uid must be one of its columns.
		String pojoJson = (String)paramMap.get("pojoJson");
		String tableName = (String)paramMap.get("tableName");
		String uidName = (String)paramMap.get("uidName");
		if (pojoJson == null || pojoJson.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数pojoJson");
		}
		if (tableName == null || tableName.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数tableName");
		}
		if (uidName == null || uidName.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数uidName");
		}
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		//注意要先获取pojo类型再转pojojson
		Class<?> poClass = commonDaoService.getPoClass(tableName);
		if (poClass == null) {
			return CloudResultResponse.createResponse("403", "未知tableName:" + tableName);
		}
		Set<String> tableColumns = getTableColumns(commonDaoService, tableName, context);
		if (!tableColumns.contains(uidName)) {
			return CloudResultResponse.createResponse("403", "未知uidName:" + uidName);
		}
		Object po;
		try {
			po = GsonBuilder.create().fromJson(pojoJson, poClass);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "pojoJson 不是json串");
		}
		// project_id and carpark_id are set to the local ids through the bean map, so the object
		// inserted below carries them.
		JavaBeanMap map = new JavaBeanMap(po);
		
		map.put("project_id", ServiceUtil.getServiceContext().getProjectId());
		map.put("carpark_id", ServiceUtil.getServiceContext().getCarparkId());
		
		Object uidValue = map.get(uidName);
		if (uidValue == null) {
			return CloudResultResponse.createResponse("403", uidName + "值为null");
		}
		if (uidValue instanceof String && ((String)uidValue).length() == 0) {
			return CloudResultResponse.createResponse("403", uidName + "值为空");
		}
		
		// Locked per table and uid value. The existence check and the insert therefore happen
		// together for equal keys in this process.
		Object lock = keyLockManager.getLock("insertDatax9_" + tableName + ".uidName=" + uidValue);
		try {
			synchronized (lock) {
				SearchParam sw = new SearchParam(tableName).addEQ(uidName, uidValue);
				// indexfileds is a comma-separated list of columns. Names are trimmed, and only
				// existing columns with non-null values become extra equality conditions. For
				// example "plate_number, enter_time" adds two conditions.
				String indexfileds = (String)paramMap.get("indexfileds");
				if (indexfileds != null && indexfileds.length() > 0) {
					for (String nam : indexfileds.split(",")) {
						nam = nam.trim();
						if (nam.length() > 0 && tableColumns.contains(nam)) {
							Object av = (Object)map.get(nam);
							if (av != null) {
								sw.addEQ(nam, av);
							}
						}
					}
				}
				long count = commonDaoService.selectCount(sw);
				if (count == 0) {
					// When localIdSeq is given, the id is replaced with a value from that local
					// sequence before insert.
					String localIdSeq = (String)paramMap.get("localIdSeq");
					if (localIdSeq != null && localIdSeq.length() > 0) {
						ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
						map.put("id", appService.createLocalRecordSeq(localIdSeq));
					}
					commonDaoService.insert(po, tableName);
				}
			}
		} finally {
			keyLockManager.releaseLock(lock);
		}
		return CloudResultResponse.createSuccessResponse();
	}

	// Records one discount under a lock on its discount number. A row with the same number and
	// time gives its id to po and nothing is written. Otherwise po gets a new id and is inserted
	// into the discount-record and pass-discount tables, with dispatch tasks, in one session; the
	// tasks start after the lock is released. The 403 replies leave po's id unset, which
	// tempFeePaySuccess copies back as is.
	private Map<String, Object> presenceCarDiscount_0(CarparkDiscountRecord po) {
		if (po.getDiscount_no() == null || po.getDiscount_no().length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少 discount_no");
		}
		if (po.getDiscount_time() == null || po.getDiscount_method() == null || po.getDiscount_value() == null) {
			return CloudResultResponse.createResponse("403", "time,method,value不能为null");
		}
		List<CarparkDispatchTask> dispatchTaskList = null;
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		Object lock = keyLockManager.getLock("presenceCarDiscount_" + CarparkDiscountRecord.class.getSimpleName() + ".uidName=" + po.getDiscount_no());
		try {
			synchronized (lock) {
				CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				//判断数据是否已经存在
				
				SearchParam sw = new SearchParam(commonDaoService.getTableName(CarparkDiscountRecord.class))
						.setQueryFields(new String[]{"id"})
						.addEQ("discount_no", po.getDiscount_no())
						.addEQ("discount_time", po.getDiscount_time())
						;

				Map<String, Object> discountRMap = commonDaoService.selectOne(sw);
				if (discountRMap != null && discountRMap.get("id") != null) {
					// The selected id is read from a generic map and cast to Long.
					po.setId((Long)discountRMap.get("id"));
				} else {
					long rdId = appService.createLocalRecordSeq("ck_carpark_discount_record_seq");//生成新的id
					po.setId(rdId);
					po.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
					po.setProject_id(ServiceUtil.getServiceContext().getProjectId());
					// 生成数据指派记录
					dispatchTaskList = new LinkedList<CarparkDispatchTask>();
					dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkDiscountRecord.class), po.getId().toString(), "ALL_HOSTS"));
					dispatchTaskList.addAll(DispatchDataTaskUtil.createDispatchRecordByIdTaskList(commonDaoService.getTableName(CarparkPassDiscount.class), po.getId().toString(), "ALL_HOSTS"));
					
					SqlSession sqlsession = commonDaoService.openSqlSession();
					try {
						commonDaoService.insert(sqlsession, po, commonDaoService.getTableName(CarparkDiscountRecord.class));
						commonDaoService.insert(sqlsession, po, commonDaoService.getTableName(CarparkPassDiscount.class));
						
						if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
							for (CarparkDispatchTask t : dispatchTaskList) {
								commonDaoService.insert(sqlsession, t);
							}
						}
						sqlsession.commit();
					} catch (Exception ex) {
						sqlsession.rollback();
						throw ex;
					} finally {
						sqlsession.close();
					}
				}
			}
		} finally {
			keyLockManager.releaseLock(lock);
		}
		
		if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
			appService.asynTryRunDispatchTask(dispatchTaskList);//这是走数据插入流程
		}
		return CloudResultResponse.createSuccessResponse();
	}

	@Override
	public Map<String, Object> presenceCarDiscount(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		// Parses the cloud's discount JSON into a record and hands it to presenceCarDiscount_0,
		// which does the dedup and the writes.
		String discountRecordJson = (String)paramMap.get("discountRecordJson");
		if (discountRecordJson == null || discountRecordJson.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数discountRecordJson");
		}
		Gson gson = GsonBuilder.create();
		CarparkDiscountRecord po;
		try {
			po = gson.fromJson(discountRecordJson, CarparkDiscountRecord.class);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "pojoJson 不是json串");
		}
		return presenceCarDiscount_0(po);
	}

	/**
	 * 移除在场记录
	 */
	@Override
	public Map<String, Object> removePresenceRecord(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		// Checks the operator fields and the time format, then removes the presence record found
		// by enter_record_no. A record that no longer exists is answered with success, so
		// repeating the call is harmless.
		String enterRecordNo = (String)paramMap.get("enterRecordNo");
		String opUserCode = (String)paramMap.get("opUserCode");
		String opUserName = (String)paramMap.get("opUserName");
		String opTimeStr = (String)paramMap.get("opTime");
		if (enterRecordNo == null || enterRecordNo.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数enterRecordNo");
		}
		if (opUserCode == null || opUserCode.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数opUserCode");
		}
		if (opUserName == null || opUserName.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数opUserName");
		}
		if (opTimeStr == null || opTimeStr.length() == 0) {
			return CloudResultResponse.createResponse("403", "缺少参数opTime");
		}
		
		Date opTime;
		try {
			opTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTimeStr);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "opTime格式应该为yyyy-MM-dd HH:mm:ss");
		}
		
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam()
				.setQueryFields(new String[]{"id"})
				.addEQ("enter_record_no", enterRecordNo);
		CarparkPresenceRecord record = (CarparkPresenceRecord)commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if (record == null || record.getId() == null) {
			return CloudResultResponse.createSuccessResponse();
		}

		RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		recordSaveService.removeCarparkPresenceRecord(record.getId(), opUserCode, opUserName, opTime, true);

		return CloudResultResponse.createSuccessResponse();
	}

	@Override
	public Map<String, Object> modifyPresencePlate(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		// Changes the plate through ApplicationService.modifyEnterPlate, then re-reads the record
		// to confirm. If the record still exists, success requires the new plate. If it is gone,
		// success requires some presence record with the new plate.
		String enterRecordNo = (String)paramMap.get("enterRecordNo");
		String opUserCode = (String)paramMap.get("opUserCode");
		String opUserName = (String)paramMap.get("opUserName");
		String opTimeStr = (String)paramMap.get("opTime");
		if (enterRecordNo == null || enterRecordNo.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing enterRecordNo");
		}
		if (opUserCode == null || opUserCode.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing opUserCode");
		}
		if (opUserName == null || opUserName.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing opUserName");
		}
		if (opTimeStr == null || opTimeStr.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing opTime");
		}
		
		Date opTime;
		try {
			opTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTimeStr);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403", "Invalid opTime, Correct format: yyyy-MM-dd HH:mm:ss");
		}
		String oldPlate = (String)paramMap.get("oldPlate");
		String newPlate = (String)paramMap.get("newPlate");
		if (oldPlate == null || oldPlate.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing oldPlate");
		}
		if (newPlate == null || newPlate.length() == 0) {
			return CloudResultResponse.createResponse("403", "Missing newPlate");
		}
		
		CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp = new SearchParam()
				.setQueryFields(new String[]{"id"})
				.addEQ("enter_record_no", enterRecordNo);
		CarparkPresenceRecord record = (CarparkPresenceRecord)commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if (record == null || record.getId() == null) {
			return CloudResultResponse.createResponse("403", "Parking record does not exist");
		}
		
		ApplicationService appService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		appService.modifyEnterPlate(record.getId(), oldPlate, newPlate, opTime, opUserCode, opUserName);
		//验证
		sp = new SearchParam().setQueryFields(new String[]{"enter_plate"}).addEQ("id", record.getId());
		record = (CarparkPresenceRecord)commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if (record != null) {
			if (record.getEnter_plate() != null && record.getEnter_plate().equals(newPlate)) {
				return CloudResultResponse.createSuccessResponse();
			}
			return CloudResultResponse.createResponse("501", "Update failed");
		}
		
		//按新车牌查找在场记录
		sp = new SearchParam().setQueryFields(new String[]{"id"}).addEQ("enter_plate", newPlate);
		record = (CarparkPresenceRecord)commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
		if (record != null) {
			return CloudResultResponse.createSuccessResponse();
		}
		return CloudResultResponse.createResponse("501", "Update failed");
	}

//	标准云平台指令：线下领取发票
	@Override
	public Map<String, Object> takeOfflineInvoce(Map<String, Object> paramMap, Map<String, Object> context)throws Exception {
		// Finds the transaction by number within the minute starting at tran_time. For example
		// 10:15:30 searches from 10:15:30 up to, but not including, 10:16:30.
		String tansaction_no=(String) paramMap.get("tansaction_no");
		String tran_time0=(String) paramMap.get("tran_time");
		String opUserCode=(String) paramMap.get("opUserCode");
		String opUserName=(String) paramMap.get("opUserName");
		String opTime0=(String) paramMap.get("opTime");
		if(tansaction_no==null||tansaction_no.length()==0){
			return CloudResultResponse.createResponse("403", "缺少参数tansaction_no");
		}
		if(tran_time0==null||tran_time0.length()==0){
			return CloudResultResponse.createResponse("403", "缺少参数tran_time");
		}
		if(opTime0==null||opTime0.length()==0){
			return CloudResultResponse.createResponse("403", "缺少参数opTime");
		}
		if(opUserCode==null||opUserCode.length()==0){
			return CloudResultResponse.createResponse("403", "缺少参数opUserCode");
		}
		if(opUserName==null||opUserName.length()==0){
			return CloudResultResponse.createResponse("403", "缺少参数opUserName");
		}
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date tran_time;
		try {
			tran_time=df.parse(tran_time0);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403","时间格式应该为yyyy-MM-dd HH:mm:ss");
		}
		Date  opTime;
		try {
			opTime=df.parse(opTime0);
		} catch (Exception ex) {
			return CloudResultResponse.createResponse("403","时间格式应该为yyyy-MM-dd HH:mm:ss");
		}
		
		CloudResultResponse resp=CloudResultResponse.createSuccessResponse();
		CommonDaoService commonDaoService=(CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		SearchParam sp=new SearchParam().addEQ("tansaction_no", tansaction_no);
		sp.addGTE("tran_time", tran_time);
		Calendar cl=Calendar.getInstance();
		cl.setTime(tran_time);
		cl.add(Calendar.MINUTE, 1);
		sp.addLT("tran_time", cl.getTime());
		// upCount is -1 when no transaction is found, 0 for invoice status 2, and 1 for status 1.
		// It is also 1 after doTakeOfflineInvoce has marked a transaction that had no invoice
		// status yet.
		CarparkTransaction transtaction=(CarparkTransaction) commonDaoService.selectOne(sp, CarparkTransaction.class);
		if(transtaction==null){
			resp.put("upCount", "-1");
			return resp;
		}else if(transtaction.getInvoice_status()!=null&&transtaction.getInvoice_status()==2){
			resp.put("upCount", "0");
			return resp;
		}else if(transtaction.getInvoice_status()!=null&&transtaction.getInvoice_status()==1){
			resp.put("upCount", "1");
			return resp;
		}
		RecordSaveService recordSaveService=(RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		recordSaveService.doTakeOfflineInvoce(transtaction,opUserCode,opUserName,opTime);
		resp.put("upCount", "1");
		return resp;
	}

//	标准云平台指令：无感支付配置，直接返回成功
	@Override
	public Map<String, Object> senseLessConfigs(Map<String, Object> paramMap, Map<String, Object> context)throws Exception {
		return CloudResultResponse.createSuccessResponse();
	}

//	标准云平台指令：启动支付状态查询，直接返回成功
	@Override
	public Map<String, Object> startQueyAhrcuPayState(Map<String, Object> paramMap, Map<String, Object> context)throws Exception {
		return CloudResultResponse.createSuccessResponse();
	}

//	标准云平台指令：升级,不支持
	@Override
	public CloudResultResponse upgrade(Map<String,String>paramMap,Map<String,Object>context){
		return new CloudResultResponse("404", "Operation not supported");
	}

//	标准云平台指令：版本查询
	@Override
	public CloudResultResponse queryVersion(Map<String,String>paramMap,Map<String,Object>context){
		// The non_standard_name system property takes precedence over the same key in the service
		// config. It is added to the reply only when not empty.
		String nonStandard=System.getProperty("non_standard_name");
		if(nonStandard==null||nonStandard.length()==0){
			nonStandard=ServiceUtil.getServiceContext().getConfig().getProperty("non_standard_name");
		}
		CloudResultResponse responseMap=new CloudResultResponse().success();
		if(nonStandard!=null&& nonStandard.length()>0){
			responseMap.put("nonStandard", nonStandard);
		}
		responseMap.put("version", ServiceUtil.getServiceContext().getVersion());
		return responseMap;
	}

//	标准云平台指令：本地图片获取
	@Override
	public CloudResultResponse obtainLocalPic(Map<String,String>paramMap,Map<String,Object>context){
		// With picType "1" the path is first resolved under the local picture directory. It is
		// then tried as given, and must name an existing regular file.
		String localPicPath=paramMap.get("picPath");
		if(localPicPath==null||localPicPath.length()==0){
			return new CloudResultResponse("403", "缺少参数localPicPath");
		}
		String uploadServerUrl=paramMap.get("uploadUrl");
		if(uploadServerUrl==null||uploadServerUrl.length()==0){
			return new CloudResultResponse("403", "缺少参数uploadUrl");
		}
		String fileToken=paramMap.get("fileToken");
		if(fileToken==null||fileToken.length()==0){
			return new CloudResultResponse("403", "缺少参数fileToken");
		}
		String picType=paramMap.get("picType");//1:相对本地图片目录
		File file=null;
		if(picType!=null&&"1".equals(picType)){
			File file1=new File(PathFinder.findLocalPicDir(),localPicPath);
			if(file1.exists()&&file1.isFile()){
				file=file1;
			}
		}
		//在有绝对路径的情况下，就使用绝对路径
		if(file==null){
			File file1=new File(localPicPath);
			if(file1.exists()&&file1.isFile()){
				file=file1;
			}
		}
		if(file==null){
			return new CloudResultResponse("FILE_NOT_FOUND","图片不存在");
		}
		// The extension check runs after the file lookup. It is case-sensitive and accepts only
		// lowercase .jpg, .png, .jpeg and .bmp.
		if(!(localPicPath.endsWith(".jpg")||localPicPath.endsWith(".png")||localPicPath.endsWith(".jpeg")||localPicPath.endsWith(".bmp"))){
			return new CloudResultResponse("FILE_NOT_FOUND","图片格式错误");
		}
		//创建上传文件Map
		Map<String,String>fileMap=new HashMap<>();
		// The file is uploaded under the field name given by fileToken. Only a server reply of
		// exactly "SUCCESS" counts as uploaded.
		fileMap.put(fileToken, file.getAbsolutePath());
		String result;
		try {
			result=HttpUtil.uploadFile(uploadServerUrl, null, null, fileMap, 8000, 10000);
		} catch (Exception ex) {
			ServiceLog.getLog().warn("上传图片网络异常！ "+ex.getMessage());
			return new CloudResultResponse("501", "上传图片网络异常");
		}
		if(result==null||result.length()==0){
			return new CloudResultResponse("501", "上传图片服务器返回了空数据");
		}else if("SUCCESS".equals(result)){
			return new CloudResultResponse("0", "上传成功");
		}else{
			return new CloudResultResponse("501", "上传图片服务器返回错误："+result);
		}
	}

//	标准云平台指令：通道开杆
	@Override
	public CloudResultResponse openPole(Map<String,String>paramMap,Map<String,Object>context){
		// Routes the command like queryPassSession: run locally when the channel is loaded here,
		// otherwise over RPC to the managing host or a proxy. When the call itself succeeds
		// (responseCode "0"), the pole command's returnCode and returnMsg become the response. If
		// the call fails, its responseCode and responseMsg are passed back.
		String channelNo=(String) paramMap.get("channelNo");
		if(channelNo==null||channelNo.length()==0){
			return new CloudResultResponse("403", "缺少参数channelNo");
		}
		String opUserCode=(String) paramMap.get("opUserCode");
		if(opUserCode==null||opUserCode.length()==0){
			return new CloudResultResponse("403", "缺少操作员编号");
		}
		String opUserName=(String) paramMap.get("opUserName");
		if(opUserName==null||opUserName.length()==0){
			return new CloudResultResponse("403", "缺少操作员姓名");
		}
		//1、找到通道
		CarparkChannel channel=(CarparkChannel)ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
		if(channel==null){
			return CloudResultResponse.createResponse("403", "无效通道号");
		}
		//2判断通道在本地是否可以直接控制
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel==null){
			//3本地通道控制还没加载,找到管理通道的机器,然后进行rpc调用
			CarparkHost host=null;
			if(channel.getManaged_host_no()!=null&&channel.getManaged_host_no().length()>0){
				host=(CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(channel.getManaged_host_no());
			}
			if(host==null){
				return CloudResultResponse.createResponse("403", "未找到通道管理主机，配置错误");
			}
			//2代理连接
			if(!ServiceUtil.getServiceContext().isConected(host.getHost_no())){
				//找到一个可以操作该通道的在线主机
				HostEquipmentSateManager sm=ServiceUtil.getServiceContext().getHostEquipmentSateManager();
				String hostNo=sm.findProxyChannelHost(channelNo);
				CarparkHost proxyHost=null;
				if(hostNo!=null){
					proxyHost=(CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo);
				}
				if(proxyHost==null){
					return CloudResultResponse.createResponse("403", "未能连接通道管理主机，请稍后重试");
				}else{
					host=proxyHost;
				}
			}	
			//非本地通道
			if(!ServiceUtil.getServiceContext().getLocalHostNo().equals(host.getHost_no())){
				RpcReomtecServiceFactory rpc=ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true);
				if(rpc==null){
					return CloudResultResponse.createResponse("403", "未能连接通道管理主机，请稍后重试");
				}
				try {
					CommonRemoteService rpcService=rpc.crateRemoteService(CommonRemoteService.class);
					//调用远程
					Map<String,Object> returnMap=rpcService.channelOpenPole(paramMap, context);
					CloudResultResponse  response;
					if("0".equals(returnMap.get("responseCode"))){
						//调用成功
						response=new CloudResultResponse((String)returnMap.get("returnCode"),(String)returnMap.get("returnMsg"));
					}else{
						//调用失败
						response=new CloudResultResponse((String)returnMap.get("responseCode"),(String)returnMap.get("responseMsg"));
					}
					return response;
				} catch (Exception ex) {
					return CloudResultResponse.createResponse("403", "与道管理主机，通信异常");
				}
			}else{
				//是本地通道看是否立即生效，否则返回失败
				//尝试获取两次，是否重载了通道
				passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
				if(passChannel==null){
					return CloudResultResponse.createResponse("403", "未能连接通道管理主机，请稍后重试");
				}
			}
		}
		//4本地控制
		CommonRemoteService localService=(CommonRemoteService)ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
		Map<String,Object> returnMap=localService.channelOpenPole(paramMap, context);
		CloudResultResponse  response;
		if("0".equals(returnMap.get("responseCode"))){
			//调用成功
			response=new CloudResultResponse((String)returnMap.get("returnCode"),(String)returnMap.get("returnMsg"));
		}else{
			//调用失败
			response=new CloudResultResponse((String)returnMap.get("responseCode"),(String)returnMap.get("responseMsg"));
		}
		return response;
	}

//	标准云平台指令：通道关杆
	@Override
	public CloudResultResponse downPole(Map<String,String>paramMap,Map<String,Object>context){
		// Uses the same routing and reply mapping as openPole. Closing does not require operator
		// code or name.
		String channelNo=paramMap.get("channelNo");
		if(channelNo==null||channelNo.length()==0){
			return new CloudResultResponse("403", "缺少参数channelNo");
		}
		//1、找到通道
		CarparkChannel channel=(CarparkChannel)ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
		if(channel==null){
			return CloudResultResponse.createResponse("403", "无效通道号");
		}
		//2判断通道在本地是否可以直接控制
		PassChannel passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel==null){
			//3本地通道控制还没加载,找到管理通道的机器,然后进行rpc调用
			CarparkHost host=null;
			if(channel.getManaged_host_no()!=null&&channel.getManaged_host_no().length()>0){
				host=(CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(channel.getManaged_host_no());
			}
			if(host==null){
				return CloudResultResponse.createResponse("403", "未找到通道管理主机，配置错误");
			}
			//2代理连接
			if(!ServiceUtil.getServiceContext().isConected(host.getHost_no())){
				//找到一个可以操作该通道的在线主机
				HostEquipmentSateManager sm=ServiceUtil.getServiceContext().getHostEquipmentSateManager();
				String hostNo=sm.findProxyChannelHost(channelNo);
				CarparkHost proxyHost=null;
				if(hostNo!=null){
					proxyHost=(CarparkHost)ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(hostNo);
				}
				if(proxyHost==null){
					return CloudResultResponse.createResponse("403", "未能连接通道管理主机，请稍后重试");
				}else{
					host=proxyHost;
				}
			}	
			//非本地通道
			if(!ServiceUtil.getServiceContext().getLocalHostNo().equals(host.getHost_no())){
				RpcReomtecServiceFactory rpc=ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true);
				if(rpc==null){
					return CloudResultResponse.createResponse("403", "未能连接通道管理主机，请稍后重试");
				}
				try {
					CommonRemoteService rpcService=rpc.crateRemoteService(CommonRemoteService.class);
					//调用远程
					Map<String,Object> returnMap=rpcService.channelDownPole(paramMap, context);
					CloudResultResponse  response;
					if("0".equals(returnMap.get("responseCode"))){
						//调用成功
						response=new CloudResultResponse((String)returnMap.get("returnCode"),(String)returnMap.get("returnMsg"));
					}else{
						//调用失败
						response=new CloudResultResponse((String)returnMap.get("responseCode"),(String)returnMap.get("responseMsg"));
					}
					return response;
				} catch (Exception ex) {
					return CloudResultResponse.createResponse("403", "与道管理主机，通信异常");
				}
			}else{
				//是本地通道看是否立即生效，否则返回失败
				//尝试获取两次，是否重载了通道
				passChannel=ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
				if(passChannel==null){
					return CloudResultResponse.createResponse("403", "未能连接通道管理主机，请稍后重试");
				}
			}
		}
		//4本地控制
		CommonRemoteService localService=(CommonRemoteService)ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
		Map<String,Object> returnMap=localService.channelDownPole(paramMap, context);
		CloudResultResponse  response;
		if("0".equals(returnMap.get("responseCode"))){
			//调用成功
			response=new CloudResultResponse((String)returnMap.get("returnCode"),(String)returnMap.get("returnMsg"));
		}else{
			//调用失败
			response=new CloudResultResponse((String)returnMap.get("responseCode"),(String)returnMap.get("responseMsg"));
		}
		return response;
	}

	@Override
	public Map<String, Object> syncCarparkVisitAuth(Map<String, String> paramMap,Map<String, Object> context) {
		// Parses the visitor authorization, sets carpark and project, checks the required fields
		// and fills in defaults for pass times, timestamps and the operator. An incoming id is
		// required but not kept: a new row gets one from ck_common_seq, and an existing row keeps
		// its own.
		String authData=paramMap.get("dataJson");
		if(authData==null || authData.length()==0){
			return new CloudResultResponse("403","缺少参数dataJson");
		} 

		CarparkVisitAuth auth=null;
		try {
			auth=GsonBuilder.create().fromJson(authData, CarparkVisitAuth.class);
			auth.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
			auth.setProject_id(ServiceUtil.getServiceContext().getProjectId());
		} catch (Exception e) {
			return new CloudResultResponse("403","dataJson 错误无法解析");
		}
		
		if(auth.getPassport_type_no()==null || auth.getPassport_type_no().length()==0){
			return new CloudResultResponse("403","缺少 passport_type_no");
		}
		
		if(auth.getAuth_times()==null){
			return new CloudResultResponse("403","缺少 auth_times");
		}
		
		if(auth.getPlate_number()==null || auth.getPlate_number().length()==0){
			return new CloudResultResponse("403","缺少 plate_number");
		}
		
		if(auth.getVisit_begin_time()==null){
			return new CloudResultResponse("403","缺少 visit_begin_time");
		}
		
		if(auth.getVisit_end_time()==null){
			return new CloudResultResponse("403","缺少 visit_end_time");
		}
		
		if(auth.getVisit_area_no()==null ||auth.getVisit_area_no().length()==0){
			return new CloudResultResponse("403","缺少 visit_area_no");
		}
		
		if(auth.getId()==null){
			return new CloudResultResponse("403","缺少 id");
		}
		
		if(auth.getVisit_auth_no()==null || auth.getVisit_auth_no().length()==0){
			return new CloudResultResponse("403","缺少 visit_auth_no");
		}
		
		if(auth.getPass_times()==null){
			auth.setPass_times(0);
		}
	
		if(auth.getLast_updated_time()==null){
			auth.setLast_updated_time(ServiceUtil.getNow());
		}
		
		if(auth.getCreated_time()==null){
			auth.setCreated_time(ServiceUtil.getNow());
		}
		
		if(auth.getOp_user_code()==null || auth.getOp_user_code().length()==0){
			auth.setOp_user_code("USER_CLOUD_CODE");
		}
		
		if(auth.getOp_user_name()==null || auth.getOp_user_name().length()==0){
			auth.setOp_user_name("Cloud user");
		}
		
		
		if(auth.getStatus()==null ){
			return new CloudResultResponse("403","缺少 status");
		}
		
		if(auth.getStype()==null ){
			return new CloudResultResponse("403","缺少 stype");
		}
				

		
		String lockKey="syncCarparkVisitAuth_"+auth.getVisit_auth_no();
		// Uses the KeyLockManager from the service context, not this class's static one. The
		// lookup and the insert or update are made together per visit_auth_no.
		KeyLockManager lockKeyManager=ServiceUtil.getServiceContext().getKeyLockManager();
		Object lock=lockKeyManager.getLock(lockKey);
		try{
			synchronized (lock) {
				CommonDaoService commonDaoService=(CommonDaoService) ServiceUtil.getServiceContext().getService(CommonDaoService.class);
				SearchParam sp=new SearchParam().addEQ("visit_auth_no", auth.getVisit_auth_no());
				sp.addEQ("project_id", auth.getProject_id()).addEQ("carpark_id", auth.getCarpark_id());
				CarparkVisitAuth old=commonDaoService.selectOne(sp, CarparkVisitAuth.class);
				if(old==null){
					auth.setId(commonDaoService.getSequece("ck_common_seq"));
					commonDaoService.insert(auth);
				}else{
					auth.setId(old.getId());
					commonDaoService.updateIfChanged(old, auth,new SearchParam(commonDaoService.getTableName(CarparkVisitAuth.class)).addEQ("visit_auth_no", auth.getVisit_auth_no()), null,new String[]{"id","passport_type_no"});
				}
			}
		}finally{
			lockKeyManager.releaseLock(lock);
		}
		

		return new CloudResultResponse().success();
	}

	@Override
	public Map<String, Object> senselessPayContract(Map<String, String> paramMap,Map<String, Object> context) {
		// Records or removes a senseless-pay contract for a vehicle that is present now, found by
		// its plate as passport number in the level-1 area. A vehicle that is not present is
		// answered with success and nothing else happens.
		String plateNumber=paramMap.get("plateNumber");
		if(plateNumber==null || plateNumber.length()==0){
			return new CloudResultResponse("403","缺少参数，plateNumber");
		}
		
		String contractType=paramMap.get("contractType");
		if(contractType==null || contractType.length()==0){
			return new CloudResultResponse("403","缺少参数，contractType");
		}
		
		String contract=paramMap.get("contract");
		if(contract==null || contract.length()==0){
			return new CloudResultResponse("403","缺少参数，contract");
		}
		String creditSupport=paramMap.get("creditSupport");
		// creditSupport counts as 1 only for Constants.YES_STR; any other value gives 0.
		int credit_support = Constants.YES_STR.equals(creditSupport) ? 1 : 0;
		
		int contract_type=0;
		try{
			contract_type=Integer.parseInt(contractType);
		}catch(Exception e){
			return new CloudResultResponse("403","参数错误，contractApp必须是int");
		}
		
		// A msgTime that is missing or cannot be parsed falls back to the current time.
		Date msgTime=null ;
		try{
			String v=paramMap.get("msgTime");
			if(v!=null && v.length()>0){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				msgTime = format.parse(v);
			}
		}catch (Exception e) {
		}
		if(msgTime==null){
			msgTime=ServiceUtil.getNow();
		}
		
		boolean isContract=Constants.YES_STR.equals(contract);
		if (isContract) {
			ServiceLog.getLog().info("车牌号: " + plateNumber + ", 无感支付已签约。无感支付渠道编号：" + contractType);
		}

		CommonDaoService commonDaoService = (CommonDaoService)  ServiceUtil.getServiceContext().getService(CommonDaoService.class);
		
		CarparkPresenceRecord pr = commonDaoService.selectOne(new SearchParam(commonDaoService.getTableName(CarparkPresenceRecord.class))
				.setQueryFields(new String[] { "id", "passport_number", "enter_time" })
				.addEQ("passport_number", plateNumber)
				.addEQ("area_level", 1)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()), CarparkPresenceRecord.class);
		
		Date enterTime=null;
		if (pr != null && pr.getEnter_time()!=null) {
			enterTime=pr.getEnter_time();
		} else {
			return new CloudResultResponse().success();
		}

		String tableName=commonDaoService.getTableName(CarparkSenselessPay.class);
		CarparkSenselessPay oldCarparkSenselessPay = commonDaoService.selectOne(new SearchParam(tableName)
				.addEQ("plate_number", plateNumber).addEQ("contract_type", contract_type).addEQ("enter_time", enterTime)
				.addEQ("carpark_id", ServiceUtil.getServiceContext().getCarparkId()),
				CarparkSenselessPay.class);
		// A row already exists for this plate, contract type and entry time. It is deleted when
		// the notice cancels the contract, and kept as it is when the notice confirms it.
		if (oldCarparkSenselessPay != null) {
			if(!isContract){
				//删除
				commonDaoService.delete(new SearchParam(tableName).addEQ("id", oldCarparkSenselessPay.getId()));
			}
			return new CloudResultResponse().success();
		} 
		
		if(!isContract){
			return new CloudResultResponse().success();
		}
		ApplicationService appService = (ApplicationService) ServiceUtil.getServiceContext().getService(ApplicationService.class);
		long payId = appService.createLocalRecordSeq("ck_carpark_senseless_pay_seq");
		CarparkSenselessPay pay = new CarparkSenselessPay();
		pay.setId(payId);
		pay.setPlate_number(plateNumber);
		pay.setContract_type(contract_type);
		pay.setEnter_time(enterTime);
		pay.setCreated_time(ServiceUtil.getNow());
		pay.setCarpark_id(ServiceUtil.getServiceContext().getCarparkId());
		pay.setProject_id(ServiceUtil.getServiceContext().getProjectId());

		List<CarparkDispatchTask> dispatchTaskList = null;
		// Dispatch tasks are created only when host_use is not 1. Otherwise the row is just
		// inserted locally.
		if(ServiceUtil.getServiceContext().getCarparkLocalConfig().getHost_use()!=1){
			dispatchTaskList = DispatchDataTaskUtil.createDispatchRecordByIdTaskList(tableName, pay.getId().toString(), "ALL_HOSTS");
		}

		SqlSession sqlsession = commonDaoService.openSqlSession();
		try {
			commonDaoService.insert(sqlsession,pay,tableName);
			if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
				for (CarparkDispatchTask t : dispatchTaskList) {
					commonDaoService.insert(sqlsession, t);
				}
			}
			sqlsession.commit();
		} catch (Throwable e) {
			sqlsession.rollback();
			throw e;
		} finally {
			sqlsession.close();
		}

		// Tasks start after the commit, so other hosts receive only rows that are already stored.
		if (dispatchTaskList != null && !dispatchTaskList.isEmpty()) {
			appService.asynTryRunDispatchTask(dispatchTaskList);
		}
		return new CloudResultResponse().success();
	}

	@Override
	public Map<String, Object> closeEscapeOrderx(Map<String, Object> paramMap,Map<String, Object> context) throws Exception {
        return CloudResultResponse.createSuccessResponse();
    }

	@Override
	public Map<String, Object> closeEscapeOrder(Map<String, Object> paramMap, Map<String, Object> context) throws Exception {
		return CloudResultResponse.createSuccessResponse();
	}
}
