/*
 * Controls a road barrier by handing each command to the parent equipment action. That parent is
 * either a barrier action with its own raise, lower and stop, or an IO-control action, which gets
 * a 1000 ms pulse on a configured output IO. A raise or lower that succeeds (result 0) stores the
 * barrier state and a timestamp in shared volatile fields. getEquipmentState reports that stored
 * state for 8 seconds, because this gate has no state detection. Always-open mode is switched only
 * through a DnctChannelBoardActtion parent or set from setAlwaysOpenBoxValue, and result 1 means
 * no parent could serve the command.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.action.IoControlGateAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

/**
 * 带IO的道闸Action，此Action主要功能：
 * <p>1.检测道闸状态</p>
 * <p>2.检查道闸设备的连接状态</p>
 * <p>3.道闸的打开和关闭操作</p>
 * <p>4.设置和关闭常开模式</p>
 */
public class IOBordGateAction extends AbstractEquipmentAction implements RoadBarrierAction,AlwaysOpenAction {
	
	/**
	 * Last known pole state, set by a successful raise or lower, by setPoleSate or by
	 * setAlwaysOpenBoxValue; it stays null until one of these runs.
	 */
	private volatile  EquipmentState equipmentState;
	
	/**
	 * Service-clock time of the last equipmentState update, used for the 8-second reporting
	 * window.
	 */
	private volatile long equipmentStateMills;
	
	private volatile long menuOpenPoleMills;
	
	/**
	 * setAlwaysOpenBoxValue ignores box values that arrive within 1000 ms after this time.
	 */
	private volatile long setRemoteAlwaysOpenMills;
	
	/**
	 * True while always-open is active; getEquipmentState then reports raised, and setAlwaysOpen
	 * skips a request for the mode already in effect.
	 */
	private volatile boolean alwaysOpening;
	
	public IOBordGateAction(Equipment equipment,EquipmentDriver driver){
		setEquipment(equipment);
		setDriver(driver);
	}
	
	/**
	 * Returns the parent only if it is not this object and is a RoadBarrierAction or
	 * IoControlGateAction; the self check keeps delegation from looping back here. Every command
	 * treats null as no device.
	 */
	protected EquipmentAction getRealRoadBarrierAction(){
		EquipmentAction action = getParentEquipmentAction();
		if(action != null && action != this && (action instanceof RoadBarrierAction || action instanceof IoControlGateAction)){
			return action;
		}
		return null;
	}
	
	@Override
	public boolean isWorkingProperly() {
		EquipmentAction action = getRealRoadBarrierAction();
		if(action != null){
			return action.isWorkingProperly();
		}
		return false;
	}
	
	public long getMenuOpenPoleMills(){
		return menuOpenPoleMills;
	}
	
	@Override
	public EquipmentState getEquipmentState() {
		if (!isWorkingProperly()) {
			return EquipmentState.DISCONNECTED;
		}
		EquipmentAction ac = getRealRoadBarrierAction();
		if(ac != null && ac.getEquipment() != null && ac.getEquipment().getAttribute("AlwaysOpen") != null){
			//对于设备自带检测常开状态的，用设备的状态
			return EquipmentState.BARRIER_RAISED_IN_PLACE;
		}
		if(alwaysOpening){
			return EquipmentState.BARRIER_RAISED_IN_PLACE;
		}
		
		//支持状态检测时，直接输出记录的状态值
		if(isSupportStateDetected()){
			return equipmentState;
		}
		if(equipmentState != null && ServiceUtil.getServiceContext().currentTimeMillis() - equipmentStateMills < 8000){
			//8秒内如果有一个明确的起杆或下杆状态，则直接用此状态
			return equipmentState;
		}
		
		// With no fresh recorded state, a connected barrier is assumed to be down.
		return isWorkingProperly() ? EquipmentState.BARRIER_DROPPED_IN_PLACE : EquipmentState.DISCONNECTED;
	}
	
