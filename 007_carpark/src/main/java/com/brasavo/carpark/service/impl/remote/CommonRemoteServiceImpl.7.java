package com.brasavo.carpark.service.impl.remote;

import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.remote.CommonRemoteService;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.Service;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Service
public class CommonRemoteServiceImpl implements CommonRemoteService {

	@Override
	public Map<String, Object> triggerCameraOpenPole(final Map<String, String> paramMap, Map<String, Object> context) {
		String camera_no = paramMap.get("camera_no");
		String op_soruce = paramMap.get("op_soruce");
		final String op_sourceName;
		// op_soruce selects 0 for LAN, 1 for cloud and 2 for a third-party program. Any other
		// value, including a missing one, gets the generic name. The name appears only in event
		// and pass descriptions.
		if ("0".equals(op_soruce)) {
			op_sourceName = "局域网远程调用";
		} else if ("1".equals(op_soruce)) {
			op_sourceName = "云端远程调用";
		} else if ("2".equals(op_soruce)) {
			op_sourceName = "第三方程序远程调用";
		} else {
			op_sourceName = "远程调用";
		}

		// An empty camera_no is treated the same as a missing one.
		if (camera_no != null && camera_no.length() != 0) {
			Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camera_no);
			if (eq == null) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "无效相机编号,或非本机管理相机编号");
				return resultMap;
			}

			// 33: plate recognition camera
			if (eq.getType() != 33) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "无效相机编号");
				return resultMap;
			}

			EquipmentAction action = eq.getEquipmentAction();
			// Only equipment whose action is a RoadBarrierAction can move the pole. This also
			// rejects a null action.
			if (!(action instanceof RoadBarrierAction)) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "该相机不支持此操作");
				return resultMap;
			}

			boolean success = false;
			String opMsg = null;
			RoadBarrierAction raction = (RoadBarrierAction) action;
			OperationFuture<Integer> opF = raction.doRaisePoleAction();
			try {
				// Waits at most 5 seconds for the barrier to answer. A null result is reported as
				// a timeout, 0 as success, and any other code as failure.
				Integer resultCode = opF.get(5L, TimeUnit.SECONDS);
				if (resultCode == null) {
					// 响应超时
					opMsg = "操作超时";
				} else if (resultCode.intValue() == 0) {
					success = true;
					opMsg = "操作成功";
				} else {
					opMsg = "操作失败";
				}
			} catch (Exception ex) {
				// An exception held by the future is preferred over the one thrown by get(). A
				// TimeoutException stored there also counts as a timeout.
				if (opF.getException() != null) {
					if (opF.getException() instanceof TimeoutException) {
						opMsg = "操作超时";
					} else {
						opMsg = "操作失败！原因：" + opF.getException().getMessage();
					}
				} else {
					String ex_msg = ex.getMessage();
					// A null or empty exception message becomes "未知" so the reason text is never
					// blank.
					if (ex_msg == null || ex_msg.length() == 0) {
						ex_msg = "未知";
					}
					opMsg = "操作失败！原因：" + ex_msg;
				}
			}

			Map<String, Object> resultMap = new LinkedHashMap<>();
			// responseCode and responseMsg are always "0"/SUCCESS, even when the barrier fails.
			// Callers must read opType and opMsg for the real outcome.
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			if (success) {
				resultMap.put("opType", "SUCCESS");
				resultMap.put("opMsg", "操作成功");
				// The information event is raised synchronously and only after a confirmed raise.
				// Failed attempts produce no event.
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, op_sourceName + "对车牌识别相机 " + eq.getName() + "[" + eq.getIp() + "] 进行了一次起杆操作", 1));
			} else {
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", opMsg);
			}
			return resultMap;

		} else {
			Map<String, Object> resultMap = new LinkedHashMap<>();
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			resultMap.put("opType", "PARAM_ERROR");
			// This branch runs only when camera_no is null or empty. The message therefore ends in
			// "null" or in nothing at all.
			resultMap.put("opMsg", "缺少参数：" + camera_no);
			return resultMap;
		}

	}



	@Override
	public Map<String, Object> triggerCameraDownPole(final Map<String, String> paramMap, Map<String, Object> context) {
		String camera_no = paramMap.get("camera_no");
		String op_soruce = paramMap.get("op_soruce");
		final String op_sourceName;
		if ("0".equals(op_soruce)) {
			op_sourceName = "局域网远程调用开闸";
		} else if ("1".equals(op_soruce)) {
			op_sourceName = "云端远程调用开闸";
		} else if ("2".equals(op_soruce)) {
			op_sourceName = "第三方程序远程调用开闸";
		} else {
			op_sourceName = "远程调用开闸";
		}

		if (camera_no != null && camera_no.length() != 0) {
			Equipment eq = ServiceUtil.getServiceContext().getEquipmentManager().getByEquipmentNo(camera_no);
			if (eq == null) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "无效相机编号,或非本机管理相机编号");
				return resultMap;
			}

			// 33: plate recognition camera
			if (eq.getType() != 33) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "无效相机编号");
				return resultMap;
			}

			EquipmentAction action = eq.getEquipmentAction();
			if (!(action instanceof RoadBarrierAction)) {
				Map<String, Object> resultMap = new LinkedHashMap<>();
				resultMap.put("responseCode", "0");
				resultMap.put("responseMsg", "SUCCESS");
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", "该相机不支持此操作");
				return resultMap;
			}

			boolean success = false;
			String opMsg = null;
			RoadBarrierAction raction = (RoadBarrierAction) action;
			OperationFuture<Integer> opF = raction.doDownPoleAction();
			try {
				Integer resultCode = opF.get(5L, TimeUnit.SECONDS);
				if (resultCode == null) {
					// 响应超时
					opMsg = "操作超时";
				} else if (resultCode.intValue() == 0) {
					success = true;
					opMsg = "操作成功";
				} else {
					opMsg = "操作失败";
				}
			} catch (Exception ex) {
				if (opF.getException() != null) {
					if (opF.getException() instanceof TimeoutException) {
						opMsg = "操作超时";
					} else {
						opMsg = "操作失败！原因：" + opF.getException().getMessage();
					}
				} else {
					String ex_msg = ex.getMessage();
					if (ex_msg == null || ex_msg.length() == 0) {
						ex_msg = "未知";
					}
					opMsg = "操作失败！原因：" + ex_msg;
				}
			}

			Map<String, Object> resultMap = new LinkedHashMap<>();
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			if (success) {
				resultMap.put("opType", "SUCCESS");
				resultMap.put("opMsg", "操作成功");
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this, op_sourceName + "对车牌识别相机 " + eq.getName() + "[" + eq.getIp() + "] 进行了一次落杆操作", 1));
				
				// After a successful lowering, an exception pass is recorded on the camera's first
				// channel. A camera with no channels, or whose channel is unknown, skips this
				// step.
				List<String> channelIst = eq.getChannelNos();
				if (channelIst != null && !channelIst.isEmpty()) {
					String channelNo = channelIst.get(0);
					final PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(channelNo);
					if (passChannel != null) {
						final String userCode = "ORTHER_APP_USER_CODE";
						final String userName = "第三方应用";
						final String des = op_sourceName;
						// The pass is recorded on the work thread pool. The response is returned
						// without waiting for it, so its outcome never affects opType.
						ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
							@Override
							public void run() {
								// The last session is captured before exceptionPass runs. A
								// canceled session's plate is attached to the pass record;
								// otherwise the plate stays null.
								PassSession cancelSession = passChannel.getLastSession();
								String plate = null;
								if (cancelSession != null && cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
									plate = cancelSession.getPassPlate();
								}
								passChannel.exceptionPass(false, 0, "0", des, plate, userCode, userName);
								// The state is checked again after exceptionPass. A session that
								// is still CANCELED is then moved to CAR_LEAVING, so it is treated
								// as if the gate had opened.
								if (cancelSession != null && cancelSession.getSessionState() == PassSession.SessionState.CANCELED) {
									// 当作已开闸
									cancelSession.setSessionState(PassSession.SessionState.CAR_LEAVING);
								}						
							}														
						});
					}
				}
				
			} else {
				resultMap.put("opType", "OP_ERROR");
				resultMap.put("opMsg", opMsg);
			}
			return resultMap;

		} else {
			Map<String, Object> resultMap = new LinkedHashMap<>();
			resultMap.put("responseCode", "0");
			resultMap.put("responseMsg", "SUCCESS");
			resultMap.put("opType", "PARAM_ERROR");
			resultMap.put("opMsg", "缺少参数：" + camera_no);
			return resultMap;
		}

	}

}
