/*
 * Handles a remote-control open signal at a road barrier, subscribing to one event id and acting
 * only on barrier-state events that carry the CONTROL_BOX_OPEN signal and name a channel. It
 * resolves the channel through the pass-channel manager and skips channels that report a LAN
 * manage-host state. When the event's handling type is 1, or no automatically read confirm-dialog
 * session is pending, it logs the lift as illegal, raises a level-3 information event and records
 * an exception pass. Otherwise it treats the open as a manual confirmation of the pending session,
 * runs the post-confirm pass filters and closes the confirm dialog through the registered
 * callback.
 */
package com.brasavo.carpark.event.listener;

import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.charge.Cost;
import com.brasavo.carpark.dto.CarparkEscapeOrder;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.equipment.RoadBarrierStateEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;

/**
 * 遥控器开闸信号的通道非法处理
 * 
 */
public class RoadBarrierControlBoxListener implements CarparkEventListener {

	@Override
	public int[] getIntestEventId() {
		return new int[] { 363 };
	}

	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception {
		// Other event types can arrive through the listener manager, so they are ignored rather
		// than cast.
		if (!(event instanceof RoadBarrierStateEvent))
			return;
		RoadBarrierStateEvent re = (RoadBarrierStateEvent) event;
		if (re.getSource() == null || re.getSignals() == null
				|| !re.getSignals().contains(RoadBarrierStateEvent.SignalType.CONTROL_BOX_OPEN))
			return;
		if (re.getChannelNo() == null)
			return;
		PassChannel channel = ServiceUtil.getServiceContext()
				.getPassChannelManager().getPassChannel(re.getChannelNo());
		if (channel == null)
			return;
		// 联网管理主机通道不处理遥控器非法抬杆
		if (channel.getLanConnectManageHostState() != null)
			return;
		// Type 1 always counts as an illegal lift; any other type first checks whether a confirm
		// dialog is waiting.
		if (re.getControlBoxOpenHandleType() == 1) {
			try {
				ServiceLog
						.getLog()
						.warn(new StringBuilder("通道:")
								.append(channel.getChannel().getChannel_name())
								.append(",接收到一个遥控器开闸起杆信号，非法起杆").toString());
				ServiceUtil
						.getServiceContext()
						.getCarparkEventListenerManager()
						.syncThrowEvent(
								new InformationEvent(this, "检测到遥控器开闸，非法起杆",
										3));
			} finally {
				// The finally block records the exception pass even if logging or raising the
				// event throws.
				PassSession cancelSession = channel.getLastSession();
				String plate = null;
				// The plate is taken only from a session that was canceled, so the exception
				// record can name the car that had been refused; otherwise it is null.
				if (cancelSession != null
						&& cancelSession.getSessionState() == PassSession.SessionState.CANCELED)
					plate = cancelSession.getPassPlate();
				channel.exceptionPass(false, 0/* 不是人工确认放行 */,
						"1",
						"道闸遥控器开闸",
						plate);
				// After the exception pass, a canceled session moves to CAR_LEAVING.
				if (cancelSession != null
						&& cancelSession.getSessionState() == PassSession.SessionState.CANCELED)
					cancelSession.setSessionState(PassSession.SessionState.CAR_LEAVING);
			}
		} else {
			PassSession session = channel
					.getLastConfirmDialogSession();
			// A missing session or read event, or a read that was triggered manually, means no
			// automatic recognition is waiting, so the lift is illegal.
			if (session == null || session.getReadPassportNumberEvent() == null
					|| session.getReadPassportNumberEvent().isManualTrigger()) {
				try {
					ServiceLog
							.getLog()
							.warn(new StringBuilder("通道:")
									.append(channel.getChannel()
											.getChannel_name())
									.append(",接收到一个遥控器开闸起杆信号，非法起杆").toString());
					ServiceUtil
							.getServiceContext()
							.getCarparkEventListenerManager()
							.syncThrowEvent(
									new InformationEvent(this, "检测到遥控器开闸，非法起杆",
											3));
				} finally {
					PassSession cancelSession = channel.getLastSession();
					String plate = null;
					if (cancelSession != null
							&& cancelSession.getSessionState() == PassSession.SessionState.CANCELED)
						plate = cancelSession.getPassPlate();
					channel.exceptionPass(
							false,
							0/* 不是人工确认放行 */,
							"1",
							"道闸遥控器开闸",
							plate);
					if (cancelSession != null
							&& cancelSession.getSessionState() == PassSession.SessionState.CANCELED)
						cancelSession.setSessionState(PassSession.SessionState.CAR_LEAVING);
				}
			} else {
				// 自动识别的待确认会话：当作人工确认放行
				try {
					ServiceLog
							.getLog()
							.warn(new StringBuilder("通道:")
									.append(channel.getChannel().getChannel_name())
									.append(",接收到一个遥控器开闸起杆信号，当人工确认处理").toString());
					ServiceUtil
							.getServiceContext()
							.getCarparkEventListenerManager()
							.syncThrowEvent(
									new InformationEvent(this, "检测到遥控器开闸，当人工确认放行",
											3));
				} finally {
					// The flag marks the session as released by the remote control.
					session.setAttribute("CONTROL_BOX_OPEN_POLE",
							Boolean.TRUE);
					Cost cost = (Cost) session.getAttribute("pass_cost");
					CarparkEscapeOrder escapeOrder = (CarparkEscapeOrder) session
							.getAttribute("ESCAPE_ORDER");
					// For example, a pending escape order with a cash cost of 5 is replaced by an
					// empty Cost, and the escape-order attributes are removed, so the release
					// charges nothing.
					if (escapeOrder != null && cost != null
							&& cost.getCash().doubleValue() > 0) {
						cost = new Cost();
						session.setAttribute("pass_cost", cost);
						session.removeAttribute("ESCAPE_ORDER");
						session.removeAttribute("IGNORE_ESCAPE_ORDER_COST");
					}
					try {
						ServiceUtil.getServiceContext().getPassFilterChain()
								.excecuteBehindPassFilters(session,
										session.getConfirmPassFilter());
					} catch (Exception e) {
						ServiceLog.getLog().warn("保存放行数据异常！", e);
						session.setAttribute("GUI_CANCEL", Boolean.TRUE);
						session.setSessionState(PassSession.SessionState.CANCELED);
						String message = new StringBuilder().append(
								session.getPassChannel().getChannel().getChannel_name())
								.append("放行异常！内部错误！").toString();
						ServiceUtil
								.getServiceContext()
								.getCarparkEventListenerManager()
								.syncThrowEvent(
										new InformationEvent(session, message,
												4));
					} finally {
						// The dialog is closed whether the filters succeed or fail; a null
						// callback means no dialog is registered.
						final ConfirmPassDialogCallback callback = ServiceUtil
								.getServiceContext().getConfirmPassDialogCallback();

						if (callback != null)
							callback.doClosePassDialog(session);
					}
				}
			}
		}
	}
}
