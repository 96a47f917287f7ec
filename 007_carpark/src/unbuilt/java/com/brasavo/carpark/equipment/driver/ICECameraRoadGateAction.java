/*
 * Wraps a camera's parent road-barrier action so that raise, lower and stop requests, barrier
 * state and an always-open mode all pass through one object, which adds state caching, routing and
 * periodic upkeep. A raise goes either straight to the parent action or, when the parent's
 * equipment and its channel's LAN host qualify, through that host, with a local retry if the host
 * fails. A lower is only ever sent to the parent. A one-second task started by start() runs
 * doSRun, which keeps the camera's relay or mode in step with the always-open flag and lowers the
 * barrier after a configured delay. The cached fields are volatile and shared by callers, the tick
 * and device callbacks, while lock serializes raise, lower, tick and local always-open changes.
 */
package com.brasavo.carpark.equipment.driver;

import com.brasavo.carpark.Constants;
import com.brasavo.carpark.PassChannel;
import com.brasavo.carpark.cloud.client.HostSate;
import com.brasavo.carpark.conn.udp.net.LanPassChannelHandleAction;
import com.brasavo.carpark.dto.CarparkHost;
import com.brasavo.carpark.equipment.AbstractEquipmentAction;
import com.brasavo.carpark.equipment.Equipment;
import com.brasavo.carpark.equipment.EquipmentAction;
import com.brasavo.carpark.equipment.EquipmentConfig;
import com.brasavo.carpark.equipment.EquipmentDriver;
import com.brasavo.carpark.equipment.EquipmentState;
import com.brasavo.carpark.equipment.action.AlwaysOpenAction;
import com.brasavo.carpark.equipment.action.RoadBarrierAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateAction;
import com.brasavo.carpark.equipment.action.RoadBarrierStateSupport;
import com.brasavo.carpark.event.app.InformationEvent;
import com.brasavo.carpark.event.equipment.RoadBarrierStateEvent;
import com.brasavo.carpark.internel.ServiceLog;
import com.brasavo.carpark.internel.ServiceUtil;
import com.brasavo.carpark.service.UpgradeService;
import com.brasavo.framework.JobTask;
import com.brasavo.framework.KeyValueEntry;
import com.brasavo.framework.OperationFuture;
import com.brasavo.framework.OperationFutureHandler;
import com.brasavo.framework.RandomStringGenerator;
import com.brasavo.framework.communication.protocol.ReceiveCallback;
import com.brasavo.framework.communication.protocol.Receiver;
import com.brasavo.framework.communication.protocol.RemoteConnection;
import com.brasavo.framework.communication.protocol.RequestSender;
import com.brasavo.framework.communication.protocol.SendCallback;
import com.brasavo.framework.communication.protocol.hmp.HMPNetDataSignTool;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Delegates to the action returned by getParentEquipmentAction when that action implements
 * RoadBarrierAction. With no such parent, commands complete with result 1 and support checks
 * return false.
 */
