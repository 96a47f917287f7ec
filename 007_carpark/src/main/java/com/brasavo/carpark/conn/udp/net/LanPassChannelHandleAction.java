/*
 * Serves pass-session requests that other hosts on the local network send to this host, and sends
 * the matching requests to peer hosts. The instance methods check the request headers, find the
 * PassChannel and PassSession through the shared service context, change session state or raise
 * events, and reply with a signed response. The two upload handlers raise a
 * ReadPassportNumberEvent synchronously and then wait on a future for a listener to hand back the
 * new session. The static methods build a signed UDP request to a peer and return a future that a
 * send or receive callback completes with a code/message or code/data pair, so callers must wait
 * on that future for the outcome.
 */
package com.brasavo.carpark.conn.udp.net;

import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.driver.DnctChannelBoardActtion;
import com.brasavo.carpark.event.app.CaptureEvent;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.app.PlateRecognizedEvent;
import com.brasavo.carpark.event.app.ReadPassportNumberEvent;
import com.brasavo.carpark.event.equipment.DetectedPassEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.pass.filter.MainHostPassFilter;
import com.brasavo.carpark.service.remote.CarparkCloudMessageHandler;
import com.brasavo.carpark.vo.PassSessionData;
import com.brasavo.framework.GsonBuilder;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.ResponseSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Replies are signed with the key from the inherited getSignKey; outgoing requests are signed with
 * the carpark's LAN sign key instead.
 */
public class LanPassChannelHandleAction extends LanAuthMethodServiceAction {
	
	/**
	 * Every static sender below puts this name on its request, with an "op" header that names the
	 * operation.
	 */
	public static final String ACTION_NAME = "/LanCarparkPassChannelHandleAction";

