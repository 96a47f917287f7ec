package com.brasavo.carpark.service.impl.remote;
import com.brasavo.carpark.ChannelArea;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.cloud.CloudResultResponse;
import com.brasavo.carpark.dto.CarparkArea;
import com.brasavo.carpark.dto.CarparkPresenceRecord;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.WuhanPlateCheckFilter;
import com.brasavo.carpark.pass.filter.YiChangPlateCheckFilter;
import com.brasavo.carpark.pass.filter.YongchengPlateCheckFilter;
import com.brasavo.carpark.service.ApplicationService;
import com.brasavo.carpark.service.RecordSaveService;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.Service;
import com.brasavo.framework.transfer.ResultResponse;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Service
public class CommonRemoteServiceImpl implements CommonRemoteService{

	@Override
	public Map<String, Object> channelDownPole(Map<String, String> paramMap, Map<String, Object> context) {
		String channelNo = paramMap.get("channelNo");
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		// responseCode 0 only means the request was handled. The outcome of the gate itself is
		// carried in returnCode.
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		if(channelNo==null||channelNo.length()==0){
			resultMap.put("returnCode", "403");
			resultMap.put("returnMsg", "缺少参数：channelNo");
			return resultMap;
		}
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel==null){
			resultMap.put("returnCode", "501");
			resultMap.put("returnMsg", "不是本机管理的通道");	
			return resultMap;
		}
		List<OperationFuture<Integer>> operationFuture = passChannel.downPole();
		if(operationFuture==null||operationFuture.isEmpty()){
			resultMap.put("returnCode", "501");
			resultMap.put("returnMsg", "该通道下未配置道闸");	
			return resultMap;
		}
		boolean success = false;
		// The gates are tried in order and the first result of 0 wins. Each future may block for
		// up to 5 seconds, so three silent gates can take 15 seconds. A timeout or exception
		// counts as failure for that gate and the loop moves on.
		for(OperationFuture<Integer> f:operationFuture){
			try {
				Integer result = f.get(5000, TimeUnit.MILLISECONDS);
				if(result!=null&&result==0){
					success = true;
				}
			} catch (Exception e) {
			}
			if(success){
				break;
			}
		}
		String opDes = paramMap.get("opDes");
		if(opDes==null||opDes.length()==0){
			opDes = "云端远程落杆";
		}
		if(success){
			resultMap.put("returnCode", "0");
			resultMap.put("returnMsg", "关闸成功");
			// The event is thrown synchronously, only after a confirmed close, so listeners run
			// before the response is returned.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
					new InformationEvent(this, passChannel.getChannel().getChannel_name()+": "+opDes, 1)
					);
			return resultMap;
		}else{
			resultMap.put("returnCode", "501");
			resultMap.put("returnMsg", "关闸失败");						
			return resultMap;
		}

	}
	
	@Override
	public Map<String, Object> otherHostsHandlingPass(Map<String, String> paramMap, Map<String, Object> context) {
		String channelNo = paramMap.get("channelNo");
		String passportNumber = paramMap.get("passportNumber");
		String _mediaType = paramMap.get("mediaType");
		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		if(channelNo==null||channelNo.length()==0){
			resultMap.put("responseCode", "403");
			resultMap.put("responseMsg", "缺少参数: channelNo");	
			return resultMap;
		}
		if(passportNumber==null||passportNumber.length()==0){
			resultMap.put("responseCode", "403");
			resultMap.put("responseMsg", "缺少参数: passportNumber");	
			return resultMap;
		}
		if(_mediaType==null||_mediaType.length()==0){
			resultMap.put("responseCode", "403");
			resultMap.put("responseMsg", "缺少参数: mediaType");	
			return resultMap;
		}
		int mediaType;
		try{
			mediaType = Integer.parseInt(_mediaType);
		}catch(Exception ex){
			resultMap.put("responseCode", "403");
			resultMap.put("responseMsg", "无效参数: mediaType: "+_mediaType);
			return resultMap;
		}
		ApplicationService applicationService = (ApplicationService)ServiceUtil.getServiceContext().getService(ApplicationService.class);
		// The dialogs are closed without checking the result, so the reply is success once the
		// parameters pass validation.
		applicationService.closeConfirmDialogWithout(channelNo, passportNumber,mediaType, null);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");	
		return resultMap;
	}

	@Override
	public Map<String, Object> yiChangPlateCheck(Map<String, Object> paramMap, Map<String, Object> context) {
		// The map returned by the filter is written to directly, so it must be mutable. Any
		// responseCode or responseMsg it set is overwritten.
		Map<String, Object> resultMap = YiChangPlateCheckFilter.doServerYiChangPlateCheck(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public Map<String, Object> yongChengPlateCheck(Map<String, Object> paramMap, Map<String, Object> context) {
		Map<String, Object> resultMap = YongchengPlateCheckFilter.doServerYongchengPlateCheck(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}
	
	@Override
	public Map<String, Object> wuhanPlateCheck(Map<String, Object> paramMap, Map<String, Object> context) {
		Map<String, Object> resultMap = WuhanPlateCheckFilter.doServerWuhanPlateCheck(paramMap);
		resultMap.put("responseCode", "0");
		resultMap.put("responseMsg", "SUCCESS");
		return resultMap;
	}

	@Override
	public ResultResponse handleCloseEscapeOrder(Map<String, String> paramMap, Map<String, Object> context) {
		ResultResponse r  = new ResultResponse();
		try{
			RecordSaveService recordSaveService = (RecordSaveService) ServiceUtil.getServiceContext().getService(RecordSaveService.class);
			// A missing or non-numeric opTimeMills throws here. The Throwable catch below turns
			// that into code 1 instead of letting it propagate.
			long opTimeMills = Long.parseLong(paramMap.get("opTimeMills"));
			String userCode = paramMap.get("userCode");
			String userName = paramMap.get("userName");
			Date opTime = new Date(opTimeMills);
			String passport_number = paramMap.get("passport_number");
			String medium_type = paramMap.get("medium_type");
			String exit_time = paramMap.get("exit_time");
			String exit_record_no = paramMap.get("exit_record_no");				
			recordSaveService.closeCarparkEscapeOrder(passport_number,medium_type,exit_time,exit_record_no,userCode,userName,opTime,false);
			r.setResponseCode("0");
			r.setResponseMsg("success");
		}catch(Throwable t){
			r.setResponseCode("1");
			r.setResponseMsg("操作失败,远程异常:"+t.getMessage());
			ServiceLog.getLog().warn("移除场内记录异常！", t);
		}
		return r;
	}

	@Override
	public Map<String, Object> queryExitSessionOrder(Map<String, Object> paramMap, Map<String, Object> context) {
		String passportNumber = (String)paramMap.get("passportNumber");
		String mediumType = (String)paramMap.get("mediumType");
		String areaNo = (String)paramMap.get("areaNo");
		String plateNumber = (String)paramMap.get("plateNumber");
		Map<String, Object> returnMap = CloudResultResponse.createSuccessResponse();
		String RETURN_CODE = "returnCode";
		String RETURN_MSG = "returnMsg";
		if(passportNumber==null||passportNumber.length()==0){
			returnMap.put(RETURN_CODE,"403");
			returnMap.put(RETURN_MSG,"缺少参数passportNumber");
			return returnMap;
		}
		if(areaNo==null||areaNo.length()==0){
			returnMap.put(RETURN_CODE,"403");
			returnMap.put(RETURN_MSG,"缺少参数areaNo");
			return returnMap;
		}		
		// A missing or empty mediumType defaults to 6. Only text that is present but cannot be
		// parsed is rejected with 403.
		int medium_type = 6;
		if(mediumType!=null&&mediumType.length()>0){
			try{
				medium_type = Integer.parseInt(mediumType);
			}catch(Exception ex){
				returnMap.put(RETURN_CODE,"403");
				returnMap.put(RETURN_MSG,"参数mediumType错误: "+mediumType);
				return returnMap;
			}
		}
		Map<String, List<String>> areaChannelMap = ServiceUtil.getServiceContext().getDBConfigCache().getAreaChannelsMap();
		// An area with no configured channels is reported as code 3 (no order), not as a parameter
		// error.
		List<String> channelNos = areaChannelMap==null?null:areaChannelMap.get(areaNo);
		if(channelNos==null||channelNos.isEmpty()){
			//失败
			returnMap.put(RETURN_CODE, "3");
			returnMap.put(RETURN_MSG, "没有订单");
			return returnMap;
		}
		PassSession passSession = null;
		for(String channelNo:channelNos){
			PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
			if(passChannel==null){
				continue;
			}
			boolean findArea = false;
			ChannelArea channelArea = (ChannelArea)ServiceUtil.getServiceContext().getDBConfigCache().getChannelAreas().get(channelNo);
			if(channelArea==null||channelArea.getExitAreas()==null||channelArea.getExitAreas().isEmpty()){
				continue;
			}
			// A channel in the area list is used only if its own exit areas also contain areaNo,
			// so channels configured as entry-only are skipped.
			for(CarparkArea area:channelArea.getExitAreas()){
				if(area.getArea_no().equals(areaNo)){
					findArea = true;
					break;
				}
			}
			if(!findArea){
				continue;
			}
			PassSession session = null;
			Collection<PassSession> cls = passChannel.getSessions();
			if(cls!=null&&!cls.isEmpty()){
				for(PassSession s: cls){
					// Only sessions waiting on a dialog or on payment count as open orders. The
					// passport number and medium type must both match.
					if( (s.getSessionState()==PassSession.SessionState.OPEN_DIALOG||s.getSessionState()==PassSession.SessionState.WAIT_PAY) &&
							s.getReadPassportNumberEvent()!=null&&s.getReadPassportNumberEvent().getPassportNumber().equals(passportNumber)
							&&s.getReadPassportNumberEvent().getPassportMediumType()==medium_type){
						session = s;
						break;
					}
				}
				// The plate lookup runs only when the passport lookup found nothing, the medium
				// type is not 6, and the plate differs from the passport number. For type 6 the
				// passport number is taken to be the plate already.
				if(session==null&&medium_type!=6&&
						plateNumber!=null&&plateNumber.length()>0&&!plateNumber.equals(passportNumber)){
					for(PassSession s: cls){
						if( (s.getSessionState()==PassSession.SessionState.OPEN_DIALOG||s.getSessionState()==PassSession.SessionState.WAIT_PAY) &&
								plateNumber.equals(s.getPassPlate())
						){
							session = s;
							break;
						}
					}
				}
			}
			if(session!=null){
				// Across all matching exit channels, the session with the largest created time
				// wins. If two are equal, the one found first is kept.
				if((passSession==null||session.getCreatedTimeMills()>passSession.getCreatedTimeMills())){
					passSession = session;
				}
			}
		}
		if(passSession!=null){
			//超过5分钟的订单不返回
			if(ServiceUtil.getServiceContext().currentTimeMillis()-passSession.getCreatedTimeMills()>TimeUnit.MINUTES.toMillis(5)){
				passSession = null;
			}else{
				// The session must also carry a presence record for this area. Without one there
				// is nothing to charge, so the caller gets code 3.
				Map<String, CarparkPresenceRecord> areaPresenceRecordMap = (Map<String, CarparkPresenceRecord>)passSession.getAttribute("areaPresenceRecordMap");
				if(areaPresenceRecordMap==null||areaPresenceRecordMap.isEmpty()||areaPresenceRecordMap.get(areaNo)==null){
					passSession = null;
				}else{
					//判断是不是出口已经有入场记录
					Collection<PassSession> cls = passSession.getPassChannel().getSessions();
					if(cls==null||cls.isEmpty()){
						passSession = null;
					}else{					
						boolean find = false;
						for(PassSession s: cls){
							// passSession is set to null only just before a break, so this check
							// exits only on an entry that follows a cleared result.
							if(passSession==null){//如果发现场内记录，将passSession置为null，直接返回订单不存在
								break;
							}
							if(s.getSessionId()==passSession.getSessionId()){
								find = true;
							}else if(find&&s.getPlateRecognizedEvent()!=null&&getEnterRecord(s)!=null){
								passSession = null;
								break;
							}
						}
					}
				}
			}
		}
		if(passSession!=null){
			setQueryPassSessionResult(passSession, returnMap);
			// The creation time is reported from getCreateSysMills, which is separate from the
			// getCreatedTimeMills value used for the age check above.
			returnMap.put("sessionCreatedMills", String.valueOf(passSession.getCreateSysMills()));
		}else{
			returnMap.put(RETURN_CODE,"3");
			returnMap.put(RETURN_MSG,"无订单");
		}
		return returnMap;
	}

	@Override
	public Map<String, Object> firefighting(Map<String, Object> paramMap, Map<String, Object> context) {
		String eqNo = (String)paramMap.get("eqNo");
		String eqName = (String)paramMap.get("eqName");
		// When no firefighting job is configured, the request is still answered with success.
		if(ServiceUtil.getServiceContext().getFirefightingJob()!=null){
			ServiceUtil.getServiceContext().getFirefightingJob().firefighting(eqNo, eqName, false);
		}
		return CloudResultResponse.createSuccessResponse();
	}

	@Override
	public ResultResponse adjustParkingSpace(Map<String, String> paramMap, Map<String, Object> context) {
		String areaNo = paramMap.get("areaNo");
		String spaceTypeNo = paramMap.get("spaceTypeNo");
		String remainSpace = paramMap.get("remainSpace");
		String userCode = paramMap.get("userCode");
		String userName = paramMap.get("userName");
		String opTimeMills = paramMap.get("opTimeMills");
		RecordSaveService recordSaveService = (RecordSaveService)ServiceUtil.getServiceContext().getService(RecordSaveService.class);
		// Unlike handleCloseEscapeOrder, parse errors in remainSpace or opTimeMills are not caught
		// here and reach the caller as exceptions.
		recordSaveService.adjustParkingSpace(areaNo, spaceTypeNo, Integer.parseInt(remainSpace), userCode, userName, new Date(Long.parseLong(opTimeMills)), false);
		ResultResponse r = new ResultResponse();
		r.setResponseCode("0");
		r.setResponseMsg("SUCCESS");
		return r;
	}



}