public class ICECameraRoadGateAction extends AbstractEquipmentAction
		implements RoadBarrierAction, AlwaysOpenAction, RoadBarrierStateAction, RoadBarrierStateSupport {

	/**
	 * Last barrier state, either reported through setPoleSate or assumed after a successful
	 * command. When state detection is unsupported, getEquipmentState trusts it for 8000 ms. When
	 * detection is supported it is returned as-is, and it stays null until first set.
	 */
	private volatile EquipmentState equipmentState;

	/**
	 * Time equipmentState was last written. It is read by getEquipmentState and by the
	 * quick-reopen check in setPoleSate.
	 */
	private volatile long equipmentStateMills;
	
	/**
	 * Time of the latest raise request or detected opening. setPoleSate only reports a control-box
	 * opening when more than 15000 ms have passed since it. doDownPoleAction1 resets it to 0 after
	 * a successful lower, unless a newer raise has replaced it.
	 */
	private volatile long menuOpenPoleMills;

	/**
	 * Always-open mode flag read by the tick. It is changed locally, by a SUCCESS reply from a LAN
	 * host, by the box-value setters, or cleared when the uniview open command fails.
	 */
	private volatile boolean alwaysOpening;
	
	/**
	 * Start time of the generic always-open raise still outstanding in doSRun. It is 0 when none
	 * is pending, which lets the next tick raise again.
	 */
	private volatile long alwaysOpenMills;
	
	/**
	 * Time setAlwaysOpen sent its requests to LAN hosts. setAlwaysOpenBoxValue drops updates that
	 * arrive within 1000 ms after it.
	 */
	private volatile long setRemoteAlwaysOpenMills;
	
	/**
	 * Start of the auto-close countdown, set when a raise is confirmed; 0 means no countdown. It
	 * is cleared at the start of each raise so a pending countdown cannot lower the barrier in the
	 * middle of a request.
	 */
	private volatile long openCouterMills;
	
	/**
	 * Handle of the one-second doSRun schedule; start replaces it and stop cancels it.
	 */
	private ScheduledFuture<?> scheduledFuture;

	/**
	 * Serializes raise and lower dispatch, the tick and local always-open changes. Callbacks that
	 * re-check alwaysOpening take it again before acting.
	 */
	private final Object lock = new Object();

	/**
	 * 道闸状态( 0关闭; 1开启)
	 */
	private volatile int gateIoState = -1;

	/**
	 * 上次查询道闸IO状态时间
	 */
	private volatile long gettingGateIoStateMills;

	/**
	 * Binds the equipment and driver through the inherited setters. The parent action is not
	 * resolved here; it is looked up again on each call.
	 */
	public ICECameraRoadGateAction(Equipment equipment, EquipmentDriver driver) {
		super();
		this.setEquipment(equipment);
		this.setDriver(driver);
	}

	/**
	 * Cancels any earlier schedule first, so repeated calls leave a single task; doSRun then runs
	 * every second after a one-second delay. cancel(true) may interrupt a tick that is in
	 * progress.
	 */
	synchronized void start() {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		scheduledFuture = ServiceUtil.getServiceContext().getScheduledExecutorService()
				.scheduleAtFixedRate(new JobTask() {
					@Override
					protected void doRun() throws Exception {
						ICECameraRoadGateAction.this.doSRun();
					}
				}, 1, 1, TimeUnit.SECONDS);
	}

	/**
	 * Cancels the tick and clears the handle so that start can schedule afresh.
	 */
	synchronized void stop() {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
			scheduledFuture = null;
		}
	}

	/**
	 * Returns the parent action only when it is a different object that implements
	 * RoadBarrierAction; otherwise it returns null. The commands below treat null as having no
	 * barrier and answer with result 1 or false.
	 */
	public RoadBarrierAction getRealRoadBarrierAction() {
		EquipmentAction action = this.getParentEquipmentAction();
		if (action != null && action != this) {
			if (action instanceof RoadBarrierAction) {
				return (RoadBarrierAction) action;
			}
		}
		return null;
	}

	@Override
	public boolean isWorkingProperly() {
		// The health of this wrapper is the health of the parent. No parent means not working,
		// which makes getEquipmentState report DISCONNECTED.
		EquipmentAction action = getRealRoadBarrierAction();
		if (action != null) {
			return action.isWorkingProperly();
		}
		return false;
	}

	private boolean isSupportStateDetected() {
		return isSupportBarrierStateDetected();
	}

	@Override
	public boolean isSupportBarrierStateDetected() {
		// Detection counts as supported in two cases: the parent itself reports it, or a ZSRG
		// camera on the same channel detects gate status and has this object as its state
		// receiver. While it is supported, this class stops caching states from its own commands
		// and relies on setPoleSate.
		RoadBarrierAction action = getRealRoadBarrierAction();
		if (action != null && action != this) {
			if (action instanceof RoadBarrierStateSupport) {
				boolean f = ((RoadBarrierStateSupport) action).isSupportBarrierStateDetected();
				if (f) {
					return true;
				}
			}
			ZSRGCameraAction rgAction = getEnableGateStatusZSRGCameraAction();
			if (rgAction != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the first channel number of the parent's equipment and scans equipment of type 33 for
	 * a match. A match lists that channel, has a working ZSRGCameraAction with gate status
	 * detection enabled, and returns this object from getRoadBarrierStateAction. The first match
	 * is returned; otherwise the result is null.
	 */
	private ZSRGCameraAction getEnableGateStatusZSRGCameraAction() {
		ZSRGCameraAction matched = null;
		RoadBarrierAction action = getRealRoadBarrierAction();
		if (action != null) {
			List<String> list = action.getEquipment().getChannelNos();
			if (list != null && !list.isEmpty()) {
				String channelNo = list.get(0);
				Collection<Equipment> equipments = ServiceUtil.getServiceContext().getEquipmentManager()
						.getByEquipmentType(33);
				if (equipments != null) {
					for (Equipment eq : equipments) {
						List<String> otherChannelNos = eq.getChannelNos();
						if (otherChannelNos != null && otherChannelNos.contains(channelNo)) {
							if (eq.getEquipmentAction() instanceof ZSRGCameraAction) {
								ZSRGCameraAction zsrgAction = (ZSRGCameraAction) eq.getEquipmentAction();
								if (zsrgAction.isWorkingProperly() && zsrgAction.isEnableGateStatusDetect()
										&& zsrgAction.getRoadBarrierStateAction() == this) {
									return zsrgAction;
								}
							}
						}
					}
				}
			}
		}
		return matched;
	}

	@Override
	public EquipmentState getEquipmentState() {
		if (!isWorkingProperly()) {
			return EquipmentState.DISCONNECTED;
		}
		RoadBarrierAction ac = this.getRealRoadBarrierAction();
		if (ac != null && ac.getEquipment() != null && ac.getEquipment().getAttribute("AlwaysOpen") != null) {
			return EquipmentState.BARRIER_RAISED_IN_PLACE;
		}
		if (isSupportStateDetected()) {
			return equipmentState;
		}
		// isWorkingProperly already passed above, so this yields BARRIER_DROPPED_IN_PLACE unless
		// the parent's health changed since that first check.
		if (equipmentState == null) {
			return isWorkingProperly() ? EquipmentState.BARRIER_DROPPED_IN_PLACE : EquipmentState.DISCONNECTED;
		}
		long currentTimeMills = ServiceUtil.getServiceContext().currentTimeMillis();
		if (currentTimeMills - equipmentStateMills < 8000) {
			return equipmentState;
		}
		return isWorkingProperly() ? EquipmentState.BARRIER_DROPPED_IN_PLACE : EquipmentState.DISCONNECTED;
	}

	@Override
	public OperationFuture<Integer> doRaisePoleAction() {
		if (this.isAlwaysOpen()) {
			List<CarparkHost> hostList = null;
			// Collects the distinct LAN manage hosts of all channels, matched by host number. For
			// example, channels A and B both under host H give a one-element list.
			if (this.equipment.getChannelNos() != null && !this.equipment.getChannelNos().isEmpty()) {
				for (String channelNo : this.equipment.getChannelNos()) {
					PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
							.getPassChannel(channelNo);
					if (passChannel != null) {
						CarparkHost boxHost = passChannel.getLanManageHost();
						if (boxHost != null) {
							if (hostList == null) {
								hostList = new LinkedList<>();
								hostList.add(boxHost);
							} else {
								boolean exist = false;
								for (CarparkHost h : hostList) {
									if (h.getHost_no().equals(boxHost.getHost_no())) {
										exist = true;
										break;
									}
								}
								if (!exist) {
									hostList.add(boxHost);
								}
							}
						}
					}
				}
			}
			if (hostList == null || hostList.isEmpty()) {
				RoadBarrierAction action = this.getRealRoadBarrierAction();
				OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
				if (action != null && action.isWorkingProperly()) {
					f.setResult(0);
				} else {
					f.setResult(1);
				}
				return f;
			}
			else
			{
				List<HostSate> connectState = null;
				for(CarparkHost host : hostList) {
					// Keeps only hosts that have a connected state, filling a missing host number
					// from the CarparkHost so the state can still name its host.
					HostSate state = ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(host.getHost_no());
					if (state != null) {
						if (state.getHostNo() == null || state.getHostNo().length() == 0) {
							state.setHostNo(host.getHost_no());
						}
						if (connectState == null) {
							connectState = new LinkedList<>();
						}
						connectState.add(state);
					}
				}
				// A size mismatch means at least one host is not connected, so the raise is
				// performed directly instead of relying on the hosts.
				if (connectState == null || connectState.size() != hostList.size()) {
					return this.doRaisePoleAction0(false, false);
				} else {
					RoadBarrierAction action = this.getRealRoadBarrierAction();
					OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
					if (action != null && action.isWorkingProperly()) {
						f.setResult(0);
					} else {
						f.setResult(1);
					}
					return f;
				}
			}
		}
		return this.doRaisePoleAction0(false, false);
	}
	
	/**
	 * Performs the raise. alwaysOpen is passed to the LAN host as a yes/no parameter. task marks
	 * calls from the tick and suppresses the user-facing information event when the host route
	 * fails. The lock covers only dispatch; listeners run later, on whichever thread completes the
	 * futures.
	 */
	public OperationFuture<Integer> doRaisePoleAction0(boolean alwaysOpen, boolean task) {
		synchronized (lock) {
			RoadBarrierAction action = this.getRealRoadBarrierAction();
			if (action == null) {
				OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
				f.setResult(1);
				return f;
			}
			
			// On a confirmed raise (result 0, no exception), starts the auto-close countdown and,
			// when detection is unsupported, caches BARRIER_RAISED_IN_PLACE.
			OperationFuture.CompleteListener<Integer> completeListener = new OperationFuture.CompleteListener<Integer>( ) {

				@Override
				public void waitCompleteTimeout() {
				}

				@Override
				public void operationComplete(OperationFuture<Integer> f) {
					if (f.getException() == null && f.getResult() != null && f.getResult().intValue() == 0) {
						long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
						openCouterMills = nowMills;
						if (!ICECameraRoadGateAction.this.isSupportStateDetected()) {
							equipmentStateMills = nowMills;
							equipmentState = EquipmentState.BARRIER_RAISED_IN_PLACE;
						}
					}
				}
			};
			
			// Records the request time for the quick-reopen check in setPoleSate and stops any
			// running countdown until this raise completes.
			menuOpenPoleMills = ServiceUtil.getServiceContext().currentTimeMillis();
			openCouterMills = 0;
			// A non-null host state routes the open command through that LAN host; null makes the
			// parent raise locally.
			HostSate state = getOpenGateHostState(action);
			if (state == null) {
				OperationFuture<Integer> op = action.doRaisePoleAction();
				op.addCompleteListener(completeListener);
				return op;
			} else {
				// resultFuture is completed either by the host reply or, after a host failure, by
				// the outcome of a local retry; the shared listener sees whichever comes.
				OperationFutureHandler<Integer> resultFuture = ServiceUtil.getServiceContext().createOperationFuture();
				resultFuture.addCompleteListener(completeListener);
				
				// The host identifies the barrier by this equipment's number, and the always-open
				// flag travels as a yes/no string.
				final Map<String, String> paramMap = new HashMap<>();
				paramMap.put("eqNo", this.equipment.getEquipmentNo());
				paramMap.put("alwaysOpen", alwaysOpen ? Constants.YES_STR : Constants.NO_STR);
				
				final long mills = ServiceUtil.getServiceContext().currentTimeMillis();
				
				OperationFuture<KeyValueEntry<String,String>> pp1 = LanPassChannelHandleAction.doLanOpenGate(state.getHostNo(), state.getLanSocketAddress(), paramMap);
				
				pp1.addCompleteListener(new OperationFuture.CompleteListener<KeyValueEntry<String,String>>() {
					
					@Override
					public void operationComplete(OperationFuture<KeyValueEntry<String,String>> f1) {
						// Only a reply whose key is SUCCESS completes with 0. Cancellation, an
						// exception, an empty or null key, any other key and a wait timeout all go
						// to hanleError.
						if (f1.isCancelled()) {
							hanleError("Cancelled", "Cancelled");
						}
						else if (f1.getException() != null) {
							hanleError("Exception", f1.getException().getMessage());
						}
						else {
							KeyValueEntry<String,String> lv = f1.getResult();
							if (lv != null && lv.getKey() != null && lv.getKey().length() != 0) {
								if ("SUCCESS".equals(lv.getKey())) {
									resultFuture.setResult(0);
								}
								else
								{
									hanleError(lv.getKey(), lv.getValue());
								}
							}
							else
							{
								hanleError("NullResult", "NullResult");
							}
						}
					}
					
					@Override
					public void waitCompleteTimeout() {
						hanleError("Timeout", "Wait response timeout");
					}
					
					// If the parent is offline, the local retry is skipped and the result is 1.
					// Otherwise the failure is logged with the ms elapsed since the request, and a
					// level-3 information event is thrown unless task is set. The parent is then
					// asked to raise locally.
					private void hanleError(String errorCode, String messaage) {
						if (!action.isWorkingProperly()) {
							String msg = ICECameraRoadGateAction.this.equipment.getName() + "的控制云网关主机开闸失败，本机将重新尝试开闸, 原因可能是道闸不在线导致！ 返回错误："+ messaage;
							msg += ", 耗时：" + ( ServiceUtil.getServiceContext().currentTimeMillis() - mills );
							ServiceLog.getLog().info(msg);
							resultFuture.setResult(1);
						}
						else
						{
							String msg = ICECameraRoadGateAction.this.equipment.getName() + "的控制云网关主机开闸失败，本机将重新尝试开闸";
							String logMsg = msg + ", 错误描述："+ messaage;
							logMsg += ", 耗时(毫秒): " + ( ServiceUtil.getServiceContext().currentTimeMillis() - mills );
							
							ServiceLog.getLog().info(logMsg);
							if (!task) {
								ServiceUtil.getServiceContext().getCarparkEventListenerManager()
									.syncThrowEvent(new InformationEvent(ICECameraRoadGateAction.this.equipment, msg,
											3));
							}
							
							reOpenLocal();
						}
					}

					// Mirrors the local raise into resultFuture. Cancellation cancels it, an
					// exception or wait timeout becomes its exception, and otherwise the result is
					// copied across.
					private void reOpenLocal() {
						OperationFuture<Integer> op = action.doRaisePoleAction();
						op.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
							@Override
							public void waitCompleteTimeout() {
								resultFuture.setException(new TimeoutException("Wait response timeout"));
							}
							
							@Override
							public void operationComplete(OperationFuture<Integer> futrue) {
								if (futrue.isCancelled()) {
									resultFuture.cancel(true);
								}
								else if (futrue.getException() != null) {
									resultFuture.setException(futrue.getException());
								}
								else {
									resultFuture.setResult(futrue.getResult());
								}
							}
						});
					}
				});
				
				return resultFuture;
			}
		}
	}

	/**
	 * Returns the LAN host state only when each check holds. The parent must have equipment whose
	 * config value inputIO2 is exactly 1 or 2. Its first channel must exist and offer a LAN manage
	 * host state with a socket address and a non-empty version. That version must not compare
	 * below 6.2.6.38. Any failed check returns null, which means raise locally.
	 */
	public HostSate getOpenGateHostState(RoadBarrierAction action) {
		if (action.getEquipment() == null) {
			return null;
		}
		String v = action.getEquipment().getEquipmentConfig().getConfigValue("inputIO2");
		if (v == null || v.length() == 0) {
			return null;
		}
		if (!"1".equals(v) && !"2".equals(v)) {
			return null;
		} 

		List<String> list = action.getEquipment().getChannelNos();
		if (list == null || list.isEmpty()) {
			return null;
		}
		PassChannel channel = ServiceUtil.getServiceContext().getPassChannelManager().getPassChannel(list.get(0));
		if (channel == null) {
			return null;
		}
		HostSate state = channel.getLanConnectManageHostState();
		if (state == null || state.getLanSocketAddress() == null) {
			return null;
		}
		if (state.getVer() == null || state.getVer().length() == 0) {
			return null;
		}
		UpgradeService upgradeService = (UpgradeService) ServiceUtil.getServiceContext()
				.getService(UpgradeService.class);
		// A compareVersion result below 0 means the host version is older than the minimum, so the
		// local path is used.
		if (upgradeService.compareVersion(state.getVer(), "6.2.6.38") < 0) {
			return null;
		}
		return state;
	}

	@Override
	public OperationFuture<Integer> doDownPoleAction() {
		RoadBarrierAction action = this.getRealRoadBarrierAction();
		if (action == null) {
			OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
			f.setResult(1);
			return f;
		}
		if (this.isAlwaysOpen()) {
			this.setAlwaysOpen(false);

			if (this.equipment.getChannelNos() != null && !this.equipment.getChannelNos().isEmpty()) {
				PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
						.getPassChannel(this.equipment.getChannelNos().get(0));
				if (passChannel != null) {
					ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
							new InformationEvent(this, passChannel.getChannel().getChannel_name() + "：车队模式已关闭",
									1));
				}
			}
			// Only the exact string 1 enables lowering here; null or any other value returns 0 at
			// once.
			String ax = this.equipment.getEquipmentConfig().getConfigValue("cancel_alwaysopen_close_pole");
			if (ax != null && "1".equals(ax)) {
				return doDownPoleAction1();
			}
			OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
			f.setResult(0);
			return f;
		}
		return doDownPoleAction1();
	}

	/**
	 * Sends the lower to the parent under the lock and, on success without detection, caches
	 * BARRIER_DROPPED_IN_PLACE. The raise time is captured before sending, and menuOpenPoleMills
	 * is cleared only if no newer raise changed it meanwhile. Example: a raise at t=100, then a
	 * lower completes while the field still holds 100, so it becomes 0. If a raise at t=200 came
	 * first, 200 is kept.
	 */
	private OperationFuture<Integer> doDownPoleAction1() {
		synchronized (lock) {
			RoadBarrierAction action = this.getRealRoadBarrierAction();
			if (action == null) {
				OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
				f.setResult(1);
				return f;
			}
	
			OperationFuture<Integer> of = action.doDownPoleAction();
			final long menuOpenMills = menuOpenPoleMills;
			of.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
				@Override
				public void waitCompleteTimeout() {
				}

				@Override
				public void operationComplete(OperationFuture<Integer> f) {
					if (f.getException() == null && f.getResult() != null && ((Integer) f.getResult()).intValue() == 0) {
						if (menuOpenMills == menuOpenPoleMills) {
							menuOpenPoleMills = 0;
						}
						
						if (!ICECameraRoadGateAction.this.isSupportStateDetected()) {
							long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
							equipmentStateMills = nowMills;
							equipmentState = EquipmentState.BARRIER_DROPPED_IN_PLACE;
						}
					}
				}
			});
			return of;
		}
	}

	@Override
	public OperationFuture<Integer> doStopPoleAction() {
		RoadBarrierAction action = this.getRealRoadBarrierAction();
		if (action == null) {
			OperationFutureHandler<Integer> f = ServiceUtil.getServiceContext().createOperationFuture();
			f.setResult(1);
			return f;
		}
		return action.doStopPoleAction();
	}

	@Override
	public boolean isSupportStopPole() {
		RoadBarrierAction action = this.getRealRoadBarrierAction();
		if (action == null) {
			return false;
		}
		return action.isSupportStopPole();
	}

	@Override
	public boolean isSupportDownPole() {
		RoadBarrierAction action = this.getRealRoadBarrierAction();
		if (action == null) {
			return false;
		}
		return action.isSupportDownPole();
	}

	/**
	 * Has no effect; states are recorded only through the three-argument overload.
	 */
	@Override
	@Deprecated
	public void setPoleSate(EquipmentState state) {

	}

	/**
	 * One tick, run every second under the lock. Relay and mode upkeep runs only when the parent
	 * works and no channel has a LAN manage host. In always-open mode it drives the parent toward
	 * open according to the parent's type. Otherwise it drives the parent back toward normal and
	 * then checks the auto-close countdown.
	 */
	public void doSRun() {
		synchronized (lock) {
			// hasBox is true when any channel has a LAN manage host, and the device upkeep below
			// is then skipped.
			boolean hasBox = false;
			if (this.equipment.getChannelNos() != null && !this.equipment.getChannelNos().isEmpty()) {
				for (String channelNo : this.equipment.getChannelNos()) {
					PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
							.getPassChannel(channelNo);
					if (passChannel != null) {
						CarparkHost boxHost = passChannel.getLanManageHost();
						if (boxHost != null) {
							hasBox = true;
						}
					}
				}
			}
	
			// A missing or offline parent resets gateIoState to -1, the unknown value. Because -1
			// is not 0, the non-always-open branches query the device again once it is back.
			boolean isWorkNormal = true;
			RoadBarrierAction action = this.getRealRoadBarrierAction();
			if (action != null) {
				if (!action.isWorkingProperly()) {
					isWorkNormal = false;
					gateIoState = -1;
				}
			} else {
				isWorkNormal = false;
				gateIoState = -1;
			}
	
			if (alwaysOpening) {
				if (!hasBox && isWorkNormal) {
					// Type checks run in order: ZSCameraAction, QLMCameraAction, then the driver
					// names. The first match wins.
					if (action instanceof ZSCameraAction) {
						ZSCameraAction zsAction = (ZSCameraAction) action;
						EquipmentConfig config = zsAction.getEquipment().getEquipmentConfig();
						// roadGateIO selects the output to read; null becomes 0.
						Integer io = config.getConfigIntValue("roadGateIO");
						if (io == null) {
							io = 0;
						}
						long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
						// Queries at most once per 5000 ms, or sooner once the previous query has
						// finished and reset the stamp to 0.
						if (gettingGateIoStateMills == 0 || ((nowMills - gettingGateIoStateMills) > 5000)) {
							gettingGateIoStateMills = nowMills;
							OperationFuture<Integer> of = zsAction.doGetOutIOState(io);
							of.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
								@Override
								public void waitCompleteTimeout() {
									gettingGateIoStateMills = 0;
								}
	
								@Override
								public void operationComplete(OperationFuture<Integer> fu) {
									gettingGateIoStateMills = 0;
									if (fu.getException() == null && fu.getResult() != null
											&& (fu.getResult().intValue() == 0 || fu.getResult().intValue() == 1)) {
										gateIoState = fu.getResult();
										// Output 0 is answered with doOpenGateWithDelay(0, 1).
										// Output 1 is treated as open: it starts the auto-close
										// countdown and caches raised when detection is
										// unsupported.
										if (fu.getResult().intValue() == 0) {
											ZSCameraAction zsAction = (ZSCameraAction) action;
											zsAction.doOpenGateWithDelay(0, 1);
										} else {
											long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
											menuOpenPoleMills = nowMills;
											openCouterMills = nowMills;
											if (!ICECameraRoadGateAction.this.isSupportStateDetected()) {
												equipmentStateMills = nowMills;
												equipmentState = EquipmentState.BARRIER_RAISED_IN_PLACE;
											}
										}
									}
								}
							});
						}
					} else if (action instanceof QLMCameraAction) {
						// Reads the Chedui mode; a 0 while still in always-open mode triggers
						// enableCheduiMode(true), and success sets gateIoState to 1. The stamp is
						// not reset in this branch, so the next read waits the full 5000 ms.
						long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
						if (gettingGateIoStateMills == 0 || ((nowMills - gettingGateIoStateMills) > 5000)) {
							gettingGateIoStateMills = nowMills;
							final QLMCameraAction qlmAction = (QLMCameraAction) action;
							qlmAction.getCheduiMode().addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
								@Override
								public void waitCompleteTimeout() {
								}

								@Override
								public void operationComplete(OperationFuture<Integer> future) {
									if (!future.isCancelled() && future.getException() == null && future.getResult() != null
											&& (future.getResult().intValue() == 0 || future.getResult().intValue() == 1)) {
										gateIoState = future.getResult();
										// alwaysOpening is read again under the lock because the
										// mode may have changed while the read was in flight.
										synchronized(lock) {
											if (alwaysOpening) {
												if (future.getResult().intValue() == 0) {
													qlmAction.enableCheduiMode(true).addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
														@Override
														public void operationComplete(OperationFuture<Integer> f1) {
															if (f1.getResult() != null && f1.getResult().intValue() == 0) {
																gateIoState = 1;
															}
														}
														@Override
														public void waitCompleteTimeout() {
														}
													});
												}
											}
										}
									}
								}
							});
						}
					} else if (action.getDriver() != null
							&& "brasavo_ice_ip_camera_driver".equals(action.getDriver().getName())) {
						long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
						if (gettingGateIoStateMills == 0 || ((nowMills - gettingGateIoStateMills) > 5000)) {
							gettingGateIoStateMills = nowMills;

							EquipmentConfig config = action.getEquipment().getEquipmentConfig();
							// The output index comes from roadGateIO, clamped to 0..3: null gives
							// 0, -2 gives 0 and 5 gives 3.
							Integer outIoIndex = config.getConfigIntValue("roadGateIO");
							if (outIoIndex == null)
								outIoIndex = 0;
							if (outIoIndex.intValue() < 0) {
								outIoIndex = 0;
							} else if (outIoIndex.intValue() > 3) {
								outIoIndex = 3;
							}
							String ip = action.getEquipment().getIp();
							// getRelayOutputs and setRelayOutputs run synchronously on the tick
							// thread while the lock is held, so the stamp is cleared at the end of
							// this block rather than in a callback.
							KeyValueEntry<Integer, List<ICECameraUtil.RelayOutputs>> kv = ICECameraUtil
									.getRelayOutputs(ip);
							if (kv != null && kv.getKey().intValue() == 0 && kv.getValue() != null
									&& !kv.getValue().isEmpty()) {
								ICECameraUtil.RelayOutputs outPuts = null;
								for (ICECameraUtil.RelayOutputs output : kv.getValue()) {
									if (output != null && output.outIoIndex == outIoIndex.intValue()) {
										outPuts = output;
										break;
									}
								}
								// An output already in state 0 with delay -1 sets gateIoState to
								// 1, starts the countdown and caches raised when detection is
								// unsupported. Otherwise the output is set to (0, -1), and success
								// issues a tick-mode raise. On failure gateIoState is 0, and the
								// next tick tries again because this branch has no gateIoState
								// check.
								if (outPuts != null && outPuts.state == 0 && outPuts.delayTimeSec == -1) {
									gateIoState = 1;
									long openedMills = ServiceUtil.getServiceContext().currentTimeMillis();
									menuOpenPoleMills = openedMills;
									openCouterMills = openedMills;
									if (!ICECameraRoadGateAction.this.isSupportStateDetected()) {
										equipmentStateMills = openedMills;
										equipmentState = EquipmentState.BARRIER_RAISED_IN_PLACE;
									}
								} else {
									int result = ICECameraUtil.setRelayOutputs(ip, outIoIndex, 0, -1);
									if (result == 0) {
										gateIoState = 1;
										doRaisePoleAction0(false, true);
									}
									else {
										gateIoState = 0;
									}
								}
							}

							gettingGateIoStateMills = 0;
						}
					} else if (action.getDriver() != null
							&& "wlyk_uniview_ip_regplate_camera_driver"
									.equals(action.getDriver().getName())) {
						// Runs only while the parent's equipment lacks the AlwaysOpen attribute,
						// so it repeats each tick until that attribute appears. It sends
						// controlType 1 through doAction and blocks for up to 10 seconds. A null
						// or non-zero result, or a timeout, clears alwaysOpening and throws a
						// level-4 event; success caches raised and throws a level-2 event.
						if (action.getEquipment().getAttribute("AlwaysOpen") == null) {
							try {
								Map<String, Object> paramMap = new HashMap<>();
								paramMap.put("controlType", 1);
								OperationFuture<Integer> of = action.doAction("doPoleAction", paramMap);
								Integer result = of.get(10, TimeUnit.SECONDS);
								if (result == null || result.intValue() != 0) {
									throw new Exception();
								}
								this.equipmentState = EquipmentState.BARRIER_RAISED_IN_PLACE;
								ServiceUtil.getServiceContext().getCarparkEventListenerManager()
										.syncThrowEvent(
												new InformationEvent(this, this.equipment.getName() + "：车队模式已开启成功！",
														2));
							} catch (Exception ex) {
								alwaysOpening = false;
								ServiceUtil.getServiceContext().getCarparkEventListenerManager()
										.syncThrowEvent(new InformationEvent(this,
												this.equipment.getName() + "：车队模式开启失败！",
												4));
							}
						}
					}
					else {
						// Any other parent is re-raised through doRaisePoleAction0(true, true).
						// alwaysOpenMills returns to 0 when the raise completes or times out, so
						// the 6000 ms gap applies only while a raise is still outstanding. Once it
						// finishes, the next tick raises again.
						long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
						if (alwaysOpenMills == 0 || ((nowMills - alwaysOpenMills) > 6000)) {
							alwaysOpenMills = nowMills;
							OperationFuture<Integer> t = doRaisePoleAction0(true, true);
							t.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
								@Override
								public void waitCompleteTimeout() {
									alwaysOpenMills = 0;
								}
								@Override
								public void operationComplete(OperationFuture<Integer> arg0) {
									alwaysOpenMills = 0;
								}
							});
						}
					}
				}
			} else {
				// Outside always-open mode the same devices are driven back. ZS and ICE parents
				// are touched only while gateIoState is not 0, so a recorded 0 stops further reads
				// until gateIoState changes.
				if (!hasBox && isWorkNormal) {
					if (action instanceof ZSCameraAction) {
						if (gateIoState != 0) {
							ZSCameraAction zsAction = (ZSCameraAction) action;
							EquipmentConfig config = zsAction.getEquipment().getEquipmentConfig();
							Integer io = config.getConfigIntValue("roadGateIO");
							if (io == null) {
								io = 0;
							}
							long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
							if (gettingGateIoStateMills == 0 || ((nowMills - gettingGateIoStateMills) > 5000)) {
								gettingGateIoStateMills = nowMills;
								OperationFuture<Integer> of = zsAction.doGetOutIOState(io);
								of.addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
									@Override
									public void waitCompleteTimeout() {
										gettingGateIoStateMills = 0;
									}

									@Override
									public void operationComplete(OperationFuture<Integer> fu) {
										gettingGateIoStateMills = 0;
										if (fu.getException() == null && fu.getResult() != null
												&& (fu.getResult().intValue() == 0 || fu.getResult().intValue() == 1)) {
											gateIoState = fu.getResult();
											// Output 1 is answered with doOpenGateWithDelay(0, 0).
											if (fu.getResult().intValue() == 1) {
												ZSCameraAction zsAction = (ZSCameraAction) action;
												zsAction.doOpenGateWithDelay(0, 0);
											}
										}
									}
								});
							}
						}
					} else if (action.getDriver() != null
							&& "brasavo_ice_ip_camera_driver".equals(action.getDriver().getName())) {
						if (gateIoState != 0) {
							long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
							if (gettingGateIoStateMills == 0 || ((nowMills - gettingGateIoStateMills) > 5000)) {
								gettingGateIoStateMills = nowMills;
								EquipmentConfig config = action.getEquipment().getEquipmentConfig();
								Integer outIoIndex = config.getConfigIntValue("roadGateIO");
								if (outIoIndex == null)
									outIoIndex = 0;
								if (outIoIndex.intValue() < 0) {
									outIoIndex = 0;
								} else if (outIoIndex.intValue() > 3) {
									outIoIndex = 3;
								}
								String ip = action.getEquipment().getIp();
								KeyValueEntry<Integer, List<ICECameraUtil.RelayOutputs>> kv = ICECameraUtil
										.getRelayOutputs(ip);
								if (kv != null && kv.getKey().intValue() == 0 && kv.getValue() != null
										&& !kv.getValue().isEmpty()) {
									ICECameraUtil.RelayOutputs outPuts = null;
									for (ICECameraUtil.RelayOutputs output : kv.getValue()) {
										if (output != null && output.outIoIndex == outIoIndex.intValue()) {
											outPuts = output;
											break;
										}
									}
									// An output already in state 0 with delay 1 records
									// gateIoState 0. Otherwise the output is set to (0, 1), and
									// only success records 0.
									if (outPuts != null && outPuts.state == 0 && outPuts.delayTimeSec == 1) {
										gateIoState = 0;
									} else {
										int result = ICECameraUtil.setRelayOutputs(ip, outIoIndex, 0, 1);
										if (result == 0) {
											gateIoState = 0;
										}
									}
								}
								gettingGateIoStateMills = 0;
							}
						}
					} else if (action instanceof QLMCameraAction) {
						long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
						if (gettingGateIoStateMills == 0 || ((nowMills - gettingGateIoStateMills) > 5000)) {
							gettingGateIoStateMills = nowMills;
							final QLMCameraAction qlmAction = (QLMCameraAction) action;
							qlmAction.getCheduiMode().addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
								@Override
								public void waitCompleteTimeout() {
								}

								@Override
								public void operationComplete(OperationFuture<Integer> future) {
									if (!future.isCancelled() && future.getException() == null && future.getResult() != null
											&& (future.getResult().intValue() == 0 || future.getResult().intValue() == 1)) {
										gateIoState = future.getResult();
										synchronized(lock) {
											if (!alwaysOpening) {
												if (future.getResult().intValue() == 1) {
													qlmAction.enableCheduiMode(false).addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
														@Override
														public void operationComplete(OperationFuture<Integer> f1) {
															if (f1.getResult() != null && f1.getResult().intValue() == 0) {
																gateIoState = 0;
															}
														}
														@Override
														public void waitCompleteTimeout() {
														}
													});
												}
											}
										}
									}
								}
							});
						}
					}
				}
				// Auto-close runs only outside always-open mode, whatever hasBox or the parent's
				// health. delay_close_gate_sesc is in seconds. With 10, a barrier confirmed open
				// at t=0 is lowered on the first tick at or after t=10000 ms. A missing or
				// non-positive value disables auto-close.
				if (openCouterMills > 0) {
					EquipmentConfig config = equipment.getEquipmentConfig();
					Integer delaySecs = config.getConfigIntValue("delay_close_gate_sesc");
					if (delaySecs != null && delaySecs.intValue() > 0) {
						long delayMills = ((long) delaySecs.intValue()) * 1000;
						long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
						if (nowMills - this.openCouterMills >= delayMills) {
							if (openCouterMills > 0) {
								doDownPoleAction1();
								// Cleared right after dispatch so the next tick does not send
								// another lower while this one is pending.
								openCouterMills = 0;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void setAlwaysOpenBoxValue(boolean alwaysOpen) {
		long nowMills = ServiceUtil.getServiceContext().currentTimeMillis();
		if (nowMills - setRemoteAlwaysOpenMills > 1000) {
			this.alwaysOpening = alwaysOpen;
			if (alwaysOpen) {
				if (!ICECameraRoadGateAction.this.isSupportStateDetected()) {
					equipmentStateMills = nowMills;
					equipmentState = EquipmentState.BARRIER_RAISED_IN_PLACE;
				}
			}
		}
	}

	/**
	 * The same update as setAlwaysOpenBoxValue, without the 1000 ms guard and without touching the
	 * device.
	 */
	public void setAlwaysOpenValue(boolean alwaysOpen) {
		this.alwaysOpening = alwaysOpen;
		if (alwaysOpen) {
			if (!ICECameraRoadGateAction.this.isSupportStateDetected()) {
				equipmentStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
				equipmentState = EquipmentState.BARRIER_RAISED_IN_PLACE;
			}
		}
	}

	/**
	 * With no LAN manage host on any channel, the change is handled locally. Otherwise it is sent
	 * to every connected host, and the local flag changes only when a host replies SUCCESS, not
	 * when the request is sent. If no host is connected, a level-4 failure event is thrown and
	 * nothing is sent.
	 */
	@Override
	public void setAlwaysOpen(boolean alwaysOpen) {
		List<CarparkHost> hostList = null;
		if (this.equipment.getChannelNos() != null && !this.equipment.getChannelNos().isEmpty()) {
			for (String channelNo : this.equipment.getChannelNos()) {
				PassChannel passChannel = ServiceUtil.getServiceContext().getPassChannelManager()
						.getPassChannel(channelNo);
				if (passChannel != null) {
					CarparkHost boxHost = passChannel.getLanManageHost();
					if (boxHost != null) {
						if (hostList == null) {
							hostList = new LinkedList<>();
							hostList.add(boxHost);
						} else {
							boolean exist = false;
							for (CarparkHost h : hostList) {
								if (h.getHost_no().equals(boxHost.getHost_no())) {
									exist = true;
									break;
								}
							}
							if (!exist) {
								hostList.add(boxHost);
							}
						}
					}
				}
			}
		}
		if (hostList == null || hostList.isEmpty()) {
			handleLocalAlwaysOpen(alwaysOpen);
			return;
		}
		List<HostSate> connectState = null;
		for(CarparkHost host : hostList) {
			HostSate state = ServiceUtil.getServiceContext().getOtherHostSateManager().getConnectedLanHostSate(host.getHost_no());
			if (state != null) {
				if (state.getHostNo() == null || state.getHostNo().length() == 0) {
					state.setHostNo(host.getHost_no());
				}
				if (connectState == null) {
					connectState = new LinkedList<>();
				}
				connectState.add(state);
			}
		}
		if (connectState == null || connectState.isEmpty()) {
			ServiceUtil.getServiceContext().getCarparkEventListenerManager().syncThrowEvent(
					new InformationEvent(this, this.equipment.getName() + "：车队模式" + (alwaysOpen ? "开启" : "关闭") + "失败！原因: 云网关未连接",
							4));
			return;
		}
		// Stamped before sending, so setAlwaysOpenBoxValue ignores box updates for the next 1000
		// ms.
		setRemoteAlwaysOpenMills = ServiceUtil.getServiceContext().currentTimeMillis();
		boolean success = false;
		for(HostSate hostState : connectState) {
			try {
				RemoteConnection connection = ServiceUtil.getServiceContext().getLanUdpConnectionFactory()
						.createConnection(hostState.getLanSocketAddress());
				RequestSender requestSender = connection.createRequest();
				requestSender.setRequestActionName("/LanPassEquipmentHandleAction");
				requestSender.setHeader("op", "alwaysOpen");
				requestSender.setHeader("srcHostNo", ServiceUtil.getServiceContext().getLocalHostNo());
				requestSender.setHeader("destHostNo", hostState.getHostNo());
				requestSender.setHeader("eqNo", this.equipment.getEquipmentNo());
				requestSender.setHeader("alwaysOpen", alwaysOpen ? Constants.YES_STR : Constants.NO_STR);
				// Each request gets a fresh 16-character random value. sign is computed from the
				// request after all the other headers are set, using the carpark's LAN sign key,
				// so any header added after it would be absent when the sign is computed.
				requestSender.setHeader("rand", RandomStringGenerator.getDefaultInstance().getNewString(16));
				requestSender.setHeader("sign", HMPNetDataSignTool.getSign(requestSender,
						ServiceUtil.getServiceContext().getCarpark().getLan_sign_key()));

				// doRequest only dispatches the request. Send errors, the 5000 ms wait timeout and
				// the reply are all handled in the callbacks.
				requestSender.doRequest(new SendCallback() {
					@Override
					public void onCompleted() {
						
					}
					@Override
					public void onException(Throwable ex) {
						ServiceLog.getLog().warn("设置云网关道闸常开" + (alwaysOpen ? "开启" : "关闭") + "失败！" +
								hostState.getLanSocketAddress() + ", 发送异常：" + ex);
						ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(this,
										ICECameraRoadGateAction.this.equipment.getName() + "：车队模式" + (alwaysOpen ? "开启" : "关闭") + "失败！原因: 云网关无法连接",
										4));
					}
				}, new ReceiveCallback() {
					@Override
					public long getWaitTimeoutMills() {
						return 5000;
					}
					@Override
					public void onWaitTimeout() throws Exception {
						ServiceLog.getLog().warn("设置云网关道闸常开" + (alwaysOpen ? "开启" : "关闭") + "失败！" +
								hostState.getLanSocketAddress() + ", 云网关响应超时");
						ServiceUtil.getServiceContext().getCarparkEventListenerManager()
								.syncThrowEvent(new InformationEvent(this,
										ICECameraRoadGateAction.this.equipment.getName() + "：车队模式" + (alwaysOpen ? "开启" : "关闭") + "失败！原因: 云网关响应超时",
										4));
					}
					@Override
					public void doReceiver(Receiver receiver, int id) throws Exception {
						// SUCCESS applies the mode locally and, when turning on without detection,
						// caches raised. RESP_CODE_METHOD_NOTFOUND is reported as a host too old
						// for this request. Any other code is logged and reported together with
						// respMsg.
						String respCode = receiver.getHeaderValue("respCode");
						if ("SUCCESS".equals(respCode)) {
							ICECameraRoadGateAction.this.alwaysOpening = alwaysOpen;
							if (alwaysOpen) {
								if (!ICECameraRoadGateAction.this.isSupportStateDetected()) {
									equipmentStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
									equipmentState = EquipmentState.BARRIER_RAISED_IN_PLACE;
								}
							}
						}
						else if ("RESP_CODE_METHOD_NOTFOUND".equals(respCode)) {
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
							.syncThrowEvent(new InformationEvent(this,
									ICECameraRoadGateAction.this.equipment.getName() + "：车队模式" + (alwaysOpen ? "开启" : "关闭") + "失败！原因: 云网关版本过低！需要升级才支持此功能",
									4));
						}
						else {
							ServiceLog.getLog().warn("设置云网关道闸常开" + (alwaysOpen ? "开启" : "关闭") + "失败！" +
									hostState.getLanSocketAddress() + ", " + receiver.getHeaderValue("respMsg"));
							ServiceUtil.getServiceContext().getCarparkEventListenerManager()
									.syncThrowEvent(new InformationEvent(this,
											ICECameraRoadGateAction.this.equipment.getName() + "：车队模式" + (alwaysOpen ? "开启" : "关闭") + "失败！原因: 云网关返回错误: " + receiver.getHeaderValue("respMsg"),
											4));
						}
					}
				});
				// success means only that at least one request reached doRequest without throwing;
				// replies are not awaited.
				success = true;
			} catch (Exception ex) {
				ServiceLog.getLog().warn("设置云网关道闸常开" + (alwaysOpen ? "开启" : "关闭") + "失败！" +
						hostState.getLanSocketAddress() + ", " + ex.getMessage());
			}
		}
		if (!success) {
			ServiceUtil.getServiceContext().getCarparkEventListenerManager()
					.syncThrowEvent(new InformationEvent(this, this.equipment.getName() + "：车队模式" + (alwaysOpen ? "开启" : "关闭") + "失败！原因: 云网关未连接",
							4));
		}
	}

	/**
	 * Swaps the flag under the lock and acts only when the value changes. Turning off with a
	 * working parent undoes the device-side open for the parent's type, then lowers the barrier
	 * unless cancel_alwaysopen_close_pole is 1. Turning on acts here only for QLMCameraAction;
	 * other types are opened by doSRun.
	 */
	public void handleLocalAlwaysOpen(boolean alwaysOpen) {
		synchronized (lock) {
			boolean oldAlwaysOpen = alwaysOpening;
			alwaysOpening = alwaysOpen;	
			if (oldAlwaysOpen) {
				if (!alwaysOpen) {
					RoadBarrierAction action = this.getRealRoadBarrierAction();
					if (action != null && action.isWorkingProperly()) {
						// autoDownPole is true for null or any value other than 1, which is the
						// reverse of the test in doDownPoleAction.
						final boolean autoDownPole;
						{
							String ax = this.equipment.getEquipmentConfig().getConfigValue("cancel_alwaysopen_close_pole");
							autoDownPole = ax == null || ! "1".equals(ax);
						}
						// downPole starts as autoDownPole. Branches that must first restore the
						// device clear it and lower from their own callback instead, and only
						// after the restore succeeds.
						boolean downPole = autoDownPole;
						if (action instanceof ZSCameraAction) {
							if (gateIoState == 1) {
								// Stamping gettingGateIoStateMills keeps doSRun from querying this
								// output while the restore is in flight. Both callbacks clear the
								// stamp.
								gettingGateIoStateMills = ServiceUtil.getServiceContext().currentTimeMillis();
								downPole = false;
								ZSCameraAction zsAction = (ZSCameraAction) action;
								zsAction.doOpenGateWithDelay(0, 0).addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
									@Override
									public void waitCompleteTimeout() {
										gettingGateIoStateMills = 0;
									}
									@Override
									public void operationComplete(OperationFuture<Integer> f) {	
										if (f.getException() == null && f.getResult() != null
												&& f.getResult().intValue() == 0) {
											if (autoDownPole) {
												doDownPoleAction1();
											}
										}
										
										gettingGateIoStateMills = 0;
									}
								});
							}
						}
						else if (action instanceof QLMCameraAction) {
							// The mode is read first. Mode 1 is switched off and then lowered;
							// mode 0 is lowered directly; both happen only if always-open is still
							// off under the lock. The stamp set here is not cleared, so doSRun
							// waits 5000 ms before its next read.
							gettingGateIoStateMills = ServiceUtil.getServiceContext().currentTimeMillis();	
							downPole = false;
							final QLMCameraAction qlmAction = (QLMCameraAction) action;
							qlmAction.getCheduiMode().addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
								@Override
								public void waitCompleteTimeout() {
								}

								@Override
								public void operationComplete(OperationFuture<Integer> future) {
									if (!future.isCancelled() && future.getException() == null && future.getResult() != null
											&& (future.getResult().intValue() == 0 || future.getResult().intValue() == 1)) {
										gateIoState = future.getResult();
										synchronized(lock) {
											if (!alwaysOpening) {
												if (future.getResult().intValue() == 1) {
													qlmAction.enableCheduiMode(false).addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
														@Override
														public void operationComplete(OperationFuture<Integer> f1) {
															if (f1.getResult() != null && f1.getResult().intValue() == 0) {
																gateIoState = 0;
																if (autoDownPole) {
																	doDownPoleAction1();
																}
															}
														}
														@Override
														public void waitCompleteTimeout() {
														}
													});
												}
												else {
													if (autoDownPole) {
														doDownPoleAction1();
													}
												}
											}
										}
									}
								}
							});
						}
						else if (action.getDriver() != null
								&& "brasavo_ice_ip_camera_driver".equals(action.getDriver().getName())) {
							// With gateIoState at 1, the output is reset to (0, 1) on a worker
							// thread, so the synchronous relay call does not run under the lock.
							// The barrier is lowered only after that call returns 0.
							if (gateIoState == 1) {
								gettingGateIoStateMills = ServiceUtil.getServiceContext().currentTimeMillis();	
								downPole = false;
								ServiceUtil.getServiceContext().getWorkThreadPool().submit(new Runnable() {
									@Override
									public void run() {
										RoadBarrierAction action = ICECameraRoadGateAction.this.getRealRoadBarrierAction();
										EquipmentConfig config = action.getEquipment().getEquipmentConfig();
										Integer outIoIndex = config.getConfigIntValue("roadGateIO");
										if (outIoIndex == null)
											outIoIndex = 0;
										if (outIoIndex.intValue() < 0) {
											outIoIndex = 0;
										} else if (outIoIndex.intValue() > 3) {
											outIoIndex = 3;
										}
										String ip = action.getEquipment().getIp();
										int result = ICECameraUtil.setRelayOutputs(ip, outIoIndex, 0, 1);
										if (result == 0) {
											if (autoDownPole) {
												doDownPoleAction1();
											}
										}
										gettingGateIoStateMills = 0;
									}
								});
							}
						}
						else if (action.getDriver() != null
								&& "wlyk_uniview_ip_regplate_camera_driver"
								.equals(action.getDriver().getName())) {
							// Sends controlType 2 only when the parent's equipment has the
							// AlwaysOpen attribute, waiting up to 10 seconds. This branch leaves
							// downPole unchanged, so the barrier may also be lowered below.
							if (action.getEquipment().getAttribute("AlwaysOpen") != null) {
								try {
									Map<String, Object> paramMap = new HashMap<>();
									paramMap.put("controlType", 2);
									OperationFuture<Integer> of = action.doAction("doPoleAction", paramMap);
									Integer result = of.get(10, TimeUnit.SECONDS);
									if (result == null || result.intValue() != 0) {
										throw new Exception();
									}
									ServiceUtil.getServiceContext().getCarparkEventListenerManager()
											.syncThrowEvent(
													new InformationEvent(ICECameraRoadGateAction.this, ICECameraRoadGateAction.this.equipment.getName() + "：车队模式已成功关闭！",
															2));
								} catch (Exception ex) {
									ServiceUtil.getServiceContext().getCarparkEventListenerManager()
											.syncThrowEvent(new InformationEvent(ICECameraRoadGateAction.this,
													ICECameraRoadGateAction.this.equipment.getName() + "：车队模式关闭失败！",
													4));
								}
							}
						}
						// Reached for types that need no restore, and for ZS and ICE parents whose
						// gateIoState is not 1.
						if (downPole) {
							doDownPoleAction1();
						}
					}
				}
			}
			else if (alwaysOpen) {
				// Reads the mode and enables it when it reads 0 and always-open is still on;
				// success sets gateIoState to 1.
				RoadBarrierAction action = this.getRealRoadBarrierAction();
				if (action != null && action.isWorkingProperly()) {
					if (action instanceof QLMCameraAction) {
						gettingGateIoStateMills = ServiceUtil.getServiceContext().currentTimeMillis();	
						final QLMCameraAction qlmAction = (QLMCameraAction) action;
						qlmAction.getCheduiMode().addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
							@Override
							public void waitCompleteTimeout() {
							}
							@Override
							public void operationComplete(OperationFuture<Integer> future) {
								if (!future.isCancelled() && future.getException() == null && future.getResult() != null
										&& (future.getResult().intValue() == 0 || future.getResult().intValue() == 1)) {
									gateIoState = future.getResult();
									synchronized(lock) {
										if (alwaysOpening) {
											if (future.getResult().intValue() == 0) {
												qlmAction.enableCheduiMode(true).addCompleteListener(new OperationFuture.CompleteListener<Integer>() {
													@Override
													public void operationComplete(OperationFuture<Integer> f1) {
														if (f1.getResult() != null && f1.getResult().intValue() == 0) {
															gateIoState = 1;
														}
													}
													@Override
													public void waitCompleteTimeout() {
													}
												});
											}
										}
									}
								}
							}
						});
					}
				}
			}
		}
	}
	
	@Override
	public boolean isAlwaysOpen() {
		return alwaysOpening;
	}

	@Override
	public void setPoleSate(EquipmentState state, Integer handleType, String channelNo) {
		if (state == null) {
			return;
		}
		EquipmentState oldState = this.equipmentState;
		long oldStateMills = this.equipmentStateMills;
		this.equipmentState = state;
		long currentMills = ServiceUtil.getServiceContext().currentTimeMillis();
		this.equipmentStateMills = currentMills;
		// Example: a drop recorded at t=100000, then a rise reported at t=103000 (3000 < 6000),
		// with the last raise request at t=80000 (23000 > 15000), sends the event. The same rise
		// coming 10000 ms after a raise request does not.
		if (state == EquipmentState.BARRIER_RAISED_IN_PLACE && oldState != null && 
				oldState == EquipmentState.BARRIER_DROPPED_IN_PLACE && 
				currentMills - oldStateMills < 6000 && 
				(currentMills - menuOpenPoleMills) > 15000) {
			EquipmentAction action = this.getParentEquipmentAction();
			if (action != null) {
				if (handleType != null && handleType.intValue() != 2) {
					if (this.equipment.getChannelNos() != null && !this.equipment.getChannelNos().isEmpty()) {
						final Set<RoadBarrierStateEvent.SignalType> signals = EnumSet.noneOf(RoadBarrierStateEvent.SignalType.class);
						signals.add(RoadBarrierStateEvent.SignalType.CONTROL_BOX_OPEN);
						RoadBarrierStateEvent event = new RoadBarrierStateEvent(this.equipment, oldState, state,
								signals, channelNo);
						event.setControlBoxOpenHandleType(handleType);
						ServiceUtil.getServiceContext().getCarparkEventListenerManager().asynThrowEvent(event);
					}
				}
			}
		}
	}
}
