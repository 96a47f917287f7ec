/*
 * Wraps a camera-linked road barrier. Pole commands and health checks go to the parent equipment
 * action when that parent is itself a RoadBarrierAction; without one, the methods answer with
 * failure-like defaults. Barrier state is cached with a timestamp: setPoleSate and a successful
 * raise record it, and getEquipmentState trusts it for 8 seconds before falling back to the
 * parent's health. The raise timestamp lets setPoleSate tell a commanded raise from an uncommanded
 * one, which it publishes asynchronously as a control box open event. The always-open methods do
 * nothing.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateAction;
import com.brasavo.carpark.event.equipment.RoadBarrierStateEvent;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;

import java.util.EnumSet;
import java.util.Set;

public class ICECameraRoadGateAction extends AbstractEquipmentAction implements RoadBarrierAction,AlwaysOpenAction,RoadBarrierStateAction{
	private volatile EquipmentState equipmentState;
	private volatile long equipmentStateMills;
	/**
	 * Time of the last raise sent through doRaisePoleAction. It starts at 0, so before any command
	 * every raise report counts as uncommanded.
	 */
	private volatile long menuOpenPoleMills;
	public ICECameraRoadGateAction(Equipment equipment,EquipmentDriver driver){
		this.setEquipment(equipment);
		this.setDriver(driver);
	}
	
	/**
	 * Returns null when there is no parent, the parent is this object, or the parent is not a
	 * RoadBarrierAction, so every caller checks for null. The self check stops delegation from
	 * looping back here.
	 */
	protected RoadBarrierAction getRealRoadBarrierAction(){
		EquipmentAction action=getParentEquipmentAction();
		if(action!=null&&action!=this&&(action instanceof RoadBarrierAction)){
			return (RoadBarrierAction)action;
		}
		else{
			return null;
		}
	}	

	
	@Override
	public boolean isWorkingProperly() {
		EquipmentAction action=getRealRoadBarrierAction();
		if(action!=null){
			return action.isWorkingProperly();
		}
		else{
			return false;
		}
	}

	@Override
	public EquipmentState getEquipmentState() {
		// Example: a state stored at t=10000 is returned through t=17999. From t=18000 the
		// fallback reports dropped if the parent works, otherwise disconnected.
		if(equipmentState!=null&&(ServiceUtil.getServiceContext().currentTimeMillis()-this.equipmentStateMills)<8000L){
			return equipmentState;
		}
		else{
			return isWorkingProperly()?EquipmentState.BARRIER_DROPPED_IN_PLACE:EquipmentState.DISCONNECTED;
		}
	}

	@Override
	public OperationFuture<Integer> doRaisePoleAction() {
		RoadBarrierAction action=getRealRoadBarrierAction();
		if(action==null){
			// With no parent, the future completes at once with 1; the raise listener below treats
			// only 0 as success.
			OperationFutureHandler<Integer> f =
					ServiceUtil.getServiceContext().createOperationFuture();
			f.setResult(1);
			return f;
		}
		else{
			// Stamped before the command is sent, so a raised report that arrives during the raise
			// is already seen as commanded.
			menuOpenPoleMills=ServiceUtil.getServiceContext().currentTimeMillis();
			OperationFuture<Integer> op=action.doRaisePoleAction();
			op.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
				public void operationComplete(OperationFuture<Integer> f) {
					// Only a result of exactly 0 with no exception caches the raised state. The
					// null check comes first so unboxing cannot fail.
					if(f.getException()==null&&f.getResult()!=null&&f.getResult()==0){
						equipmentState=EquipmentState.BARRIER_RAISED_IN_PLACE;
						equipmentStateMills=ServiceUtil.getServiceContext().currentTimeMillis();
					}					
				}
				public void waitCompleteTimeout() {
				}
			});
			return op;
		}
	}

	@Override
	public OperationFuture<Integer> doDownPoleAction() {
		RoadBarrierAction action=getRealRoadBarrierAction();
		if(action==null){
			OperationFutureHandler<Integer> f =
					ServiceUtil.getServiceContext().createOperationFuture();
			f.setResult(1);
			return f;
		}
		else{
			return action.doDownPoleAction();
		}
	}

	@Override
	public OperationFuture<Integer> doStopPoleAction() {
		RoadBarrierAction action=getRealRoadBarrierAction();
		if(action==null){
			OperationFutureHandler<Integer> f =
					ServiceUtil.getServiceContext().createOperationFuture();
			f.setResult(1);
			return f;
		}
		else{
			return action.doStopPoleAction();
		}
	}

	@Override
	public boolean isSupportStopPole() {
		RoadBarrierAction action=getRealRoadBarrierAction();
		if(action==null){
			return false;
		}
		else{
			return action.isSupportStopPole();
		}
	}

	@Override
	public boolean isSupportDownPole() {
		RoadBarrierAction action=getRealRoadBarrierAction();
		if(action==null){
			return false;
		}
		else{
			return action.isSupportDownPole();
		}
	}

	@Override
	@Deprecated
	public void setPoleSate(EquipmentState state) {
	}
	
	@Override
	public void setPoleSate(EquipmentState state,Integer handleType,String channelNo) {
		if(state==null){
			return;
		}
		// The previous state and its time are saved before being overwritten so the transition can
		// be tested below.
		EquipmentState oldState=equipmentState;
		long oldStateMills=equipmentStateMills;
		equipmentState=state;
		long currrentMills=ServiceUtil.getServiceContext().currentTimeMillis();
		equipmentStateMills=currrentMills;
		// Fires only for a dropped-to-raised change where the dropped state is under 6 s old and
		// no raise was commanded in the last 15 s. Example: dropped at t=100000, raised at
		// t=104000, last command at t=80000 gives 4000<6000 and 24000>15000, so it fires.
		if(state==EquipmentState.BARRIER_RAISED_IN_PLACE&&oldState!=null&&oldState==EquipmentState.BARRIER_DROPPED_IN_PLACE
				&&(currrentMills-oldStateMills)<6*1000&&(currrentMills-menuOpenPoleMills)>15*1000){
			EquipmentAction action=getParentEquipmentAction();
			// An event also needs a parent action, a known handle type and at least one channel
			// number on the equipment.
			if(action!=null&&handleType!=null&&handleType!=2
					&&equipment.getChannelNos()!=null&&!equipment.getChannelNos().isEmpty()){//遥控打开不用产生控制箱信号
				// The event carries only the CONTROL_BOX_OPEN signal together with the old and new
				// states and the reporting channel.
				Set<RoadBarrierStateEvent.SignalType> signals=EnumSet.noneOf(RoadBarrierStateEvent.SignalType.class);
				signals.add(RoadBarrierStateEvent.SignalType.CONTROL_BOX_OPEN);
				RoadBarrierStateEvent event=new RoadBarrierStateEvent(equipment,oldState,state,signals,channelNo);
				event.setControlBoxOpenHandleType(handleType);
				ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(event);
			}
		}
	}
	
	
	@Override
	public void setAlwaysOpen(boolean alwaysOpen){
		
	}

	@Override
	public void setAlwaysOpenBoxValue(boolean alwaysOpen){
		
	}
	
	@Override
	public boolean isAlwaysOpen(){
		return false;
	}
}
