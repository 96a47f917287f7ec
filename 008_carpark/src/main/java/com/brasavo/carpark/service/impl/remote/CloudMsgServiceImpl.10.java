package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.HostEquipmentSateManager;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PathFinder;
import com.brasavo.carpark.RpcReomtecServiceFactory;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkChannel;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.dto.CarparkTransaction;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CloudMsgService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.Service;
import com.brasavo.framework.dao.CommonDaoService;
import com.brasavo.framework.dao.SearchParam;
import com.brasavo.framework.http.HttpUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Cloud message service implementation. Pole open/down commands are routed
 * either to the local common remote service or to a remote host found through
 * the service context.
 */
@Service("cloudMsgService")
public class CloudMsgServiceImpl implements CloudMsgService {

	
//	标准云平台指令：线下领取发票
	@Override
	public Map<String, Object> takeOfflineInvoce(Map<String, Object> paramMap, Map<String, Object> context)throws Exception {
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
		if(!(localPicPath.endsWith(".jpg")||localPicPath.endsWith(".png")||localPicPath.endsWith(".jpeg")||localPicPath.endsWith(".bmp"))){
			return new CloudResultResponse("FILE_NOT_FOUND","图片格式错误");
		}
		//创建上传文件Map
		Map<String,String>fileMap=new HashMap<>();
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
}
