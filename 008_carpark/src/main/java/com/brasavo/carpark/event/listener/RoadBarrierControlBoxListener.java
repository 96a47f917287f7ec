/*
 * Handles a road barrier state event that carries a control box open signal and decides how the
 * lane's gate is opened. The event is ignored when it has no source, no such signal or no channel
 * number, when no channel matches, or when the channel has a LAN host state. Handle type 1, a
 * missing confirm dialog session, a session without a plate read event, or a manually triggered
 * read all force an exception pass. Otherwise the waiting confirm dialog session is completed by
 * the post-pass filters, and the dialog is closed whatever the outcome.
 */
package com.brasavo.carpark.event.listener;

import com.brasavo.carpark.ConfirmPassDialogCallback;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.PassSession;
import com.brasavo.carpark.PassSession.SessionState;
import com.brasavo.carpark.event.CarparkEvent;
import com.brasavo.carpark.event.CarparkEventListener;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.equipment.RoadBarrierStateEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.language.L;

/**
 *<p>Function: 车道控制箱收到开闸信号时的处理 <p>
 */
public class RoadBarrierControlBoxListener implements CarparkEventListener{
	
	
	@Override
	public void handleEvent(CarparkEvent<?> event) throws Exception  {
		// Events are delivered by id, so the concrete type is checked before the cast.
		if (event instanceof RoadBarrierStateEvent == false)
		{
			return;
		}
		RoadBarrierStateEvent re =  (RoadBarrierStateEvent) event;
		if (re.getSource() == null)
		{
			return;
		}
		// A null signal set is treated the same as one without CONTROL_BOX_OPEN.
		if( re.getSignals() == null  || re.getSignals().contains(RoadBarrierStateEvent.SignalType.CONTROL_BOX_OPEN) == false)
		{
			return;
		}
		if (re.getChannelNo() == null)
		{
			return;
		}
		//获取该控制箱当前车道的通道信息
		PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(re.getChannelNo());
		if (channel == null)
		{
			return;
		}
		
		if(channel.getLanConnectManageHostState() != null)
		{
			//通道处于本地脱机状态时不处理
			return ;
		}
		
		// Type 1 forces the pass even when a confirm dialog is waiting; any other value goes on to
		// the dialog check below.
		if(re.getControlBoxOpenHandleType() == 1)
		{
			//远程控制车辆直接强制放行
			//远程开闸，强制放行
			try{
				ServiceLog.getLog().warn(new StringBuilder("Lane: ")
									.append(channel.getChannel().getChannel_name())
									.append(", received a remote control opening signal")
									.toString());
			
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,
						new StringBuilder(String.valueOf(channel.getChannel().getChannel_name()))
						.append(": ")
						.append(L.get("receiveRemoteControlTip"))
						.toString(), 2));
			}finally {
				
				// The plate is reused only from a session that was cancelled, so the forced pass
				// is recorded against that vehicle; in every other case it is null.
				PassSession cancelSession = channel.getLastSession();//需要强制放行的session，可能为null
				String regPassPlate = null;
				if(cancelSession != null && cancelSession.getSessionState() == SessionState.CANCELED){
					regPassPlate = cancelSession.getPassPlate();
				}
				// Opens the gate as an exception pass with the localized remote-open reason and
				// the plate found above, or null.
				channel.exceptionPass(false, 0, "1", L.get("remoteControlOpenGate"), regPassPlate, null, null);
				// The state is checked again after the pass call, so only a session still CANCELED
				// at this point is moved to CAR_LEAVING.
				if(cancelSession != null && cancelSession.getSessionState() == SessionState.CANCELED){
					cancelSession.setSessionState(SessionState.CAR_LEAVING);
				}
			}
			return;
		}
		//获取最后一次会话，必须是确认放行对话框，如果不是确认放行对话框，则按远程放行处理
		PassSession session= channel.getLastConfirmDialogSession();
		// Besides a missing dialog session, a session without a plate read event or with a
		// manually triggered read is also handled as a forced remote pass.
		if(session == null || session.getReadPassportNumberEvent() == null || session.getReadPassportNumberEvent().isManualTrigger())
		{
			//远程控制车辆直接强制放行
			//远程开闸，强制放行
			try{
				ServiceLog.getLog().warn(new StringBuilder("Lane: ")
									.append(channel.getChannel().getChannel_name())
									.append(", received a remote control opening signal")
									.toString());
			
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,
						new StringBuilder(String.valueOf(channel.getChannel().getChannel_name()))
						.append(": ")
						.append(L.get("receiveRemoteControlTip"))
						.toString(), 2));
			}finally {
				
				PassSession cancelSession = channel.getLastSession();//需要强制放行的session，可能为null
				String regPassPlate = null;
				if(cancelSession != null && cancelSession.getSessionState() == SessionState.CANCELED){
					regPassPlate = cancelSession.getPassPlate();
				}
				channel.exceptionPass(false, 0, "1", L.get("remoteControlOpenGate"), regPassPlate, null, null);
				if(cancelSession != null && cancelSession.getSessionState() == SessionState.CANCELED){
					cancelSession.setSessionState(SessionState.CAR_LEAVING);
				}
			}
			return ;
		}
		// Same logging and notice as the forced path, but the log line marks it as manual confirm
		// processing.
		try{
			ServiceLog.getLog().warn(new StringBuilder("Lane: ")
								.append(channel.getChannel().getChannel_name())
								.append(", received a remote control opening signal, manual confirm processing")
								.toString());
		
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(this,
					new StringBuilder(String.valueOf(channel.getChannel().getChannel_name()))
					.append(": ")
					.append(L.get("receiveRemoteControlTip"))
					.toString(), 2));
		}finally {
			//会话满足所有的条件，则调用后置过滤器，将数据保存入库
			session.setAttribute("CONTROL_BOX_OPEN_POLE", Boolean.TRUE);
			// The CONTROL_BOX_OPEN_POLE attribute is set before this call so the filters run with
			// the session's own confirm filter can see that the pass came from the control box.
			try {
				//执行后置过滤器，保存业务数据
				ServiceUtil.getServiceContext().getPassFilterChain().excecuteBehindPassFilters(session, session.getConfirmPassFilter());
			} catch (Exception  e) {
				ServiceLog.getLog().warn("Save data exception, internal error！", e);
				// On a failure the session is flagged GUI_CANCEL and set to CANCELED, and a notice
				// with the session as source is raised.
				session.setAttribute("GUI_CANCEL", Boolean.TRUE);
				session.setSessionState(SessionState.CANCELED);
				String _message = new StringBuilder(String.valueOf(session.getPassChannel().getChannel().getChannel_name())).append(": ").append(L.get("saveDataError1")).toString();
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(new InformationEvent(session, _message, 4));
			} finally {
				// Runs after success or failure, so the confirm dialog is always closed when a
				// callback is registered.
				ConfirmPassDialogCallback  confirmPassDialogCallback  = ServiceUtil.getServiceContext().getConfirmPassDialogCallback();
				if (confirmPassDialogCallback != null)
				{
					confirmPassDialogCallback.doClosePassDialog(session);
				}
			}
		}
	}

	@Override
	public int[] getIntestEventId() {
		// Registers a single event id; handleEvent still re-checks the type itself.
		return new int[]{363};
	}

}
