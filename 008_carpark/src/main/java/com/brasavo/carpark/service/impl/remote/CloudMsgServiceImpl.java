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

@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService {
	

	/**
	 * This lock manager is shared by all instances of the service.
	 */
	private static KeyLockManager keyLockManager = new KeyLockManager();
	
	/**
	 * A LinkedHashMap keeps responseCode ahead of responseMsg when the map is serialized.
	 */
	public static Map<String,Object> createResponseMap(String responseCode,String responseMsg)
	{
		Map<String,Object> map = new LinkedHashMap<String, Object>();
		map.put("responseCode", responseCode);
		map.put("responseMsg", responseMsg);
		return map;
	}

	@Override
	public Map<String, Object> queryPassSession(Map<String, String> paramMap, Map<String, Object> context) throws Exception {
		String channelNo = paramMap.get("channelNo");
		if(channelNo==null||channelNo.length()==0)
		   return createResponseMap("403","Missing channelNo");


		CarparkChannel channel = ServiceUtil.getServiceContext().getDBConfigCache().getChannelsMap().get(channelNo);
		if(channel==null)
			return createResponseMap("403","Invalid channelNo");
		
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		// A missing pass channel means this node does not run the channel itself, so the managing
		// host has to be resolved.
		if(passChannel==null)
		{
			CarparkHost host = null;
			if(channel.getManaged_host_no()!=null&&channel.getManaged_host_no().length()>0)
			{
				 host = ServiceUtil.getServiceContext().getDBConfigCache().getHostsMap().get(channel.getManaged_host_no());
			}
			if(host==null)
				return createResponseMap("403","Channel management host not found, configuration error");
			
			// If the managing host is not connected, another host that proxies this channel takes
			// its place. If there is none, the request fails.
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
	            RpcReomtecServiceFactory rpc = ServiceUtil.getServiceContext().createRpcReomtecServiceFactory(host.getHost_no(), true);
	            if(rpc==null)
	            	return createResponseMap("403","Failed to connect to the channel management host");
	            try
	            {
	               CommonRemoteService rpcService = rpc.crateRemoteService(CommonRemoteService.class);
	               Map<String,Object> returnMap  = rpcService.queryPassSession(paramMap, context);
	               if("0".equals(returnMap.get("returnCode")))
	               {
	            	   // The fee JSON is removed from the map, so it is stored locally but never
	            	   // returned to the caller. Only a returnCode of "0" triggers this; any other
	            	   // result is passed back unchanged.
	            	   String carparkQeuryFeeJson = (String)returnMap.remove("carparkQeuryFee");
	            	   CarparkQueryFee queryFee = GsonBuilder.create().fromJson(carparkQeuryFeeJson, CarparkQueryFee.class);
	            	   ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
	            	   // The id comes from the local sequence, not the remote host, so fee records
	            	   // stay unique within this database. The id is set before outOrderNo is
	            	   // built because outOrderNo contains it.
	            	   queryFee.setId(applicationService.createLocalRecordSeq("ck_carpark_query_fee_seq"));
	            	   
	            	   // outOrderNo is the local id, an underscore and the query date, so id 1532
	            	   // queried on 2024-03-05 gives "1532_20240305". getQuery_time() must be
	            	   // non-null for the format call.
	            	   returnMap.put("outOrderNo", queryFee.getId().toString()+"_"+new SimpleDateFormat("yyyyMMdd").format(queryFee.getQuery_time()));
	            	   CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	            	   commonDaoService.insert(queryFee);
	               }
	               return returnMap;
	            }
	            catch (Exception ex)
	            {
	            	return createResponseMap("403","Communication failure with the management host");
	            }
			}
			else
			{
				// This host is the local management host, so the pass channel is fetched again; if
				// it is still absent, the request fails rather than falling through to the local
				// service.
				passChannel  = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
				if(passChannel==null)
				{
					return createResponseMap("403","Failed to connect to the channel management host");
				}
			}
		}
	    CommonRemoteService localService = (CommonRemoteService)ServiceUtil.getServiceContext().getService(CommonRemoteService.class);
	    Map<String,Object> returnMap = localService.queryPassSession(paramMap, context);
	    // This is the same post-processing as the forwarded path, applied to the locally computed
	    // session.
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
		    // The pattern is lenient, so an out-of-range field rolls over instead of failing. Only
		    // unparseable text reaches the catch block.
		    opTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(opTimeText);
	    }
	    catch(Exception ex)
	    {
	    	return createResponseMap("403","opTime format error, should be: yyyy-MM-dd HH:mm:ss");
	    }
	    
	    // oldCarTypeNo is optional and is passed through unchecked, while newCarTypeNo is
	    // required.
	    String oldCarTypeNo = (String)paramMap.get("oldCarTypeNo");
	    String newCarTypeNo = (String)paramMap.get("newCarTypeNo");
	    if(newCarTypeNo==null||newCarTypeNo.length()==0)
		       return createResponseMap("403","Missing newCarTypeNo");
	    
	    CommonDaoService commonDaoService = (CommonDaoService)ServiceUtil.getServiceContext().getService(CommonDaoService.class);
	    // Only the id is queried because the id is all the update needs.
	    SearchParam sp = new SearchParam().setQueryFields("id").addEQ("enter_record_no", enterRecordNo);
	    CarparkPresenceRecord record = commonDaoService.selectOne(sp, CarparkPresenceRecord.class);
	    if(record==null||record.getId()==null)
	    {
	    	return createResponseMap("403","There is no record of vehicles present");
	    }
	    RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
	    String result = recordSaveService.modifyPresenceCarType(record.getId(), oldCarTypeNo, newCarTypeNo, opUserCode, opUserName, opTime, true);
	    // A null or empty result counts as a failure. Only the exact text "SUCCESS" maps to code
	    // "0".
	    if(result==null||result.length()==0)
	    	result = "Update failed";
	    if(!"SUCCESS".equals(result))
	    	return createResponseMap("403",result);
	    else 
	    	return createResponseMap("0","SUCCESS");
	}

	@Override
	public Map<String, Object> scanCodePaySuccess(Map<String, String> paramMap, Map<String, Object> context) throws Exception
	{
		// A null context is replaced so the method name can be recorded before delegating.
		if(context==null)
			context = new HashMap<String, Object>();
		context.put("zinvokeMethodName", "scanCodePaySuccess");
		return tempFeePaySuccess(paramMap, context);
	}

	
}