	/**
	 * Applies a peer's confirm-or-cancel decision to a local session that is waiting in a pass
	 * dialog, closes that dialog, and raises an information message describing the result.
	 * Requests that fail header, channel or session checks get PARAM_ERROR; all others get
	 * SUCCESS, even when the session is no longer waiting.
	 */
	public void passSessionConfirmResult(Receiver request) throws Exception {
		String _passSessionId = request.getHeaderValue("passSessionId");
		if(_passSessionId == null || _passSessionId.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少passSessionId", this.getSignKey());
			return ;
		}
		String channelNo = request.getHeaderValue("channelNo");
		if(channelNo == null || channelNo.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少channelNo", this.getSignKey());
			return ;
		}
		// A passSessionId that is not a number, such as "12a", gets PARAM_ERROR here instead of an
		// exception from the handler.
		long passSessionId ;
		try {
			passSessionId = Long.parseLong(_passSessionId);
		} catch(Exception ex) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "passSessionId错误", this.getSignKey());
			return ;
		}
		// Only channels that this host's PassChannelManager holds can be acted on; a channel
		// number that belongs to another host returns null.
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel == null) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "不是本机管理的通道", this.getSignKey());
			return ;
		}
		// Sessions are looked up on the channel by numeric id, so an id that is stale or already
		// invalidated ends the request with PARAM_ERROR.
		PassSession passSession = passChannel.getPassSession(passSessionId);
		if(passSession == null) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "无效sessionID:" + passSessionId, this.getSignKey());
			return ;
		}
		// Only sessions that are still showing a dialog or waiting for payment are changed; in any
		// other state the request is acknowledged and nothing happens.
		if(passSession.getSessionState() == SessionState.OPEN_DIALOG || passSession.getSessionState() == SessionState.WAIT_PAY) {
			// Clears the session's cancel-pass record before the session is ended by the branches
			// below.
			passSession.removeCancelPassRecord();
			int opType = Integer.parseInt(request.getHeaderValue("opType"));
			int opResult = Integer.parseInt(request.getHeaderValue("opResult"));
			String opUserName = request.getHeaderValue("opUserName");
			PassSessionData passSessionData = null;
			try{
				// The body is optional here; if it is missing or is not valid PassSessionData
				// JSON, passSessionData stays null and the session is cancelled below.
				if(request.getData() != null && request.getDataLength() > 0) {
					passSessionData = GsonBuilder.create().fromJson(new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8"), PassSessionData.class);
				}
			}catch(Exception ex) {
				ServiceLog.getLog().warn("不是有效的PassSessionData数据: " + ex.getMessage());
			}
			// Each branch that ends the session sets GUI_CANCEL together with CANCELED, so the
			// same pair of values appears on every exit from the waiting states.
			if(passSessionData == null) {
				passSession.setAttribute("GUI_CANCEL", true);
				passSession.setSessionState(SessionState.CANCELED);
			}else if(SessionState.WAIT_CAR_LEAVE.name().equals(passSessionData.getSessionStateName())
					|| SessionState.CAR_LEAVING.name().equals(passSessionData.getSessionStateName())
					|| SessionState.CAR_LEFT.name().equals(passSessionData.getSessionStateName())) {
				// When the peer reports that the car is already leaving or has left, its data is
				// first copied onto the local session, which may move it out of the waiting
				// states.
				MainHostPassFilter.setPassSessionData(passSession, passSessionData, false, false, passSession.getPassPlate());
				// The state is read again after the copy; only a session that is still waiting is
				// cancelled, so one already moved on by setPassSessionData keeps its new state.
				if(passSession.getSessionState() == SessionState.OPEN_DIALOG || passSession.getSessionState() == SessionState.WAIT_PAY) {
					passSession.setAttribute("GUI_CANCEL", true);
					passSession.setSessionState(SessionState.CANCELED);
				}
			}else {
				passSession.setAttribute("GUI_CANCEL", true);
				passSession.setSessionState(SessionState.CANCELED);
			}
			// The callback can be absent, for example when no GUI is attached, so closing the
			// dialog is skipped without error.
			ConfirmPassDialogCallback callback =  ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
			if(callback != null) {
				callback.doClosePassDialog(passSession);
			}
			// The tip message starts with the channel name and the plate if one is known, then
			// gets a suffix chosen from opResult and opType.
			String tipMsg = passSession.getPassChannel().getChannel().getChannel_name() + ": ";
			if(passSession.getPassPlate() != null) {
				tipMsg += passSession.getPassPlate();
			}
			// opResult 0 selects the cancel wording and any other value selects the confirm
			// wording; opType then picks the reason, with a generic suffix for unlisted values.
			if(opResult == 0) {
				if(opType == 0) {
					// An operator name is put into the text only when it is non-empty; otherwise
					// the same sentence is used without a name.
					if(opUserName != null && opUserName.length() > 0) {
						tipMsg += "，已被操作员" + opUserName + "取消放行";
					}else {
						tipMsg += "，已被操作员取消放行";
					}
				}else if(opType == 2) {
					tipMsg += "，处理弹框超时，自动取消放行";
				}else if(opType == 4) {
					tipMsg += "，车辆已离开，取消放行";
				}else if(opType == 6) {
					tipMsg += "，控制主机系统错误，取消放行";
				}else {
					tipMsg += "，已取消放行";
				}
			}else {
				if(opType == 0) {
					if(opUserName != null && opUserName.length() > 0) {
						tipMsg += "，已被操作员" + opUserName + "确认放行";
					}else {
						tipMsg += "，已被操作员确认放行";
					}
				}else if(opType == 1) {
					// For opType 1 the text names the payment only when payMethod, payScene and
					// payMoney are all present; otherwise it falls back to a generic
					// online-payment message.
					String _payMethod = request.getHeaderValue("payMethod");
					String _payScene = request.getHeaderValue("payScene");
					String _payMoney = request.getHeaderValue("payMoney");
					if(_payMethod != null && _payMethod.length() > 0 
							&& _payScene != null && _payScene.length() > 0
							&& _payMoney != null && _payMoney.length() > 0) {
						try{
							// Any parse failure in these three values is caught below and gives
							// the generic online-payment text, so bad pay headers never fail the
							// request.
							int payMethod = Integer.parseInt(_payMethod);
							int payScene = Integer.parseInt(_payScene);
							BigDecimal payMoney = new BigDecimal(_payMoney);
							// A zero or negative amount, such as "0.00", gives the generic text
							// instead of naming an amount.
							if(payMoney.doubleValue() > 0) {
								// The method name comes from the cached pay-method table in the DB
								// config, keyed by the numeric payMethod; an unknown key gives
								// null.
								String payMethodName = ServiceUtil.getServiceContext().getDBConfigCache().getPayMethodMap().get(payMethod);
								// payScene 5 builds a label ending in 无感支付; payMethod 6 in that
								// scene has its own fixed ETC text, and a missing table name falls
								// back to a generic label.
								if(payScene == 5) {
									if(payMethod == 6) {
										tipMsg += "，ETC支付" + payMoney + "成功";
									}else if(payMethodName == null || payMethodName.length() == 0) {
										tipMsg += "，无感支付" + payMoney + "成功";
									}else {
										// A table name that already ends in the two characters 支付
										// has them removed before 无感支付 is appended; for example
										// X支付 becomes X无感支付, while X becomes X无感支付 by the else
										// branch.
										if(payMethodName.endsWith("支付")) {
											payMethodName = payMethodName.substring(0, payMethodName.length() - 2) + "无感支付";
										}else {
											payMethodName += "无感支付";
										}
										tipMsg += "，" + payMethodName + payMoney + "成功";
									}
								}else {
									// In any other scene the table name is used as it is, with 支付
									// appended only if missing, so X becomes X支付 and X支付 stays
									// unchanged.
									if(payMethodName == null || payMethodName.length() == 0) {
										tipMsg += "，线上支付" + payMoney + "成功";
									}else {
										if(!payMethodName.endsWith("支付")) {
											payMethodName += "支付";
										}
										tipMsg += "，" + payMethodName + payMoney + "成功";
									}
								}
							}else {
								tipMsg += "，线上缴费成功";
							}
						}catch(Exception ex) {
							tipMsg += "，线上缴费成功";
						}
					}else {
						tipMsg += "，线上缴费成功";
					}
				}else if(opType == 3) {
					tipMsg += "，已被操作员遥控器开闸放行";
				}else if(opType == 5) {
					tipMsg += "，已在其他通道缴费离场";
				}else {
					tipMsg += "，已确认放行";
				}
			}
			// The message is delivered synchronously to the carpark event listeners with level 2,
			// after the dialog has already been closed.
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession.getPassChannel(), tipMsg, 2));
		}
		// This SUCCESS is sent whether or not the session was waiting, so the caller cannot tell
		// from it whether anything changed.
		TransferRpcUtil.doSimpleResponse(request, "SUCCESS", "SUCCESS", this.getSignKey());
	}

	/**
	 * Replaces the pass data of a waiting local session with data sent by a peer, refreshes the
	 * dialog, and raises an information message. Unlike passSessionConfirmResult, a missing or
	 * malformed body is rejected with PARAM_ERROR, but only once the session is known to be
	 * waiting.
	 */
	public void updatePassSessionData(Receiver request) throws Exception {
		String _passSessionId = request.getHeaderValue("passSessionId");
		if(_passSessionId == null || _passSessionId.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少passSessionId", this.getSignKey());
			return ;
		}
		String channelNo = request.getHeaderValue("channelNo");
		if(channelNo == null || channelNo.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少channelNo", this.getSignKey());
			return ;
		}
		// Read before the id checks but used only after a successful update; only the exact text
		// "true" counts.
		String updateByPlate = request.getHeaderValue("updateByPlate");
		
		long passSessionId ;
		try {
			passSessionId = Long.parseLong(_passSessionId);
		} catch(Exception ex) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "passSessionId错误", this.getSignKey());
			return ;
		}
		PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(passChannel == null) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "不是本机管理的通道", this.getSignKey());
			return ;
		}
		PassSession passSession = passChannel.getPassSession(passSessionId);
		if(passSession == null) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "无效sessionID:" + passSessionId, this.getSignKey());
			return ;
		}
		// Sessions outside OPEN_DIALOG and WAIT_PAY are left unchanged and still get SUCCESS at
		// the end of the method.
		if(passSession.getSessionState() == SessionState.OPEN_DIALOG || passSession.getSessionState() == SessionState.WAIT_PAY) {
			// The body is checked only for waiting sessions, so an empty body sent for a session
			// that has moved on still gets SUCCESS.
			if(request.getData() == null || request.getData().length == 0 || request.getDataLength() == 0) {
				TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少要更新的数据", this.getSignKey());
				return ;
			}
			PassSessionData passSessionData = null;
			try{
				passSessionData = GsonBuilder.create().fromJson(new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8"), PassSessionData.class);
			}catch(Exception ex) {
				TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "更新的数据格式错误", this.getSignKey());
				return ;
			}
			// The last two flags are false, as in passSessionConfirmResult, and the session's own
			// plate is passed as the reference plate; when this returns false, nothing else is
			// done and SUCCESS is still sent.
			boolean  setSuccess = MainHostPassFilter.setPassSessionData(passSession, passSessionData, false, false, passSession.getPassPlate());
			if(setSuccess) {
				// An update made by plate drops any discount the GUI had selected and removes the
				// certificate capture from the read event, so the refreshed dialog does not show
				// data tied to the earlier card read.
				if(updateByPlate != null && "true".equals(updateByPlate)){
					passSession.removeAttribute("GUI_SELECT_DISCOUNT");
					CaptureEvent certCapture = null;
					// A session opened by plate recognition has no read event and so no captures.
					List<CaptureEvent> clist = passSession.getReadPassportNumberEvent() == null ? null : passSession.getReadPassportNumberEvent().getCaptures();
					if(clist != null && !clist.isEmpty()){
						// picture use 8 marks the certificate capture
						for(CaptureEvent e : clist){
							if(e.getPicture_use() == 8){
								certCapture = e;
								break ;
							}
						}
					}
					// Only the first capture with picture use 8 is removed; any later ones with
					// the same value stay in the list. The removal changes the list held by the
					// read event itself.
					if(certCapture != null){
						if(clist != null){
							clist.remove(certCapture);
						}
					}
				}
				// doUpdateSession is called after the data and captures are changed, so the dialog
				// redraws from the updated session.
				ConfirmPassDialogCallback callback =  ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
				if(callback != null) {
					callback.doUpdateSession(passSession);
				}
				String tipMsg = passSession.getPassChannel().getChannel().getChannel_name() + ": 云端用户修改了";
				// A card-swipe session is described by its passport number; any other session by
				// the recognised plate, taken from the session or, if absent there, from its read
				// event.
				if(passSession.getPassChannel().isSwipeCard(passSession)) {
					tipMsg += "刷卡：["+passSession.getReadPassportNumberEvent().getPassportNumber()+"]";
				}else {
					PlateRecognizedEvent event = passSession.getPlateRecognizedEvent();
					if(event == null) {
						if(passSession.getReadPassportNumberEvent() != null &&
								passSession.getReadPassportNumberEvent().getPlateRecognizedEvent() != null) {
							event = passSession.getReadPassportNumberEvent().getPlateRecognizedEvent();
						}
					}
					// If neither source has a plate event, the message names neither a card nor a
					// plate and reads only as a change to the pass information.
					if(event != null) {
						tipMsg += "识别车牌：["+event.getPlateNumber()+"]";
					}
				}
				tipMsg += "放行信息";
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(passSession.getPassChannel(), tipMsg, 2));
			}
		}
		TransferRpcUtil.doSimpleResponse(request, "SUCCESS", "SUCCESS", this.getSignKey());
	}

	/**
	 * Forwards a session query for one channel to the cloud message handler service and returns
	 * its result map as JSON in a signed SUCCESS reply. Only the channel number is required; the
	 * four optional lookup keys are copied only when non-empty, so the handler sees an absent key
	 * rather than an empty string.
	 */
	public void queryPassSession(Receiver request) throws Exception {
		String channelNo = request.getHeaderValue("channelNo");
		if(channelNo == null || channelNo.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少通道号", this.getSignKey());
			return ;
		}
		Map<String, String> paramMap = new HashMap<>();
		paramMap.put("channelNo", channelNo);
		String plateNumber0 = request.getHeaderValue("plateNumber0");
		String passportNumber0 = request.getHeaderValue("passportNumber0");
		String mediumType0 = request.getHeaderValue("mediumType0");
		String scanPassportNumber0 = request.getHeaderValue("scanPassportNumber0");
		if (plateNumber0 != null && plateNumber0.length() > 0) {
			paramMap.put("plateNumber0", plateNumber0);
		}
		if (passportNumber0 != null && passportNumber0.length() > 0) {
			paramMap.put("passportNumber0", passportNumber0);
		}
		if (mediumType0 != null && mediumType0.length() > 0) {
			paramMap.put("mediumType0", mediumType0);
		}
		if (scanPassportNumber0 != null && scanPassportNumber0.length() > 0) {
			paramMap.put("scanPassportNumber0", scanPassportNumber0);
		}
		// The handler is fetched by service name and cast; the empty second map is passed as the
		// handler's other argument.
		CarparkCloudMessageHandler carparkCloudMessageHandler = (CarparkCloudMessageHandler) ServiceUtil.getServiceContext().getService("carparkCloudMessageHandler");
		Map<String, Object> r = carparkCloudMessageHandler.queryPassSession(paramMap, new HashMap<String, Object>());
		ResponseSender sender = TransferRpcUtil.createBasicResponse(request, "SUCCESS", "SUCCESS");
		// The body must be set before the sign is computed, because the signature is taken from
		// the finished sender.
		sender.setSendData(GsonBuilder.create().toJson(r).getBytes("UTF-8"));
		String sign = HMPNetDataSignTool.getSign(sender, this.getSignKey());
		sender.setHeader("sign", sign);
		// Null callbacks are passed, so the reply is sent without any completion or receive
		// handling.
		sender.doResponse(null, null);
	}
	
	@Deprecated
	public void dnctChannelBoardOnlineAction(Receiver request) throws Exception {
		String channelNo = request.getHeaderValue("channelNo");
		if(channelNo == null || channelNo.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少通道号", this.getSignKey());
			return ;
		}
		String eqNo = request.getHeaderValue("eqNo");
		if(eqNo == null || eqNo.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少设备编号", this.getSignKey());
			return ;
		}
		PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(channel == null) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "非本机管理车道", this.getSignKey());
			return ;
		}
		Equipment equipment = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(eqNo);
		if(equipment == null) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "本机未管理此设备", this.getSignKey());
			return ;
		}
		if(request.getDataLength() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少数据", this.getSignKey());
			return ;
		}
		EquipmentAction action = equipment.getEquipmentAction();
		if(!(action instanceof DnctChannelBoardActtion)) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "设备类型错误", this.getSignKey());
			return ;
		}
		String json;
		try{
			// If UTF-8 decoding throws, the bytes are decoded again with the platform default
			// charset instead of rejecting the request.
			json = new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8");
		}catch(Exception ex) {
			json = new String(request.getData(), request.getDataOffset(), request.getDataLength());
		}
		Map<?,?> jsonMap;
		try{
			// The body is parsed into a plain Map with the HTML-escaping Gson; anything that is
			// not a JSON object gives PARAM_ERROR.
			jsonMap = ServiceUtil.getHtmlEscapingGson().fromJson(json, Map.class);
		}catch(Exception ex) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "数据不是json", this.getSignKey());
			return ;
		}
		((DnctChannelBoardActtion) action).handleJsonMessageMap(jsonMap, json);
		TransferRpcUtil.doSimpleResponse(request, "SUCCESS", "SUCCESS", this.getSignKey());
	}

	/**
	 * Takes a card-swipe session uploaded by a peer host and opens an equivalent local session on
	 * the same channel. If the data is not a card read by a reader of this channel in a waiting
	 * state, or no new session is produced within 5 seconds, a plain SUCCESS is returned; only a
	 * created session yields a reply that carries refSessionId.
	 */
	public void lanUploadPassSession(Receiver request) throws Exception {
		String channelNo = request.getHeaderValue("channelNo");
		if(channelNo == null || channelNo.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少通道号", this.getSignKey());
			return ;
		}
		PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(channel == null) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "非本机管理车道", this.getSignKey());
			return ;
		}
		if(request.getDataLength() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少数据", this.getSignKey());
			return ;
		}
		PassSessionData data;
		try{
			data = GsonBuilder.create().fromJson(new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8"), PassSessionData.class);
		}catch(Exception ex) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "数据不是json", this.getSignKey());
			return ;
		}
		// Card data must have medium type 0 or 1, a non-empty passport number and the number of
		// the reader that detected it; any other data is treated as not a card swipe.
		if(data.getPassportMediumType() == null
			  	|| (data.getPassportMediumType().intValue() != 1 
			  		&& data.getPassportMediumType().intValue() != 0)
			  	|| data.getPassportNumber() == null
			  	|| data.getPassportNumber().length() <= 0
			  	|| data.getDetectCardNoEqNo() == null
			  	|| data.getDetectCardNoEqNo().length() <= 0) {
			// not a card swipe: only a plain SUCCESS is returned
		}else{
			Equipment channelEquipment = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(data.getDetectCardNoEqNo());
			if(channelEquipment == null){
				// unknown reader: only a plain SUCCESS is returned
			}else{
				List<String> channelNos = channelEquipment.getChannelNos();
				// The reader must list this channel among its channels, so a swipe reported for a
				// reader on another lane is ignored.
				if(channelNos == null || !channelNos.contains(channelNo)){
					// reader not on this channel: only a plain SUCCESS is returned
				}else{
					// Only data that is still in WAIT_PAY or OPEN_DIALOG is replayed; data for a
					// finished session is just acknowledged.
					if(SessionState.WAIT_PAY.name().equals(data.getSessionStateName()) || SessionState.OPEN_DIALOG.name().equals(data.getSessionStateName())){
						// The detected-pass event is rebuilt from the uploaded data: medium type 1
						// becomes ID and 0 becomes IC, and the long-distance flag is true only
						// when the data holds Constants.YES_STR.
						DetectedPassEvent detectedPassEvent = new DetectedPassEvent(channelEquipment,
								data.getPassportNumber(),
								data.getPassportMediumType().intValue() == 1 ? DetectedPassEvent.MediaType.ID : DetectedPassEvent.MediaType.IC);
						boolean isLongDistance = Constants.YES_STR.equals(data.getLongDistance());
						detectedPassEvent.setLongDistance(isLongDistance);
						detectedPassEvent.setChannelNo(channelNo);
						// The read event carries the detected-pass event, so listeners see it as a
						// normal card read on this channel with this handler as its source.
						ReadPassportNumberEvent readPassportNumberEvent = new ReadPassportNumberEvent(this, 
								data.getPassportNumber(),
								data.getPassportMediumType(), channelNo);
						readPassportNumberEvent.setDetectedPassEvent(detectedPassEvent);
						
						Collection<PassSession> passSessions = channel.getSessions();
						if(passSessions != null) {
							// Any local swipe session for the same medium type and number that is
							// still waiting is cancelled, its dialog closed and the session
							// invalidated, so the replayed read does not open a second dialog for
							// the same card.
							for(PassSession session : passSessions) {
								if(session.getReadPassportNumberEvent() != null 
										&& session.getPassChannel().isSwipeCard(session)
										&& data.getPassportMediumType().intValue() == session.getReadPassportNumberEvent().getPassportMediumType()
										&& data.getPassportNumber().equals(session.getReadPassportNumberEvent().getPassportNumber())
										&& (SessionState.OPEN_DIALOG == session.getSessionState()
												|| SessionState.WAIT_PAY == session.getSessionState())
									) {
									session.removeCancelPassRecord();
									session.setAttribute("GUI_CANCEL", true);
									session.setSessionState(SessionState.CANCELED);
									ConfirmPassDialogCallback callback =  ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
									if(callback != null) {
										callback.doClosePassDialog(session);
									}
									channel.invalidateSession(session);
								}
							}
						}
						// The uploaded data and a new future are attached to the event before it
						// is thrown; a listener is expected to build the session from this data
						// and complete the future with it.
						readPassportNumberEvent.setPassSessionData(data);
						OperationFutureHandler<PassSession> xf = ServiceUtil.getServiceContext().createOperationFuture();
						readPassportNumberEvent.setSetPassSessionDataHandler(xf);
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(readPassportNumberEvent);
						try{
							// Blocks this handler for at most 5000 ms; a timeout or any other
							// failure is logged and the method falls through to the plain SUCCESS
							// reply.
							PassSession newPassSession = xf.get(5000, TimeUnit.MILLISECONDS);
							if(newPassSession != null){
								String srcHostNo = request.getHeaderValue("srcHostNo");
								// The peer's session id is stored under a key that includes the
								// peer's host number, so one local session can keep ids from more
								// than one peer.
								newPassSession.setAttribute("SLAVE_HOST_SESSIONID_" + srcHostNo, String.valueOf(data.getSessionId()));
								
								ResponseSender response = TransferRpcUtil.createBasicResponse(request, "SUCCESS", "SUCCESS");
								response.setHeader("refSessionId", String.valueOf(newPassSession.getSessionId()));
								String signKey = this.getSignKey();
								// This reply is signed only when a sign key is configured; with an
								// empty key it is sent unsigned.
								if(signKey != null && signKey.length() >0){
									String sign = HMPNetDataSignTool.getSign(response, signKey);
									response.setHeader("sign", sign);
								}
								response.doResponse(null, null);
								// The finally block below still runs after this return, so the
								// event is cleared on both paths.
								return ;
							}
						}catch(Exception ex){
							ServiceLog.getLog().error("处理刷卡弹框异常", ex);
						}finally{
							// Detaching the data and future keeps the event object from carrying
							// them after this request.
							readPassportNumberEvent.setPassSessionData(null);
							readPassportNumberEvent.setSetPassSessionDataHandler(null);
						}
					}
				}
			}
		}
		TransferRpcUtil.doSimpleResponse(request, "SUCCESS", "SUCCESS", this.getSignKey());
	}

	/**
	 * Replays a scan confirmation that a peer host made on a waiting session, opening a local
	 * session for the scanned code on this channel. Headers passportNumber and mediumType must
	 * match the JSON body exactly; any mismatch, or a body that is not JSON, gives PARAM_ERROR
	 * before anything is changed.
	 */
	public void lanScanConfirm(Receiver request) throws Exception {
		String channelNo = request.getHeaderValue("channelNo");
		if(channelNo == null || channelNo.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少通道号", this.getSignKey());
			return ;
		}
		PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
		if(channel == null) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "非本机管理车道", this.getSignKey());
			return ;
		}
		if(request.getDataLength() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少数据", this.getSignKey());
			return ;
		}
		PassSessionData passSessionData;
		try{
			passSessionData = GsonBuilder.create().fromJson(new String(request.getData(), request.getDataOffset(), request.getDataLength(), "UTF-8"), PassSessionData.class);
		}catch(Exception ex) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "数据不是json", this.getSignKey());
			return ;
		}
		String passportNumber = request.getHeaderValue("passportNumber");
		String _mediumType = request.getHeaderValue("mediumType");
		if(passportNumber == null || passportNumber.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少passportNumber", this.getSignKey());
			return ;
		}
		if(_mediumType == null || _mediumType.length() == 0) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "缺少mediumType", this.getSignKey());
			return ;
		}
		// The header number is compared with the number in the body, so for example header A123
		// with body A124 is rejected.
		if(!passportNumber.equals(passSessionData.getPassportNumber())) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "passportNumber与数据的不匹配", this.getSignKey());
			return ;
		}
		int mediumType ;
		try{
			mediumType = Integer.parseInt(_mediumType);
		}catch(Exception ex) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "无效mediumType", this.getSignKey());
			return ;
		}
		// A body without a medium type is rejected here, before its intValue is used in the
		// session loop below.
		if(passSessionData.getPassportMediumType() == null
				|| mediumType != passSessionData.getPassportMediumType()) {
			TransferRpcUtil.doSimpleResponse(request, "PARAM_ERROR", "mediumType与数据的不匹配", this.getSignKey());
			return ;
		}
		String scanCode = request.getHeaderValue("scanCode");
		String plateNumber = request.getHeaderValue("plateNumber");
		String forceTemp = request.getHeaderValue("forceTemp");
		// Only data in WAIT_PAY or OPEN_DIALOG leads to a replay; scanCode, plateNumber and
		// forceTemp are copied from headers, and forceTemp counts only when it equals
		// Constants.YES_STR.
		if(SessionState.WAIT_PAY.name().equals(passSessionData.getSessionStateName())
			|| SessionState.OPEN_DIALOG.name().equals(passSessionData.getSessionStateName())){
			// Unlike lanUploadPassSession, the event's source is the channel and it is marked as a
			// user scan.
			ReadPassportNumberEvent readPassportNumberEvent = new ReadPassportNumberEvent(channel, 
					passportNumber,
					mediumType, channelNo);
			readPassportNumberEvent.setScanCode(scanCode);
			readPassportNumberEvent.setPlateNumber(plateNumber);
			readPassportNumberEvent.setUserScan(true);
			readPassportNumberEvent.setForceTemp(Constants.YES_STR.equals(forceTemp));

			Collection<PassSession> passSessions = channel.getSessions();
			if(passSessions != null) {
				// Waiting sessions that were read with the same medium type and number are
				// cancelled, closed and invalidated; unlike the card upload, this match does not
				// require isSwipeCard.
				for(PassSession session : passSessions) {
					if(session.getReadPassportNumberEvent() != null 
							&& passSessionData.getPassportMediumType().intValue() == session.getReadPassportNumberEvent().getPassportMediumType()
							&& passSessionData.getPassportNumber().equals(session.getReadPassportNumberEvent().getPassportNumber())
							&& (SessionState.OPEN_DIALOG == session.getSessionState()
									|| SessionState.WAIT_PAY == session.getSessionState())
						) {
						session.removeCancelPassRecord();
						session.setAttribute("GUI_CANCEL", true);
						session.setSessionState(SessionState.CANCELED);
						ConfirmPassDialogCallback callback =  ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
						if(callback != null) {
							callback.doClosePassDialog(session);
						}
						channel.invalidateSession(session);
					}
				}
			}
			// As in lanUploadPassSession, a listener must complete the future with the new session
			// within 5000 ms for refSessionId to be returned.
			readPassportNumberEvent.setPassSessionData(passSessionData);
			OperationFutureHandler<PassSession> xf = ServiceUtil.getServiceContext().createOperationFuture();
			readPassportNumberEvent.setSetPassSessionDataHandler(xf);
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(readPassportNumberEvent);
			try{
				PassSession newPassSession = xf.get(5000, TimeUnit.MILLISECONDS);
				if(newPassSession != null){
					String srcHostNo = request.getHeaderValue("srcHostNo");
					// Records the peer's session id on the new session under a key built from the
					// peer's host number, as the card upload does.
					newPassSession.setAttribute("SLAVE_HOST_SESSIONID_" + srcHostNo, String.valueOf(passSessionData.getSessionId()));

					ResponseSender response = TransferRpcUtil.createBasicResponse(request, "SUCCESS", "SUCCESS");
					response.setHeader("refSessionId", String.valueOf(newPassSession.getSessionId()));
					String signKey = this.getSignKey();
					if(signKey != null && signKey.length() >0){
						String sign = HMPNetDataSignTool.getSign(response, signKey);
						response.setHeader("sign", sign);
					}
					response.doResponse(null, null);
					return ;
				}
			}catch(Exception ex){
				ServiceLog.getLog().error("处理扫码弹框异常", ex);
			}finally{
				readPassportNumberEvent.setPassSessionData(null);
				readPassportNumberEvent.setSetPassSessionDataHandler(null);
			}
		}
	}

	/**
	 * Sends a confirm-pass operation to a peer host and returns a future that holds a code and a
	 * message. The future ends with SUCCESS, the peer's own respCode, SEND_ERROR, RESP_ERROR or
	 * RESP_TIMOUT; an exception while building the request is set on the future instead of being
	 * thrown.
	 */
	public static OperationFuture<KeyValueEntry<String, String>> doLanConfirmPassOption(final String remoteHostNo,
			InetSocketAddress lanRemoteAddress, Map<String, String> paramMap,
			PassSessionData passSessionData) {
		final OperationFutureHandler<KeyValueEntry<String, String>> entryHandler = ServiceUtil.getServiceContext().createOperationFuture();
		try{
			// Each call opens its own LAN UDP connection to the given address.
			RemoteConnection connection = ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(lanRemoteAddress);
			RequestSender requestSender = connection.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "lanConfirmPassOption");
			requestSender.setHeader("srcHostNo", ServiceUtil.getServiceContext().getLocalHostNo());
			requestSender.setHeader("destHostNo", remoteHostNo);
			// Every paramMap entry becomes a header, so a key such as op or srcHostNo in the map
			// would replace the value set above.
			for(Map.Entry<String, String> entry : paramMap.entrySet()) {
				requestSender.setHeader(entry.getKey(), entry.getValue());
			}
			if(passSessionData != null) {
				byte[] data = GsonBuilder.create().toJson(passSessionData).getBytes("UTF-8");
				requestSender.setSendData(data);
			}
			// A new 16-character random value is added to each request before signing.
			requestSender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			// The sign is computed last, after every header and the optional body are in place,
			// using the carpark's LAN sign key.
			requestSender.setHeader("sign", HMPNetDataSignTool.getSign(requestSender, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));
			requestSender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable exception) {
					// A failed send ends the future with SEND_ERROR, so callers waiting on it are
					// not left waiting for the timeout.
					entryHandler.setResult(new KeyValueEntry<String, String>("SEND_ERROR", "发送异常"));
				}
				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {
				@Override
				public void doReceiver(Receiver receiver, int sendId) throws Exception {
					try{
						String respCode = receiver.getHeaderValue("respCode");
						// A reply without respCode ends as RESP_ERROR rather than being treated as
						// success.
						if(respCode == null || respCode.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, String>("RESP_ERROR", "缺少响应码"));
							return ;
						}
						// A reply that is not SUCCESS is returned with its own code and message
						// before any signature check; an empty respMsg becomes a text that names
						// the code.
						if(!"SUCCESS".equals(respCode)) {
							String respMsg = receiver.getHeaderValue("respMsg");
							if(respMsg == null || respMsg.length() == 0) {
								respMsg = "错误代码：" + respCode;
							}
							entryHandler.setResult(new KeyValueEntry<String, String>(respCode, respMsg));
							return ;
						}
						// Only SUCCESS replies must carry a sign, which is recomputed from the
						// receiver with the same LAN key and compared as a string.
						String sign = receiver.getHeaderValue("sign");
						if(sign == null || sign.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, String>("RESP_ERROR", "响应缺少签名"));
							return ;
						}
						String checkSign = HMPNetDataSignTool.getSign(receiver, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
						if(!sign.equals(checkSign)) {
							entryHandler.setResult(new KeyValueEntry<String, String>("RESP_ERROR", "响应签名校验错误"));
							return ;
						}
						entryHandler.setResult(new KeyValueEntry<String, String>("SUCCESS", "操作成功"));
					}catch(Exception ex){
						// An exception while reading the reply is set on the future, so a caller's
						// get sees it rather than waiting for a timeout.
						entryHandler.setException(ex);
					}
				}

				@Override
				public void onWaitTimeout() throws Exception {
					// When no reply arrives within the wait time given below, the future ends with
					// RESP_TIMOUT and the message 响应超时.
					entryHandler.setResult(new KeyValueEntry<String, String>("RESP_TIMOUT", "响应超时"));
				}

				@Override
				public long getWaitTimeoutMills() {
					// The receive callback waits 5000 ms for this operation.
					return 5000;
				}
			});
		}catch(Exception ex){
			entryHandler.setException(ex);
		}
		return entryHandler;
	}
	
	/**
	 * Asks a peer host to open a gate and returns a code/message future. It is built and checked
	 * in the same order as doLanConfirmPassOption but sends no body and waits 6000 ms.
	 */
	public static OperationFuture<KeyValueEntry<String, String>> doLanOpenGate(final String remoteHostNo,
			InetSocketAddress lanRemoteAddress, Map<String, String> paramMap) {
		final OperationFutureHandler<KeyValueEntry<String, String>> entryHandler = ServiceUtil.getServiceContext().createOperationFuture();
		try{
			RemoteConnection connection = ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(lanRemoteAddress);
			RequestSender requestSender = connection.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "lanOpenGate");
			requestSender.setHeader("srcHostNo", ServiceUtil.getServiceContext().getLocalHostNo());
			requestSender.setHeader("destHostNo", remoteHostNo);
			for(Map.Entry<String, String> entry : paramMap.entrySet()) {
				requestSender.setHeader(entry.getKey(), entry.getValue());
			}
			requestSender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			requestSender.setHeader("sign", HMPNetDataSignTool.getSign(requestSender, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));
			requestSender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable exception) {
					entryHandler.setResult(new KeyValueEntry<String, String>("SEND_ERROR", "发送异常"));
				}
				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {
				@Override
				public void doReceiver(Receiver receiver, int sendId) throws Exception {
					try{
						String respCode = receiver.getHeaderValue("respCode");
						if(respCode == null || respCode.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, String>("RESP_ERROR", "缺少响应码"));
							return ;
						}
						if(!"SUCCESS".equals(respCode)) {
							String respMsg = receiver.getHeaderValue("respMsg");
							if(respMsg == null || respMsg.length() == 0) {
								respMsg = "错误代码：" + respCode;
							}
							entryHandler.setResult(new KeyValueEntry<String, String>(respCode, respMsg));
							return ;
						}
						String sign = receiver.getHeaderValue("sign");
						if(sign == null || sign.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, String>("RESP_ERROR", "响应缺少签名"));
							return ;
						}
						String checkSign = HMPNetDataSignTool.getSign(receiver, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
						if(!sign.equals(checkSign)) {
							entryHandler.setResult(new KeyValueEntry<String, String>("RESP_ERROR", "响应签名校验错误"));
							return ;
						}
						entryHandler.setResult(new KeyValueEntry<String, String>("SUCCESS", "操作成功"));
					}catch(Exception ex){
						entryHandler.setException(ex);
					}
				}

				@Override
				public void onWaitTimeout() throws Exception {
					entryHandler.setResult(new KeyValueEntry<String, String>("RESP_TIMOUT", "响应超时"));
				}

				@Override
				public long getWaitTimeoutMills() {
					// Gate opening is given 6000 ms, a second longer than the confirm operation.
					return 6000;
				}
			});
		}catch(Exception ex){
			entryHandler.setException(ex);
		}
		return entryHandler;
	}
	
	/**
	 * Asks a peer host to start a manual confirm session and returns a future holding a message
	 * and PassSessionData. The key is SUCCESS only when a signed reply carries a body that parses;
	 * every failure puts a readable message in the key and null in the value, so callers must test
	 * for SUCCESS rather than for a code such as RESP_ERROR.
	 */
	public static OperationFuture<KeyValueEntry<String, PassSessionData>> doLanStartManualConfirmSession(final String remoteHostNo,
			InetSocketAddress lanRemoteAddress, Map<String, String> paramMap) {
		final OperationFutureHandler<KeyValueEntry<String, PassSessionData>> entryHandler = ServiceUtil.getServiceContext().createOperationFuture();
		try{
			RemoteConnection connection = ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(lanRemoteAddress);
			RequestSender requestSender = connection.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "lanStartManualConfirmSession");
			requestSender.setHeader("srcHostNo", ServiceUtil.getServiceContext().getLocalHostNo());
			requestSender.setHeader("destHostNo", remoteHostNo);
			for(Map.Entry<String, String> entry : paramMap.entrySet()) {
				requestSender.setHeader(entry.getKey(), entry.getValue());
			}
			requestSender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			requestSender.setHeader("sign", HMPNetDataSignTool.getSign(requestSender, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));
			requestSender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable exception) {
					entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("发送异常", null));
				}
				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {
				@Override
				public void doReceiver(Receiver receiver, int sendId) throws Exception {
					try{
						String respCode = receiver.getHeaderValue("respCode");
						if(respCode == null || respCode.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应码", null));
							return ;
						}
						if(!"SUCCESS".equals(respCode)) {
							String respMsg = receiver.getHeaderValue("respMsg");
							if(respMsg == null || respMsg.length() == 0) {
								respMsg = "错误代码：" + respCode;
							}
							// Unlike the code/message senders, a failed reply gives only its
							// message here, with the respCode shown inside it only when respMsg is
							// empty.
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>(respMsg, null));
							return ;
						}
						String sign = receiver.getHeaderValue("sign");
						if(sign == null || sign.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应缺少签名", null));
							return ;
						}
						String checkSign = HMPNetDataSignTool.getSign(receiver, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
						if(!sign.equals(checkSign)) {
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应签名校验错误", null));
							return ;
						}
						// A signed SUCCESS reply must still carry data; an empty body gives a
						// failure message instead of a null result.
						if(receiver.getData() == null || receiver.getData().length == 0 || receiver.getDataLength() == 0){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应放行数据", null));
							return ;
						}
						PassSessionData passSessionData;
						try{
							passSessionData = GsonBuilder.create().fromJson(new String(receiver.getData(), receiver.getDataOffset(), receiver.getDataLength(), "UTF-8"), PassSessionData.class);
						}catch(Exception ex){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应放行数据格式错误", null));
							return ;
						}
						entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("SUCCESS", passSessionData));
					}catch(Exception ex){
						entryHandler.setException(ex);
					}
				}

				@Override
				public void onWaitTimeout() throws Exception {
					entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应超时", null));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 5000;
				}
			});
		}catch(Throwable ex){
			entryHandler.setException(ex);
		}
		return entryHandler;
	}
	
	/**
	 * Sends a one-way display-pay-session request to a peer, with null callbacks and so no reply
	 * handling. A setup failure is only logged as a warning and is not reported to the caller.
	 */
	public static void doDisplayPaySession(final String remoteHostNo,
			InetSocketAddress lanRemoteAddress, Map<String, String> paramMap) {
		try{
			RemoteConnection connection = ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(lanRemoteAddress);
			RequestSender requestSender = connection.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "displayPaySession");
			requestSender.setHeader("srcHostNo", ServiceUtil.getServiceContext().getLocalHostNo());
			requestSender.setHeader("destHostNo", remoteHostNo);
			for(Map.Entry<String, String> entry : paramMap.entrySet()) {
				requestSender.setHeader(entry.getKey(), entry.getValue());
			}
			requestSender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			requestSender.setHeader("sign", HMPNetDataSignTool.getSign(requestSender, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));
			// With both callbacks null, nothing tells the caller whether the peer received the
			// request.
			requestSender.doRequest(null, null);
		}catch(Exception ex){
			ServiceLog.getLog().warn("播放语音失败！" + ex.getMessage());
		}
	}

	/**
	 * Sends a one-way display-pass-message request to a peer, like doDisplayPaySession. Map
	 * entries with null values are skipped here, so callers may pass optional fields as null
	 * without sending them as headers.
	 */
	public static void doDisplayPassMessage(final String remoteHostNo,
			InetSocketAddress lanRemoteAddress, Map<String, String> paramMap) {
		try{
			RemoteConnection connection = ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(lanRemoteAddress);
			RequestSender requestSender = connection.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "displayPassMessage");
			requestSender.setHeader("srcHostNo", ServiceUtil.getServiceContext().getLocalHostNo());
			requestSender.setHeader("destHostNo", remoteHostNo);
			for(Map.Entry<String, String> entry : paramMap.entrySet()) {
				if(entry.getValue() != null){
					requestSender.setHeader(entry.getKey(), entry.getValue());
				}
			}
			requestSender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			requestSender.setHeader("sign", HMPNetDataSignTool.getSign(requestSender, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));
			requestSender.doRequest(null, null);
		}catch(Exception ex){
			ServiceLog.getLog().warn("播放语音失败！" + ex.getMessage());
		}
	}

	/**
	 * Asks a peer host to update the pass information of a confirm session and returns a
	 * message/PassSessionData future. The reply is checked as in doLanStartManualConfirmSession:
	 * only a signed SUCCESS reply with a body that parses gives SUCCESS and data, and every other
	 * case gives a message and null.
	 */
	public static OperationFuture<KeyValueEntry<String, PassSessionData>> doLanUpdateConfirmPassInfo(final String remoteHostNo,
			InetSocketAddress lanRemoteAddress, Map<String, String> paramMap) {
		final OperationFutureHandler<KeyValueEntry<String, PassSessionData>> entryHandler = ServiceUtil.getServiceContext().createOperationFuture();
		try{
			RemoteConnection connection = ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(lanRemoteAddress);
			RequestSender requestSender = connection.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "lanUpdateConfirmPassInfo");
			requestSender.setHeader("srcHostNo", ServiceUtil.getServiceContext().getLocalHostNo());
			requestSender.setHeader("destHostNo", remoteHostNo);
			for(Map.Entry<String, String> entry : paramMap.entrySet()) {
				requestSender.setHeader(entry.getKey(), entry.getValue());
			}
			requestSender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			requestSender.setHeader("sign", HMPNetDataSignTool.getSign(requestSender, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));
			requestSender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable exception) {
					entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("发送异常", null));
				}
				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {
				@Override
				public void doReceiver(Receiver receiver, int sendId) throws Exception {
					try{
						String respCode = receiver.getHeaderValue("respCode");
						if(respCode == null || respCode.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应码", null));
							return ;
						}
						if(!"SUCCESS".equals(respCode)) {
							String respMsg = receiver.getHeaderValue("respMsg");
							if(respMsg == null || respMsg.length() == 0) {
								respMsg = "错误代码：" + respCode;
							}
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>(respMsg, null));
							return ;
						}
						String sign = receiver.getHeaderValue("sign");
						if(sign == null || sign.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应缺少签名", null));
							return ;
						}
						String checkSign = HMPNetDataSignTool.getSign(receiver, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
						if(!sign.equals(checkSign)) {
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应签名校验错误", null));
							return ;
						}
						if(receiver.getData() == null || receiver.getData().length == 0 || receiver.getDataLength() == 0){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应放行数据", null));
							return ;
						}
						PassSessionData passSessionData;
						try{
							passSessionData = GsonBuilder.create().fromJson(new String(receiver.getData(), receiver.getDataOffset(), receiver.getDataLength(), "UTF-8"), PassSessionData.class);
						}catch(Exception ex){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应放行数据格式错误", null));
							return ;
						}
						entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("SUCCESS", passSessionData));
					}catch(Exception ex){
						entryHandler.setException(ex);
					}
				}

				@Override
				public void onWaitTimeout() throws Exception {
					entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应超时", null));
				}

				@Override
				public long getWaitTimeoutMills() {
					return 5000;
				}
			});
		}catch(Throwable ex){
			entryHandler.setException(ex);
		}
		return entryHandler;
	}

	/**
	 * Asks the peer that owns a channel for the pass result of a plate recognised here and returns
	 * a message/PassSessionData future. Besides respCode and sign, the reply must echo the same
	 * channel number and plate, and its returnCode decides the outcome: 1 gives SUCCESS with data,
	 * 2 gives a key starting with "discard:", and 0 or any other value gives a failure message
	 * with null.
	 */
	public static OperationFuture<KeyValueEntry<String, PassSessionData>> queryPassSessionData(final String remoteHostNo,
																							   InetSocketAddress lanRemoteAddress, String channelNo, String regPlate,long localSessionId,Long cameraRegPlateMills) {
		final OperationFutureHandler<KeyValueEntry<String, PassSessionData>> entryHandler = ServiceUtil.getServiceContext().createOperationFuture();
		try{
			RemoteConnection connection = ServiceUtil.getServiceContext().getLanUdpConnectionFactory().createConnection(lanRemoteAddress);
			RequestSender requestSender = connection.createRequest();
			requestSender.setRequestActionName(ACTION_NAME);
			requestSender.setHeader("op", "obtainChannelPassResult");
			requestSender.setHeader("srcHostNo", ServiceUtil.getServiceContext().getLocalHostNo());
			requestSender.setHeader("destHostNo", remoteHostNo);
			requestSender.setHeader("channelNo",channelNo);
			requestSender.setHeader("regPlate", regPlate);
			// The local session id is sent as refSessionId so that the peer can link its session
			// to this host's session.
			requestSender.setHeader("refSessionId", String.valueOf(localSessionId));
			// The camera recognition time is optional and sent only when known.
			if(cameraRegPlateMills != null){
				requestSender.setHeader("cameraRegPlateMills", cameraRegPlateMills.toString());
			}
			requestSender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
			requestSender.setHeader("sign", HMPNetDataSignTool.getSign(requestSender, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));
			requestSender.doRequest(new SendCallback() {
				@Override
				public void onException(Throwable exception) {
					entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("发送异常", null));
				}
				@Override
				public void onCompleted() {
				}
			}, new ReceiveCallback() {
				@Override
				public void doReceiver(Receiver receiver, int sendId) throws Exception {
					try{
						String respCode = receiver.getHeaderValue("respCode");
						if(respCode == null || respCode.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应码", null));
							return ;
						}
						if(!"SUCCESS".equals(respCode)) {
							String respMsg = receiver.getHeaderValue("respMsg");
							if(respMsg == null || respMsg.length() == 0) {
								respMsg = "错误代码：" + respCode;
							}
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>(respMsg, null));
							return ;
						}
						String sign = receiver.getHeaderValue("sign");
						if(sign == null || sign.length() == 0) {
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应缺少签名", null));
							return ;
						}
						String checkSign = HMPNetDataSignTool.getSign(receiver, ServiceUtil.getServiceContext().getCarpark().getLan_sign_key());
						if(!sign.equals(checkSign)) {
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应签名校验错误", null));
							return ;
						}
						// A reply for a different channel or plate is rejected, so a late reply to
						// an earlier query cannot be taken as the answer to this one.
						String _channelNo = receiver.getHeaderValue("channelNo");
						if(_channelNo == null || _channelNo.length() == 0){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应缺少通道编号", null));
							return ;
						}
						if(!_channelNo.equals(channelNo)){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应的通道编号不一致", null));
							return ;
						}
						String _regPlate = receiver.getHeaderValue("regPlate");
						if(_regPlate == null || _regPlate.length() == 0){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应缺少识别车牌", null));
							return ;
						}
						if(!_regPlate.equals(regPlate)){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应的车牌不一致", null));
							return ;
						}
						String returnCode = receiver.getHeaderValue("returnCode");
						// returnCode is only checked for null; an empty string reaches the final
						// branch and is reported as an unknown code.
						if(returnCode == null){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应状态码", null));
							return ;
						}
						// returnCode 0 means the peer did not detect the plate; the result carries
						// no data.
						if("0".equals(returnCode)){
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("未能检测到车牌", null));
							return ;
						}else if("1".equals(returnCode)){
							if(receiver.getData() == null || receiver.getData().length == 0 || receiver.getDataLength() == 0){
								entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应放行数据", null));
								return ;
							}
							PassSessionData passSessionData;
							try{
								passSessionData = GsonBuilder.create().fromJson(new String(receiver.getData(), receiver.getDataOffset(), receiver.getDataLength(), "UTF-8"), PassSessionData.class);
							}catch(Exception ex){
								entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("缺少响应放行数据格式错误", null));
								return ;
							}
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("SUCCESS", passSessionData));
							return ;
						}else if("2".contentEquals(returnCode)){
							String returnMsg = receiver.getHeaderValue("returnMsg");
							String rk = "discard:" + (returnMsg == null ? "已处理，丢弃车牌" : returnMsg);
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>(rk, null));
							return ;
						}else{
							entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("未知响应状态码：" + returnCode, null));
							return ;
						}
					}catch(Exception ex){
						entryHandler.setException(ex);
					}
				}

				@Override
				public void onWaitTimeout() throws Exception {
					entryHandler.setResult(new KeyValueEntry<String, PassSessionData>("响应超时", null));
				}

				@Override
				public long getWaitTimeoutMills() {
					// This query waits 6500 ms, longer than the other senders in this class.
					return 6500;
				}
			});
		}catch(Throwable ex){
			entryHandler.setException(ex);
		}
		return entryHandler;
	}
}