	@Override
	public OperationFuture<Integer> doRaisePoleAction() {
		
		// In always-open mode on a channel board the pole is already up, so the method returns a
		// finished future with 0 and sends no command.
		if(isAlwaysOpen() && getRealRoadBarrierAction() instanceof DnctChannelBoardActtion){
			OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
			f.setResult(0);
			return f;
		}
		
		EquipmentAction action = getRealRoadBarrierAction();
		if (action != null) {
			OperationFuture<Integer> op = null;
			if (action instanceof RoadBarrierAction) {
				op = ((RoadBarrierAction) action).doRaisePoleAction();
			} else if (action instanceof IoControlGateAction) {
				// An index of 0 or below means open_output_io is not configured; op stays null and
				// the method returns 1.
				int ioIndex = getOpenGateIoIndex();
				if (ioIndex > 0) {
					op = ((IoControlGateAction) action).doOutputIo(ioIndex,1000);
				}
			}
			
			if (op != null) {
				// The state is recorded only for result 0 with no exception, and the caller gets
				// the parent's own future.
				op.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

					@Override
					public void waitCompleteTimeout() {

					}

					@Override
					public void operationComplete(OperationFuture<Integer> f) {
						if(f.getException() == null && f.getResult() != null && f.getResult() == 0){
							equipmentState = EquipmentState.BARRIER_RAISED_IN_PLACE;
							equipmentStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
						}
					}
				});
				return op;
			}
		}
		
		OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		f.setResult(1);
		return f;
	}

	@Override
	public OperationFuture<Integer> doDownPoleAction() {
		EquipmentAction action = getRealRoadBarrierAction();
		if (action != null) {
			//关闭常开模式是异步的操作，此函数禁止阻塞
			if(isAlwaysOpen() && getRealRoadBarrierAction() instanceof DnctChannelBoardActtion){
				OperationFutureHandler<Integer> f1 = ServiceUtil.getServiceContext().createOperationFuture();
				OperationFuture<Integer> of = ((DnctChannelBoardActtion) action).doAlwaysOpen(false);
				of.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
					
					@Override
					public void waitCompleteTimeout() {
					}
					
					@Override
					public void operationComplete(OperationFuture<Integer> f) {
						if(!f.isCancelled() && f.getException() == null && f.getResult() != null && f.getResult() == 0){
							alwaysOpening = false;
							OperationFuture<Integer> op = ((DnctChannelBoardActtion) action).doDownPoleAction();
							op.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

								@Override
								public void waitCompleteTimeout() {

								}

								@Override
								public void operationComplete(OperationFuture<Integer> f2) {
									if(f2.getException() == null && f2.getResult() != null && f2.getResult() == 0){
										equipmentState = EquipmentState.BARRIER_DROPPED_IN_PLACE;
										equipmentStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
									}
									
									// The outcome of the down command is copied onto f1:
									// cancellation, exception or result.
									if(f2.isCancelled()){
										f1.cancel(true);
									}else{
										if(f2.getException() != null){
											f1.setException(f2.getException());
										}else{
											f1.setResult(f2.getResult());
										}
									}
								}
							});
						}else{
							// If always-open could not be turned off, an information event is
							// raised and f1 copies that outcome; the pole is not lowered and
							// alwaysOpening stays true.
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(this, equipment.getName()+"：关闭常开模式失败",1));
							
							if(f.isCancelled()){
								f1.cancel(true);
							}else{
								if(f.getException() != null){
									f1.setException(f.getException());
								}else{
									f1.setResult(f.getResult());
								}
							}
						}
					}
				});
				return f1;
			}
			
			OperationFuture<Integer> op = null;
			if (action instanceof RoadBarrierAction) {
				op = ((RoadBarrierAction) action).doDownPoleAction();
			} else if (action instanceof IoControlGateAction) {
				int ioIndex = getCloseGateIoIndex();
				if (ioIndex > 0) {
					op = ((IoControlGateAction) action).doOutputIo(ioIndex,1000);
				}
			}
			
			if (op != null) {
				op.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {

					@Override
					public void waitCompleteTimeout() {

					}

					@Override
					public void operationComplete(OperationFuture<Integer> f) {
						if(f.getException() == null && f.getResult() != null && f.getResult() == 0){
							equipmentState = EquipmentState.BARRIER_DROPPED_IN_PLACE;
							equipmentStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
						}
					}
				});
				return op;
			}
		}
		
		OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		f.setResult(1);
		return f;
	}

	@Override
	public OperationFuture<Integer> doStopPoleAction() {
		EquipmentAction action = getRealRoadBarrierAction();
		if (action == null) {
			OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
			f.setResult(1);
			return f;
		}
		
		if (action instanceof RoadBarrierAction) {
			return ((RoadBarrierAction) action).doStopPoleAction();
		}
		
		OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
		f.setResult(1);
		return f;
	}

	@Override
	public boolean isSupportStopPole() {
		EquipmentAction eAction = getRealRoadBarrierAction();
		if (eAction == null) {
			return false;
		}
		if (eAction instanceof RoadBarrierAction) {
			return ((RoadBarrierAction) eAction).isSupportStopPole();
		}
		return false;
	}
	
	/**
	 * A missing config key gives 0, which callers treat as not configured.
	 */
	private int getOpenGateIoIndex() {
		Integer configValue = equipment.getEquipmentConfig().getConfigIntValue("open_output_io");
		if (configValue != null) {
			return configValue.intValue();
		}
		return 0;
	}

	private int getCloseGateIoIndex() {
		Integer configValue = equipment.getEquipmentConfig().getConfigIntValue("close_output_io");
		if (configValue != null) {
			return configValue.intValue();
		}
		return 0;
	}
	
	@Override
	public boolean isSupportDownPole() {
		EquipmentAction eAction = getRealRoadBarrierAction();
		if (eAction == null) {
			return false;
		}
		if (eAction instanceof RoadBarrierAction) {
			return ((RoadBarrierAction) eAction).isSupportDownPole();
		} else if (eAction instanceof IoControlGateAction) {
			int closeIndex = getCloseGateIoIndex();
			if (closeIndex > 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public void setPoleSate(EquipmentState state) {
		if(state == null){
			return;
		}
		equipmentState = state;
		equipmentStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
	}
	
	@Override
	public void setAlwaysOpen(boolean alwaysOpen) {
		EquipmentAction eAction = getRealRoadBarrierAction();
		if (eAction == null) {
			return;
		}
		if(alwaysOpen){
			if(alwaysOpening){
				return;
			}
			
		}else if(!alwaysOpen && !alwaysOpening){
			return;
		}
		
		if(eAction instanceof DnctChannelBoardActtion){
			OperationFuture<Integer> of = ((DnctChannelBoardActtion) eAction).doAlwaysOpen(alwaysOpen);
			of.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
				
				@Override
				public void waitCompleteTimeout() {
					
				}
				
				@Override
				public void operationComplete(OperationFuture<Integer> f) {
					if(f.isCancelled() || f.getException() != null || f.getResult() == null || f.getResult() != 0){
						if(alwaysOpen){
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
							.syncThrowEvent(new InformationEvent(this, equipment.getName()+"：打开常开模式失败",1));
						}else{
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
							.syncThrowEvent(new InformationEvent(this, equipment.getName()+"：关闭常开模式失败",1));
						}
					}else{
						alwaysOpening = alwaysOpen;
					}
				}
			});
			return;
		}

	}
	
	/**
	 * Applies an always-open value reported by the box. Example: with
	 * setRemoteAlwaysOpenMills=5000, a value at now=5800 is ignored, and one at now=6200 is
	 * applied.
	 */
	public void setAlwaysOpenBoxValue(boolean alwaysOpen){
		long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
		if(nowMills - setRemoteAlwaysOpenMills > 1000){
			alwaysOpening = alwaysOpen;
			//如果驱动不支持状态检测的情况下，需要添加状态变化
			if(alwaysOpen && !isSupportStateDetected()){
				equipmentStateMills = nowMills;
				equipmentState = EquipmentState.BARRIER_RAISED_IN_PLACE;
			}
		}
	}


	private boolean isSupportStateDetected(){
		//此道闸不支持状态检测
		return false;
	}

	@Override
	public boolean isAlwaysOpen() {
		return alwaysOpening;
	}
}
